package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.net.Uri;

import com.fentavik.grocery.db.RevisionManager;

import java.util.Map;

/**
 * Undoes an update by writing back the values each row had before it.
 */
public class UndoUpdateStep extends UndoStep {

	public UndoUpdateStep(BaseModel model, Uri uri, String tableName, ContentValues values, String selection, String[] selectionArgs) {
		super(model, uri, tableName, values, selection, selectionArgs);
	}

	@Override
	protected void internalApply() {
		for (Map.Entry<Long, ContentValues> row : _savedValues.entrySet()) {
			ContentValues v = new ContentValues(row.getValue());
			if (_model != null && _model.isRevisionTracking()) {
				// the restored row is a new change for sync
				v.put(BaseModel.REVISION_CODE, RevisionManager.getCurrentRevision());
			}
			getDB().update(_tableName, v, "_id = ?", new String[] { String.valueOf(row.getKey()) });
		}
	}
}
