/*
 * Lists the products of one pick source, grouped by the aisles of the current list's aisle
 * configuration. The source id is the static _sourceId. onCreate and onNewIntent read it from the
 * intent before calling the superclass, and keep the previous value when the extra is absent. Menu
 * commands act, through ProductModel's static methods, on the checked products of that source, on
 * the whole source or on all products.
 */
package com.fentavik.grocery.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fentavik.grocery.activities.more.SettingsPickActivity;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AbsItemModel;
import com.fentavik.grocery.models.AisleModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.ProductModel;
import com.fentavik.grocery.ui.ImportManager;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.SingleChoicePopup;
import com.fentavik.grocery.ui.UIHelper;

/**
 * The products of the current pick source, grouped by the current list's aisles. The star adds
 * a product to the current list or removes it (and marks it checked for the source commands).
 */
public class PickActivity extends AbsListingActivity
{
	/**
	 * Static and shared by every instance; it starts at the preset source and persists until an
	 * intent supplies another.
	 */
	protected static long _sourceId = ProductModel.PRESET_SOURCE_ID;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before the superclass call, so work the superclass does from there sees the new
		// source.
		_sourceId = getIntent().getLongExtra(MightyGroceryCommands.EXTRA_SOURCE_ID, _sourceId);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		_sourceId = intent.getLongExtra(MightyGroceryCommands.EXTRA_SOURCE_ID, _sourceId);
		super.onNewIntent(intent);
	}

	protected long getAislesConfigId()
	{
		// The aisle configuration follows the current list, not the pick source.
		return ListModel.getAislesConfigFor(ListModel.getCurrentListId());
	}

	@Override
	protected BaseModel onCreateModel()
	{
		return new ProductModel();
	}

	@Override
	protected void onOpenModel(BaseModel model)
	{
		((ProductModel) model).openForEditing(getAislesConfigId(), _sourceId);
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_pick_list;
	}

	@Override
	public String getTitleText()
	{
		// The automatic and my-picks sources get their own titles; any other source id, preset or
		// not, gets the presets title.
		return getString(_sourceId == ProductModel.AUTOMATIC_SOURCE_ID ? R.string.title_pick_auto
				: _sourceId == ProductModel.MYPICKS_SOURCE_ID ? R.string.title_mypicks
				: R.string.title_pick_presets);
	}

	@Override
	public String getHelpLinkText()
	{
		return "pick-list";
	}

	@Override
	protected boolean canAddRecords()
	{
		return false;
	}

	@Override
	protected boolean canEditRecords()
	{
		return false;
	}

	@Override
	protected int getContextMenuResId()
	{
		// Returns 0 for the context menu, as RecipeEditActivity does for a screen that offers no
		// menu.
		return 0;
	}

	/**
	 * The model also binds the searchable mark to the row's button: the star goes on top.
	 */
	@Override
	protected void onBindRow(View view)
	{
		super.onBindRow(view);
		// Only rows with a positive id get the checked image rebound onto the button; other rows
		// keep what super.onBindRow bound.
		if (_model.getId() > 0)
		{
			UIHelper.bindView(_model, AbsItemModel.CALC_IS_CHECKED_RESOURCE, view, R.id.ImageButtonCheckbox);
		}
	}

	@Override
	protected int getOptionsMenuResId()
	{
		return R.menu.pick_menu;
	}

	@Override
	protected boolean onMenuCommand(int itemId)
	{
		if (itemId == R.id.MenuItemPickSources)
		{
			startActivity(new Intent(this, SettingsPickActivity.class));
		}
		else if (itemId == R.id.MenuItemImport)
		{
			// The import receives both the current aisle configuration and the current source.
			new ImportManager(this, getAislesConfigId(), _sourceId).run();
		}
		else if (itemId == R.id.MenuItemDeleteChecked)
		{
			ProductModel.deleteCheckedProducts(_sourceId);
		}
		else if (itemId == R.id.MenuItemMoveToMyPicks)
		{
			ProductModel.moveCheckedToMyPicks(_sourceId);
		}
		else if (itemId == R.id.MenuItemMoveToAisle)
		{
			// The aisles offered are those of the current list's configuration. The popup's value
			// is the chosen aisle id as a string.
			DataSet aisles = new AisleModel().openAllforAisleFieldSelector(getAislesConfigId());
			new SingleChoicePopup(this, aisles, AbsItemModel.AISLE_ID, getString(R.string.command_move_to_aisle), DataSet._NAME)
					.show("", new SingleChoicePopup.OnSingleChoiceResult()
			{
				public void onSingleChoiceResult(String fieldName, String value)
				{
					ProductModel.moveCheckedToAisle(_sourceId, Long.parseLong(value));
					// Unlike the other commands here, this one refreshes explicitly once the popup
					// answers, since the move only happens in this callback.
					refresh();
				}
			});
		}
		else if (itemId == R.id.MenuItemDeleteAll)
		{
			ProductModel.deleteAllProductsFromSource(_sourceId);
		}
		else if (itemId == R.id.MenuItemConvertToAutomatic)
		{
			ProductModel.convertProductsToAutomaticPicks();
		}
		else if (itemId == R.id.MenuItemInsertExisting)
		{
			ProductModel.insertExistingProducts(_sourceId);
		}
		else
		{
			// Unknown commands return false, so they are left to the caller.
			return false;
		}
		return true;
	}
}
