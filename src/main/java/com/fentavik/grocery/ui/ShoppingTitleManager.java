/*
 * Title manager for picking a shopping list. The popup draws its rows from a replaceable
 * TitleListsSelector, keys choices on list_id, and the title shows the current list's name. An id
 * set through setCurrentListId overrides; while the id is -1, ListModel's app-wide current list is
 * used. The two public flags are copied into the selector each time a popup is built, so changes
 * to them take effect on the next click.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.ListModel;

public class ShoppingTitleManager extends AbsTitleManager
{
	public ShoppingTitleManager(Activity activity, OnSelectorChangedListener listener, boolean isShoppingList)
	{
		super(activity, listener);
		_isShoppingList = isShoppingList;
	}
	
	public ShoppingTitleManager(Activity activity, OnSelectorChangedListener listener)
	{
		this(activity, listener, false);
	}
	
	public static class TitleListsSelector
	{
		public boolean _showAllLists = false;
		public boolean _showFavorites = false;
		public DataSet open()
		{
			return new ListModel().openAll(_showAllLists, _showFavorites);
		}
	}
	
	/**
	 * Can be swapped, for instance for getCustomizedListsSelector, whose open ignores both flags
	 * and returns the lists with customized aisles.
	 */
	protected TitleListsSelector _listsSelector = new TitleListsSelector();
	public void setTitleListsSelector(TitleListsSelector selector)
	{
		_listsSelector = selector;
	}
	
	public static class CustomizedListsSelector extends TitleListsSelector
	{
		@Override
		public DataSet open()
		{
			return new ListModel().openCustomizedAisles();
		}
	}
	
	public static TitleListsSelector getCustomizedListsSelector()
	{
		return new CustomizedListsSelector();
	}
	
	protected long _currentListId = -1;
	private boolean _isShoppingList;
	
	public boolean _showAllLists = false;
	public boolean _showFavorites = false;
	
	@Override
	protected SingleChoicePopup createPopup()
	{
		_listsSelector._showAllLists = _showAllLists;
		_listsSelector._showFavorites = _showFavorites;
		
		return new SingleChoicePopup(_activity, 
				_listsSelector.open(),
				"list_id",
				_activity.getString(R.string.title_select_shopping_list),
				"name");
	}

	@Override
	protected String getCurrentSelection()
	{
		return String.valueOf(getCurrentListId());
	}
	
	public long getCurrentListId()
	{
		// -1 means no explicit choice, so this instance follows the global current list as that
		// changes.
		return (_currentListId == -1 ? ListModel.getCurrentListId() : _currentListId);
	}
	
	public void setCurrentListId(long listId)
	{
		_currentListId = listId;
		onUpdateShoppingListName();
	}
	
	public void onUpdateShoppingListName()
	{
		TextView view = (TextView)_activity.findViewById(R.id.TextViewListName);
		if (view != null)
		{
			String text = ListModel.getListName(getCurrentListId());
			view.setText(text);
			// Names of 12 or more characters drop from 22 to 16 dip; an 11-character name stays at
			// 22.
			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (text.length() >= 12) ? 16 : 22);
		}
	}

	@Override
	public boolean onLongClick(View v)
	{
		// Only when this screen shows the current list does a long click open the list of lists.
		if (_isShoppingList && (ListModel.getCurrentListId() == getCurrentListId()))
		{
			MightyGroceryCommands.startActivityForListOfLists(_activity);
		}
		else
			return super.onLongClick(v);
		return true;
	}
}
