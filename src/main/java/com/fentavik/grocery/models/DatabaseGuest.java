package com.fentavik.grocery.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fentavik.grocery.db.DatabaseHelper;

/**
 * Base of the classes that work on the application's database: the database, the application
 * context and its strings.
 */
public class DatabaseGuest {

	public static SQLiteDatabase getDB() {
		return DatabaseHelper.getDB();
	}

	public static Context getContext() {
		return DatabaseHelper.getContext();
	}

	public static String getString(int resId) {
		return getContext().getString(resId);
	}
}
