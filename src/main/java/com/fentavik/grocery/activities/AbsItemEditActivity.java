package com.fentavik.grocery.activities;

import android.view.View;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AbsItemModel;
import com.fentavik.grocery.models.BaseModel;

/**
 * Edit screen of an item-like record (items, favorites, history, products, ingredients).
 */
public abstract class AbsItemEditActivity extends AbsEditActivity
{
	@Override
	protected int getLayoutResId()
	{
		return R.layout.edit_item;
	}

	protected AbsItemModel item()
	{
		return (AbsItemModel) _model;
	}

	/**
	 * The record is read again after each change, so the fields that are calculated from others
	 * (price, tax, coupon, favorites, barcode product) show the result.
	 */
	@Override
	protected void onOpenModel(BaseModel model)
	{
		super.onOpenModel(model);
		model.setListenToChanges(true);
	}

	/**
	 * The tax cycles through the tax rates; the barcode's product name and size edit the barcode
	 * itself; the other fields are edited as text.
	 */
	@Override
	protected void onEditFieldClick(String fieldName, View view)
	{
		if (AbsItemModel.CALC_BARCODE_PRODUCT_NAME.equals(fieldName) || AbsItemModel.CALC_BARCODE_PRODUCT_SIZE.equals(fieldName))
		{
			fieldName = AbsItemModel.BARCODE;
		}
		if (AbsItemModel.TAX_PERCENT.equals(fieldName))
		{
			item().iterateTaxOptions();
		}
		else
		{
			super.onEditFieldClick(fieldName, view);
		}
	}

	@Override
	protected void onImageClick(String fieldName)
	{
		if (AbsItemModel.CALC_IS_CHECKED_RESOURCE.equals(fieldName))
		{
			item().toggleChecked();
		}
		else if (AbsItemModel.CALC_IS_SEARCHABLE_RESOURCE.equals(fieldName))
		{
			item().setIsSearchable(!item().getIsSearchable());
		}
		else if (AbsItemModel.CALC_HAS_COUPON_RESOURCE.equals(fieldName))
		{
			item().setCouponType((item().getCouponType() + 1) % 3);
		}
	}
}
