/*
 * Edits one text field: it loads the starting value and saves the result to a DataSet field or,
 * when no DataSet is set, through the content resolver. Without a DataSet, _isInsert chooses
 * between two writes. An insert under _parentUri shares one undo batch with the listener's
 * reaction to the new row. Otherwise _parentUri is updated, replaced by a list URI when _id is
 * nonzero. A TextView in _control supplies the starting text and shows the saved one.
 */
package com.fentavik.grocery.ui;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.lib.SimpleTextEditor;

public class SingleFieldEditor extends SimpleTextEditor
{
	public interface OnInstanceCreatedListener
	{
		void onInstanceCreated(Uri parentUri);
	};
	
	public View _control;
	public DataSet _dataset;
	public String _getFieldName;
	public String _setFieldName;
	public Uri _parentUri;
	public String _oldTitle = "";
	public long _id = 0;
	public boolean _isInsert = false;

	public OnInstanceCreatedListener _instanceCreatedListener = null;
	
	public SingleFieldEditor(Context context)
	{
		super(context);
		_titleResId = R.string.command_edit;
		_getFieldName = "name";
		_setFieldName = "name";
	}
	
	public String getControlValue()
	{
		// Priority: the DataSet field, then a TextView control's text, then _oldTitle.
		return (_dataset != null ? _dataset.getField(_getFieldName) : 
					((_control != null && _control instanceof TextView) ? ((TextView)_control).getText().toString(): _oldTitle));
	}

	public void onSaveNewValue(String newValue)
	{
		if (_dataset != null)
			_dataset.setField(_setFieldName, newValue);
		else
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put(_setFieldName, newValue);
			if (_isInsert)
			{
				UndoManager.startUndoBatch();
				Uri newUri = getContext().getContentResolver().insert(_parentUri, contentValues);
				if (_instanceCreatedListener != null)
					_instanceCreatedListener.onInstanceCreated(newUri);
				UndoManager.endUndoBatch();
			}
			else
			{
				if (_id != 0)
				{
					_parentUri = new ListModel().getUri(_id);
				}
				getContext().getContentResolver().update(_parentUri, contentValues, null, null);
			}
			if (_control != null && _control instanceof TextView)
				((TextView)_control).setText(newValue);
		}
	}

	@Override
	protected boolean isNumeric()
	{
		// The numeric keypad follows the DataSet field when there is one.
		return (_dataset != null) ? _dataset.isNumericKeyPad(_getFieldName) : super.isNumeric();
	}
	
}
