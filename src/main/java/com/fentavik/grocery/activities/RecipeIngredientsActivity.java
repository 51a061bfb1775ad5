package com.fentavik.grocery.activities;

import android.os.Bundle;
import android.view.View;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.RecipeItemModel;
import com.fentavik.grocery.models.RecipeModel;
import com.fentavik.grocery.ui.AbsTitleManager;
import com.fentavik.grocery.ui.ListOfRecipesTitleManager;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.SingleChoicePopup;

/**
 * The ingredients of the recipe chosen in the subtitle (the last one shown, or any recipe).
 */
public class RecipeIngredientsActivity extends AbsListingActivity implements AbsTitleManager.OnSelectorChangedListener
{
	protected static long _recipeId = 0;
	protected ListOfRecipesTitleManager _titleManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		_recipeId = RecipeModel.queryAnyRecipe(getIntent().getLongExtra(MightyGroceryCommands.EXTRA_ID, _recipeId));
		super.onCreate(savedInstanceState);
		findViewById(R.id.Subtitle).setVisibility(View.VISIBLE);
		_titleManager = new ListOfRecipesTitleManager(this, this);
		_titleManager.setCurrentSelection(_recipeId);
	}

	@Override
	protected void onNewIntent(android.content.Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		onSelectorChanged(RecipeModel.queryAnyRecipe(intent.getLongExtra(MightyGroceryCommands.EXTRA_ID, _recipeId)));
	}

	@Override
	protected BaseModel onCreateModel()
	{
		return new RecipeItemModel();
	}

	@Override
	protected void onOpenModel(BaseModel model)
	{
		((RecipeItemModel) model).openList(_recipeId);
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_ingredients;
	}

	@Override
	public String getHelpLinkText()
	{
		return "recipes";
	}

	@Override
	protected boolean canAddRecords()
	{
		return _recipeId > 0;
	}

	@Override
	protected boolean onInsertNewRecord(String name)
	{
		((RecipeItemModel) _model).onSearchInsertItem(name, _recipeId);
		return true;
	}

	@Override
	public void onSelectorChanged(long newId)
	{
		_recipeId = newId;
		_titleManager.setCurrentSelection(newId);
		refresh();
	}

	@Override
	public void onPopup(SingleChoicePopup popup)
	{
	}
}
