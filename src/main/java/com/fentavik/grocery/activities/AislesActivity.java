package com.fentavik.grocery.activities;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AisleModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.ui.MightyGroceryCommands;

/**
 * The aisles of a list's aisle configuration, in order. The check button shows or hides an
 * aisle.
 */
public class AislesActivity extends AbsListingActivity
{
	protected long getListId()
	{
		return getIntent().getLongExtra(MightyGroceryCommands.EXTRA_LIST_ID, ListModel.getCurrentListId());
	}

	protected long getAislesConfigId()
	{
		return ListModel.getAislesConfigFor(getListId());
	}

	@Override
	protected BaseModel onCreateModel()
	{
		return new AisleModel();
	}

	@Override
	protected void onOpenModel(BaseModel model)
	{
		((AisleModel) model).openAllsortByIdx(getAislesConfigId());
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_aisles;
	}

	@Override
	public String getTitleText()
	{
		return getString(R.string.title_aisles) + ": " + ListModel.getListName(getListId());
	}

	@Override
	public String getHelpLinkText()
	{
		return "aisles";
	}

	@Override
	protected void onCheckRecord()
	{
		_model.setField(AisleModel.IS_VISIBLE, _model.getFieldLong(AisleModel.IS_VISIBLE) == 1 ? 0 : 1);
	}

	@Override
	protected boolean onInsertNewRecord(String name)
	{
		AisleModel aisle = new AisleModel();
		aisle.setField(AisleModel.NAME, name);
		aisle.setField(AisleModel.LIST_ID, getAislesConfigId());
		aisle.commit();
		aisle.close();
		return true;
	}
}
