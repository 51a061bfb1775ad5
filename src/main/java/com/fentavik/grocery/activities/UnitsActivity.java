/*
 * Lists every unit by opening the units model with openAll; the row's check button changes the
 * unit's visibility instead of checking it.
 */
package com.fentavik.grocery.activities;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.UnitsModel;

/**
 * The units in order. The check button shows or hides a unit.
 */
public class UnitsActivity extends AbsListingActivity
{
	@Override
	protected BaseModel onCreateModel()
	{
		return new UnitsModel();
	}

	@Override
	protected void onOpenModel(BaseModel model)
	{
		model.openAll();
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_units;
	}

	@Override
	public String getHelpLinkText()
	{
		return "units";
	}

	/**
	 * The toggle applies to the unit that _model currently points at.
	 */
	@Override
	protected void onCheckRecord()
	{
		((UnitsModel) _model).toggleVisibility();
	}
}
