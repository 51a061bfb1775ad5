/*
 * Manages grocery aisles stored in the aisles table, where each row belongs to a list through
 * LIST_ID and may point through PARENT_ID to an aisle of the default list (list id OTHER_ID).
 * Aisles of the default list serve every list until a list is customized; customizing copies them
 * into that list with PARENT_ID linking each copy to its source. Deletes and changes cascade:
 * items, history items and products of deleted aisles move to the aisle with id OTHER_ID, and
 * items of child aisles move to their parent during lazy stat updates. Sync reads rows with parent
 * and list ids turned into UIDs, and two restorers turn incoming UIDs back into local ids before
 * writing.
 */
package com.fentavik.grocery.models;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.UIHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The value OTHER_ID is used both as the default list id and as the id of the fallback aisle that
 * deletes here skip.
 */
public class AisleModel extends BaseModelSortable {
	static final String TABLE_NAME = "aisles";
	/**
	 * Also passed to insertOrUpdate by the pull restorer.
	 */
	public static String[] NULLABLE_FIELDS = new String[] {"parent_id", "list_id"}; 
	
	public AisleModel() {
		super();
		// The pull restorer turns this off again on its own instance before opening every record.
		setBackgroundQueries(true);
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public static final String PARENT_ID="parent_id";
	public static final String LIST_ID="list_id";
	public static final String IS_VISIBLE="is_visible";
	public static final String IS_SYSTEM="is_system";
	
	public static final String CALC_PARENT_AISLE="calc_parent_aisle";
	public static final String CALC_IS_VISIBLE_RESOURCE = "calc_is_visible_resid";
	public static final String CALC_STRIKEOUT_VISIBLE = "calc_strikeout_visible";
	public static final String CALC_DESC = "calc_desc";

	public static final long OTHER_ID=1;
	public static final String OTHER_UID="77485bfc-0ee3-11e0-bfcf-b264de2e49e6";
	
	@Override
	public String getDefaultOrderBy() {
		// SQLite sorts NULL first, so aisles without a parent come before those with one.
		return PARENT_ID + ", " + ORDER_IDX;
	}
	
	@Override
	protected String[] getRequiredUndoFields() {
		// onAfterChange reads LIST_ID back from the saved undo values, and onAfterDelete uses
		// their keys as the deleted ids.
		return new String[]{ID, PARENT_ID, LIST_ID};
	}
	
	@Override
	public String[] getNullableFields() {
		return NULLABLE_FIELDS;
	}
	
	@Override
	protected void onBeforeInsert(ContentValues cv) {
		// The list id is settled first because the tail order index below is computed within that
		// list.
		ensureFieldValue(cv, LIST_ID, OTHER_ID);
		long listId = cv.getAsLong(LIST_ID);
		// Example: if the highest ORDER_IDX in the list is 300, the new aisle gets 300 +
		// ORDER_GAP, placing it last.
		ensureFieldValue(cv, ORDER_IDX, getTailOrderIdx(listId));
		super.onBeforeInsert(cv);
	}
	
	/**
	 * Column aliases produced by the sync queries; both restorers remove them from incoming values
	 * and turn them back into local ids.
	 */
	public final String PARENT_UID = "parent_uid";
	public final String LIST_UID = "list_uid";
	
	public BaseModel openAllForSync() {
		// The left joins replace local parent and list ids with their UIDs; the WHERE keeps aisles
		// of the default list or of lists that have a UID, so an aisle whose list row is missing
		// is left out.
		String sql = 
			"SELECT A.*, PA." + BaseModel.UID + " AS " + PARENT_UID + ", L." + BaseModel.UID + " AS " + LIST_UID + 			
			" FROM " + TABLE_NAME + " A" + 
			" LEFT JOIN " + 
			" 	" + TABLE_NAME + " PA ON PA." + ID + " = A." + PARENT_ID +
			" LEFT JOIN " +
			" 	" + ListModel.TABLE_NAME + " L ON L." + ID + " = A." + LIST_ID +
			" WHERE " +
			" 	L." + ID + " = " + OTHER_ID +
			" 	OR L." + UID + " IS NOT NULL" +
			" ORDER BY " + PARENT_UID + ", A." + ID;
		Cursor c = getDB().rawQuery(sql, null);
		return (BaseModel) internalOpen(c);
	}
	
	public BaseModel openChangesForInstantSync(long revisionCode1, long revisionCode2, String accountUID) {
		// Returns aisles with revision codes in the half-open window (revisionCode1,
		// revisionCode2]; for example 10 and 15 give revisions 11 through 15, limited to the
		// default list or lists of the given account.
		String sql = 
			"SELECT A.*, PA." + UID + " AS " + PARENT_UID + ", L." + UID + " AS " + LIST_UID +
			" FROM " + TABLE_NAME + " A" +
			" LEFT JOIN " +
			" 	" + TABLE_NAME + " PA ON PA." + ID + " = A." + PARENT_ID +								
			" LEFT JOIN " +
			" 	" + ListModel.TABLE_NAME + " L ON L." + ID + " = A." + LIST_ID +
			" WHERE " +
			" 	A." + REVISION_CODE + " > ? " +
			" 	AND A." + REVISION_CODE + " <= ? " + 
			" 	AND (L." + ID + " = " + OTHER_ID +
			" 		OR L." + ListModel.ACCOUNT_UID + " = ?) " +
			" ORDER BY " + PARENT_UID + ", A." + ID; 
		Cursor c = getDB().rawQuery(sql, new String[] {String.valueOf(revisionCode1), String.valueOf(revisionCode2), accountUID});
		return (BaseModel) internalOpen(c);
	}

	@Override
	protected String getAccountForCemeteryRecord(ContentValues cv, String uid) {
		String accountUID;
		long listId = cv.getAsLong(LIST_ID);
		// Aisles of the default list, or with a non-positive list id, are recorded under the
		// account "any".
		if (listId > 0 && listId != OTHER_ID) {
			accountUID = ListModel.getAccountUIDForList(listId);
		} else {
			accountUID = "any";
		}
		return accountUID;
	}

	protected long getTailOrderIdx(long listId) {
		// With the default of 0, a list with no aisles starts at ORDER_GAP.
		long maxOrderIdx = queryFieldLong("MAX(" + ORDER_IDX + ")", LIST_ID + " = ?", new String[] {String.valueOf(listId)}, 0);
		return maxOrderIdx + ORDER_GAP;
	} 

	@Override
	public void onPopulateBindings(DataSetBinding binding) {
		super.onPopulateBindings(binding);
		binding.addBinding(CALC_DESC, android.R.id.text2);
		binding.addBinding(NAME, R.id.EditName);
		binding.addBinding(CALC_PARENT_AISLE, R.id.EditParentAisle);
		binding.addBinding(CALC_STRIKEOUT_VISIBLE, android.R.id.text1);
		binding.addBinding(CALC_IS_VISIBLE_RESOURCE, R.id.ImageButtonCheckbox);
		binding.addBinding(LIST_ID, R.id.LookupList);
		// Makes a change of IS_VISIBLE refresh the checkbox resource field too.
		addFieldDependency(IS_VISIBLE, CALC_IS_VISIBLE_RESOURCE);
	}
	
	@Override
	public void bindView(DataSetBinding binding, View view,
			boolean showHiddenControls) {
		super.bindView(binding, view, showHiddenControls);
		UIHelper.showView(view, R.id.ImageButtonExpand, _bindingParams.isEditable);
	}
	
	@Override
	public void bindEditActivity(DataSetBinding binding, Activity form) {
		super.bindEditActivity(binding, form);
		// The parent-aisle picker is hidden for aisles of the default list, the only ones that may
		// be parents, and shown for aisles of other lists.
		UIHelper.showView(form, R.id.ParentAisleWrapper, !canBeParent());
	}
	
	public boolean isSystem() {
		return getFieldLong(IS_SYSTEM) == 1;
	}
	
	@Override
	public String onFormatValue(DataSet dataSet, String fieldName, String formatted) {
		String result;
		// The visibility values below read dataSet, while the parent and system values read this
		// model's current row.
		if (CALC_IS_VISIBLE_RESOURCE.equalsIgnoreCase(fieldName)) {
			// The drawable resource id is returned as a string for the bound image button.
			result = (dataSet.getFieldLong(IS_VISIBLE) == 1) 
					? String.valueOf(R.drawable.check_yes) 
					: String.valueOf(R.drawable.check_no);
		} else if (CALC_PARENT_AISLE.equalsIgnoreCase(fieldName)) {
            String parentName = getParentName();
            result = stringOrDash(parentName);
		} else if (CALC_DESC.equalsIgnoreCase(fieldName)) {
			result = isSystem() ? getString(R.string.title_system_default_aisle) : getParentName();
		} else if (CALC_STRIKEOUT_VISIBLE.equalsIgnoreCase(fieldName)) {
			// "1" turns strikeout on, so hidden aisles are shown struck out.
			result = dataSet.getFieldLong(IS_VISIBLE) == 1 ? "0" : "1";
		} else {
			if (LIST_ID.equals(fieldName)) {
				long listId = getFieldLong(LIST_ID);
				// The numeric list id is swapped for the list name before the base formatting
				// runs.
				formatted = ListModel.getListName(listId);
			}
			result = super.onFormatValue(dataSet, fieldName, formatted);
		}
		return result;
	}

	/**
	 * Opens and closes a separate AisleModel on every call, so each formatted row costs one query.
	 */
	private String getParentName() {
		long parentId = getFieldLong(PARENT_ID);
		AisleModel parent = new AisleModel();
		parent.open(parentId);
		String parentName = parent.getNameForUI();
		parent.close();
		return parentName;
	}
	
	public boolean getIsVisible() {
		return getFieldLong(IS_VISIBLE) == 1;
	}
	
	public void setIsVisible(boolean isVisible) {
		// Stored as 1 or 0, matching the == 1 checks elsewhere.
		setField(IS_VISIBLE, isVisible ? 1 : 0); 
	}
	
	@Override
	protected boolean onFieldChanged(DataSet dataSet, String fieldName,
			String oldValue, String newValue) {
		boolean result;
		if (LIST_ID.equals(fieldName)) {
			// Moving an aisle to another list puts it at the end of the new list; the base handler
			// is not called for this field.
			long oi = getTailOrderIdx(FormatHelper.parseLong(newValue));
			setField(BaseModelSortable.ORDER_IDX, oi);
			result = true;
		} else {
			result = super.onFieldChanged(dataSet, fieldName, oldValue, newValue);
		}
		return result;
	}

    public DataSet openAllsortByName() {
		return openAllsortByName(OTHER_ID);
	}
    
    public DataSet openAllsortByName(long listId) {
		// Sorted by the NAME column; the no-argument overloads use the default list.
		Cursor c = getDB().query(getTableName(), getDefaultProjection(), LIST_ID + " = ?", new String[]{String.valueOf(listId)}, null, null, NAME);
		return internalOpen(c); 
	}
	
	public DataSet openAllsortByIdx(long listId) {
		Cursor c = getDB().query(getTableName(), getDefaultProjection(), LIST_ID + " = ?", new String[]{String.valueOf(listId)}, null, null, ORDER_IDX);
		return internalOpen(c); 
	}
	
	public DataSet openAllsortByIdx() {
		return openAllsortByIdx(OTHER_ID);
	}
	
	public DataSet openAllforAisleFieldSelector(long listId) {
		return open(getUri(), new AisleModelSelector.AisleModelforAisleFieldSelector(this, getUri(), getDefaultProjection(), listId));
	}

	public DataSet openAllsortByIdxVisibleOnly(long listId) {
		return open(getUri(), new AisleModelSelector.PickListAislesVisibleSelector(this, getUri(), getDefaultProjection(), listId));
	}

	public DataSet openAllsortByIdxVisibleOnlyForEditing(long listId) {
		return open(getUri(), new AisleModelSelector.PickListAislesEditingSelector(this, getUri(), getDefaultProjection(), listId));
	}

	/**
	 * The caller supplies the whole WHERE clause; the pull restorer passes null params.
	 */
	public DataSet openRaw(String where, String[] params) {
		Cursor c = getDB().query(getTableName(), getDefaultProjection(), where, params, null, null, null);
		return open(c, getUri());
	}
	
	/**
	 * Aisles of the default list, preceded by an empty entry
	 */
	public Cursor queryParentAisles() {
		// The UNION row with NULL id and name gets priority 1, so it sorts before every real aisle
		// (priority 2); for example aisles B (order 100) and A (order 200) come back as the empty
		// row, B, A.
		return DatabaseHelper.getDB().rawQuery(
				"SELECT " + ID + ", " + NAME + ", 2 AS priority, " + ORDER_IDX + " " +  
				" FROM " + TABLE_NAME +
				" WHERE " + AisleModel.LIST_ID + " = " + AisleModel.OTHER_ID + 
				" UNION SELECT NULL, NULL, 1, 1 " +
				" ORDER BY priority, " + BaseModelSortable.ORDER_IDX, null);
	}
	
	public static void sortByName(long listId) {
		// Passes the list's aisles to sortRecords in name order; compressOrderIdxForList does the
		// same in index order.
		new AisleModel().sortRecords(new AisleModel().openAllsortByName(listId));
	}

	public void compressOrderIdxForList(long listId) {
		sortRecords(new AisleModel().openAllsortByIdx(listId));
	}
	
	public static boolean isCustomizedList(long listId) {
		return ListModel.isCustomizedList(listId);
	}

	public void resetAislesForList(long listId) {
		// The default list is never reset; for other lists the unmarking and the deletion of their
		// aisles share one undo batch.
		if (listId != OTHER_ID) {
			UndoManager.startUndoBatch();
			ListModel.resetListAisles(listId);
			delete(getUri(), LIST_ID + " = ?", new String[]{String.valueOf(listId)});
			UndoManager.endUndoBatch();
		}
	}
	
	public static void customizeAislesForList(long listId) {
		customizeAislesForList(listId, true);
	}
	
	public static void customizeAislesForList(long listId, boolean createCopyOfAnyListAisles) {
		// Runs only for a non-default list that is not yet customized, so calling it again does
		// nothing.
		if (listId != OTHER_ID && !isCustomizedList(listId)) {
			UndoManager.startUndoBatch();
			// 1. Mark list aisles as customized
			ListModel.customizeListAisles(listId);
			
			// 2. Copy aisles
			if (createCopyOfAnyListAisles) {
				DataSet ds = new AisleModel().openAllsortByIdx();
				while (ds.moveToNext()) {
					AisleModel newAisle = new AisleModel();
					// Each copy points to the default aisle it came from, which lets
					// ensureAisleExists return the parent and lets moveItemsFromChildrenToParent
					// map items back.
					newAisle.setField(PARENT_ID, ds.getId());
					newAisle.setField(LIST_ID, listId);
					newAisle.setName(ds.getName());
					newAisle.setField(ORDER_IDX, ds.getFieldLong(ORDER_IDX));
					newAisle.setField(IS_VISIBLE, ds.getFieldLong(IS_VISIBLE));
					newAisle.commit();
					newAisle.close();
				}
				ds.close();
			}
			UndoManager.endUndoBatch();
		}
	}

	public void dragDropAisle(int from, int to) {
		dragDropAisle(from, to, OTHER_ID);
	}

	public void dragDropAisle(int from, int to,	long listId) {
		// Customizing first makes the drag reorder the list's own copies rather than the default
		// aisles; for the default list the call does nothing.
		customizeAislesForList(listId);
		dragDrop(from, to, new AisleSortableParams(listId));
	}
	
	/**
	 * Tells the inherited drag-and-drop which rows to reorder: a fresh model opened on one list's
	 * aisles in index order, owned by the caller.
	 */
	public class AisleSortableParams extends BaseModelSortable.SortableParams {
		long _listId;
		
		public AisleSortableParams(long listId) {
			_listId = listId;
		}
		@Override
		public DataSet selectAllSortByIdx() {
			AisleModel ds = new AisleModel();
			ds.openAllsortByIdx(_listId);
			return ds;
		}
	}

	@Override
	protected void onAfterDelete(UndoStep undoStep, Uri uri) {
		super.onAfterDelete(undoStep, uri);
		// Move items, history items, and products to "Other" aisle
		String ids = TextUtils.join(",", undoStep.getSavedValues().keySet());
		moveDependentItemsToOtherAisle(ids);
	}
	
	@Override
	protected void onAfterChange(UndoStep undoStep, Uri uri, ContentValues newValues) {
		super.onAfterChange(undoStep, uri, newValues);
		// Stats are recounted and list views notified only when some row was changed.
		if (undoStep.getSavedValues().size() > 0) {
			// When aisles where changed, need recount stats for aisle
			registerLazyStatUpdate(getUri(), null);
			notifyDataChanges(new ListModel().getUri());
		} 
		// When a parent is set, any other aisle in the same list with that parent loses it, so
		// each list keeps at most one child per parent; for example giving aisle 12 in list 4
		// parent 3 clears parent 3 from other aisles of list 4.
		if (newValues != null && newValues.containsKey(PARENT_ID)) {
			// Clean child aisles if parent was changed
			String parentId = newValues.getAsString(PARENT_ID);
			// The clean-up below writes PARENT_ID as null, so a change carrying it fails this
			// check.
			if (parentId != null) {
				for (Long id : undoStep.getSavedValues().keySet()) {
					ContentValues cv = undoStep.getSavedValues().get(id);
					String listId = null;
					// If the same change also moved the aisle to another list, the new list is
					// used; otherwise the saved one.
					if (newValues.containsKey(LIST_ID)) {
						listId = newValues.getAsString(LIST_ID);
					} else {
						listId = cv.getAsString(LIST_ID);
					}
					if (listId != null) {
						ContentValues cleanParentValues = new ContentValues();
						cleanParentValues.putNull(PARENT_ID);
						update(cleanParentValues, LIST_ID + " = ? AND " + PARENT_ID + " = ? AND " + ID + " <> ?", new String[] { listId, parentId, String.valueOf(id) });
					}
				}
			}
		}
	}

	@Override
	public void onLazyStatUpdates(List<Long> ids) {
		super.onLazyStatUpdates(ids);
		// Parents outside the default list are cleared first, so items are moved only to parents
		// that still qualify.
		cleanReferenceToParent();
		moveItemsFromChildrenToParent();
	}
	
	public boolean isCustomAisle() {
		// Only the row with id OTHER_ID counts as standard.
		return getId() != OTHER_ID; 
	}

	private boolean canBeParent() {
		return getFieldLong(LIST_ID) == OTHER_ID;
	}
	
	public void deleteCustomAisle(long id) {
		AisleModel aisle = new AisleModel();
		aisle.open(id);
		// The standard aisle is refused with a toast; otherwise the same instance is closed and
		// then used to delete.
		if (!aisle.isCustomAisle()) {
			MightyGroceryCommands.toastMessage(R.string.msg_cannot_delete_standard_aisle);
			aisle.close();
		} else {
			aisle.close();
			aisle.delete(id);
		}
	}
	
	/**
	 * The ids string is put into the SQL as is; all three updates share one undo batch, so they
	 * undo together.
	 */
	private void moveDependentItemsToOtherAisle(String ids) {
		UndoManager.startUndoBatch();
		// Simulate database level "update ... AND aisle_id IN (ids)"
		ContentValues cv = new ContentValues();
		cv.put(ItemModel.AISLE_ID, OTHER_ID);
		// Items
		new ItemModel().update(cv, 
				String.format("%s IN (%s)", ItemModel.AISLE_ID, ids), null);
		// History
		new HistoryItemModel().update(cv, 
				String.format("%s IN (%s)", HistoryItemModel.AISLE_ID, ids), null);
		// Products
		new ProductModel().update(cv, 
				String.format("%s IN (%s)", ProductModel.AISLE_ID, ids), null);
		UndoManager.endUndoBatch();
	}

	private void cleanReferenceToParent() {
		// "Clean" references to parent when child is in another list
		ContentValues cv = new ContentValues();
		cv.putNull(PARENT_ID);
		// A parent must be an aisle of the default list; parent ids pointing anywhere else are set
		// to null.
		update(cv, PARENT_ID + " NOT IN (SELECT " + ID + " FROM " + TABLE_NAME + " WHERE " + LIST_ID + " = ?)", new String[] { String.valueOf(OTHER_ID) });
	}

	private void moveItemsFromChildrenToParent() {
		UndoManager.startUndoBatch();
		// Move items from children aisles to parent
		// 1. Collect children with items
		// 2. Update items, history items and products
		Cursor c = getDB().rawQuery( 
			"SELECT * FROM " + TABLE_NAME + 
			" WHERE " +	PARENT_ID + " IS NOT NULL " + 
			" 	AND " + ID + " IN ( " +
			" 		SELECT " + ItemModel.AISLE_ID + " FROM " + ItemModel.TABLE_NAME + 
			" 		UNION " +
			" 		SELECT " + ProductModel.AISLE_ID + " FROM " + ProductModel.TABLE_NAME + 
			" 		UNION " +
			" 		SELECT " + HistoryItemModel.AISLE_ID + " FROM " + HistoryItemModel.TABLE_NAME + ")", 
			null);
		while (c.moveToNext()) {
			ContentValues cv = new ContentValues();
			String aisleId = DataSet.getField(c, ID);
			String parentAisleId = DataSet.getField(c, PARENT_ID);
			// Example: child aisle 12 with parent 3 has every reference to 12 in the three tables
			// rewritten to 3.
			cv.put(ItemModel.AISLE_ID, parentAisleId);
			String where = ItemModel.AISLE_ID + " = ?";
			String[] whereArgs =  { aisleId };
			new ItemModel().update(cv, where, whereArgs);
			new HistoryItemModel().update(cv, where, whereArgs);
			new ProductModel().update(cv, where, whereArgs);
		}
		c.close();
		UndoManager.endUndoBatch();
	}
	
	public DataSet openChildren(long id) {
		// Children of one aisle, newest id first.
		return internalOpen(query(getUri(), getDefaultProjection(), PARENT_ID + " = ?", new String[] { String.valueOf(id) }, ID + " DESC"));
	}

	public static long getCustomizedListCount() {
		// The default list counts once through its id; other lists count when they are not system
		// lists and their AISLESCONFIG_ID is not 1.
		return DatabaseHelper.queryLong(
				"SELECT COUNT(*) AS count_lists FROM " + ListModel.TABLE_NAME + " WHERE " + ID + " = " + AisleModel.OTHER_ID + 
				"	OR (" + ListModel.AISLESCONFIG_ID + " <> 1 AND " + ListModel.IS_SYSTEM + " = 0) ", 
				null, 0);
	}
	
	public BaseModel.BackupRestorer getPullItemsRestorer(long listId, String customizedListsEnum) {
		return new AisleModelPullRestorer(listId, customizedListsEnum);
	}

	/**
	 * Pulls one list's aisles: startRestoring customizes lists, preprocess matches local rows
	 * against the arrived set, clears and deletes those not present, then restoreFromValues writes
	 * each record by UID.
	 */
	protected class AisleModelPullRestorer extends BaseModel.BackupRestorer {

		private long _listId;
		private String _customizedListsEnum;
		
		/**
		 * Filled by preprocess; they are instance fields, so reusing a restorer would keep entries
		 * from the previous run.
		 */
		protected HashSet<String> arrivedUIDs = new HashSet<String>();
		
		protected HashSet<String> arrivedCustomizedListUIDs = new HashSet<String>();
		protected HashSet<Long> arrivedCustomizedListIds = new HashSet<Long>();
		
		public AisleModelPullRestorer(long listId, String customizedListsEnum) {
			_listId = listId;
			_customizedListsEnum = customizedListsEnum;
		}
		
		@Override
		public void startRestoring() {
			super.startRestoring();
			ListModel list = new ListModel();
			list.open(_listId);
			// The target list is opened only to learn its account.
			String accountUID = list.getAccountUID();
			// 1. Make list customized if needed via ListModel
			ListModel.ensureListCustomization(accountUID, _customizedListsEnum);
			list.close();
		}
		
		@Override
		public void beforeRestoreValues(SQLiteDatabase db) {
		}


		@Override
		public ArrayList<ContentValues> preprocess(HashMap<String, ContentValues> arrivedFromCloudMap) {
			AisleModel aisleModel = new AisleModel();
			ArrayList<ContentValues> arrivedFromCloud = super.preprocess(arrivedFromCloudMap);
			// Records without a parent sort first, so parents are written before children look up
			// PARENT_UID.
			Collections.sort(arrivedFromCloud, new RevisionAndParentComparator());
			
			// 1. Set parent records first; see sort
			
			// 2. Find aisles that need to REMOVE and mark deleted
			for (ContentValues cv : arrivedFromCloudMap.values()) {
				// Mark all available uids
				arrivedUIDs.add(cv.getAsString(UID));
				// Default-list aisles carry no list UID, so null may be added here; it is skipped
				// below.
				arrivedCustomizedListUIDs.add(cv.getAsString(LIST_UID));
			}
			ListModel lists = new ListModel();
			for (String listUid : arrivedCustomizedListUIDs) {
				if (listUid != null) {
					arrivedCustomizedListIds.add(lists.getIdFromUID(listUid));
				}
			}
			// ensure that list customized/uncustomized
			if (arrivedCustomizedListIds.contains(_listId) && !isCustomizedList(_listId)) {
				AisleModel.customizeAislesForList(_listId, false);
			} 
			if (!arrivedCustomizedListIds.contains(_listId) && isCustomizedList(_listId)) {
				// No cloud aisles for a customized list reset it; it is still added to the set so
				// aisles of it left locally are treated like the others below.
				aisleModel.resetAislesForList(_listId);
				arrivedCustomizedListIds.add(_listId);
			}
			// The default list is always in the set, so its local aisles missing from the cloud
			// are cleared too.
			arrivedCustomizedListIds.add(OTHER_ID);
			
			aisleModel.setBackgroundQueries(false);
			aisleModel.openAllRecords();
			// Missing UIDs are generated first and requery reads the rows again so getUID below
			// sees them.
			aisleModel.ensureUIDs();
			aisleModel.requery();
			while (aisleModel.moveToNext()) {
				if (!arrivedUIDs.contains(aisleModel.getUID())) {
					long listId = aisleModel.getFieldLong(LIST_ID);
					if (arrivedCustomizedListIds.contains(listId)) {
						// Example: local aisle "Bakery" in list 4, whose UID did not arrive, with
						// list 4 in the set, loses its UID and is deleted below unless matched by
						// name.
						aisleModel.setField(UID, null);
					}
				}
			}
			aisleModel.close();
			
			aisleModel.openRaw("(" + UID + " IS NULL OR " + UID + " = '')", null);
			while (aisleModel.moveToNext()) {
				// A UID-less local aisle with the same name and list as an arrived one takes its
				// UID, so it is updated rather than deleted.
				String uid = findUID(arrivedFromCloudMap.values(), aisleModel.getName(), aisleModel.getFieldLong(LIST_ID));
				if (!TextUtils.isEmpty(uid)) {
					aisleModel.setField(UID, uid);
				}
			}
			aisleModel.close();
			
			// Whatever still has no UID is deleted, except the row with id OTHER_ID.
			aisleModel.delete("(" + UID + " IS NULL OR " + UID + " = '') AND " + ID + " <> ?", new String[] { String.valueOf(OTHER_ID) });
			return arrivedFromCloud;
		}

		/**
		 * Returns the UID of the first record with the same name, compared with case, in the same
		 * list; records without a LIST_UID key count as the default list, and each one with it
		 * costs a lookup.
		 */
		private String findUID(Collection<ContentValues> records, String name, long listId) {
			String result = null;
			for (ContentValues cv : records) {
				if (result != null) {
					break;
				}
				long arrivedListId = OTHER_ID;
				if (cv.containsKey(LIST_UID)) {
					String listUID = cv.getAsString(LIST_UID);
					arrivedListId = new ListModel().getIdFromUID(listUID);
				}
				String compareWith = cv.getAsString(NAME);
				if (TextUtils.equals(name, compareWith) && arrivedListId == listId) {
					result = cv.getAsString(UID);
				}
			}
			return result;
		}


		@Override
		public void restoreFromValues(SQLiteDatabase db, ContentValues v) {
			// The local id is dropped so the row is matched by UID in insertOrUpdate.
			v.remove(BaseModel.ID);
			String parentUID = v.getAsString(PARENT_UID);
			v.remove(PARENT_UID);
			String listUID = v.getAsString(LIST_UID);
			v.remove(LIST_UID);
			
			// Each UID is turned into a local id; an empty UID gives null with no query.
			String parentId = TextUtils.isEmpty(parentUID) ? null 
					: DatabaseHelper.queryField(ID, AisleModel.this.getTableName(), BaseModel.UID + " = ?", new String[] { parentUID }, null);
			String listId = TextUtils.isEmpty(listUID) ? null
					: DatabaseHelper.queryField(ID, new ListModel().getTableName(), BaseModel.UID + " = ?", new String[] { listUID }, null); 

			if (!TextUtils.isEmpty(parentId)) { 
				v.put(PARENT_ID, parentId);
			}
			if (!TextUtils.isEmpty(listId)) {
				v.put(LIST_ID, listId);
			} else {
				// no customized list found: fall back to the default list
				v.put(LIST_ID, OTHER_ID);
			}
			// The record is written only if every non-empty UID reference resolved; for example a
			// parent UID with no local row yet skips the record, while an empty list UID is
			// allowed and falls back to the default list.
			boolean canInsert = !TextUtils.isEmpty(listId) || TextUtils.isEmpty(listUID); 
			canInsert &= !TextUtils.isEmpty(parentId) || TextUtils.isEmpty(parentUID); 
			if (canInsert) {
				AisleModel.this.insertOrUpdate(v, UID, AisleModel.this.getNullableFields());
			}
		}
	}
	
	/**
	 * Puts records without a PARENT_UID key before those with one, and orders by revision within
	 * each group; a key present with a null value still counts as present.
	 */
	protected class RevisionAndParentComparator extends RevisionCodeComparator {
		@Override
		public int compare(ContentValues o1, ContentValues o2) {
			if (!o1.containsKey(PARENT_UID) && !o2.containsKey(PARENT_UID)) {
				return super.compare(o1, o2);
			} else if (!o1.containsKey(PARENT_UID)) {
				return -1;
			} else if (!o2.containsKey(PARENT_UID)) {
				return 1;
			} else {
				return super.compare(o1, o2);
			}
		}
	}

	public BaseModel.BackupRestorer getIncrementalSyncRestorer(String accountUID, String customizedListsEnum) {
		return new AisleModelIncrementalRestorer(accountUID, customizedListsEnum);
	}

	/**
	 * Same UID translation as the pull restorer, but an unresolvable record is emptied rather than
	 * skipped, since this hook returns nothing.
	 */
	protected class AisleModelIncrementalRestorer extends BaseModel.IncrementalBackupRestorer {
		
		private String _customizedListsEnum;
		
		public AisleModelIncrementalRestorer(String accountUID, String customizedListsEnum) {
			super(accountUID);
			_customizedListsEnum = customizedListsEnum;
		}

		@Override public void startRestoring() {
			super.startRestoring();
			// 1. Make list customized if needed via ListModel
			ListModel.ensureListCustomization(_accountUID, _customizedListsEnum);
		}

		@Override
		protected Comparator<ContentValues> getValuesComparator() {
			return new RevisionAndParentComparator(); 
		}
		
		@Override protected void onPrepareValues(ContentValues v) {
			String parentUID = v.getAsString(PARENT_UID);
			v.remove(PARENT_UID);
			String listUID = v.getAsString(LIST_UID);
			v.remove(LIST_UID);
			
			String parentId = TextUtils.isEmpty(parentUID) ? null 
					: DatabaseHelper.queryField(ID, AisleModel.this.getTableName(), BaseModel.UID + " = ?", new String[] { parentUID }, null);
			String listId = TextUtils.isEmpty(listUID) ? null
					: DatabaseHelper.queryField(ID, new ListModel().getTableName(), BaseModel.UID + " = ?", new String[] { listUID }, null); 

			if (!TextUtils.isEmpty(parentId)) { 
				v.put(PARENT_ID, parentId);
			}
			if (!TextUtils.isEmpty(listId)) {
				v.put(LIST_ID, listId);
			} else {
				// no customized list found: fall back to the default list
				v.put(LIST_ID, OTHER_ID);
			}
			
			// The base hook runs after the local ids are in place and before the check below, so
			// it sees translated values.
			super.onPrepareValues(v);
			
			boolean canInsert = !TextUtils.isEmpty(listId) || TextUtils.isEmpty(listUID); 
			canInsert &= !TextUtils.isEmpty(parentId) || TextUtils.isEmpty(parentUID); 
			if (!canInsert) {
				v.clear();
			}
		}
	}

	@Override
	public String generateUID(DataSet ds) {
		return ds.getId() == OTHER_ID 
				? OTHER_UID /* make all "other" aisles the same */
				: super.generateUID(ds);
	}

	public void deleteAll(long listId) {
		// Deletes every aisle of the list except the row with id OTHER_ID.
		delete(AisleModel.LIST_ID + " = ? AND " + ID + " <> ?" , new String[]{String.valueOf(listId), String.valueOf(AisleModel.OTHER_ID)} );
	}
	
	public void deleteAllHidden(long listId) {
		// Same as deleteAll, but only for aisles with is_visible = 0.
		delete(AisleModel.LIST_ID + " = ? AND is_visible = 0 AND " + ID + " <> ?" , new String[]{String.valueOf(listId), String.valueOf(AisleModel.OTHER_ID)} );
	}
	
	public void deleteAllEmpty(long listId) {
		
		// Ids of every aisle referred to by items, products, history items or recipe items.
		String aislesTree = 
			"SELECT DISTINCT " + ItemModel.AISLE_ID + " FROM " + ItemModel.TABLE_NAME + " " + 
			"UNION SELECT DISTINCT " + ProductModel.AISLE_ID + " FROM " + ProductModel.TABLE_NAME + " " +
			"UNION SELECT DISTINCT " + HistoryItemModel.AISLE_ID + " FROM " + HistoryItemModel.TABLE_NAME + " " +
			"UNION SELECT DISTINCT " + RecipeItemModel.AISLE_ID + " FROM " + RecipeItemModel.TABLE_NAME + " ";
		
		// An aisle is kept if it or its parent is referred to; for example an empty aisle 12 whose
		// parent 3 holds items survives. The arguments follow the placeholder order: OTHER_ID,
		// then listId.
		String sql = 
				AisleModel.ID + " <> ? AND " + AisleModel.LIST_ID + " = ? AND " + AisleModel.ID + " NOT IN (" + aislesTree + ") " +
				" AND (" + 
				AisleModel.PARENT_ID + " IS NULL OR " + AisleModel.PARENT_ID  + " NOT IN (" + aislesTree + ") "+
				")";
		delete(sql, new String[]{String.valueOf(AisleModel.OTHER_ID), String.valueOf(listId)} );
	}

	/**
	 * Lookup aisle by exact title, for categories it will pick only parent 
	 * @param aisleconfigId - list id
	 * @param title - aisle/category title
	 */
	public long ensureAisleExists(long aisleconfigId, String title, boolean ifExistsReturnParent) {
		// Exact name match within the list; when none is found, a new aisle is committed there and
		// its id is returned.
		long aisleId = queryFieldLong(ID, AisleModel.LIST_ID + " = ? AND " + AisleModel.NAME + " = ?", new String[] { String.valueOf(aisleconfigId), title }, 0);
		if (aisleId <= 0) {
			AisleModel aisle = new AisleModel();
			aisle.setName(title);
			aisle.setField(AisleModel.LIST_ID, aisleconfigId);
			aisle.commit();
			aisleId = aisle.getId();
			aisle.close();
		} else {
			AisleModel aisle = new AisleModel();
			aisle.open(aisleId);
			long parentId = aisle.getFieldLong(AisleModel.PARENT_ID);
			// Example: "Dairy" in list 4 is copy 40 with parent 7; with ifExistsReturnParent true
			// the result is 7, otherwise 40.
			if (ifExistsReturnParent && parentId > 0) {
				aisleId = parentId;
			}
			aisle.close();
		}
		return aisleId;
	}

	@Override
	public boolean isRevisionTracking() {
		// Turned on for aisles; the instant-sync query filters on REVISION_CODE.
		return true;
	}
	
	public static void ensureAllRecordsHaveUIDs() {
		AisleModel allAisles = new AisleModel();
		allAisles.openAllRecords();
		allAisles.ensureUIDs();
		allAisles.close();
	}

	public static boolean listHasAisle(long currentListId, long aisleId) {
		AisleModel aisle = new AisleModel();
		// Counts aisles of the list whose id or parent equals aisleId; for example a default aisle
		// 7 is found in customized list 4 through its copy with parent 7.
		int recCount = aisle.recordCount(LIST_ID + " = ? AND " + "(" + ID + " = ? OR " + PARENT_ID + " = ?)", 
				new String[] {String.valueOf(currentListId), String.valueOf(aisleId), String.valueOf(aisleId)});
		return recCount > 0; 
	}
}
