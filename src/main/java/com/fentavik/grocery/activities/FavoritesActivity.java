/*
 * Listing of favorite items. The model opens on the list id that ListModel.getFavoritesListId
 * returns. The title fills the current list's name into a format string. Typed names are inserted
 * through onSearchInsertItem under that same favorites list id.
 */
package com.fentavik.grocery.activities;

import android.text.TextUtils;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.FavoriteItemModel;
import com.fentavik.grocery.models.ListModel;

/**
 * The favorites of the current list. The star adds a favorite to the current list or removes it.
 */
public class FavoritesActivity extends AbsListingActivity
{
	@Override
	protected BaseModel onCreateModel()
	{
		return new FavoriteItemModel();
	}

	@Override
	protected void onOpenModel(BaseModel model)
	{
		((FavoriteItemModel) model).openList(ListModel.getFavoritesListId());
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_favorites;
	}

	@Override
	public String getTitleText()
	{
		// value_favorites_for is a format string; its placeholder receives the current list name.
		return String.format(getString(R.string.value_favorites_for), ListModel.getCurrentListName());
	}

	@Override
	public String getHelpLinkText()
	{
		return "favorites";
	}

	@Override
	protected boolean onInsertNewRecord(String name)
	{
		// A null or empty name inserts nothing, yet true is still returned.
		if (!TextUtils.isEmpty(name))
			((FavoriteItemModel) _model).onSearchInsertItem(name, ListModel.getFavoritesListId());
		return true;
	}
}
