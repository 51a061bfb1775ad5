/*
 * Shows the ingredients of the recipe whose id is in the static _recipeId. The id is resolved
 * through RecipeModel.queryAnyRecipe when the screen is created or re-launched.
 * ListOfRecipesTitleManager shows the recipe in the subtitle, and onSelectorChanged switches to
 * another one. A tap runs doUpdateOnClick on the ingredient inside an undo batch. The menu either
 * adds every ingredient times a typed multiplier to the current list, or shares the recipe's name
 * and text.
 */
package com.fentavik.grocery.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.RecipeItemModel;
import com.fentavik.grocery.models.RecipeModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.ui.AbsTitleManager;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.ListOfRecipesTitleManager;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.SingleChoicePopup;
import com.fentavik.grocery.ui.UIHelper;
import com.fentavik.lib.SimpleTextEditor;

/**
 * The ingredients of the recipe chosen in the subtitle (the last one shown, or any recipe). A tap
 * adds an ingredient to the current list or takes it off; the menu adds them all with a
 * multiplier and shares the recipe.
 */
public class RecipeIngredientsActivity extends AbsListingActivity implements AbsTitleManager.OnSelectorChangedListener
{
	/**
	 * Static, shared by every instance and kept between launches; 0 means no recipe.
	 */
	protected static long _recipeId = 0;
	protected ListOfRecipesTitleManager _titleManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Uses the intent's EXTRA_ID, or else the last recipe, and lets queryAnyRecipe settle the
		// final id before the superclass opens anything.
		_recipeId = RecipeModel.queryAnyRecipe(getIntent().getLongExtra(MightyGroceryCommands.EXTRA_ID, _recipeId));
		super.onCreate(savedInstanceState);
		findViewById(R.id.Subtitle).setVisibility(View.VISIBLE);
		_titleManager = new ListOfRecipesTitleManager(this, this);
		// The title manager only exists after the superclass call and after Subtitle is shown, so
		// the selection is set last.
		_titleManager.setCurrentSelection(_recipeId);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		_recipeId = RecipeModel.queryAnyRecipe(intent.getLongExtra(MightyGroceryCommands.EXTRA_ID, _recipeId));
		// Here the title manager already exists, so it is updated before the superclass handles
		// the new intent.
		_titleManager.setCurrentSelection(_recipeId);
		super.onNewIntent(intent);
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
		// Ingredients can be added only when a recipe is chosen, i.e. the id is positive.
		return _recipeId > 0;
	}

	@Override
	protected boolean canEditRecords()
	{
		return false;
	}

	@Override
	public void refresh()
	{
		super.refresh();
		// The add button is re-shown or hidden on every refresh, because the recipe can change
		// between refreshes.
		UIHelper.showView(this, R.id.ButtonAddTop, canAddRecords());
	}

	protected RecipeItemModel items()
	{
		return (RecipeItemModel) _model;
	}

	@Override
	protected void onRecordClick(long id)
	{
		// The id is not used. Whatever doUpdateOnClick changes forms one undo batch, then the list
		// is refreshed.
		UndoManager.startUndoBatch();
		try
		{
			items().doUpdateOnClick();
		}
		finally
		{
			UndoManager.endUndoBatch();
		}
		refresh();
	}

	@Override
	protected boolean onInsertNewRecord(String name)
	{
		// The new ingredient is inserted under the current recipe.
		items().onSearchInsertItem(name, _recipeId);
		return true;
	}

	@Override
	protected int getContextMenuResId()
	{
		return R.menu.recipe_context_menu;
	}

	@Override
	protected int getOptionsMenuResId()
	{
		return R.menu.recipe_ingredients_menu;
	}

	@Override
	protected boolean onMenuCommand(int itemId)
	{
		if (itemId == R.id.MenuItemAddToList)
		{
			// Numeric editor that starts at "1", so confirming without a change adds each
			// ingredient once.
			SimpleTextEditor editor = new SimpleTextEditor(this)
			{
				@Override
				public String getControlValue()
				{
					return "1";
				}

				@Override
				protected boolean isNumeric()
				{
					return true;
				}

				@Override
				public void onSaveNewValue(String newValue)
				{
					// The typed text is parsed with FormatHelper.parseFloat; for example, "2"
					// doubles each ingredient's quantity.
					addIngredientsToCurrentShoppingList(FormatHelper.parseFloat(newValue));
				}
			};
			editor._titleResId = R.string.command_add_to_list;
			editor.setDetailsText(getString(R.string.field_multiplier));
			editor.run();
		}
		else if (itemId == R.id.MenuItemShare)
		{
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			RecipeModel recipe = new RecipeModel();
			// The subject is the recipe's name, or "" when queryField finds none.
			send.putExtra(Intent.EXTRA_SUBJECT, recipe.queryField(recipe.getUri(_recipeId), RecipeModel.NAME, ""));
			send.putExtra(Intent.EXTRA_TEXT, items().getShareText(_recipeId));
			startActivity(Intent.createChooser(send, getString(R.string.command_share_recipe)));
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * Each ingredient of the recipe, its quantity times the multiplier, onto the current list.
	 */
	protected void addIngredientsToCurrentShoppingList(float multiplier)
	{
		// A separate model walks the ingredients, so the cursor of the displayed _model stays
		// where it is.
		RecipeItemModel ingredients = new RecipeItemModel();
		ingredients.openList(_recipeId);
		UndoManager.startUndoBatch();
		try
		{
			while (ingredients.moveToNext())
			{
				// Rows that are not item rows are skipped.
				if (ingredients.isItemRow())
				{
					ingredients.addIngredientsToCurrentShoppingList(multiplier);
				}
			}
		}
		finally
		{
			// The batch is ended and the cursor closed even if an insert throws.
			UndoManager.endUndoBatch();
			ingredients.close();
		}
		refresh();
	}

	@Override
	public void onSelectorChanged(long newId)
	{
		_recipeId = newId;
		// The id is stored and the title updated before refresh, so onOpenModel opens the new
		// recipe.
		_titleManager.setCurrentSelection(newId);
		refresh();
	}

	@Override
	public void onPopup(SingleChoicePopup popup)
	{
	}
}
