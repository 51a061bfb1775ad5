package com.fentavik.grocery.activities;

import android.os.Bundle;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.UnitsModel;

/**
 * Edits a unit: names, synonyms, base units, ratio, increment and visibility.
 */
public class UnitsEditActivity extends AbsEditActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The visibility icon shows again when the unit is shown or hidden.
		_model.addFieldDependency(UnitsModel.IS_VISIBLE, UnitsModel.CALC_IS_VISIBLE_RESOURCE);
	}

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
