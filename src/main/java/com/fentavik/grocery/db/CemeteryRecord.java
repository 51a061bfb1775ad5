package com.fentavik.grocery.db;

import android.content.ContentValues;
import android.text.TextUtils;

/**
 * A tombstone in record_cemetery: the uid of a synced row that was deleted (or moved away), so
 * instant sync can tell the other devices. accountUID "any" sends it to every account.
 */
public class CemeteryRecord {

	public static final String TABLE_NAME = "record_cemetery";

	public static void create(String tableName, String uid, String accountUID) {
		if (TextUtils.isEmpty(uid)) {
			return;
		}
		ContentValues v = new ContentValues();
		v.put("table_name", tableName);
		v.put("uid", uid);
		v.put("account_uid", TextUtils.isEmpty(accountUID) ? "any" : accountUID);
		v.put("revision_code", RevisionManager.getCurrentRevision());
		DatabaseHelper.getDB().insert(TABLE_NAME, null, v);
	}

	/** A row brought back (undo of its delete) is no longer deleted. */
	public static void remove(String tableName, String uid) {
		if (!TextUtils.isEmpty(uid)) {
			DatabaseHelper.getDB().delete(TABLE_NAME, "table_name = ? AND uid = ?", new String[] { tableName, uid });
		}
	}
}
