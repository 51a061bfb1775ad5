/*
 * Item editor from AbsItemEditActivity, bound to a FavoriteItemModel and titled for editing a
 * favorite.
 */
package com.fentavik.grocery.activities;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.FavoriteItemModel;

/**
 * Edits a favorite.
 */
public class FavoriteEditActivity extends AbsItemEditActivity
{
	@Override
	protected BaseModel onCreateModel()
	{
		return new FavoriteItemModel();
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_editfavorite;
	}
}
