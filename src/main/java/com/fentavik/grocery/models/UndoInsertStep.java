package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fentavik.grocery.db.DataSet;

/**
 * Undoes an insert by deleting the inserted row.
 */
public class UndoInsertStep extends UndoStep {

	protected long _id;

	public UndoInsertStep(BaseModel model, long id, Uri uri, String tableName, ContentValues values) {
		super(model, uri, tableName, values, "_id = ?", new String[] { String.valueOf(id) });
		_id = id;
	}

	@Override
	protected void internalApply() {
		String[] args = new String[] { String.valueOf(_id) };
		if (_model != null && _model.isRevisionTracking()) {
			// a synced row that disappears is reported to sync like any deleted row
			Cursor c = getDB().query(_tableName, null, "_id = ?", args, null, null, null);
			if (c.moveToFirst()) {
				_model.createCemeteryRecord(DataSet.getCursorContentValues(c));
			}
			c.close();
		}
		getDB().delete(_tableName, "_id = ?", args);
	}
}
