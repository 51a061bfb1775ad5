package com.fentavik.grocery.activities;

import android.content.Intent;
import android.os.Bundle;

import com.fentavik.grocery.activities.more.SettingsPickActivity;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.ProductModel;
import com.fentavik.grocery.ui.ImportManager;
import com.fentavik.grocery.ui.MightyGroceryCommands;

/**
 * The products of the current pick source, grouped by the current list's aisles. The star adds
 * a product to the current list or removes it.
 */
public class PickActivity extends AbsListingActivity
{
	protected static long _sourceId = ProductModel.PRESET_SOURCE_ID;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		_sourceId = getIntent().getLongExtra(MightyGroceryCommands.EXTRA_SOURCE_ID, _sourceId);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		_sourceId = intent.getLongExtra(MightyGroceryCommands.EXTRA_SOURCE_ID, _sourceId);
		refresh();
	}

	public static long getSourceId()
	{
		return _sourceId;
	}

	protected long getAislesConfigId()
	{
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
			new ImportManager(this, getAislesConfigId(), _sourceId).run();
		}
		else
		{
			return false;
		}
		return true;
	}
}
