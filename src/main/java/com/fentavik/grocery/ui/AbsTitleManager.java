/*
 * Base for title bars whose title view opens a single-choice popup. A click goes to onTitleClick,
 * which builds the popup from the subclass's createPopup and preselects getCurrentSelection. A
 * pick reaches the listener's onSelectorChanged as a long parsed from the value, and the listener
 * also gets the popup itself through onPopup once it is shown. A long click opens the current
 * list's activity unless a subclass overrides it. The constructor looks up views in the activity,
 * so its content view must already be set.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.view.View;

import com.fentavik.grocery.lib.R;

public abstract class AbsTitleManager implements View.OnClickListener, View.OnLongClickListener
{
	public interface OnSelectorChangedListener
	{
		void onSelectorChanged(long newId);
		void onPopup(SingleChoicePopup popup);
	};
	
	protected Activity _activity;
	protected int _controlViewId;
	protected int _textViewId;
	protected int _selectorViewId;
	protected OnSelectorChangedListener _listener;

	public AbsTitleManager(Activity activity, OnSelectorChangedListener listener)
	{
		this(activity, listener, R.id.TextShoppingListTitle, R.id.TextViewListName, R.id.SelectorShoppingListTitle);
	}
	
	public AbsTitleManager(Activity activity, OnSelectorChangedListener listener, int titleViewId, int textViewId, int selectorViewId)
	{
		_activity = activity;
		_listener = listener;
		_controlViewId = titleViewId;
		_textViewId = textViewId;
		_selectorViewId = selectorViewId;
		
		View titleView = _activity.findViewById(_controlViewId);
		if (titleView != null)
		{
			titleView.setOnClickListener(this);
			titleView.setOnLongClickListener(this);
		}
    	UIHelper.showView(titleView, _selectorViewId, true);
	}

	public void onClick(View v)
	{
		SingleChoicePopup popup = onTitleClick();
		if (_listener != null)
			_listener.onPopup(popup);
	}

	protected String overrideLookupField()
	{
		return null;
	}
	
	public SingleChoicePopup onTitleClick()
	{
		SingleChoicePopup popup = createPopup();
		// A non-null override changes which lookup column is matched against the current selection
		// and reported as the picked value.
		if (overrideLookupField() != null)
			popup.setLookupIdFieldName(overrideLookupField());
		
		popup.show(getCurrentSelection(), new SingleChoicePopup.OnSingleChoiceResult()
		{
			public void onSingleChoiceResult(String fieldName, String value)
			{
				if (_listener != null)
					_listener.onSelectorChanged(FormatHelper.parseLong(value));
			}
		});
		
		return popup;
	}

	protected abstract SingleChoicePopup createPopup();
	protected abstract String getCurrentSelection();

	public boolean onLongClick(View v)
	{
		MightyGroceryCommands.startActivityForCurrentList(_activity);
		return true;
	}
}
