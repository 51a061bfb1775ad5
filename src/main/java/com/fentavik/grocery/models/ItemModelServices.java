/*
 * Turns a list into a pick list inside one undo batch, which the finally block always closes.
 * After customizing the list's aisles, it goes through the list's items. An item already in one of
 * the list's own aisles is left alone. Any other item is moved to the list's aisle whose parent_id
 * is the item's old aisle, and such an aisle is created with the old aisle's name if none exists.
 * The parent links are cleared at the end.
 */
package com.fentavik.grocery.models;

import com.fentavik.lib.MightyLog;

public class ItemModelServices extends ItemModel {
    public static void setListAsPickList(long listId) {
        // customize aisles
        UndoManager.startUndoBatch();
        try {
            AisleModel.customizeAislesForList(listId, false);
            // search new parents for already existing aisles
            AisleModel listAisles = new AisleModel();
            listAisles.open("list_id = ?", new String[]{String.valueOf(listId)});
            ItemModel items = new ItemModel();
            items.open("list_id = ?", new String[]{String.valueOf(listId)});
            items._isNoDatabaseCommits = false;
            items.setBackgroundQueries(false);
            while (items.moveToNext()) {
                long aisleId = items.getFieldLong("aisle_id");
                // The item already sits in an aisle owned by this list, so it needs no new aisle.
                if (listAisles.find("_id", aisleId)) {
                    continue;
                }
                long newAisleId = 0;
                // Finds a list aisle that copies the item's current aisle by way of parent_id.
                if (listAisles.find("parent_id", aisleId)) {
                    newAisleId = listAisles.getId();
                } else {
                    // Create new
                    AisleModel original = new AisleModel();
                    original.open(aisleId);
                    AisleModel newAisle = new AisleModel();
                    newAisle.setName(original.getName());
                    newAisle.setField("parent_id", aisleId);
                    newAisle.setField("list_id", listId);
                    newAisle.commit();
                    newAisleId = newAisle.getId();
                    MightyLog.d("debug", "Created aisle: " + original.getName() + ", parent=" + aisleId);

                    newAisle.close();
                    original.close();

                    // Reopens the list's aisles so that later find calls also see the aisle just
                    // created, and other items from the same source aisle reuse it.
                    listAisles.open("list_id = ?", new String[]{String.valueOf(listId)});
                }
                if (newAisleId > 0) {
                    items.setField("aisle_id", newAisleId);
                }
            }
            items.close();
            listAisles.close();

            // clear parents
            listAisles.update("parent_id", null, "list_id = ?", new String[]{String.valueOf(listId)});
        } finally {
            UndoManager.endUndoBatch();
        }
    }
}
