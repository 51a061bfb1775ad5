package com.fentavik.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fentavik.grocery.ui.MightyGroceryCommands;

import java.util.ArrayList;

/**
 * A dialog with a list of commands; each entry runs its Runnable when picked.
 */
public class MightyMenu implements DialogInterface.OnClickListener
{
	protected Activity _activity;
	protected String _title;
	protected ArrayList<CharSequence> _titles = new ArrayList<CharSequence>();
	protected ArrayList<Runnable> _actions = new ArrayList<Runnable>();
	protected AlertDialog _dialog;

	public MightyMenu(Activity activity, int titleResId)
	{
		_activity = activity;
		_title = activity.getString(titleResId);
	}

	public void addItem(int titleResId, Runnable action)
	{
		addItem(_activity.getString(titleResId), 0, action);
	}

	/**
	 * iconResId is accepted for callers that pass one; the list shows titles only.
	 */
	public void addItem(String title, int iconResId, Runnable action)
	{
		_titles.add(title);
		_actions.add(action);
	}

	/**
	 * The action runs as a background task with a progress message titled like the entry.
	 */
	public void addItemBackgroundTask(final int titleResId, final Runnable action)
	{
		addItem(titleResId, new Runnable()
		{
			public void run()
			{
				MightyGroceryCommands.doTaskInBackground(_activity.getString(titleResId), _activity, titleResId, action);
			}
		});
	}

	public void addCancel()
	{
		addItem(_activity.getString(android.R.string.cancel), 0, null);
	}

	public AlertDialog show()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setTitle(_title);
		builder.setItems(_titles.toArray(new CharSequence[0]), this);
		_dialog = builder.show();
		return _dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		Runnable action = _actions.get(which);
		if (action != null)
		{
			action.run();
		}
	}
}
