package com.fentavik.grocery.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.HistoryItemModel;
import com.fentavik.grocery.models.ReceiptModel;
import com.fentavik.grocery.ui.AbsTitleManager;
import com.fentavik.grocery.ui.SingleChoicePopup;

/**
 * The items of the receipt chosen in the subtitle (recent, top, all, or a checkout).
 */
public class HistoryActivity extends AbsListingActivity implements AbsTitleManager.OnSelectorChangedListener
{
	protected static long _receiptId = 0;

	protected class ReceiptTitleManager extends AbsTitleManager
	{
		public ReceiptTitleManager()
		{
			super(HistoryActivity.this, HistoryActivity.this, R.id.Subtitle, R.id.SubtitleSelectorText, R.id.SubtitleSelectorImage);
		}

		@Override
		protected SingleChoicePopup createPopup()
		{
			return new SingleChoicePopup(_activity, new ReceiptModel().openAll(), DataSet._ID,
					getString(R.string.title_history), DataSet._NAME);
		}

		@Override
		protected String getCurrentSelection()
		{
			return String.valueOf(_receiptId);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if (_receiptId <= 0)
		{
			Cursor c = new ReceiptModel().queryReceipts();
			_receiptId = c.moveToFirst() ? DataSet.getFieldLong(c, DataSet._ID) : 0;
			c.close();
		}
		super.onCreate(savedInstanceState);
		findViewById(R.id.Subtitle).setVisibility(View.VISIBLE);
		new ReceiptTitleManager();
		onUpdateTitle();
	}

	@Override
	protected BaseModel onCreateModel()
	{
		return new HistoryItemModel();
	}

	@Override
	protected void onOpenModel(BaseModel model)
	{
		((HistoryItemModel) model).openReceiptItems(_receiptId);
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_history;
	}

	@Override
	public String getHelpLinkText()
	{
		return "history";
	}

	@Override
	protected boolean canAddRecords()
	{
		return false;
	}

	@Override
	protected void onUpdateTitle()
	{
		super.onUpdateTitle();
		ReceiptModel receipt = new ReceiptModel();
		receipt.open(_receiptId);
		setSubtitle(receipt.getName());
		receipt.close();
	}

	protected void setSubtitle(String text)
	{
		android.widget.TextView view = (android.widget.TextView) findViewById(R.id.SubtitleSelectorText);
		view.setText(text);
	}

	@Override
	public void onSelectorChanged(long newId)
	{
		_receiptId = newId;
		refresh();
	}

	@Override
	public void onPopup(SingleChoicePopup popup)
	{
	}
}
