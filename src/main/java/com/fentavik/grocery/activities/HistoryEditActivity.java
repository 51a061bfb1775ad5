package com.fentavik.grocery.activities;

import android.view.View;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.HistoryItemModel;
import com.fentavik.grocery.models.ReceiptModel;

/**
 * Edits a history item, or (opened with EXTRA_RECEIPT_ID) a receipt: its name, when it was made
 * and its totals.
 */
public class HistoryEditActivity extends AbsItemEditActivity
{
	public static final String EXTRA_RECEIPT_ID = "receipt_id";

	protected boolean isReceipt()
	{
		return getIntent().hasExtra(EXTRA_RECEIPT_ID);
	}

	@Override
	protected int getLayoutResId()
	{
		return isReceipt() ? R.layout.edit_receipt : super.getLayoutResId();
	}

	@Override
	protected BaseModel onCreateModel()
	{
		return isReceipt() ? new ReceiptModel() : new HistoryItemModel();
	}

	@Override
	public long getRecordId()
	{
		return isReceipt() ? getIntent().getLongExtra(EXTRA_RECEIPT_ID, 0) : super.getRecordId();
	}

	@Override
	protected int getTitleResId()
	{
		return isReceipt() ? R.string.command_edit_receipt : R.string.title_edithistory;
	}

	@Override
	public String getHelpLinkText()
	{
		return "history";
	}

	/**
	 * The receipt's date and time only show when it was made.
	 */
	@Override
	protected void attachEditor(View view, String fieldName)
	{
		if (!isReceipt() || ReceiptModel.NAME.equals(fieldName))
		{
			super.attachEditor(view, fieldName);
		}
	}

	@Override
	protected int getOptionsMenuResId()
	{
		return isReceipt() ? 0 : super.getOptionsMenuResId();
	}
}
