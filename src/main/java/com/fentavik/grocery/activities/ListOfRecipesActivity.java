/*
 * Listing of every recipe. It opens all RecipeModel records, disables editing, and uses the recipe
 * context menu and an empty-list message. A row tap asks the recipe's type object to open it.
 */
package com.fentavik.grocery.activities;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.RecipeModel;

/**
 * The recipes. A tap opens a recipe's ingredients; the context menu edits it (no other row
 * commands).
 */
public class ListOfRecipesActivity extends AbsListingActivity
{
	@Override
	protected BaseModel onCreateModel()
	{
		return new RecipeModel();
	}

	@Override
	protected void onOpenModel(BaseModel model)
	{
		model.openAll();
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_recipes;
	}

	@Override
	public String getHelpLinkText()
	{
		return "recipes";
	}

	@Override
	protected int getEmptyMessageResId()
	{
		return R.string.msg_list_of_recipes_is_empty;
	}

	@Override
	protected boolean canEditRecords()
	{
		return false;
	}

	@Override
	protected int getContextMenuResId()
	{
		return R.menu.recipe_context_menu;
	}

	@Override
	protected void onRecordClick(long id)
	{
		// The id argument is not used: the recipe is taken from _model, and its type performs the
		// open.
		RecipeModel recipe = (RecipeModel) _model;
		recipe.getType().onOpenClick(this, recipe);
	}
}
