package com.fentavik.grocery.activities;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ProductModel;

/**
 * Edits a product.
 */
public class ProductEditActivity extends AbsItemEditActivity
{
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
}
