/*
 * Product editor built on AbsItemEditActivity. After the base builds the screen, it hides the list
 * lookup and favorites sections. Tapping the searchable image toggles the product's visibility,
 * and the model is reopened so the image matches. Delete removes the product inside one undo batch
 * and closes the screen.
 */
package com.fentavik.grocery.activities;

import android.os.Bundle;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AbsItemModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ProductModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.ui.UIHelper;

/**
 * Edits a product: its item fields and aisle, and whether it is searchable (visible in the pick
 * lists). A product belongs to no list and is no favorite.
 */
public class ProductEditActivity extends AbsItemEditActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Hidden after the superclass call, once the screen holding these views has been set up.
		UIHelper.showView(this, R.id.LookupListFieldName, false);
		UIHelper.showView(this, R.id.LookupList, false);
		UIHelper.showView(this, R.id.FavoritesWrapper, false);
	}

	@Override
	protected BaseModel onCreateModel()
	{
		return new ProductModel();
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_editproduct;
	}

	@Override
	public String getHelpLinkText()
	{
		return "pick-list";
	}

	@Override
	protected void onImageClick(String fieldName)
	{
		if (AbsItemModel.CALC_IS_SEARCHABLE_RESOURCE.equals(fieldName))
		{
			// After the toggle, reopening the model reloads the stored state, so the image
			// reflects the new visibility.
			ProductModel.toggleProductVisibility(getRecordId());
			onOpenModel(_model);
		}
		else
		{
			super.onImageClick(fieldName);
		}
	}

	@Override
	protected void onDeleteRecord()
	{
		UndoManager.startUndoBatch();
		try
		{
			// The deletion is grouped in one undo batch. finally ends the batch even on failure,
			// but in that case finish is not reached.
			ProductModel.deleteProduct(getRecordId());
		}
		finally
		{
			UndoManager.endUndoBatch();
		}
		finish();
	}
}
