package com.fentavik.grocery.activities;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetAdapter;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AbsListingModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.ListTypeModel;
import com.fentavik.grocery.ui.AbsTitleManager;
import com.fentavik.grocery.ui.ListOfListsTitleManager;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.SingleChoicePopup;
import com.fentavik.grocery.ui.UIHelper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists all lists filtered by a list type code held in the title manager. That code picks the
 * model (AbsListingModel.createAndOpenModel), the behavior (AbsListingModel.ListType) and the
 * title.
 */
public class ListOfListsActivity extends
		AbsListingActivity implements
		AbsTitleManager.OnSelectorChangedListener {

	class ListOfListsTitleController extends
			ListOfListsTitleManager {

		public ListOfListsTitleController() {
			super(ListOfListsActivity.this, ListOfListsActivity.this);
		}

		@Override
		public void onUpdateTitle() {
			super.onUpdateTitle();

			// The subtitle marks a narrowed listing; under "all" it is cleared with null.
			boolean isAllLists = TextUtils.equals(getCurrentType(), "all");
			String subtitle = isAllLists ? null : getString(R.string.title_filter);
			UIHelper.bindView(subtitle, ListOfListsActivity.this, R.id.SubtitleSelectorText);
			UIHelper.showView(ListOfListsActivity.this, R.id.Subtitle, subtitle != null);
		}

	}

	@Override
	protected BaseModel onCreateModel() {
		String listtype = titleController().getCurrentType();

		// The model class depends on the current filter, so it changes whenever the filter
		// does.
		return AbsListingModel.createAndOpenModel(listtype);
	}

	protected BaseModel insertModel() {
		// Reads mInsertListtype, which stays null until a type is chosen in onAddRecordClick.
		BaseModel model = AbsListingModel.createAndOpenModel(mInsertListtype);
		model.create();
		return model;
	}

	@Override
	protected void onOpenModel(BaseModel model) {
		String listtype = titleController()
				.getCurrentType();

		((AbsListingModel) model).openAll(listtype);
	}

	/**
	 * A new filter may need another model class (recipes), so the model and its adapter are made
	 * anew.
	 */
	protected void onFilterChanged() {
		BaseModel old = _model;
		_model = onCreateModel();
		setListAdapter(_adapter = createAdapter());
		old.close();
		onUpdateTitle();
		onUpdateUI();
	}

	String mInsertListtype;

	ListOfListsTitleController mTitleController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// R.attr.menuActionFilter (the filter icon) comes from this style unless the theme sets it.
		getTheme().applyStyle(R.style.ListOfListsMenuIcons, false);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getLayoutResId() {
		// The fragment layout holds the tab row, R.layout.listing_lists_actionbar and the list.
		return R.layout.listing_lists_fragment;
	}

	@Override
	protected int getTitleResId() {
		return R.string.title_alllists;
	}

	@Override
	protected boolean onMenuCommand(int itemId) {
		boolean handled = true;
		if (itemId == R.id.MenuItemFilter) {
			onFilterByListType();
		} else if (itemId == R.id.MenuItemUpdateTotals) {
			onUpdateTotals();
		} else {
			handled = super.onMenuCommand(itemId);
		}
		return handled;
	}

	protected Activity activity() {
		return this;
	}

	protected ListOfListsTitleController titleController() {
		// Made on first use: the base asks for the model (and so the filter) inside onCreate.
		if (mTitleController == null) {
			mTitleController = onCreateTitleController();
		}
		return mTitleController;
	}

	protected ListOfListsTitleController onCreateTitleController() {
		ListOfListsTitleController controller = new ListOfListsTitleController();
		// The filter starts on the default list type.
		controller.setCurrentSelection(SettingsWrapper.getDefaultListType());
		return controller;
	}

	@Override
	protected void onUpdateTitle() {
		titleController().onUpdateTitle();
	}

	@Override
	public void onSelectorChanged(long newId) {
		titleController().setCurrentSelection(ListTypeModel.getCode(newId));
		onFilterChanged();
	}

	@Override
	public void onPopup(SingleChoicePopup popup) {
	}

	@Override
	public void onResume() {
		super.onResume();

		onUpdateUI();
	}

	protected void onUpdateUI() {
		// Behavior of the current filter decides the empty-list text and whether the add and edit
		// buttons appear.
		AbsListingModel.ListType behavior = ((AbsListingModel) _model)
				.getType(titleController().getCurrentType());
		UIHelper.bindView(
				behavior.getEmptyMessageResId(), this, R.id.EmptyListText);

		boolean showAddAndEditButtons = behavior
				.canAddLists();
		UIHelper.showView(this, R.id.ButtonAddTop,
				showAddAndEditButtons);
		UIHelper.showView(this, R.id.ButtonEditTop,
				showAddAndEditButtons);
	}

	@Override
	protected int getContextMenuResId() {
		return R.menu.list_of_lists_context_menu;
	}

	@Override
	protected int getOptionsMenuResId() {
		return R.menu.list_of_lists_options_menu;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (_model.find(DataSet._ID, ((AdapterView.AdapterContextMenuInfo) menuInfo).id)) {
			for (int i = 0; i < menu.size(); i++) {
				menu.getItem(i).setVisible(isAvailableMenuItem(menu.getItem(i), _model));
			}
		}
	}

	protected boolean isAvailableMenuItem(MenuItem item,
			BaseModel model) {
		// disable choose list, it makes only sense in the Any list mode
		if (item.getItemId() == R.id.MenuItemPick
				|| item.getItemId() == R.id.MenuItemAddFavorites) {
			return false;
		}
		return item.getItemId() != R.id.MenuItemDelete || model.canDelete();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		AdapterView.AdapterContextMenuInfo info = null;

		// Menu info of another type means the item is not ours; it is reported as unhandled.
		try {
			info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
		} catch (ClassCastException e) {
			return handled;
		}

		if (item.getItemId() == R.id.MenuItemAddFavorites) {
			handled = true;
			onAddFavoritesClick(info.id);
		} else if (item.getItemId() == R.id.MenuItemConfigureAisles) {
			handled = true;
			onConfigureAislesClick(info.id);
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shared commands win; only items they leave unhandled reach the sort and the base class.
		boolean handled = MightyGroceryCommands.handleCommand(
				activity(), item);

		if (handled) {
			return true;
		}

		if (item.getItemId() == R.id.MenuItemSortByName) {
			onSortByName();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	public void onFilterByListType() {
		// Only supported types are offered (ListTypeModel.openAll). The entry matching the current
		// filter is marked selected; the choice comes back through onSelectorChanged.
		titleController().onTitleClick();
	}

	protected void onSortByName() {
		// The listing is read again in name order, the models' default order.
		refresh();
		// Reorders the loaded list; the adapter must be told to redraw it.
		_adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCheckRecord() {
		// update the list selection
		ListModel.setCurrentListId(_model.getId());
		// Notifying by the model's URI lets observers of the lists refresh the check
		// mark.
		BaseModel.notifyDataChanges(_model.getUri());
	}

	@Override
	protected void onRecordClick(long id) {
		AbsListingModel.ListType behavior = ((AbsListingModel) _model)
				.getType();
		behavior.onOpenClick(activity(), (AbsListingModel) _model);
	}

	@Override
	protected void onEditRecord(long id) {
		// Set before the transition starts.
		MightyGroceryCommands._movingForward = true;

		MightyGroceryCommands.startActivityForModelAndId(activity(),
				_model, id);
	}

	@Override
	public void onAddRecordClick(final View view) {
		// Types that ListTypeModel does not support, or that take no new lists, are skipped. A
		// cancel entry is always added.
		DataSet addableListTypes = ListTypeModel.openAll();

		MightyMenu menu = new MightyMenu(activity(),
				R.string.title_select_list_type);
		while (addableListTypes.moveToNext()) {
			final String listtype = ListTypeModel.getCode(addableListTypes.getId());
			if (ListTypeModel.isSupported(listtype)
					&& ((AbsListingModel) _model).getType(listtype).canAddLists()) {
				menu.addItem(ListTypeModel.getNameByCode(listtype), 0,
						new Runnable() {

							@Override
							public void run() {
								// Must be stored before the base add runs, because
								// insertModel() reads it. The filter switches to the
								// chosen type unless it is "all", so the new list stays visible.
								mInsertListtype = listtype;

								if (!TextUtils.equals(
										titleController().getCurrentType(), "all")) {
									titleController().setCurrentSelection(
											listtype);
									onFilterChanged();
								}
								ListOfListsActivity.super
										.onAddRecordClick(view);
							}
						});
			}
		}
		addableListTypes.close();

		menu.addCancel();
		menu.show();
	}

	@Override
	protected int getNewRecordTitleResId() {
		return R.string.title_add_new_list;
	}

	@Override
	protected boolean onInsertNewRecord(String newValue) {
		// The record is made through the model of the chosen type, so its listtype is set before
		// the insert.
		BaseModel entity = insertModel();
		onBeforeInsertNewRecord(entity, newValue);
		entity.commit();
		onAfterInsertNewRecord(entity.getUri(entity.getId()));
		entity.close();
		return true;
	}

	protected void onBeforeInsertNewRecord(BaseModel entity,
			String newValue) {
		entity.setName(newValue);
		entity.setField(AbsListingModel.LISTTYPE, mInsertListtype);
		String currentType = titleController().getCurrentType();

		// Under the "master" filter, new lists get listtype "master" whatever was chosen to add.
		if ("master".equals(currentType)) {
			entity.setField(AbsListingModel.LISTTYPE,
					"master");
		}
	}

	@Override
	protected void onAfterInsertNewRecord(Uri uri) {
		super.onAfterInsertNewRecord(uri);
	}

	protected void onAddFavoritesClick(long id) {
		// just update this list in-place
		ListModel.setCurrentListId(id);
		// switch immediately
		MightyGroceryCommands.startActivityForFavorites(activity());
	}

	protected void onConfigureAislesClick(long id) {
		// switch immediately
		MightyGroceryCommands.startActivityForAisles(activity(), id);
	}

	@Override
	public String getHelpLinkText() {
		return "manage-shopping-lists";
	}

	protected void onUpdateTotals() {
		// Takes every list across all accounts, not just the current one. It logs each list, then
		// recomputes stats for all of them (ListModel.onLazyStatUpdates, in one undo batch).
		ListModel lists = new ListModel();
		lists.open((String) null, null);

		MightyLog.i("=============== Start debug ===============");

		// Ids are captured while the lists are logged.
		final List<Long> allLists = new ArrayList<Long>();
		while (lists.moveToNext()) {
			MightyLog.i("List: %s", lists.getName());
			allLists.add(lists.getId());
		}
		lists.close();

		lists.onLazyStatUpdates(allLists);
		MightyLog.i("Updated stats.");

		MightyLog.i("=============== End debug ===============");
	}
}
