/*
 * Models favorite items, whose parent is a list and whose done items are not struck out. Adding or
 * removing a favorite on the shopping list matches items by fullname, limited to the list that
 * options.currentlist_id names. addFavoriteFor copies the favorite to that list only when
 * isItemInFavorites finds no match there.
 */
package com.fentavik.grocery.models;

import android.net.Uri;

import com.fentavik.grocery.db.DatabaseHelper;

public class FavoriteItemModel extends AbsSelectableItemModel {

    public FavoriteItemModel() {
        setForceNoSeparator();
    }

    @Override
    protected boolean isDoneItemStrikeout() {
        return false;
    }

    public String getParentFieldName() {
        return "list_id";
    }

    @Override
    protected Uri getParentUri() {
        return new ListModel().getUri();
    }

    protected String getTypeName() {
        return "favorites";
    }

    @Override
    public boolean isItemInFavorites(long favoriteId) {
        // True when any item on the current list has the same fullname as the favorite row; the
        // options join limits the match to options.currentlist_id.
        return DatabaseHelper.queryLong(
                  "SELECT COUNT(*) FROM items I INNER JOIN "
                + "\t  items F ON I.fullname = F.fullname INNER JOIN"
                + "\t  options O ON I.list_id = O.currentlist_id"
                + " WHERE F._id = ?",
                new String[]{String.valueOf(favoriteId)},
                0) > 0;        
    }

    @Override
    public void addFavoriteFor(long favoriteId) {
        // Skipping the copy when a match exists keeps the same item from being added twice.
        if (!isItemInFavorites(favoriteId)) {
            copyToShoppingList(favoriteId, ListModel.getCurrentListId());
        }
    }

    @Override
    public void removeFavoriteFor(long favoriteItemId) {

        // Deletes through the item model's URI every current-list item whose fullname matches the
        // favorite row in this model's table.
        BaseModel currentListModel = new ItemModel();
        currentListModel.delete(currentListModel.getUri(),
                   String.format( // Only on the current list
                "_id IN (\t"
                    + "SELECT I._id "
                    + "\tFROM items I INNER JOIN "
                    + "\t\t  %s F ON I.fullname = F.fullname INNER JOIN"
                    + "\t\t  options O ON I.list_id = O.currentlist_id "
                    + "\tWHERE F._id = ? "
                + ")", getTableName()),
                
                new String[]{String.valueOf(favoriteItemId)}
        );

    }

}
