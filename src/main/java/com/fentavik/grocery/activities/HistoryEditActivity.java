package com.fentavik.grocery.activities;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.HistoryItemModel;

/**
 * Edits a history item.
 */
public class HistoryEditActivity extends AbsItemEditActivity
{
	@Override
	protected BaseModel onCreateModel()
	{
		return new HistoryItemModel();
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_edithistory;
	}
}
