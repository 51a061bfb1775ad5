package com.fentavik.grocery.activities;

import android.os.Bundle;
import android.view.View;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AisleModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.ui.SingleChoicePopup;

/**
 * Edits an aisle's name and its parent (standard) aisle.
 */
public class AisleEditActivity extends AbsEditActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The parent's name shows again when another parent is chosen.
		_model.addFieldDependency(AisleModel.PARENT_ID, AisleModel.CALC_PARENT_AISLE);
	}

	@Override
	protected BaseModel onCreateModel()
	{
		return new AisleModel();
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.edit_aisle;
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_editaisle;
	}

	@Override
	protected void onEditFieldClick(String fieldName, View view)
	{
		if (AisleModel.CALC_PARENT_AISLE.equals(fieldName))
		{
			new SingleChoicePopup(this, new AisleModel().openAllsortByName(AisleModel.OTHER_ID),
					AisleModel.PARENT_ID, getString(R.string.field_parent_aisle), AisleModel.NAME).show(_model);
		}
		else
		{
			super.onEditFieldClick(fieldName, view);
		}
	}

	/**
	 * A custom aisle is deleted and the screen closes; the standard aisle stays (the model says
	 * so).
	 */
	@Override
	protected void onDeleteRecord()
	{
		AisleModel aisle = (AisleModel) _model;
		boolean isCustom = aisle.isCustomAisle();
		UndoManager.startUndoBatch();
		try
		{
			aisle.deleteCustomAisle(aisle.getId());
		}
		finally
		{
			UndoManager.endUndoBatch();
		}
		if (isCustom)
		{
			finish();
		}
	}
}
