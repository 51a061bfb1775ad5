/*
 * Models shopping items in the items table, each owned by a list through list_id. Before an insert
 * or update it looks for another item with the same fullname in the target list and, if one
 * exists, clears is_linked. When an update moves an item to another list, the item also gets a new
 * uid and its old uid is written to a cemetery record. Two restorers turn synced aisle_uid and
 * list_uid values back into local ids: one replaces a single list's items, the other applies
 * incremental sync rows. Two open methods read items together with those uid columns for sync.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.fentavik.grocery.db.CemeteryRecord;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;
import com.fentavik.lib.MightyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ItemModel extends AbsItemModel {
    /**
     * Column alias under which the sync queries return an aisle's uid. The restorers read it and
     * then remove it, because item rows store aisle_id, not the uid.
     */
    public static final String AISLE_UID = "aisle_uid";

    @Override
    public String getParentFieldName() {
        return "list_id";
    }

    @Override
    protected Uri getParentUri() {
        return new ListModel().getUri();
    }

    @Override
    protected String[] getRequiredUndoFields() {
        // Adds uid to the parent's required undo fields; listChangeCemeteryTrick reads uid from
        // each row's saved values.
        List<String> f = new ArrayList<String>(Arrays.asList(super.getRequiredUndoFields()));
        f.add("uid");
        return f.toArray(new String[]{});
    }

    @Override
    protected void onBeforeUpdate(UndoStep undo, ContentValues values) {
        super.onBeforeUpdate(undo, values);
        // Each saved row is checked on its own. For every field, a value in the update wins over
        // the saved one, so the check sees the row as it will be after the update.
        for (Long id : undo.getSavedValues().keySet()) {
            ContentValues currentValues = undo.getSavedValues().get(id);
            // Use 'fullname' as an identificator, ensure we don't mark linked items to pick list
            // if we have items with same fullname in that pick list
            String fullName;
            if (values.containsKey("fullname")) {
                fullName = values.getAsString("fullname");
            } else {
                fullName = currentValues.getAsString("fullname");
            }
            long listId;
            if (values.containsKey("list_id")) {
                listId = values.getAsLong("list_id");
            } else {
                listId = currentValues.getAsLong("list_id");
            }
            long isLinked;
            if (values.containsKey("is_linked")) {
                isLinked = values.getAsLong("is_linked");
            } else {
                isLinked = currentValues.getAsLong("is_linked");
            }
            // Nothing happens when fullname is null, the item is not linked, or list_id is 0. Only
            // past this check is the uid swap for a list change considered.
            if (fullName != null && isLinked != 0 && listId != 0) {
                // Counts other rows in the target list with the same fullname, leaving out this
                // row's own id. Example: moving item 5 "Milk" into list 3, where item 9 "Milk"
                // already exists, gives 1, so is_linked becomes 0. The query's default result is
                // 0.
                final long duplicateItems = DatabaseHelper.queryLong(
                        "SELECT COUNT(*) FROM items WHERE fullname = ? " +
                        "  AND list_id = ? " +
                        "  AND _id <> ?", new String[]{fullName, String.valueOf(listId), String.valueOf(id)}, 0);
                if (duplicateItems > 0) {
                    // mark as not linked!
                    values.put("is_linked", 0);
                }
                listChangeCemeteryTrick(currentValues, values);
            }
        }
    }

    /**
     * Acts only when the update carries a list_id that differs from the saved one. Objects.equals
     * compares the Long values and tolerates null. Example: moving from list 2 to list 4 gives the
     * row a fresh uid, and the old uid goes into a cemetery record with account "any".
     */
    private void listChangeCemeteryTrick(ContentValues currentValues, ContentValues values) {
        if (values.containsKey("list_id") && !Objects.equals(values.getAsLong("list_id"), currentValues.getAsLong("list_id"))) {
            String oldUid = currentValues.getAsString("uid");
            String newUid = generateUID(this);
            values.put("uid", newUid);
            CemeteryRecord.create(getTableName(), oldUid, "any");
            MightyLog.d("debug", "Changing UID for item from " + oldUid + " to " + newUid);
        }
    }


    @Override
    protected void onBeforeInsert(ContentValues values) {
        super.onBeforeInsert(values);
        // Use 'fullname' as an identificator, ensure we don't mark linked items to pick list
        // if we have items with same fullname in that pick list
        if (values.containsKey("fullname")) {
            String fullName = values.getAsString("fullname");
            // Expects list_id to be present whenever fullname is.
            long listId = values.getAsLong("list_id");
            // Passes "0" as the excluded id because the new row has no id yet, so every same-named
            // item in the list counts.
            final long duplicateItems = DatabaseHelper.queryLong(
                    "SELECT COUNT(*) FROM items WHERE fullname = ? " +
                    "  AND list_id = ? " +
                    "  AND _id <> ?", new String[]{fullName, String.valueOf(listId), "0"}, 0);
            if (duplicateItems > 0) {
                // A same-named item already in the target list means the new row is stored with
                // is_linked 0.
                ensureFieldValue(values, "is_linked", 0L);
            }
        }
    }

    @Override
    public String onFormatValue(DataSet dataset, String field, String formattedValue) {
        // Reads the model's current row, not the dataset argument. Rows from the ALL_LISTS_ID list
        // show the "my picks" string instead of the usual formatted list value.
        if ("list_id".equals(field)) {
            if (this.getDataSet().getFieldLong("list_id") == ListModel.ALL_LISTS_ID) {
                return getContext().getString(R.string.value_my_picks);
            }
        }
        return super.onFormatValue(dataset, field, formattedValue);
    }

    @Override
    protected boolean isShowInCartCheckbox() {
        return true;
    }

    public BackupRestorer getPullItemsRestorer(long listId) {
        return new ItemModelPullRestorer(listId);
    }

    public BackupRestorer getIncrementalSyncRestorer(String accountUID) {
        return new ItemModelIncrementalSyncRestorer(accountUID);
    }

    public ItemModel openListForSync(long list_id) {
        // Returns every item of one list in _id order. The LEFT JOINs keep items with no matching
        // aisle or list, which then get null uid columns.
        Cursor c = getDB().rawQuery("SELECT I.*, A.uid AS " + AISLE_UID + ", L.uid AS list_uid " +
                                    "FROM items I " +
                                    "LEFT JOIN \taisles A ON A._id = I.aisle_id " +
                                    "LEFT JOIN \tlists L ON L._id = I.list_id " +
                                    "WHERE I.list_id = ? " +
                                    "ORDER BY I._id", new String[]{String.valueOf(list_id)});
        return (ItemModel) internalOpen(c);
    }


    public ItemModel openListForInstantSync(long prevRevision, long newRevision, String accountUID) {
        // Selects items whose revision_code lies in the half-open range (prevRevision,
        // newRevision]; for example, 10 and 15 select 11 through 15. Because the WHERE clause
        // tests L.account_uid, an item only appears if its list exists and belongs to the account.
        Cursor c = getDB().rawQuery("SELECT I.*, A.uid AS " + AISLE_UID + ", L.uid AS list_uid " +
                                    "FROM items I " +
                                    "LEFT JOIN \taisles A ON A._id = I.aisle_id " +
                                    "LEFT JOIN \tlists L ON L._id = I.list_id " +
                                    "WHERE I.revision_code > ? AND I.revision_code <= ? \t" +
                                    "AND L.account_uid = ? " +
                                    "ORDER BY I._id", new String[]{String.valueOf(prevRevision), String.valueOf(newRevision), accountUID});
        return (ItemModel) internalOpen(c);
    }

    @Override
    protected String getAccountForCemeteryRecord(ContentValues values, String newUID) {
        // The cemetery record takes the account of the list the item belongs to.
        long listId = values.getAsLong("list_id");
        return ListModel.getAccountUIDForList(listId);
    }

    protected class ItemModelIncrementalSyncRestorer extends IncrementalBackupRestorer {
        public ItemModelIncrementalSyncRestorer(String accountUID) {
            super(accountUID);
        }

        @Override
        protected void onPrepareValues(ContentValues v) {
            String aisleUid = v.getAsString(AISLE_UID);
            v.remove(AISLE_UID);
            long aisleId = TextUtils.isEmpty(aisleUid) ? 0 : new AisleModel().getIdFromUID(aisleUid);
            if (aisleId > 0) {
                v.put("aisle_id", aisleId);
            } else {
                // No default aisle - using 1st
                v.put("aisle_id", AisleModel.OTHER_ID);
            }
            String listUid = v.getAsString("list_uid");
            v.remove("list_uid");
            long listId = TextUtils.isEmpty(listUid) ? 0 : new ListModel().getIdFromUID(listUid);
            // An item whose list_uid is empty or unknown locally has all its values cleared, and
            // the parent preparation is skipped for it.
            if (listId <= 0) {
                v.clear(); // Clear all values - the item doesn't belong to any known list
            } else {
                v.put("list_id", listId);
                v.put("!_flag_ensure_fields_from_pick_list", 0L);
                super.onPrepareValues(v);
            }
        }
    }

    /**
     * Restores one pulled list into the local list _listId, replacing whatever items that list
     * held before.
     */
    protected class ItemModelPullRestorer extends BackupRestorer {

        private long _listId;

        public ItemModelPullRestorer(long listId) {
            super();
            _listId = listId;
        }

        @Override
        public void beforeRestoreValues(SQLiteDatabase db) {
            // Runs before any rows are restored and deletes every item of the target list, so
            // pulled rows replace the list's contents instead of merging into them.
            ItemModel.this.delete(ItemModel.this.getUri(), "list_id = ?", new String[]{String.valueOf(_listId)});
        }

        @Override
        public void restoreFromValues(SQLiteDatabase db, ContentValues v) {
            // Rows that carry is_deleted are skipped completely, since the list was already
            // emptied.
            if (!v.containsKey("is_deleted")) {
                String aisleUid = v.getAsString(AISLE_UID);
                v.remove(AISLE_UID);
                long aisleId = TextUtils.isEmpty(aisleUid) ? 0 : new AisleModel().getIdFromUID(aisleUid);
                if (aisleId > 0) {
                    v.put("aisle_id", aisleId);
                } else {
                    // No default aisle - using 1st
                    v.put("aisle_id", AisleModel.OTHER_ID);
                }
                // all restored items go to the target list
                v.remove("_id");
                // _id is removed so insert assigns a new local id. list_uid is dropped, and
                // list_id is set to the target list whatever the row's source list was.
                v.remove("list_uid");
                v.put("list_id", _listId);
                v.put("!_flag_ensure_fields_from_pick_list", 0L);
                ItemModel.this.insert(v);
            }
        }
    }
}
