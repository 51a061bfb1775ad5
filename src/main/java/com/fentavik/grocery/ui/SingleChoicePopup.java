/*
 * Shows a single-choice dialog over a lookup DataSet. show finds the row whose id field matches
 * the current id and preselects it, and lists every row's display field. On a tap, the popup reads
 * that row's id back and hands it to the result listener. The activity manages the lookup cursor
 * from construction. dismiss, reached by a tap or a cancel, closes the dialog and posts the
 * release of cursor and DataSet, so a popup serves a single show.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;

import com.fentavik.grocery.db.DataSet;

public class SingleChoicePopup implements DialogInterface.OnClickListener
{
	public interface OnSingleChoiceResult
	{
		void onSingleChoiceResult(String fieldName, String value);
	}
	
	public AlertDialog.Builder _builder;
	private Activity _activity;
	private AlertDialog _dialog;
	private OnSingleChoiceResult _resultListener = null;
	private String _fieldName;
	private String _lookupIdFieldName;
	private String _listingFieldName;
	private DataSet _datasetLookup;
	
	public SingleChoicePopup(Activity activity, DataSet datasetLookup, String fieldName, String title, String listingFieldName)
	{
		_activity = activity;
		_datasetLookup = datasetLookup;
		_builder = new AlertDialog.Builder(_activity);
		_builder.setTitle(title);
		_builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				dismiss();
			}
		});
		_fieldName = fieldName;
		_listingFieldName = listingFieldName;
		_lookupIdFieldName = "_id";
		_activity.startManagingCursor(_datasetLookup.getCursor());
	}
	
	public void setLookupIdFieldName(String fieldName)
	{
		_lookupIdFieldName = fieldName;
	}

	public void show(final DataSet dataset)
	{
		String currentId = dataset.getField(_fieldName);
		show(currentId, new OnSingleChoiceResult()
		{
			public void onSingleChoiceResult(String fieldName, String value)
			{
				dataset.setField(_fieldName, value);
			}
		});
	}

	public void show(String currentId, OnSingleChoiceResult listener)
	{
		if (_datasetLookup != null)
		{
			_resultListener = listener;
			// Both findPosition and the items array follow the lookup cursor's row order; onClick
			// relies on this when it moves to which.
			int currentPos = DataSet.findPosition(getLookupCursor(), _lookupIdFieldName, currentId);
			CharSequence items[] = _datasetLookup.getCursorAsArray(_listingFieldName);
			_builder.setSingleChoiceItems(items, currentPos, this);
			_dialog = _builder.show();
		}
	}

	public void onClick(DialogInterface dialog, int which)
	{
		if (getLookupCursor().moveToPosition(which))
		{
			String newId = DataSet.getField(getLookupCursor(), _lookupIdFieldName);
			if (_resultListener != null)
				_resultListener.onSingleChoiceResult(_fieldName, newId);
			// Cleared so a later tap cannot report a second choice.
			_resultListener = null;
		}
		dismiss();
	}
	
	public void dismiss()
	{
		if (_dialog != null && _dialog.isShowing())
			_dialog.dismiss();
		_dialog = null;
		
		// Release is deferred through post; once it has run, getLookupCursor returns null and show
		// does nothing.
		MightyGroceryCommands.post(new Runnable()
		{
			public void run()
			{
				if (_datasetLookup != null)
				{
					_activity.stopManagingCursor(_datasetLookup.getCursor());
					_datasetLookup.close();
					_datasetLookup = null;
				}
			}
		});
	}

	public Cursor getLookupCursor()
	{
		return _datasetLookup != null ? _datasetLookup.getCursor() : null;
	}
}
