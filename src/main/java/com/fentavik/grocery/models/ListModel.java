/*
 * Models rows of the lists table: querying and filtering lists, cascading inserts, deletes and
 * renames, linking master and shopping lists through list_links, tracking the current list,
 * recomputing per-list totals, and linking lists to sync accounts. Lifecycle hooks inherited from
 * AbsListingModel (onBeforeInsert, onBeforeDelete, onAfterDelete, onAfterChange) carry changes on
 * to items, sublists, links and aisle configuration. Two static caches, for the current list id
 * and the favorites list id, are shared by every instance and read through getCurrentListId and
 * getFavoritesListId. setCurrentListId and clearCache reset them. onLazyStatUpdates widens a set
 * of changed list ids to their linked lists, then rewrites each list's total columns.
 */
package com.fentavik.grocery.models;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.MightyWidgetProvider;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.UIHelper;
import com.fentavik.lib.MightyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Most static helpers open a temporary ListModel, read or write a field, and close it again, so
 * they do not disturb the cursor of the calling instance.
 */
public class ListModel extends AbsListingModel {

	public static final String IS_SYSTEM = "is_system";
	public static final String CREATED = "created";
	public static final String UPDATED = "updated";
	public static final String TOTAL_ITEMS = "total_items";
	public static final String TOTAL_DRAFT = "total_draft";
	public static final String TOTAL_CHECKED = "total_checked";
	public static final String TOTAL_TAX = "total_tax";
	public static final String TOTAL_TAX_CHECKED = "total_tax_checked";
	public static final String TOTAL_PRICE = "total_price";
	public static final String TOTAL_PRICE_CHECKED = "total_price_checked";
	/**
	 * Puts system lists (is_system = 1) before user lists, then orders by name.
	 */
	public static final String DEFAULT_SORT_ORDER = IS_SYSTEM +" DESC, name";

	/**
	 * Id 1 has two roles: it is a list id that openAll can include explicitly, and as an
	 * aislesconfig_id value it marks a list that uses the shared aisle configuration.
	 * customizeListAisles points aislesconfig_id at the list's own id instead.
	 */
	public static final long ALL_LISTS_ID = 1;

	/**
	 * Fields named calc_* are computed: onFormatValue and onGetFieldValue produce their values,
	 * and onPopulateBindings ties them to views.
	 */
	public static final String CALC_MASTER_LIST_RESOURCE = "calc_master_list_resource";
	public static final String CALC_MASTER_LIST_TITLE = "calc_master_list_title";

	public static final String AISLESCONFIG_ID = "aislesconfig_id";
	static final String TABLE_NAME = "lists";
	public static final String CALC_SYNC_LIST = "calc_sync_list";
	public static final String CALC_SYNC_LIST_RESOURCE = "calc_sync_list_resource";
	public static final String ACCOUNT_UID = "account_uid";
	public static final String CALC_DESCRIPTION = "calc_description";

	public static final String CALC_LISTSPECIFIC_FAVORITES = "calc_listspecific_favorites";
	public static final String CALC_LISTSPECIFIC_FAVORITES_RESOURCE = "calc_listspecific_favorites_resource";

