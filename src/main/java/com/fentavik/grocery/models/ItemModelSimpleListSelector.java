/*
 * Selects every row of the model's table whose parent field equals the given list id, using the
 * model's default projection and order, for example "list_id = ?" for items.
 */
package com.fentavik.grocery.models;

import android.database.Cursor;

import com.fentavik.grocery.db.DataSetSelector;

public class ItemModelSimpleListSelector extends DataSetSelector {

    private long _listId;

    public ItemModelSimpleListSelector(AbsItemModel model, long listId) {
        super(model);
        _listId = listId;
    }

    protected AbsItemModel model() {
        return (AbsItemModel)_dataset;
    }

    @Override
    public Cursor query() {
        String selection = String.format("%s = ?", model().getParentFieldName());
        return getDB().query(_dataset.getTableName(),
            _dataset.getDefaultProjection(),
            selection, new String[] {String.valueOf(_listId)}, null, null,
            _dataset.getDefaultOrderBy());
    }
}
