package com.fentavik.grocery.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetAdapter;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AbsItemModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.SingleFieldEditor;
import com.fentavik.grocery.ui.TabManager;
import com.fentavik.grocery.ui.UIHelper;
import com.fentavik.lib.ActivityStateListeners;

/**
 * A screen listing one model's records: the tab row, a title, the rows (R.layout.item_row bound
 * by the model through DataSetAdapter), an add button and an edit-mode button. A row opens its
 * record's edit screen; the row controls act on the row's record.
 */
public abstract class AbsListingActivity extends ListActivity implements
		ActivityStateListeners.OnActivityStateProvider, TabManager.ActivityTitleProvider,
		MightyGroceryCommands.OnHelpLinkProvider
{
	protected ActivityStateListeners _stateListeners = new ActivityStateListeners();
	protected TabManager _tabManager;
	protected BaseModel _model;
	protected DataSetAdapter _adapter;

	/**
	 * A new, not yet opened model.
	 */
	protected abstract BaseModel onCreateModel();

	/**
	 * Opens the model's cursor on the records to list. Runs again on refresh.
	 */
	protected abstract void onOpenModel(BaseModel model);

	protected abstract int getTitleResId();

	protected int getLayoutResId()
	{
		return R.layout.listing_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResId());
		_tabManager = new TabManager(this);
		_model = onCreateModel();
		onOpenModel(_model);
		setListAdapter(_adapter = createAdapter());
		getListView().setEmptyView(findViewById(R.id.EmptyListText));
		if (getContextMenuResId() != 0)
		{
			registerForContextMenu(getListView());
		}
		UIHelper.showView(this, R.id.ButtonAddTop, canAddRecords());
		UIHelper.showView(this, R.id.ButtonEditTop, canEditRecords());
		UIHelper.bindView(getEmptyMessageResId(), this, R.id.EmptyListText);
		onUpdateTitle();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		_stateListeners.onStart();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		refresh();
	}

	/**
	 * A screen already open is brought back with the new intent (MightyGroceryCommands).
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		refresh();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		_tabManager.onResume();
		_stateListeners.onResume();
		onUpdateTitle();
	}

	@Override
	protected void onPause()
	{
		_stateListeners.onPause();
		_tabManager.onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		_stateListeners.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		_model.close();
		super.onDestroy();
	}

	@Override
	public void registerStateListener(ActivityStateListeners.OnActivityStateListener listener)
	{
		_stateListeners.register(listener);
	}

	protected DataSetAdapter createAdapter()
	{
		return new DataSetAdapter(this, _model)
		{
			@Override
			public void bindView(View view, Context context, Cursor cursor)
			{
				super.bindView(view, context, cursor);
				onBindRow(view);
			}
		};
	}

	/**
	 * Reads the records again (changes made here or on other screens).
	 */
	public void refresh()
	{
		onOpenModel(_model);
		onUpdateTitle();
	}

	protected void onUpdateTitle()
	{
		UIHelper.bindView(getTitleText(), this, R.id.TextViewListName);
	}

	@Override
	public String getTitleShortText()
	{
		return getString(getTitleResId());
	}

	@Override
	public String getTitleText()
	{
		return getTitleShortText();
	}

	@Override
	public String getHelpLinkText()
	{
		return "";
	}

	protected int getEmptyMessageResId()
	{
		return R.string.msg_nothing_here;
	}

	protected boolean canAddRecords()
	{
		return true;
	}

	protected boolean canEditRecords()
	{
		return true;
	}

	/** Tells that rows were added to the current list. */
	protected void toastAddedToCurrentList()
	{
		MightyGroceryCommands.toastMessage(String.format(getString(R.string.msg_added_to), ListModel.getCurrentListName()));
	}

	/**
	 * After the model has bound a row: fake rows (headers and separators, id 0) show only their
	 * label.
	 */
	protected void onBindRow(View view)
	{
		boolean isRecord = _model.getId() > 0;
		UIHelper.showView(view, R.id.RowContent, isRecord);
		UIHelper.showView(view, R.id.ImageButtonDelete, isRecord && _adapter.isEditMode());
		String label = isRecord ? null : getFakeRowLabel();
		TextView header = (TextView) view.findViewById(R.id.TextAisleName);
		header.setVisibility(label != null ? View.VISIBLE : View.GONE);
		if (label != null)
		{
			header.setText(label);
		}
	}

	protected String getFakeRowLabel()
	{
		String name = _model.getField(AbsItemModel.NAME);
		if (AbsItemModel.CHECKOUT_FAKE_NAME.equals(name))
		{
			return getString(R.string.title_cart);
		}
		else if (AbsItemModel.APPROVE_FAKE_NAME.equals(name))
		{
			return getString(R.string.title_approve_above);
		}
		return _model.getField(AbsItemModel.CALC_AISLE_NAME);
	}

	/**
	 * Moves the model onto the record a row control belongs to.
	 */
	protected boolean findRecordFor(View view)
	{
		return _adapter.findRecordFor(view) && _model.getId() > 0;
	}

	// Rows ///////////////////////

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		if (id > 0 && _model.getCursor().moveToPosition(position))
		{
			onRecordClick(id);
		}
	}

	protected void onRecordClick(long id)
	{
		onEditRecord(id);
	}

	protected void onEditRecord(long id)
	{
		MightyGroceryCommands.startActivityForModelAndId(this, _model, id);
	}

	public void onRowClick(View view)
	{
		if (findRecordFor(view))
		{
			onEditRecord(_model.getId());
		}
	}

	public void onCheckClick(View view)
	{
		if (findRecordFor(view))
		{
			onCheckRecord();
			refresh();
		}
	}

	/**
	 * The check button: an item is checked or approved.
	 */
	protected void onCheckRecord()
	{
		if (_model instanceof AbsItemModel)
		{
			((AbsItemModel) _model).doUpdateOnClick();
		}
	}

	public void onIncreaseClick(View view)
	{
		changeQuantity(view, true);
	}

	public void onDecreaseClick(View view)
	{
		changeQuantity(view, false);
	}

	protected void changeQuantity(View view, boolean isIncrease)
	{
		if (findRecordFor(view) && _model instanceof AbsItemModel)
		{
			((AbsItemModel) _model).changeQuantity(isIncrease);
			refresh();
		}
	}

	public void onDeleteClick(View view)
	{
		if (findRecordFor(view))
		{
			onDeleteRecord(_model.getId());
		}
	}

	protected void onDeleteRecord(long id)
	{
		if (_model.canDelete())
		{
			UndoManager.startUndoBatch();
			try
			{
				_model.delete(id);
			}
			finally
			{
				UndoManager.endUndoBatch();
			}
			refresh();
		}
	}

	/**
	 * The edit-mode button shows the rows' quantity and delete buttons.
	 */
	public void onEditClick(View view)
	{
		_adapter.setEditMode(!_adapter.isEditMode());
		_adapter.notifyDataSetChanged();
	}

	// Adding ///////////////////////

	protected int getNewRecordTitleResId()
	{
		return R.string.command_add;
	}

	protected Uri getInsertUri()
	{
		return _model.getUri();
	}

	/**
	 * Asks for the new record's name. The record is inserted through onInsertNewRecord, or else
	 * by the editor through the content provider.
	 */
	public void onAddRecordClick(View view)
	{
		SingleFieldEditor editor = new SingleFieldEditor(this)
		{
			@Override
			public void onSaveNewValue(String newValue)
			{
				if (!onInsertNewRecord(newValue))
				{
					super.onSaveNewValue(newValue);
				}
				refresh();
			}
		};
		editor._titleResId = getNewRecordTitleResId();
		editor._isInsert = true;
		editor._parentUri = getInsertUri();
		editor._instanceCreatedListener = new SingleFieldEditor.OnInstanceCreatedListener()
		{
			public void onInstanceCreated(Uri uri)
			{
				onAfterInsertNewRecord(uri);
			}
		};
		editor.run();
	}

	/**
	 * Returns true when it has inserted the record itself.
	 */
	protected boolean onInsertNewRecord(String name)
	{
		return false;
	}

	protected void onAfterInsertNewRecord(Uri uri)
	{
	}

	// Menus ///////////////////////

	protected int getOptionsMenuResId()
	{
		return 0;
	}

	protected int getContextMenuResId()
	{
		return R.menu.listing_context_menu;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (getOptionsMenuResId() != 0)
		{
			getMenuInflater().inflate(getOptionsMenuResId(), menu);
		}
		getMenuInflater().inflate(R.menu.common_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (MightyGroceryCommands.handleCommand(this, item) || onMenuCommand(item.getItemId()))
		{
			refresh();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The screen's own options-menu commands. Returns true when handled.
	 */
	protected boolean onMenuCommand(int itemId)
	{
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (info.id > 0)
		{
			getMenuInflater().inflate(getContextMenuResId(), menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info == null || !_model.find(DataSet._ID, info.id))
		{
			return super.onContextItemSelected(item);
		}
		if (onContextCommand(item.getItemId(), info.id))
		{
			refresh();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * A context-menu command on the record (the model is on it). Returns true when handled.
	 */
	protected boolean onContextCommand(int itemId, long id)
	{
		if (itemId == R.id.MenuItemEdit)
		{
			onEditRecord(id);
		}
		else if (itemId == R.id.MenuItemDelete)
		{
			onDeleteRecord(id);
		}
		else
		{
			return false;
		}
		return true;
	}
}