	public ListModel() {
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected String[] getRequiredUndoFields() {
		// onAfterChange reads "listtype" from the values saved in the undo step, so that field
		// must stay in this set.
		return new String[] {_ID, "listtype", "name"};
	}
	
	@Override
	public DataSet openAll() {
		return openAll(false, false);
	}
	
	/**
	 * The tokens are joined with OR, so each flag only widens the result. With both flags true the
	 * selection is "is_system = 0 OR _id = 1 OR listtype = 'favorites'".
	 */
	public DataSet openAll(boolean showAnyList, boolean showFavorites) {
		ArrayList<String> filterTokens = new ArrayList<String>();
		filterTokens.add(IS_SYSTEM + " = 0");	// we can select User lists only
		if (showAnyList) {
			filterTokens.add(String.format("_id = %d", ALL_LISTS_ID));	// also we can select _id=ALL_LISTS_ID explicitely
		}
		if (showFavorites) {
			filterTokens.add("listtype = 'favorites'");
		}

		String selection = TextUtils.join(" OR ", filterTokens);
		return open(getUri(), selection, null);
	}

	@Override
	public DataSet openAll(String listType) {
		// For "shopping" this returns every non-system list of any type, because openAll() filters
		// only on is_system.
		return "shopping".equals(listType) ? openAll() : super.openAll(listType);
	}

	public DataSet openCustomizedAisles() {
		// Selects lists with their own aisle configuration (aislesconfig_id other than
		// ALL_LISTS_ID), plus the ALL_LISTS_ID list itself.
		return open(AISLESCONFIG_ID + " <> ? OR _id = ?", new String[] {String.valueOf(ALL_LISTS_ID), String.valueOf(ALL_LISTS_ID)});
	}

	public DataSet openNonCustomizedAisles() {
		// The complement of openCustomizedAisles among user lists: non-system lists other than
		// ALL_LISTS_ID that still use the shared configuration.
		return open("_id <> ? AND "+AISLESCONFIG_ID+" = ? AND "+IS_SYSTEM+" = 0", new String[] {String.valueOf(ALL_LISTS_ID), String.valueOf(ALL_LISTS_ID)});
	}

	public DataSet openByNameAndType(String name, String listType) {
		// "master" and "shopping" match each other by name, so ("Weekly", "master") also finds a
		// shopping list called Weekly. Any other type leaves anotherType empty, so only that exact
		// type matches.
		String anotherType = "";
		if (TextUtils.equals(listType, "master"))
			anotherType = "shopping";
		if (TextUtils.equals(listType, "shopping"))
			anotherType = "master";

		String query = "SELECT _id FROM lists WHERE name = ? AND (listtype = ? OR listtype = ?)";
		// When no row matches, queryLong returns its default 0, and open(0) is called.
		long id = DatabaseHelper.queryLong(query, new String[] {name, listType, anotherType}, 0);
		return open(id);
	}

	/**
	 * The ALL_LISTS_ID list always counts as customized. Any other list is customized when its
	 * aislesconfig_id differs from ALL_LISTS_ID.
	 */
	public static boolean isCustomizedList(long listId) {
		boolean customized;
		if (listId == ListModel.ALL_LISTS_ID) {
			customized = true;
		} else {
			ListModel list = new ListModel();
			list.open(listId);
			customized = list.getFieldLong(ListModel.AISLESCONFIG_ID) != ListModel.ALL_LISTS_ID; // haveCustomAisles
			list.close();
		}
		return customized;
	}

	/**
	 * A list is customized by making its aislesconfig_id equal to its own id. For example, list 5
	 * gets aislesconfig_id 5.
	 */
	public static void customizeListAisles(long listId) {
		setAislesConfig(listId, listId);
	}

	/**
	 * Points the list back at the shared configuration held by ALL_LISTS_ID.
	 */
	public static void resetListAisles(long listId) {
		setAislesConfig(listId, ListModel.ALL_LISTS_ID);
	}

	private static void setAislesConfig(long listId, long configId) {
		ListModel list = new ListModel();
		// Background queries are turned off before setField, as convertToShopping and unsync do
		// around their writes.
		list.setBackgroundQueries(false);
		list.open(listId);
		list.setField(AISLESCONFIG_ID, configId);
		list.close();
	}

	@Override
	protected void onBeforeInsert(ContentValues values) {
		super.onBeforeInsert(values);
		// ensureFieldValue fills in only missing keys. A new row gets the system "untitled" name,
		// shopping type and the shared aisle config.
		ensureFieldValue(values, "name", Resources.getSystem().getString(android.R.string.untitled));
		ensureFieldValue(values, "listtype", "shopping");
		ensureFieldValue(values, AISLESCONFIG_ID, ALL_LISTS_ID);

		// A single timestamp feeds both fields, so a new row starts with created equal to updated.
		String now = FormatHelper.formatDbDate();
		ensureFieldValue(values, CREATED, now);
		ensureFieldValue(values, UPDATED, now);
	}

	@Override
	protected void onBeforeDelete(Uri uri) {
		super.onBeforeDelete(uri);
		long id = getIdFromUri(uri);
		// Aisles are reset only when the URI carries a positive list id.
		if (id > 0) {
			AisleModel aisles = new AisleModel();
			aisles.resetAislesForList(id); // AislesConfig
		}
	}

	@Override
	protected void onAfterDelete(UndoStep undo, Uri uri) {
		super.onAfterDelete(undo, uri);
		// The undo step holds one entry per deleted list. For each one, its items, its parent_id
		// sublists (such as list-specific favorites) and its list_links rows are removed.
		for (long id: undo.getSavedValues().keySet()) {
			ItemModel im = new ItemModel();
			im.delete(im.getContentUri(), "list_id = ?", new String[] { String.valueOf(id) }); // delete all items within list
			delete(getUri(), "parent_id = ?", new String[] {String.valueOf(id)}); // delete all sublists
			
			linkModel().deleteFor(id); // delete list links
			
			// Writing -1 stops the options row from pointing at a list that no longer exists.
			if (id == getCurrentListId())
				getDB().execSQL("UPDATE options SET currentlist_id = -1");
		}
	}
	
	@Override
	protected void onAfterChange(UndoStep undo, Uri uri, ContentValues values) {
		super.onAfterChange(undo, uri, values);
		clearCache(); /* in case we set_current or unset_current */
		
		// A rename is copied to the favorites child (the parent_id row with listtype 'favorites')
		// of each renamed list whose type reports list-specific favorites. This keeps the child's
		// name equal to its parent's, as createListspecificFavorites set it up.
		if (values != null && values.containsKey("name")) { // cascade change list's name to it's sublists
			ContentValues valuesChild = new ContentValues();
			valuesChild.put("name",  values.getAsString("name"));

			for (Long id: undo.getSavedValues().keySet()) {
				// The type is taken from the undo snapshot of the list.
				String listtype = undo.getSavedValues().get(id).getAsString("listtype");
				if (getType(listtype).isSpecificFavorites(id)) {
					update(getUri(), valuesChild, "parent_id = ? AND listtype = ?", new String[] {String.valueOf(id), "favorites"});
				}
			}
		}
		
	}
	
	@Override
	public void onPopulateBindings(DataSetBinding bindings) {
		super.onPopulateBindings(bindings);
		bindings.addBinding(CALC_DESCRIPTION, R.id.text3);
		// The same computed calc_empty value feeds two views.
		bindings.addBinding("calc_empty", android.R.id.text2);
		bindings.addBinding("calc_empty", R.id.text4);
		bindings.addBinding("name", R.id.EditName);
		
		bindings.addBinding(CALC_LISTSPECIFIC_FAVORITES_RESOURCE, R.id.ImageButtonListSpecificFavorites);
		bindings.addBinding(CALC_MASTER_LIST_RESOURCE, R.id.ImageButtonMasterList);
		bindings.addBinding(CALC_SYNC_LIST, R.id.SyncListText);
		bindings.addBinding(CALC_SYNC_LIST_RESOURCE, R.id.ImageButtonSyncList);
		bindings.addBinding(CALC_MASTER_LIST_TITLE, R.id.MasterListText);
	}
	
	@Override
	public void bindView(DataSetBinding bindings, View parentView, boolean isEditMode) {
		super.bindView(bindings, parentView, isEditMode);
		// The current list's two text lines are shown in bold. The checkbox image shows the icon
		// for the list's type.
		boolean isCurrent = getId() == getCurrentListId();
		UIHelper.setBold(parentView, android.R.id.text1, isCurrent);
		UIHelper.setBold(parentView, android.R.id.text2, isCurrent);
		UIHelper.setImageResource(parentView, R.id.ImageButtonCheckbox, getType().getIconResource());
		
		UIHelper.setClickable(parentView, R.id.ColumnWrapper2, false);
	}

	@Override
	public void bindEditActivity(DataSetBinding bindings, Activity activity) {
		super.bindEditActivity(bindings, activity);
		// Favorites and master-list sections are shown only for shopping and master lists; the
		// master configuration is shown only for masters.
		UIHelper.showView(activity, R.id.ListSpecificFavoritesWrapper, isShoppingOrMaster());
		UIHelper.showView(activity, R.id.MasterListWrapper, isShoppingOrMaster());
		UIHelper.showView(activity, R.id.ConfigureMasterListWrapper, isMaster());

		// The help notice is shown for every list except the default favorites list (the
		// favorites_id in options). For example, a list-specific favorites list shows the notice,
		// and the default one hides it.
		boolean showHelpNotice = true;
		if (isFavorites()) {
			UIHelper.bindView(R.string.help_notice_List_specific_favorites_list, activity, R.id.HelpNoticeText);
			if (getId() != getDefaultFavoritesListId()) {
				showHelpNotice = true;
			} else {
				showHelpNotice = false;
			}
		}
		UIHelper.showView(activity, R.id.HelpNoticeWrapper, showHelpNotice);
		UIHelper.showView(activity, R.id.SyncListWrapper, isShoppingOrMaster() || isFavorites());
		UIHelper.showView(activity, R.id.ButtonOpen, isShoppingOrMaster());
	}
	
	@Override
	public String onFormatValue(DataSet ds, String fieldName, String fieldValue) {
		String result;
		if ("name".equals(fieldName))
			result = getType().formatName();
		else if (CALC_DESCRIPTION.equals(fieldName))
			result = getType().formatDetails();
		else if (CALC_LISTSPECIFIC_FAVORITES_RESOURCE.equalsIgnoreCase(fieldName))
			result = ds.getFieldLong(CALC_LISTSPECIFIC_FAVORITES) == 1 ? String.valueOf(R.drawable.check_yes) : String.valueOf(R.drawable.check_no);
		else if (CALC_MASTER_LIST_RESOURCE.equalsIgnoreCase(fieldName))
			result = isMaster() ? String.valueOf(R.drawable.check_yes) : (isShoppingOrMaster() ? (getParentMasterListId() > 0 ? "0": String.valueOf(R.drawable.check_no)) : "0");
		else if (CALC_MASTER_LIST_TITLE.equalsIgnoreCase(fieldName)) {
			// A master lists its linked children; a shopping list lists the masters it belongs to.
			// getMultipleSelectionString closes each dataset passed to it.
			if (isMaster())
				result = getMultipleSelectionString(new ListModel().openChildrenOfMaster(getId(), true), R.string.field_master_list, R.string.field_master_list_for);
			else if (isShoppingOrMaster())
				result = getMultipleSelectionString(new ListModel().openMastersOfChild(getId()), R.string.field_master_list, R.string.field_sublist_of);
			else
				result = "0";
		}
		else if (CALC_SYNC_LIST_RESOURCE.equalsIgnoreCase(fieldName))
			result = isSync() ? String.valueOf(R.drawable.check_yes) : String.valueOf(R.drawable.check_no);
		else if (CALC_SYNC_LIST.equalsIgnoreCase(fieldName)) {
			// When synced, the title includes the account name resolved from the account UID.
			if (isSync()) {
				DataSet accounts = new AccountModel().open(getAccountId());
				String accountName = accounts.getName();
				accounts.close();
				result = String.format(getString(R.string.title_sync_list_via_account), accountName);
			}
			else
				result = getString(R.string.title_sync_list);
		}
		else
			result = super.onFormatValue(ds, fieldName, fieldValue);
		return result;
	}
	
	/**
	 * Returns the zeroResId text when the dataset is empty. Otherwise it fills multipleResId with
	 * the names joined by ", ", for example "Home, Office". It closes ds in both cases, so callers
	 * hand over ownership.
	 */
	protected String getMultipleSelectionString(DataSet ds, int zeroResId, int multipleResId) {
		String result = getContext().getString(zeroResId);
		if (ds.getCount() > 0) {
			ArrayList<String> names = new ArrayList<String>();
			while (ds.moveToNext()) {
				names.add(ds.getName());
			}
			result = String.format(getContext().getString(multipleResId), TextUtils.join(", ", names));
		}
		ds.close();
		return result;
	}

	@Override
	public String onGetFieldValue(DataSet ds, String fieldName, String fieldValue) {
		// The flag is computed from the list type rather than read from a column: "1" when the
		// type reports list-specific favorites, otherwise "0". toggleListSpecificFavorites and
		// onFormatValue read it through getFieldLong.
		return CALC_LISTSPECIFIC_FAVORITES.equals(fieldName) ? (getType().isSpecificFavorites() ? "1" : "0") : super.onGetFieldValue(ds, fieldName, fieldValue);
	}

	@Override
	public int getChildrenCount(long id) {
		// Counts rows whose parent_id is id, such as list-specific favorites. Master/child links
		// kept in list_links are not counted.
		return recordCount("parent_id = ?", new String[] {String.valueOf(id)});
	}

	@Override
	public int getChildrenCount() {
		return getChildrenCount(getId());
	}

	public ListModel openChildren() {
		// Returns a new model that the caller must close.
		return (ListModel) new ListModel().open(getUri(), "parent_id = ?", new String[] {String.valueOf(getId())});
	}

	/**
	 * For shopping and master lists, the first row with parent_id equal to this list's id is used
	 * when one exists. Otherwise, and for every other type, the default favorites id from options
	 * is returned.
	 */
	public long getListSpecificFavoritesId() {
		long def = getDefaultFavoritesListId();
		if (isShoppingOrMaster()) {
			long childId = queryFieldLong(getUri(), _ID, "parent_id = ?", new String[] {String.valueOf(getId())}, 0);
			def = childId > 0? childId : def;
		}
		return def;
	}
	
	public void toggleListSpecificFavorites() {
		if (getFieldLong(CALC_LISTSPECIFIC_FAVORITES) == 0)
			createListspecificFavorites();
		else
			deleteListspecificFavorites();
	}

	/**
	 * The child copies the parent's name, is typed favorites, and is marked system. As a system
	 * list it is left out of openAll() and of the fallback in getCurrentListId. Its id is read
	 * after commit.
	 */
	public long createListspecificFavorites() {
		ListModel favlist = new ListModel();
		favlist.setName(getName());
		favlist.setField("listtype", "favorites");
		favlist.setField("parent_id", getId());
		favlist.setField(IS_SYSTEM, 1L);
		favlist.commit();
		long result = favlist.getId();
		favlist.close();
		notifyDataChanges(getId());
		return result;
	}

	/**
	 * Deletes every row whose parent_id is this list, not only favorites rows. Each delete goes
	 * through delete(), so the delete hooks above apply to each child.
	 */
	public void deleteListspecificFavorites() {
		ListModel children = openChildren();
		while (children.moveToNext()) {
			delete(children.getId());
		}
		children.close();
		notifyDataChanges(getId());
	}

	/**
	 * Returns "Unknown" when the id does not resolve to a valid record. The name goes through
	 * onFormatValue, which uses the type's formatted name.
	 */
	public static String getListName(long id) {
		String result = "Unknown";
		ListModel lm = new ListModel();
		lm.open(id);
		if (lm.isValidRecord())
			result = lm.getFieldDisplayValue("name");
		lm.close();
		return result;
	}
	
	public static String getCurrentListName() {
		return getListName(getCurrentListId());
	}
	
	/**
	 * A value of 0 means not cached. Both values are static, so every instance and static helper
	 * shares them.
	 */
	private static long _cachedFavoritesListId = 0;
	private static long _cachedCurrentListId = 0;
	
	public static void clearCache() {
		_cachedCurrentListId = 0;
		_cachedFavoritesListId = 0;
	}
	
	/**
	 * Resolution order: first a positive cached value. Next, options.currentlist_id, but only if
	 * it joins to an existing list. Last, the lowest non-system id, which is saved through
	 * setCurrentListId. With no user lists the result is -1. Because the cache check requires a
	 * value above 0, the next call queries again.
	 */
	public static long getCurrentListId() {
		long result;
		
		if (_cachedCurrentListId > 0) {
			result = _cachedCurrentListId;
		}
		else {
			_cachedCurrentListId = DatabaseHelper.queryLong("SELECT L._id FROM options O INNER JOIN "
																			+"\tlists L ON L._id = O.currentlist_id", null, -1);
	
			if (_cachedCurrentListId > 0)	{
				result = _cachedCurrentListId;
			}
			else {
				_cachedCurrentListId = DatabaseHelper.queryLong("SELECT MIN(_id) FROM lists WHERE is_system = 0", null, -1);
				if (_cachedCurrentListId > 0) {
					setCurrentListId(_cachedCurrentListId);
				}
				result = _cachedCurrentListId;
			}
		}
		
		return result;
	}
	
	public static void setCurrentListId(long listId) {
		// Requests for system lists are ignored. isSystemList returns false for unknown ids, so
		// those are accepted.
		if (!isSystemList(listId)) {
			OptionsModel om = new OptionsModel();
			// Seeds the options row when the table is empty. The UPDATE below then overwrites
			// currentlist_id with the requested id.
			if (om.recordCount(null, null) <= 0) {
				getDB().execSQL("insert into options(currentlist_id, favorites_id, history_id)"
						+" SELECT 4, 2, 3"
						+" FROM dual WHERE NOT EXISTS(SELECT * FROM options)");
			}
			_cachedCurrentListId = listId;
			// The favorites cache is cleared because getFavoritesListId depends on
			// options.currentlist_id.
			_cachedFavoritesListId = 0;
			getDB().execSQL("UPDATE options SET currentlist_id = ?",  new String[] {String.valueOf(_cachedCurrentListId)});
		}
	}

	public static Uri getCurrentListUri() {
		long currentListId = getCurrentListId();
		// Returns null when there is no current list, that is when getCurrentListId gives -1.
		return currentListId > 0 ? new ListModel().getUri(currentListId) : null;
	}

	private static boolean isSystemList(long listId) {
		return DatabaseHelper.queryLong("SELECT is_system FROM lists WHERE _id = ?", new String[] {String.valueOf(listId)}, 0) == 1; 
	}

	public static int getCurrentListItemCount() {
		ItemModel im = new ItemModel();
		// Counts only items whose list_id is the current list. Items of linked lists are not
		// counted.
		return im.recordCount("list_id = ?", new String[] {String.valueOf(getCurrentListId())});
	}
	
	public static boolean getListNeedsApproval(Context context, String listId) {
		String query = "SELECT COUNT(*) AS row_count FROM items WHERE is_draft = 1 AND list_id = ?";
		// True when the list has at least one item with is_draft = 1.
		long needApprovalCount = DatabaseHelper.queryLong(query,  new String[] {listId}, 0);
		return needApprovalCount > 0;
	}

	public static boolean isListExists(long listId) {
		return (DatabaseHelper.queryLong("SELECT COUNT(*) FROM lists WHERE _id = ?", new String[] {String.valueOf(listId)}, 0) > 0);
	}

	public static long getDefaultFavoritesListId() {
		// Returns 0 when options has no row.
		return DatabaseHelper.queryLong("SELECT favorites_id FROM options ", null, 0);
	}

	/** получаем list-specific-favorites либо default-favorites, если он указан в настройках */
	public static long getFavoritesListId() {
		// The UNION tags a favorites list whose parent_id is the current list with order_idx 1,
		// and the default favorites_id with 2. The list-specific favorites therefore sorts first
		// when it exists. The result stays cached until clearCache or setCurrentListId.
		if (_cachedFavoritesListId <= 0)
			_cachedFavoritesListId = DatabaseHelper.queryLong(
					"SELECT F._id AS _id, 1 AS order_idx FROM lists F INNER JOIN "
					+"\toptions O ON O.currentlist_id = F.parent_id "
					+"UNION "
					+"SELECT favorites_id, 2 AS order_idx FROM options "
					+"ORDER BY order_idx",
					null, 0);
		return _cachedFavoritesListId;
	}

	/** получаем список-специфик Фаворитс по родительскому списку (item.list_id), либо default-favorites, если он у него не указан */
	public static long getFavoritesListIdForItem(long itemId) {
		// Uses the same ordering as getFavoritesListId, keyed on the item's list and restricted to
		// listtype 'favorites'. The result is not cached.
		return DatabaseHelper.queryLong(
				"SELECT F._id AS _id, 1 AS order_idx FROM items I INNER JOIN "
				+"\tlists F ON F.parent_id = I.list_id AND F.listtype = 'favorites' WHERE I._id = ? "
				+"UNION "
				+"SELECT favorites_id, 2 AS order_idx FROM options "
				+"ORDER BY order_idx",
				new String[] {String.valueOf(itemId)}, 0);
	}

	@Override
	public void onLazyStatUpdates(List<Long> changedListsList) {
		UndoManager.startUndoBatch();
		try {
			ListModel ds = new ListModel();
			Cursor dc, c;

			// A null list means every list's totals are recalculated.
			if (changedListsList == null) {
				changedListsList = new ArrayList<Long>();
				Long listId;

				dc = ds.query(ds.getUri(), new String[] {ListModel._ID}, null, null, null);
				while (dc.moveToNext()) {
					listId = DataSet.getFieldLong(dc, ListModel._ID);
					changedListsList.add(listId);
				}
				dc.close();
			}
			else if (changedListsList != null) {
				// Adds the lists linked one step away from any changed list, skipping duplicates.
				// For example, with changed list 5 and master 7 linked to child 5, the result is
				// [5, 7].
				String changedListEnum = TextUtils.join(", ", changedListsList);
				dc = queryInvolvedLists(changedListEnum);
				Long listId;
				while (dc.moveToNext()) {
					listId = DataSet.getFieldLong(dc, ListModel._ID);
					if (!changedListsList.contains(listId)) {
						changedListsList.add(listId);
					}
				}
				dc.close();
			}
			
			ContentValues values = new ContentValues();
			for (Long listId: changedListsList) {
				// Totals include the list's own items and the items of lists linked to it as
				// children or parents. Prices subtract discounts, so a checked item with price 10
				// and discount 2 adds 8 to both price totals. The LEFT JOIN together with GROUP BY
				// yields a row for an existing list even when it has no items.
				c = getDB().rawQuery(
						"SELECT \tCOUNT(I._id) AS total_items, "
						+"\tCOUNT(CASE I.is_checked WHEN 1 THEN 1 ELSE null END) AS total_checked, "
						+"\tCOUNT(CASE I.is_draft WHEN 1 THEN 1 ELSE null END) AS total_draft, "
						+"\tSUM(I.price) - SUM(I.discount_amount) AS total_price, "
						+"\tSUM(CASE I.is_checked WHEN 1 THEN I.price ELSE 0 END) "
						+"\t\t- SUM(CASE I.is_checked WHEN 1 THEN I.discount_amount ELSE 0 END) AS total_price_checked, " 
						+"\tSUM(I.tax_amount) AS total_tax, "
						+"\tSUM(CASE I.is_checked WHEN 1 THEN I.tax_amount ELSE 0 END) AS total_tax_checked "
						+"FROM lists L LEFT JOIN "
						+"\titems I ON I.list_id = L._id "
						+"\t\t\tOR I.list_id IN (SELECT LL.child_id FROM list_links LL WHERE LL.parent_id = L._id) "
						+"\t\t\tOR I.list_id IN (SELECT LL.parent_id FROM list_links LL WHERE LL.child_id = L._id) "
						+"WHERE L._id = ? "
						+"GROUP BY L._id",
										new String[] { String.valueOf(listId)} );
				// No row comes back when the list id does not exist, and then nothing is updated.
				if (c.moveToFirst()) {
					values.clear();
					values.put(ListModel.TOTAL_ITEMS, DataSet.getFieldLong(c, "total_items"));
					values.put(ListModel.TOTAL_DRAFT, DataSet.getFieldLong(c, "total_draft"));
					values.put(ListModel.TOTAL_CHECKED, DataSet.getFieldLong(c, "total_checked"));
					values.put(ListModel.TOTAL_PRICE, FormatHelper.roundMoney(DataSet.getFieldFloat(c, "total_price")));
					values.put(ListModel.TOTAL_PRICE_CHECKED, FormatHelper.roundMoney(DataSet.getFieldFloat(c, "total_price_checked")));
					values.put(ListModel.TOTAL_TAX, FormatHelper.roundMoney(DataSet.getFieldFloat(c, "total_tax")));
					values.put(ListModel.TOTAL_TAX_CHECKED, FormatHelper.roundMoney(DataSet.getFieldFloat(c, "total_tax_checked")));
					ds.update(ds.getUri(listId), values, null, null);
				}
				c.close();
				
				// Under tests a notification hook runs in place of the unread count and the widget
				// refresh.
				if (DatabaseHelper.isInTests()) {
					DatabaseHelper.notifyListUpdatedForTests(listId);
				}
				else {
					// Counts unchecked items across all non-system shopping and master lists. The
					// result is stored as the unread count before the widget is refreshed.
					long unread = DatabaseHelper.queryLong(
										"SELECT COUNT(*) AS item_count FROM lists L INNER JOIN "
										+"\titems I ON I.list_id = L._id WHERE L.listtype IN ('shopping', 'master') "
										+"  AND L.is_system = 0 "
										+"  AND I.is_checked = 0",
										null, 0);
					SettingsWrapper.setUnreadItems(unread);
					MightyWidgetProvider.onUpdate(DatabaseHelper.getContext());
				}
			}
		}
		finally {
			UndoManager.endUndoBatch();
		}
	}

	public static Cursor queryInvolvedLists(String changedListEnum) {
		// The id list is substituted into both IN clauses. The cursor returns lists linked as
		// parents or children of any given id, not the given ids themselves, and the caller must
		// close it.
		String sql = ""
					+ "SELECT _id FROM lists WHERE _id IN (SELECT parent_id FROM list_links WHERE child_id IN (%listenum%)) "
					+ "\tOR\t_id IN (SELECT child_id FROM list_links WHERE parent_id IN (%listenum%)) "
					;
		sql = sql.replace("%listenum%", changedListEnum);
		Cursor c = DatabaseHelper.getDB().rawQuery(sql, null);
		return c;
	}

	/**
	 * For list 5 linked to master 7, the result is "5, 7".
	 */
	public static String getInvolvedListsEnum(long listId) {
		ArrayList<Long> involvedLists = getInvolvedLists(listId);
		return TextUtils.join(", ", involvedLists);
	}

	public static ArrayList<Long> getInvolvedLists(long listId) {
		return getInvolvedLists(listId, null);
	}

	/** @param match - called on every record returned by queryInvolvedLists. <br/>
                     Return true to add record._id to returned enum, or false to skip. */
	public static ArrayList<Long> getInvolvedLists(long listId, OnCursorRecordMatcher match) {
		// listId is always first and is never passed to the matcher. Only the linked lists are
		// filtered.
		ArrayList<Long> linkedLists = new ArrayList<Long>();
		linkedLists.add(listId);
		
		Cursor c = queryInvolvedLists(String.valueOf(listId));
		while (c.moveToNext()) {
			if (match != null && !match.match(c))
				continue;

			linkedLists.add(DataSet.getFieldLong(c, ListModel._ID));
		}
		c.close();
		return linkedLists;
	}

	@Override
	public boolean canDelete() {
		return getId() > 3; // the first three lists are built-in
	}

	/**
	 * A list with a parent_id and no customized aisles (according to AisleModel) uses its parent's
	 * aisles. Otherwise it uses its own. For example, favorites child 12 with parent 5 gives 5.
	 */
	public static long getAislesListIdForShoppingList(long listId) {
		ListModel list = new ListModel();
		list.open(listId);
		long result = list.getId();
		long parentId = list.getFieldLong("parent_id");
		list.close();
		if (parentId > 0 && !AisleModel.isCustomizedList(listId))
			result = parentId;
		return result;
	}

	public static long getAislesConfigFor(long listId) {
		ListModel list = new ListModel();
		list.open(listId);
		// The raw value is ALL_LISTS_ID for the shared config, or the list's own id when
		// customized.
		long result = list.getFieldLong(AISLESCONFIG_ID);
		list.close();
		return result;
	}

	/**
	 * Only a shopping list changes. Masters and other types are left as they are.
	 */
	public void convertToMaster() {
		if (isShoppingOrMaster() && !isMaster())
			setField("listtype", "master");
	}

	public void convertToShopping() {
		if (isMaster()) {
			// The type change and the removal of all links for this list happen inside one undo
			// batch, so the former children no longer have this master.
			UndoManager.startUndoBatch();
			// The caller's background-query setting is restored after the type change.
			boolean saveBkg = isBackgroundQueries();
			setBackgroundQueries(false);

			setField("listtype", "shopping");
			
			setBackgroundQueries(saveBkg);
			linkModel().deleteFor(getId());
			UndoManager.endUndoBatch();
		}
	}

	/**
	 * A new link model is created on every call.
	 */
	protected ListLinkModel linkModel() {
		return new ListLinkModel();
	}

	public void addChild(long childId) {
		linkModel().addChild(getId(), childId);
	}

	public void removeChild(long childId) {
		linkModel().deleteFor(getId(), childId);
	}

	public long getParentMasterListId() {
		long result = 0;
		// Returns the first master linked to this shopping list, or 0 for masters, other types,
		// and lists with no master.
		if (isShoppingOrMaster() && !isMaster()) {
			DataSet ds = new ListModel().openMastersOfChild(getId());
			if (ds.moveToFirst())
				result = ds.getId();
			ds.close();
		}
		return result;
	}
	
	public DataSet openMastersOfChild(long listId) {
		return open(getUri(), "_id IN (SELECT parent_id FROM list_links WHERE child_id = ?)", new String[] {String.valueOf(listId)});
	}

	public DataSet openChildrenOfMaster(long parentId, boolean selectedOnly) {
		// Lists every non-system shopping list, with is_selected 1 when it is linked to parentId.
		// When selectedOnly is true, the %s slot adds a condition that keeps only the linked ones.
		// Rows are ordered by name.
		String sql = String.format(
				  "SELECT L._id AS _id, L.name AS name, CASE WHEN LL._id IS NULL THEN 0 ELSE 1 END AS is_selected "
				+ "FROM lists L LEFT JOIN " 
				+ "\tlist_links LL ON LL.child_id = L._id AND LL.parent_id = ? "
				+ "WHERE L.is_system = 0 "
				+ "\tAND L.listtype = 'shopping' %s ORDER BY L.name",
				selectedOnly? " AND LL._id IS NOT NULL ": "");

		Cursor c = DatabaseHelper.getDB().rawQuery(sql, new String[] { String.valueOf(parentId) });

		return open(c, getUri());
	}

	public void toggleMasterList() {
		if (isMaster()) {
			convertToShopping();
		}
		else {
			// A shopping list that already belongs to a master stays a shopping list, and only a
			// message is shown.
			if (getParentMasterListId() > 0) {
				MightyGroceryCommands.toastMessage(R.string.msg_list_has_parents);
			}
			else {
				convertToMaster();
			}
		}
	}

	/** Link {@link ListModel} to the online {@link AccountModel}, thus making this list available for sync/share */
	public void syncWith(String accountUID) {
		// A single transaction commits the account UID and any new uid together.
		startTransaction();
		setField(ACCOUNT_UID, accountUID);
		if (TextUtils.isEmpty(getUID())) // a list without uid gets a new random one
			setField("uid", UUID.randomUUID().toString());
		commit();
	}

	/** Link {@link ListModel} to the online {@link AccountModel}, thus making this list available for sync/share */
	public void syncWith(long accountId) {
		// Resolves the account id to its UID through AccountModel, then delegates.
		String accountUID = new AccountModel().getUIDFromId(accountId);
		syncWith(accountUID);
	}

	/** Links the list to the account and tags it with the given list UID. */
	public void syncWith(String accountUID, String listUID) {
		// Unlike syncWith(String), this overwrites any existing uid with listUID.
		startTransaction();
		setField(ACCOUNT_UID, accountUID);
		setField("uid", listUID);
		commit();
	}

	/** Links the list to the account and tags it with the given list UID. */
	public void syncWith(long accountId, String listUID) {
		String accountUID = new AccountModel().getUIDFromId(accountId);
		syncWith(accountUID, listUID);
	}

	public boolean isSync() {
		// Both conditions are needed: the account UID must resolve to an id above 0, and the list
		// must have a non-empty uid.
		return getAccountId() > 0 && !TextUtils.isEmpty(getField("uid"));
	}

	/** @return true if list is synced with the passed-in account UID. */
	public boolean isSync(String accountUID) {
		// Matches by account UID text on top of the plain isSync check.
		return isSync() && TextUtils.equals(getAccountUID(), accountUID);
	}

	public void unsync() {
		// Does nothing unless isSync() is true.
		if (isSync()) {
			boolean savedBackgroundQueries = isBackgroundQueries();
			setBackgroundQueries(false);

			UndoManager.startUndoBatch();
			try {
				// The account link and the list uid are cleared in one commit, before the item
				// uids are regenerated.
				startTransaction();
				setField(ACCOUNT_UID, null);
				setField("uid", null);
				commit();

				// give every item of the list a fresh uid
				ItemModel items = new ItemModel();
				items.openList(getId());
				items.setBackgroundQueries(false);
				items._isNoDatabaseCommits = false;
				while (items.moveToNext()) {
					items.setField("uid", generateUID(items));
					MightyLog.d("debug", "Changed uid for item: "+items.getUID());
				}
				items.close();
			}
			finally {
				// The undo batch is ended and the background-query setting restored even if
				// regeneration fails.
				UndoManager.endUndoBatch();
				setBackgroundQueries(savedBackgroundQueries);
			}
		}
	}

	/** @see AccountModel#getUID() */
	public String getAccountUID() {
		return getField(ACCOUNT_UID);
	}

	/** @see AccountModel#getId()  */
	public long getAccountId() {
		// Resolves the stored account UID to a local account id. isSync relies on that id being
		// above 0.
		String accountUID = getAccountUID();
		return new AccountModel().getIdFromUID(accountUID);
	}

	/** @return true if you're the current owner of this list's account. */
	public boolean isOwnerAccount() {
		AccountModel account = new AccountModel();
		account.open(getAccountId());
		boolean result = account.isOwner();
		account.close();
		return result;
	}

	public String getParentUID() {
		// Uses the parent_id column, as used by list-specific favorites, not the master links in
		// list_links.
		long parentId = getFieldLong("parent_id");
		String parentUID = getUIDFromId(parentId);
		return parentUID;
	}

	/**
	 * Returns the uids of masters linked to this list, joined by "," with no space, unlike
	 * getInvolvedListsEnum.
	 */
	public String getParentsEnum() {
		ArrayList<String> uids = new ArrayList<String>();
		getEnum(uids, "child_id", "parent_id");
		return TextUtils.join(",", uids);
	}

	/**
	 * Returns the uids of children linked to this master.
	 */
	public String getChildrenEnum() {
		ArrayList<String> uids = new ArrayList<String>();
		getEnum(uids, "parent_id", "child_id");
		return TextUtils.join(",", uids);
	}

	/** @param keyField - Parents: child_id, Children: parent_id */
	protected void getEnum(ArrayList<String> uids, String keyField, String valueField) {
		// The placeholders take column names: keyField is matched against this list's id, and
		// valueField is joined to lists to read the uid. Results are appended to uids.
		String sql = ""
					+"SELECT L.uid AS uid FROM list_links LL INNER JOIN " 
					+"\tlists L ON L._id = LL.%value_field% WHERE LL.%key_field% = ?";
	
		sql = sql.replace("%key_field%", keyField);
		sql = sql.replace("%value_field%", valueField);
	
		Cursor c = getDB().rawQuery(sql, new String[] {String.valueOf(getId())});
		while (c.moveToNext()) {
			uids.add(DataSet.getField(c, "uid"));
		}
		c.close();
	}

	@Override
	public boolean isRevisionTracking() {
		return true;
	}

	public static void clearSyncReferences() {
		// Only the lists returned by openAll(), that is the non-system ones, are unsynced. All of
		// it runs as one undo batch.
		if (!DatabaseHelper.isInTests()) { // skipped in tests
			UndoManager.startUndoBatch();
			try {
				ListModel lists = new ListModel();
				lists.openAll();
				while (lists.moveToNext()) {
					lists.unsync();
				}
				lists.close();
			} finally {
				UndoManager.endUndoBatch();
			}
		}
	}

	public DataSet openForAccount(String accountUID) {
		// Selects lists whose account_uid equals accountUID.
		return open(ACCOUNT_UID +" = ?", new String[] {accountUID});
	}

	/**
	 * Returns the uids, joined by ",", of this account's lists that AisleModel reports as
	 * customized, or an empty string when there are none. ensureListCustomization takes this
	 * format as input.
	 */
	public static String enumCustomizedLists(String accountUID) {
		ArrayList<String> tokens = new ArrayList<String>();

		ListModel lists = new ListModel();
		lists.openForAccount(accountUID);
		while (lists.moveToNext()) {
			if (AisleModel.isCustomizedList(lists.getId()))
				tokens.add(lists.getUID());
		}
		lists.close();

		String result = TextUtils.join(",", tokens);
		return result;
	}

	public static void ensureListCustomization(String accountUID, String customizedListsEnum) {
		// A null enum is treated as empty.
		List< String > customized = Arrays.asList((customizedListsEnum == null ? "" : customizedListsEnum).split(","));

		ListModel lists = new ListModel();
		lists.openForAccount(accountUID);
		while (lists.moveToNext()) {
			long listId = lists.getId();

			// Each of the account's lists is brought in line with the enum. A listed uid without
			// customization gets customized, and an unlisted list that is customized gets reset.
			// For the enum "a,b", a customized list with uid "c" is reset.
			if (customized.contains(lists.getUID()) && !AisleModel.isCustomizedList(listId))
				AisleModel.customizeAislesForList(listId, false);

			if((!customized.contains(lists.getUID()) && AisleModel.isCustomizedList(listId)))
				new AisleModel().resetAislesForList(listId);
		}

		lists.close();
	}

	/**
	 * Callback that getInvolvedLists uses to filter linked lists.
	 */
	public interface OnCursorRecordMatcher {
		/** @param cursor - a record returned by queryInvolvedLists */
		boolean match(Cursor cursor);
	}

	public static String getAccountUIDForList(long listId) {
		// Reads account_uid straight from the table, returning null when no row has that id.
		return DatabaseHelper.queryField("account_uid", TABLE_NAME, _ID + " = ?", new String[] { String.valueOf(listId) }, null);
	}
}
