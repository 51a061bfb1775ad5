/*
 * Undoes a delete by putting the saved rows back into their table under their old ids. For models
 * that track revisions, it also stamps each row with the current revision and drops the cemetery
 * record that marked it as deleted.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.net.Uri;

import com.fentavik.grocery.db.CemeteryRecord;
import com.fentavik.grocery.db.RevisionManager;

import java.util.Map;

/**
 * Undoes a delete by inserting the deleted rows again, with their ids.
 */
public class UndoDeleteStep extends UndoStep {

	public UndoDeleteStep(BaseModel model, Uri uri, String tableName, String selection, String[] selectionArgs) {
		super(model, uri, tableName, null, selection, selectionArgs);
	}

	@Override
	protected void internalApply() {
		for (Map.Entry<Long, ContentValues> row : _savedValues.entrySet()) {
			// Copies the saved values so the stored map is not changed, then adds the old _id so
			// the row returns under the id that other rows may still point to.
			ContentValues v = new ContentValues(row.getValue());
			v.put(BaseModel.ID, row.getKey());
			// Clears the record that UndoInsertStep-style deletes leave for sync, matched by table
			// and uid, so the row does not also go out as deleted.
			if (_model != null && _model.isRevisionTracking()) {
				v.put(BaseModel.REVISION_CODE, RevisionManager.getCurrentRevision());
				CemeteryRecord.remove(_tableName, v.getAsString(BaseModel.UID));
			}
			getDB().insert(_tableName, null, v);
		}
	}
}
