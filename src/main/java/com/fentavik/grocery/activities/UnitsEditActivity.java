package com.fentavik.grocery.activities;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.UnitsModel;

/**
 * Edits a unit: names, synonyms, base units, ratio, increment and visibility.
 */
public class UnitsEditActivity extends AbsEditActivity
{
	@Override
	protected BaseModel onCreateModel()
	{
		return new UnitsModel();
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.edit_unit;
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_editunit;
	}

	@Override
	protected void onImageClick(String fieldName)
	{
		((UnitsModel) _model).toggleVisibility();
	}
}
