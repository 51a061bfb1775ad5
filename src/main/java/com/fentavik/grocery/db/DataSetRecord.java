package com.fentavik.grocery.db;

import android.content.ContentValues;

/**
 * A copy of one record's non-empty values, as DataSet.getRecord() takes it.
 */
public class DataSetRecord {

	public final ContentValues _values;

	public DataSetRecord(ContentValues values) {
		_values = values;
	}
}
