/*
 * Title manager for choosing a list type. The popup lists all list types by name keyed on _id, and
 * the title text shows the current type's name. A static field shares the current id across
 * instances, so a new manager starts from the last type chosen anywhere. It registers for activity
 * state callbacks when the activity provides them and refreshes the title on resume.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.widget.TextView;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.ListTypeModel;
import com.fentavik.lib.ActivityStateListeners;

public class ListOfListsTitleManager extends AbsTitleManager implements ActivityStateListeners.OnActivityStateListener
{
	public ListOfListsTitleManager(Activity activity, OnSelectorChangedListener listener)
	{
		super(activity, listener);
		if (_activity instanceof ActivityStateListeners.OnActivityStateProvider)
		{
			((ActivityStateListeners.OnActivityStateProvider)_activity).registerStateListener(this);
		}
	}
	
	protected long _currentId = -1;
	protected static long _globalCurrentId = 1;
	
	// Falls back to the last id selected by any instance, or shares this one's id
	protected long currentId()
	{
		// Example: a fresh instance has _currentId -1, so it adopts _globalCurrentId (initially
		// 1); once its id is 3, each call writes 3 back to the shared field.
		if (_currentId <= 0)
			_currentId = _globalCurrentId;
		else
			_globalCurrentId = _currentId;
		return _currentId;
	}
	
	protected void setCurrentId(long id)
	{
		_currentId = id;
		_globalCurrentId = _currentId;
	}
	
	public void onResume()
	{
		onUpdateTitle();
	}

	public void onPause()
	{
	}

	public void onStart()
	{
	}

	public void onStop()
	{
	}

	@Override
	protected SingleChoicePopup createPopup()
	{
		return new SingleChoicePopup(_activity, 
				ListTypeModel.openAll(),
				"_id",
				_activity.getString(R.string.title_select_list_type),
				"name");
	}

	@Override
	protected String getCurrentSelection()
	{
		return String.valueOf(currentId());
	}
	
	public String getCurrentType()
	{
		return ListTypeModel.getCode(currentId());
	}
	
	public void setCurrentSelection(String newType)
	{
		setCurrentId(ListTypeModel.getId(newType));
		onUpdateTitle();
	}

	public void onUpdateTitle()
	{
		TextView view = (TextView)_activity.findViewById(_textViewId);
		if (view != null)
			view.setText(ListTypeModel.getName(currentId()));
	}

}
