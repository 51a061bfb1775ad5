package com.fentavik.grocery.activities;

import android.view.View;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.RecipeModel;
import com.fentavik.grocery.ui.MightyGroceryCommands;

/**
 * Edits a recipe: name, details and directions; opens its ingredients.
 */
public class RecipeEditActivity extends AbsEditActivity
{
	@Override
	protected BaseModel onCreateModel()
	{
		return new RecipeModel();
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.edit_recipe;
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_editrecipe;
	}

	/**
	 * No delete here: the screen only edits.
	 */
	@Override
	protected int getOptionsMenuResId()
	{
		return 0;
	}

	public void onOpenClick(View view)
	{
		MightyGroceryCommands.startActivityForRecipeIngredients(this, _model.getId());
	}
}
