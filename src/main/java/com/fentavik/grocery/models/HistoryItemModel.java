/*
 * Models items recorded on receipts and builds the item lists for receipts. queryReceiptItems
 * chooses the query from the receipt's system type: the all, recent and top views cover the whole
 * history table and keep one row per name and details, while any other receipt returns its own
 * rows sorted by name. The resulting rows feed addReceiptItemsToCurrentList, which copies each to
 * a shopping list in one undo batch, and deleteSimilar, which removes every row sharing an item's
 * name and details.
 */
package com.fentavik.grocery.models;

import android.database.Cursor;
import android.net.Uri;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DatabaseHelper;

public class HistoryItemModel extends AbsItemModel {
    public static final String TABLE_NAME = "history_items";
    public static final String RECEIPT_ID = "receipt_id";

    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getParentFieldName() {
        return RECEIPT_ID;
    }

    @Override
    protected Uri getParentUri() {
        return new ReceiptModel().getUri();
    }

    @Override
    protected String[] getRequiredUndoFields() {
        // Columns that undo needs to restore a deleted history row to its receipt.
        return new String[] {"_id", RECEIPT_ID, "fullname"};
    }

    @Override
    public boolean isLinkingSupported() {
        return false;
    }

    public DataSet openReceiptItems(long receiptId) {
        Cursor c = queryReceiptItems(receiptId);
        return internalOpen(c, getUri());
    }

    public Cursor queryReceiptItems(long receiptId) {
        
        // The receipt id only chooses the branch; the three history queries ignore it.
        final int systemReceiptType = ReceiptModel.getSystemReceiptType(receiptId);

        Cursor c;
        switch (systemReceiptType) {
            case ReceiptModel.RECEIPT_HISTORY_ALL: c = queryAllHistoryItems(receiptId); // all
                break;

            case ReceiptModel.RECEIPT_HISTORY_RECENT: c = queryRecentHistoryItems(receiptId); // recent
                break;

            case ReceiptModel.RECEIPT_HISTORY_TOP: c = queryTopHistoryItems(receiptId); // top
                break;

            default: 

                c = query(getUri(), DEFAULT_PROJECTION, RECEIPT_ID +" = ?", new String[]{String.valueOf(receiptId)}, "name"); 
                break;
        }

        return c;
    }

    public Cursor queryAllHistoryItems(long receiptId) {
        // MAX(_id) per name and details keeps the newest row of each item, so an item bought three
        // times appears once.
        return query(getUri(), DEFAULT_PROJECTION,
                "_id IN (SELECT MAX(_id) FROM "+ TABLE_NAME +" GROUP BY name, details)",
		null, "name");
    }

    public Cursor queryRecentHistoryItems(long receiptId) {
        // Same grouping, limited to rows whose created time falls within the last 30 days.
        return query(getUri(), DEFAULT_PROJECTION,
                "_id IN (SELECT MAX(_id) FROM "+ TABLE_NAME +" WHERE created > datetime('now', '-30 days') GROUP BY name, details)",
		null, "name");
    }

    public Cursor queryTopHistoryItems(long receiptId) {
        // Keeps only items with at least 3 rows in the last 30 days, at most the 20 most frequent;
        // the outer query still sorts them by name.
        return query(getUri(), DEFAULT_PROJECTION,
                "_id IN (SELECT MAX(_id) FROM "+ TABLE_NAME +" WHERE created > datetime('now', '-30 days') GROUP BY name, details HAVING COUNT(*) >= 3 ORDER BY COUNT(*) DESC LIMIT 20)",
		null, "name");
    }

    public int deleteAll() {
        // The always-true condition deletes every row in the table.
        return delete(getUri(), "1=1", null);
    }

    public boolean isItemInFavorites(long id) {
        return false;
    }

    public void removeFavoriteFor(long id) {
    }

    /**
     * Removes from the given list every item with this history row's fullname, then notifies
     * observers of the history row's id.
     */
    public void removeFromShoppingList(long srcId, long listId) {
        DataSet srcItem = newInstance().open(srcId);
                ItemModel currentListModel = new ItemModel();
                currentListModel.removeByFullname(srcItem.getField("fullname"), listId);
            srcItem.close();
        notifyDataChanges(srcId);
    }

    public boolean addReceiptItemsToCurrentList(long receiptId, long currentListId) {

        UndoManager.startUndoBatch();

        DataSet ds;

        // The rows copied are the same ones the receipt screen shows, including the all, recent
        // and top views.
        ds = new HistoryItemModel().openReceiptItems(receiptId);
        while (ds.moveToNext()) {       
            copyToShoppingList(ds.getId(), currentListId);
        }
        ds.close();

        UndoManager.endUndoBatch();

        return true;
    }

    public void deleteSimilar(long historyItemId) {
        DataSet dataset = newInstance().open(historyItemId);
        String name = dataset.getField("name");
        String details = dataset.getField("details");
        dataset.close();

        // IFNULL turns a missing details value into an empty string for the comparison.
        delete(getUri(), 
                "_id IN ("
                    + "SELECT _id"
                    + " FROM "+ TABLE_NAME
                    + " WHERE name = ?"
                    + " AND IFNULL(details, '') = ?"
                + ")",
               new String[]{ name, details }            
        );
    }

    public static boolean isThereAnyHistory() {
        // True as soon as the table holds any row.
        return DatabaseHelper.queryLong("SELECT COUNT(*) FROM "+ TABLE_NAME, null, 0) > 0;
    }
}
