/*
 * Title manager for the recipe selector in the subtitle views. The popup lists every recipe from
 * RecipeModel by name, and the current id starts at 1. The subtitle shows the recipe name inserted
 * into a format string. setCurrentSelection stores a new id and redraws the title, and resume also
 * redraws it. A long click opens the recipes screen instead of the current list.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.RecipeModel;
import com.fentavik.lib.ActivityStateListeners;

public class ListOfRecipesTitleManager extends AbsTitleManager implements ActivityStateListeners.OnActivityStateListener
{
	public ListOfRecipesTitleManager(Activity activity, OnSelectorChangedListener listener)
	{
		super(activity, listener, R.id.Subtitle, R.id.SubtitleSelectorText, R.id.SubtitleSelectorImage);
		if (_activity instanceof ActivityStateListeners.OnActivityStateProvider)
		{
			((ActivityStateListeners.OnActivityStateProvider)_activity).registerStateListener(this);
		}
	}
	
	protected BaseModel _model = new RecipeModel();
	protected long _currentId = 1;
	
	@Override
	protected SingleChoicePopup createPopup()
	{
		return new SingleChoicePopup(_activity, 
				_model.openAll(),
				"_id",
				_activity.getString(R.string.msg_select_recipe),
				"name");
	}

	@Override
	protected String getCurrentSelection()
	{
		return String.valueOf(_currentId);
	}
	
	public long getCurrentId()
	{
		return _currentId;
	}
	
	public void setCurrentSelection(long newId)
	{
		_currentId = newId;
		onUpdateTitle();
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

	public void onUpdateTitle()
	{
		TextView view = (TextView)_activity.findViewById(_textViewId);
		if (view != null)
		{
			Resources r = DatabaseHelper.getContext().getResources();
			String name = _model.queryField(_model.getUri(_currentId), "name", "");
			CharSequence formatter = r.getText(R.string.value_recipe_format);
			// getText keeps any styled spans in the resource text, and TextUtils.replace swaps
			// each %s for the name without dropping them, which String.format on a plain string
			// would not do.
			CharSequence title = TextUtils.replace(formatter, new String[]{"%s"}, new String[]{name});
			view.setText(title);
		}
	}

	@Override
	public boolean onLongClick(View v)
	{
		MightyGroceryCommands.startActivityForRecipes(_activity);
		return true;
	}
}
