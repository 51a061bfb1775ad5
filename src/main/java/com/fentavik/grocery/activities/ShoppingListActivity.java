/*
 * Shows the list whose id ListModel holds as current: onOpenModel opens an ItemModel on that id,
 * and the title selector changes the id and then calls refresh, which reopens the model on it.
 * Each change of the dataset rebuilds the totals text under the rows. Every menu command and every
 * insert reads the current id at the time it runs, so all of them act on whichever list the title
 * shows.
 */
package com.fentavik.grocery.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ItemModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.ui.AbsTitleManager;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.ShoppingTitleManager;
import com.fentavik.grocery.ui.SingleChoicePopup;
import com.fentavik.grocery.ui.UIHelper;

/**
 * The launcher: the current shopping list. The title switches the list; a tap checks or
 * approves an item; typing a name adds an item. The list's totals show below the rows.
 */
public class ShoppingListActivity extends AbsListingActivity implements AbsTitleManager.OnSelectorChangedListener,
		DataSet.OnDataSetChangeListener
{
	protected ShoppingTitleManager _titleManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The manager is only set after super.onCreate returns, so onUpdateTitle skips any earlier
		// call on a null manager; the call below then puts the current list into the title.
		_titleManager = new ShoppingTitleManager(this, this, true);
		onUpdateTitle();
	}

	/**
	 * Casts _model to the ItemModel that onCreateModel creates for this screen.
	 */
	protected ItemModel items()
	{
		return (ItemModel) _model;
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.shopping_list;
	}

	@Override
	protected BaseModel onCreateModel()
	{
		return new ItemModel();
	}

	@Override
	protected void onOpenModel(BaseModel model)
	{
		((ItemModel) model).openShoppingList(ListModel.getCurrentListId());
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_list;
	}

	@Override
	public String getHelpLinkText()
	{
		return "shopping-list";
	}

	@Override
	protected void onUpdateTitle()
	{
		if (_titleManager != null)
		{
			_titleManager.setCurrentListId(ListModel.getCurrentListId());
		}
	}

	/**
	 * The rows changed (opened, reread): the totals are read again from the list.
	 */
	@Override
	public void onChangedDataset(DataSet dataSet)
	{
		// The text has one line when nothing is checked, for example the total count and price.
		// With 2 checked items it has three: that total, the cart count and price, and the checked
		// subtotal next to its taxes.
		ItemModel m = items();
		m.rereadListStats();
		String text = FormatHelper.getStatsString(getString(R.string.title_total), m.getTotalCount(), m.getTotalPrice());
		if (m.getCheckedCount() > 0)
		{
			text += "\n" + FormatHelper.getStatsString(getString(R.string.title_cart), m.getCheckedCount(), m.getTotalPriceChecked())
					+ "\n" + FormatHelper.getSubtotalString(getString(R.string.title_subtotal), m.getSubtotalPriceChecked(),
							getString(R.string.title_taxes), m.getSubtotalTaxChecked());
		}
		UIHelper.bindView(text, this, R.id.TextTotals);
	}

	@Override
	public void onSelectorChanged(long newId)
	{
		// The id is stored before the refresh so that onOpenModel reopens the model on the chosen
		// list.
		ListModel.setCurrentListId(newId);
		refresh();
	}

	@Override
	public void onPopup(SingleChoicePopup popup)
	{
	}

	@Override
	protected void onRecordClick(long id)
	{
		// The update acts on the record the model currently points at, and the id argument is not
		// read. The refresh then reopens the model so the rows show the new state.
		items().doUpdateOnClick();
		refresh();
	}

	@Override
	protected boolean onInsertNewRecord(String name)
	{
		// An empty name inserts nothing but still returns true, the same as a real insert.
		if (!TextUtils.isEmpty(name))
			items().onSearchInsertItem(name, ListModel.getCurrentListId());
		return true;
	}

	@Override
	protected int getOptionsMenuResId()
	{
		return R.menu.shopping_list_menu;
	}

	@Override
	protected boolean onMenuCommand(int itemId)
	{
		// The id is read once, so each command below and the share subject and text all use the
		// same list.
		long listId = ListModel.getCurrentListId();
		if (itemId == R.id.MenuItemCheckout)
		{
			items().doCheckout(listId);
		}
		else if (itemId == R.id.MenuItemApproveAll)
		{
			items().approveAll();
		}
		else if (itemId == R.id.MenuItemRejectAll)
		{
			items().rejectAll();
		}
		else if (itemId == R.id.MenuItemSelectAll || itemId == R.id.MenuItemClearAll)
		{
			// One branch serves both items: the flag is true for select all and false for clear
			// all.
			items().selectAllItems(this, itemId == R.id.MenuItemSelectAll);
		}
		else if (itemId == R.id.MenuItemDeleteChecked)
		{
			items().doDeleteCheckedForList(listId);
		}
		else if (itemId == R.id.MenuItemDeleteAll)
		{
			items().deleteAllItems(listId);
		}
		else if (itemId == R.id.MenuItemShare)
		{
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_SUBJECT, ListModel.getListName(listId));
			send.putExtra(Intent.EXTRA_TEXT, items().getShareText(listId));
			startActivity(Intent.createChooser(send, getString(R.string.command_share)));
		}
		else
		{
			// Ids not handled here return false; every handled command ends at the return true
			// below.
			return false;
		}
		return true;
	}
}
