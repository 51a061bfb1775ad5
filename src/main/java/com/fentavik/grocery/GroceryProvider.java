/*
 * Routes each content URI to the model that BaseModel.getModelForUri picks for it, and passes
 * query, insert, update and delete on to that model unchanged. A URI with no model throws
 * IllegalArgumentException instead of returning null. getType needs no model.
 */
package com.fentavik.grocery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fentavik.grocery.models.BaseModel;

/**
 * Serves the models' tables as content://com.fentavik.grocery.full.provider/table[/id]. Changes
 * go through the table's model, so they are undoable and notified like the app's own.
 */
public class GroceryProvider extends ContentProvider {

	/** The full edition copies the Lite edition's data (MigrateData). */
	public static boolean isFullVersion() {
		// BuildConfig.FLAVOR is generated for each build flavor, so the answer is fixed for a
		// given build.
		return "full".equals(BuildConfig.FLAVOR);
	}

	@Override
	public boolean onCreate() {
		// Nothing is set up here; each call looks up its model afresh.
		return true;
	}

	protected BaseModel model(Uri uri) {
		BaseModel model = BaseModel.getModelForUri(uri);
		if (model == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return model;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return model(uri).query(uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		String table = uri.getPathSegments().get(0);
		// An id above zero gives the item type and anything else gives the directory type. For
		// example, if getIdFromUri gives 5 for .../items/5, the result is
		// "vnd.android.cursor.item/vnd.fentavik.items". A URI with no path segment makes get(0)
		// throw.
		return (BaseModel.getIdFromUri(uri) > 0 ? "vnd.android.cursor.item/vnd.fentavik." : "vnd.android.cursor.dir/vnd.fentavik.") + table;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return model(uri).insert(uri, values);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return model(uri).update(uri, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return model(uri).delete(uri, selection, selectionArgs);
	}
}
