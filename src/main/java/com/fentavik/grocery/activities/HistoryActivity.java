/*
 * Shows the items of one receipt, whose id is kept in the static _receiptId. ReceiptTitleManager's
 * popup lists the receipts. Picking one calls onSelectorChanged, which stores the id and
 * refreshes; onOpenModel then reopens HistoryItemModel on that receipt, or on the first receipt
 * when the stored one no longer exists. Editing and deleting the receipt are offered only while
 * isCheckout holds.
 */
package com.fentavik.grocery.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.HistoryItemModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.ReceiptModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.ui.AbsTitleManager;
import com.fentavik.grocery.ui.SingleChoicePopup;

/**
 * The items of the receipt chosen in the subtitle (recent, top, all, or a checkout). The row's
 * button adds the item to the current list; the menus add the whole receipt, delete similar items,
 * edit or delete the receipt.
 */
public class HistoryActivity extends AbsListingActivity implements AbsTitleManager.OnSelectorChangedListener
{
	/**
	 * Static, so every instance of this screen shares it and it outlives one instance; 0 means no
	 * receipt is chosen.
	 */
	protected static long _receiptId = 0;

	protected class ReceiptTitleManager extends AbsTitleManager
	{
		public ReceiptTitleManager()
		{
			// This activity serves both as the context and as the listener that is told when the
			// selection changes.
			super(HistoryActivity.this, HistoryActivity.this, R.id.Subtitle, R.id.SubtitleSelectorText, R.id.SubtitleSelectorImage);
		}

		@Override
		protected SingleChoicePopup createPopup()
		{
			ReceiptModel receipts = new ReceiptModel();
			// The popup takes each receipt's id from _ID and its label from _NAME.
			receipts.open(receipts.queryReceipts(), receipts.getUri());
			return new SingleChoicePopup(_activity, receipts, DataSet._ID,
					getString(R.string.title_history), DataSet._NAME);
		}

		@Override
		protected String getCurrentSelection()
		{
			// The current receipt id is given as a string, the same form as the popup's _ID
			// values.
			return String.valueOf(_receiptId);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		findViewById(R.id.Subtitle).setVisibility(View.VISIBLE);
		// The manager is not kept in a field; only its construction is needed here.
		new ReceiptTitleManager();
		// Fills the subtitle with the receipt name after the Subtitle view has been made visible.
		onUpdateTitle();
	}

	@Override
	protected BaseModel onCreateModel()
	{
		return new HistoryItemModel();
	}

	/**
	 * Without a receipt (none chosen yet, or it was deleted) the first one shows.
	 */
	@Override
	protected void onOpenModel(BaseModel model)
	{
		// Covers both an unset id and a deleted receipt. For example, with _receiptId 7 after
		// receipt 7 was deleted, recordCount returns 0, so the first receipt of queryReceipts is
		// taken instead.
		if (_receiptId <= 0 || new ReceiptModel().recordCount(DataSet._ID + " = ?", new String[] { String.valueOf(_receiptId) }) == 0)
		{
			Cursor c = new ReceiptModel().queryReceipts();
			// An empty cursor makes moveToFirst false, so the id falls back to 0.
			_receiptId = c.moveToFirst() ? DataSet.getFieldLong(c, DataSet._ID) : 0;
			c.close();
		}
		((HistoryItemModel) model).openReceiptItems(_receiptId);
	}

	protected HistoryItemModel history()
	{
		return (HistoryItemModel) _model;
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
	protected boolean canEditRecords()
	{
		return false;
	}

	@Override
	protected void onUpdateTitle()
	{
		super.onUpdateTitle();
		// A separate ReceiptModel is opened only to read the name, then closed.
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
		// The id is stored before refresh, so the reopen in onOpenModel reads the new receipt.
		_receiptId = newId;
		refresh();
	}

	@Override
	public void onPopup(SingleChoicePopup popup)
	{
	}

	protected void addToCurrentList()
	{
		// Copies the record the model is currently on.
		history().copyItemToCurrentList(_model.getId());
		toastAddedToCurrentList();
	}

	/**
	 * The row's button adds the item to the current list.
	 */
	@Override
	protected void onCheckRecord()
	{
		addToCurrentList();
	}

	protected boolean isCheckout()
	{
		// Only a positive id whose system receipt type is below zero counts. Both menu visibility
		// and command handling check this.
		return _receiptId > 0 && ReceiptModel.getSystemReceiptType(_receiptId) < 0;
	}

	// Menus ///////////////////////

	@Override
	protected int getOptionsMenuResId()
	{
		return R.menu.history_menu;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Edit and delete are hidden unless the shown receipt is a checkout.
		menu.findItem(R.id.MenuItemEditReceipt).setVisible(isCheckout());
		menu.findItem(R.id.MenuItemDeleteReceipt).setVisible(isCheckout());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean onMenuCommand(int itemId)
	{
		if (itemId == R.id.MenuItemAddAll)
		{
			history().addReceiptItemsToCurrentList(_receiptId, ListModel.getCurrentListId());
			toastAddedToCurrentList();
		}
		else if (itemId == R.id.MenuItemEditReceipt && isCheckout())
		{
			// EXTRA_RECEIPT_ID makes HistoryEditActivity edit the receipt itself rather than one
			// item.
			Intent intent = new Intent(this, HistoryEditActivity.class);
			intent.putExtra(HistoryEditActivity.EXTRA_RECEIPT_ID, _receiptId);
			startActivity(intent);
		}
		else if (itemId == R.id.MenuItemDeleteReceipt && isCheckout())
		{
			// Once the receipt is deleted, its count becomes 0, so the next onOpenModel falls back
			// to the first receipt.
			new ReceiptModel().delete(_receiptId);
		}
		else
		{
			// Unknown commands return false, so they are left to the caller.
			return false;
		}
		return true;
	}

	@Override
	protected int getContextMenuResId()
	{
		return R.menu.history_context_menu;
	}

	@Override
	protected boolean onContextCommand(int itemId, long id)
	{
		if (itemId == R.id.MenuItemAddToList)
		{
			addToCurrentList();
		}
		else if (itemId == R.id.MenuItemDeleteSimilar)
		{
			// Every deletion made by deleteSimilar falls into one undo batch. The finally block
			// closes the batch even if the delete throws.
			UndoManager.startUndoBatch();
			try
			{
				history().deleteSimilar(id);
			}
			finally
			{
				UndoManager.endUndoBatch();
			}
		}
		else
		{
			// Other context commands go to the base class.
			return super.onContextCommand(itemId, id);
		}
		return true;
	}
}
