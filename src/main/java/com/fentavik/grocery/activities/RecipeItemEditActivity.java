package com.fentavik.grocery.activities;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.RecipeItemModel;

/**
 * Edits a recipe ingredient.
 */
public class RecipeItemEditActivity extends AbsItemEditActivity
{
	@Override
	protected BaseModel onCreateModel()
	{
		return new RecipeItemModel();
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_editrecipeitem;
	}

	/**
	 * No delete here: the screen only edits.
	 */
	@Override
	protected int getOptionsMenuResId()
	{
		return 0;
	}
}
