package com.fentavik.grocery.activities;

import android.content.Intent;
import android.os.Bundle;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ItemModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.ui.AbsTitleManager;
import com.fentavik.grocery.ui.ShoppingTitleManager;
import com.fentavik.grocery.ui.SingleChoicePopup;

/**
 * The launcher: the current shopping list. The title switches the list; a tap checks or
 * approves an item; typing a name adds an item.
 */
public class ShoppingListActivity extends AbsListingActivity implements AbsTitleManager.OnSelectorChangedListener
{
	protected ShoppingTitleManager _titleManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_titleManager = new ShoppingTitleManager(this, this, true);
		onUpdateTitle();
	}

	protected ItemModel items()
	{
		return (ItemModel) _model;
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

	@Override
	public void onSelectorChanged(long newId)
	{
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
		items().doUpdateOnClick();
		refresh();
	}

	@Override
	protected boolean onInsertNewRecord(String name)
	{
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
			return false;
		}
		return true;
	}
}
