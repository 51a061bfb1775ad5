/*
 * Shows the aisles of the aisle configuration that belongs to _listId. The list comes from the
 * intent or is the current list, and it changes through the title selector or a new intent; each
 * change refreshes the rows. _dragFrom holds the drag state shared by the long-press and touch
 * listeners. The menu commands reorder, customize or reset the configuration, and the base
 * refreshes after each one.
 */
package com.fentavik.grocery.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AisleModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.ui.AbsTitleManager;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.ShoppingTitleManager;
import com.fentavik.grocery.ui.SingleChoicePopup;

/**
 * The aisles of a list's aisle configuration, in order. The title chooses the list among those
 * with their own aisles; the check button shows or hides an aisle; a long press picks a row up
 * and lifting the finger on another row drops it there.
 */
public class AislesActivity extends AbsListingActivity implements AbsTitleManager.OnSelectorChangedListener
{
	protected ShoppingTitleManager _titleManager;
	protected long _listId;
	/**
	 * -1 means no drag is under way; otherwise it holds the list position picked up by a long
	 * press.
	 */
	protected int _dragFrom = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// This must be set before super.onCreate, which calls onOpenModel and so needs the list.
		_listId = getIntent().getLongExtra(MightyGroceryCommands.EXTRA_LIST_ID, ListModel.getCurrentListId());
		super.onCreate(savedInstanceState);
		_titleManager = new ShoppingTitleManager(this, this);
		_titleManager.setTitleListsSelector(ShoppingTitleManager.getCustomizedListsSelector());
		// This call is repeated because the base's call inside super.onCreate found _titleManager
		// still null.
		onUpdateTitle();
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				_dragFrom = position;
				// Returning true consumes the long press, so no row click follows it.
				return true;
			}
		});
		getListView().setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// With no drag under way the touch is not consumed, and the list scrolls and
				// clicks as usual.
				if (_dragFrom < 0)
				{
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// Positions are passed, not ids. For example, a long press on row 2 and a lift
					// over row 5 call dragDropAisle(2, 5, _listId).
					int to = getListView().pointToPosition((int) event.getX(), (int) event.getY());
					if (to != ListView.INVALID_POSITION)
					{
						((AisleModel) _model).dragDropAisle(_dragFrom, to, _listId);
						refresh();
					}
					// The drag ends on any lift, even one outside the rows.
					_dragFrom = -1;
				}
				else if (event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					_dragFrom = -1;
				}
				// While dragging, every touch event is consumed, so the list neither scrolls nor
				// clicks.
				return true;
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// The current list is kept when the new intent has no list id. It is set before super,
		// because super refreshes.
		_listId = intent.getLongExtra(MightyGroceryCommands.EXTRA_LIST_ID, _listId);
		super.onNewIntent(intent);
	}

	protected long getListId()
	{
		return _listId;
	}

	protected long getAislesConfigId()
	{
		return ListModel.getAislesConfigFor(getListId());
	}

	@Override
	protected BaseModel onCreateModel()
	{
		return new AisleModel();
	}

	@Override
	protected void onOpenModel(BaseModel model)
	{
		((AisleModel) model).openAllsortByIdx(getAislesConfigId());
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_aisles;
	}

	@Override
	public String getTitleText()
	{
		// For example, "Aisles: " followed by the chosen list's name.
		return getString(R.string.title_aisles) + ": " + ListModel.getListName(getListId());
	}

	@Override
	protected void onUpdateTitle()
	{
		if (_titleManager != null)
		{
			// This is null while super.onCreate runs.
			_titleManager.setCurrentListId(getListId());
		}
	}

	@Override
	public void onSelectorChanged(long newId)
	{
		_listId = newId;
		refresh();
	}

	@Override
	public void onPopup(SingleChoicePopup popup)
	{
	}

	@Override
	public String getHelpLinkText()
	{
		return "aisles";
	}

	@Override
	protected void onCheckRecord()
	{
		// The value 1 becomes 0 and any other value becomes 1; onCheckClick refreshes afterwards.
		_model.setField(AisleModel.IS_VISIBLE, _model.getFieldLong(AisleModel.IS_VISIBLE) == 1 ? 0 : 1);
	}

	@Override
	protected boolean onInsertNewRecord(String name)
	{
		AisleModel aisle = new AisleModel();
		aisle.setField(AisleModel.NAME, name);
		// The new aisle goes into the list's aisle configuration. Returning true keeps the editor
		// from also inserting through the provider.
		aisle.setField(AisleModel.LIST_ID, getAislesConfigId());
		aisle.commit();
		aisle.close();
		return true;
	}

	/**
	 * The standard aisle is kept (the model says so); a custom one is deleted.
	 */
	@Override
	protected void onDeleteRecord(long id)
	{
		// There is no canDelete check here; deleteCustomAisle decides what is removed.
		UndoManager.startUndoBatch();
		try
		{
			((AisleModel) _model).deleteCustomAisle(id);
		}
		finally
		{
			UndoManager.endUndoBatch();
		}
		refresh();
	}

	/**
	 * A long press starts a drag, so there is no context menu.
	 */
	@Override
	protected int getContextMenuResId()
	{
		return 0;
	}

	@Override
	protected int getOptionsMenuResId()
	{
		return R.menu.aisles_menu;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean customized = AisleModel.isCustomizedList(getListId());
		menu.findItem(R.id.MenuItemCustomizeAisles).setVisible(!customized);
		// Customize shows only for a list without its own aisles. Reset shows only for a
		// customized list whose id is not OTHER_ID.
		menu.findItem(R.id.MenuItemResetAisles).setVisible(customized && getListId() != AisleModel.OTHER_ID);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean onMenuCommand(int itemId)
	{
		if (itemId == R.id.MenuItemSortByName)
		{
			// This sorts the configuration in place; returning true makes the base refresh the
			// rows.
			AisleModel.sortByName(getAislesConfigId());
		}
		else if (itemId == R.id.MenuItemCustomizeAisles)
		{
			AisleModel.customizeAislesForList(getListId());
		}
		else if (itemId == R.id.MenuItemResetAisles)
		{
			((AisleModel) _model).resetAislesForList(getListId());
		}
		else
		{
			return false;
		}
		return true;
	}
}
