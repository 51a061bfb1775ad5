/*
 * Item editor that gives AbsItemEditActivity an ItemModel, the edit-item title and the "edit-item"
 * help link; everything else comes from the base class.
 */
package com.fentavik.grocery.activities;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ItemModel;

/**
 * Edits a shopping list item.
 */
public class EditActivity extends AbsItemEditActivity
{
	@Override
	protected BaseModel onCreateModel()
	{
		return new ItemModel();
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_edititem;
	}

	@Override
	public String getHelpLinkText()
	{
		return "edit-item";
	}
}
