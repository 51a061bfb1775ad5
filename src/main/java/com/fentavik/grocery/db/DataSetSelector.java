package com.fentavik.grocery.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Makes the cursor a DataSet shows; DataSet.open(selector) keeps it, so requery and reopen ask it
 * again.
 */
public abstract class DataSetSelector {

	protected DataSet _dataset;

	public DataSetSelector(DataSet dataset) {
		_dataset = dataset;
	}

	public abstract Cursor query();

	protected SQLiteDatabase getDB() {
		return DatabaseHelper.getDB();
	}
}
