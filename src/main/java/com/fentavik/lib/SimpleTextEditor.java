/*
 * Shows a dialog holding an optional details line and one EditText, prefilled from getControlValue
 * and set to decimal number input when isNumeric returns true. Subclasses override those two
 * methods and onSaveNewValue. run builds and shows the dialog. OK goes through onClick to
 * onSaveNewValue with the box's text, and Cancel only closes the dialog.
 */
package com.fentavik.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with one text box. OK hands the typed text to onSaveNewValue.
 */
public class SimpleTextEditor implements DialogInterface.OnClickListener
{
	/**
	 * Zero means no title is set on the dialog.
	 */
	public int _titleResId = 0;
	protected Context _context;
	protected String _detailsText = null;
	/**
	 * Set by run and read by onClick, so run has to be called before any click.
	 */
	protected EditText _editText;
	protected AlertDialog _dialog;

	public SimpleTextEditor(Context context)
	{
		_context = context;
	}

	public Context getContext()
	{
		return _context;
	}

	public void setDetailsText(String text)
	{
		_detailsText = text;
	}

	public String getControlValue()
	{
		return "";
	}

	protected boolean isNumeric()
	{
		return false;
	}

	public void onSaveNewValue(String newValue)
	{
	}

	public AlertDialog run()
	{
		LinearLayout layout = new LinearLayout(_context);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (_detailsText != null)
		{
			TextView details = new TextView(_context);
			details.setText(_detailsText);
			layout.addView(details);
		}
		_editText = new EditText(_context);
		_editText.setText(getControlValue());
		if (isNumeric())
		{
			_editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		// The prefilled text starts selected, so typing replaces it instead of appending to it.
		_editText.selectAll();
		layout.addView(_editText);

		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		if (_titleResId != 0)
		{
			builder.setTitle(_titleResId);
		}
		builder.setView(layout);
		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(android.R.string.cancel, null);
		_dialog = builder.show();
		return _dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only the positive button has this listener, so which is not checked.
		onSaveNewValue(_editText.getText().toString());
	}
}
