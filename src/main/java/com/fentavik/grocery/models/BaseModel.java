package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.fentavik.grocery.db.CemeteryRecord;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetSelector;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.MightyGroceryCommands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A DataSet over one table that the content provider serves as content://AUTHORITY/table[/id].
 * Every insert, update and delete runs in an undo batch: it records an undo step, calls the
 * model's before/after hooks, stamps revision codes on revision-tracked tables, leaves tombstones
 * for deleted synced rows, registers lazy stat updates and notifies the changed URIs.
 */
public abstract class BaseModel extends DataSet {

	public static final String AUTHORITY = "com.fentavik.grocery.full.provider";
	public static final String AUTHORITY_LITE = "com.fentavik.grocery.lite.provider";

	public static final String ID = "_id";
	public static final String UID = "uid";
	public static final String NAME = "name";
	public static final String DETAILS = "details";
	public static final String REVISION_CODE = "revision_code";

	/** Keys starting with this are flags for the hooks, never written to the table. */
	public static final String FLAG_PREFIX = "!";

	/** URIs changed while UndoManager holds notifications; sent when it releases them. */
	public static ArrayList<Uri> _heldNotifications = new ArrayList<Uri>();

	/** Parent URI -> ids whose stats are recounted at the end of the batch (null: all). */
	protected static LinkedHashMap<Uri, HashSet<Long>> _lazyStatUpdates = new LinkedHashMap<Uri, HashSet<Long>>();

	private static HashMap<String, HashSet<String>> _tableColumns = new HashMap<String, HashSet<String>>();

	/** The URI this dataset was opened for; its observer listens there. */
	protected Uri _openUri;

	// ------------------------------------------------------------------
	// URIs
	// ------------------------------------------------------------------

	public Uri getUri() {
		return Uri.parse("content://" + AUTHORITY + "/" + getTableName());
	}

	public Uri getUri(long id) {
		return Uri.withAppendedPath(getUri(), String.valueOf(id));
	}

	public Uri getContentUri() {
		return getUri();
	}

	public Uri getUriFull() {
		return getUri();
	}

	/** The same table in the Lite edition's provider. */
	public Uri getUriLite() {
		return Uri.parse("content://" + AUTHORITY_LITE + "/" + getTableName());
	}

	/** The id of a content://authority/table/id URI, 0 for a table URI. */
	public static long getIdFromUri(Uri uri) {
		List<String> segments = uri == null ? null : uri.getPathSegments();
		return segments != null && segments.size() >= 2 ? FormatHelper.parseLong(segments.get(1)) : 0;
	}

	/**
	 * The model that owns the table a URI names, or null.
	 */
	public static BaseModel getModelForUri(Uri uri) {
		List<String> segments = uri == null ? null : uri.getPathSegments();
		String table = segments == null || segments.isEmpty() ? "" : segments.get(0);
		if (ListModel.TABLE_NAME.equals(table)) {
			return new ListModel();
		} else if ("list_links".equals(table)) {
			return new ListLinkModel();
		} else if (AbsItemModel.TABLE_NAME.equals(table)) {
			return new ItemModel();
		} else if (ProductModel.TABLE_NAME.equals(table)) {
			return new ProductModel();
		} else if (ReceiptModel.TABLE_NAME.equals(table)) {
			return new ReceiptModel();
		} else if (HistoryItemModel.TABLE_NAME.equals(table)) {
			return new HistoryItemModel();
		} else if (AisleModel.TABLE_NAME.equals(table)) {
			return new AisleModel();
		} else if (UnitsModel.TABLE_NAME.equals(table)) {
			return new UnitsModel();
		} else if ("options".equals(table)) {
			return new OptionsModel();
		} else if (PreferencesModel.TABLE_NAME.equals(table)) {
			return new PreferencesModel();
		} else if (RecipeModel.TABLE_NAME.equals(table)) {
			return new RecipeModel();
		} else if (RecipeItemModel.TABLE_NAME.equals(table)) {
			return new RecipeItemModel();
		} else if (BarcodeModel.TABLE_NAME.equals(table)) {
			return new BarcodeModel();
		} else if ("accounts".equals(table)) {
			return new AccountModel();
		} else if ("pick_sources".equals(table)) {
			return new PickSourceModel();
		}
		return null;
	}

	/** where, narrowed to the row when the URI names one; argsForUri gives its args. */
	protected static String whereForUri(Uri uri, String where) {
		long id = getIdFromUri(uri);
		if (id <= 0) {
			return where;
		}
		String byId = ID + " = ?";
		return TextUtils.isEmpty(where) ? byId : "(" + where + ") AND " + byId;
	}

	/** whereArgs, followed by the URI's id when the URI names a row. */
	protected static String[] argsForUri(Uri uri, String[] whereArgs) {
		long id = getIdFromUri(uri);
		if (id <= 0) {
			return whereArgs;
		}
		String[] args = whereArgs == null ? new String[1] : Arrays.copyOf(whereArgs, whereArgs.length + 1);
		args[args.length - 1] = String.valueOf(id);
		return args;
	}

	// ------------------------------------------------------------------
	// Queries
	// ------------------------------------------------------------------

	public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
		Cursor c = getDB().query(getTableName(), projection, whereForUri(uri, where), argsForUri(uri, whereArgs), null, null, sortOrder);
		DatabaseHelper.registerNotificationUri(c, uri);
		return c;
	}

	public Cursor queryAllRecords(SQLiteDatabase db) {
		return queryAllRecords(db, ID);
	}

	public Cursor queryAllRecords(SQLiteDatabase db, String orderBy) {
		return db.query(getTableName(), null, null, null, null, null, orderBy);
	}

	public String queryField(Uri uri, String field, String defaultValue) {
		return DatabaseHelper.queryField(field, getTableName(), whereForUri(uri, null), argsForUri(uri, null), defaultValue);
	}

	public long queryFieldLong(String field, String where, String[] whereArgs, long defaultValue) {
		return queryFieldLong(getUri(), field, where, whereArgs, defaultValue);
	}

	public long queryFieldLong(Uri uri, String field, String where, String[] whereArgs, long defaultValue) {
		String w = whereForUri(uri, where);
		return DatabaseHelper.queryLong("SELECT " + field + " FROM " + getTableName()
				+ (TextUtils.isEmpty(w) ? "" : " WHERE " + w) + " LIMIT 1", argsForUri(uri, whereArgs), defaultValue);
	}

	public int recordCount(String where, String[] whereArgs) {
		return queryRecordCount(getUri(), where, whereArgs);
	}

	public int queryRecordCount(Uri uri, String where, String[] whereArgs) {
		String w = whereForUri(uri, where);
		return (int) DatabaseHelper.queryRecordCount(getTableName(), TextUtils.isEmpty(w) ? null : w, argsForUri(uri, whereArgs));
	}

	// ------------------------------------------------------------------
	// Opening
	// ------------------------------------------------------------------

	public DataSet open(String where, String[] whereArgs) {
		return open(getUri(), where, whereArgs);
	}

	public DataSet open(String where, String[] whereArgs, String orderBy) {
		return internalOpen(query(getUri(), getDefaultProjection(), where, whereArgs, orderBy), getUri());
	}

	public DataSet open(Uri uri, String where, String[] whereArgs) {
		return internalOpen(query(uri, getDefaultProjection(), where, whereArgs, getDefaultOrderBy()), uri);
	}

	public DataSet open(Uri uri, DataSetSelector selector) {
		_openUri = uri;
		return open(selector);
	}

	public DataSet open(Cursor c, Uri uri) {
		return internalOpen(c, uri);
	}

	public DataSet openAllRecords() {
		return open(null, null, ID);
	}

	public DataSet openByUID(String uid) {
		return open(UID + " = ?", new String[] { uid });
	}

	protected DataSet internalOpen(Cursor c, Uri uri) {
		_openUri = uri;
		return internalOpen(c);
	}

	@Override
	protected void onRegisterContentObservers() {
		super.onRegisterContentObservers();
		addContentObserverFor(_openUri != null ? _openUri : getUri());
	}

	/** The id of the record this dataset shows. */
	public long getOpenId() {
		return getId();
	}

	// ------------------------------------------------------------------
	// Changes
	// ------------------------------------------------------------------

	/**
	 * Puts the step on the undo stack, except while an undo runs (its changes are not undoable).
	 */
	private UndoStep record(UndoStep step) {
		if (!UndoManager.isUndoing()) {
			UndoManager.addUndo(step);
		}
		return step;
	}

	public long insert(ContentValues values) {
		UndoManager.startUndoBatch();
		try {
			onBeforeInsert(values);
			if (isRevisionTracking()) {
				values.put(REVISION_CODE, RevisionManager.getCurrentRevision());
			}
			ContentValues dbValues = withoutFlags(values);
			long id = getDB().insertOrThrow(getTableName(), null, dbValues);
			Uri uri = getUri(id);
			UndoStep undo = record(new UndoInsertStep(this, id, uri, getTableName(), dbValues));
			onAfterInsert(undo, uri, id, dbValues);
			notifyNestedDataChanges(uri);
			return id;
		} finally {
			UndoManager.endUndoBatch();
		}
	}

	public Uri insert(Uri uri, ContentValues values) {
		return getUri(insert(values));
	}

	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		UndoManager.startUndoBatch();
		try {
			ContentValues v = new ContentValues(values);
			if (isRevisionTracking()) {
				v.put(REVISION_CODE, RevisionManager.getCurrentRevision());
			}
			String w = whereForUri(uri, where);
			whereArgs = argsForUri(uri, whereArgs);
			UndoStep undo = new UndoUpdateStep(this, uri, getTableName(), v, w, whereArgs);
			if (undo.getSavedValues().isEmpty()) {
				return 0;
			}
			onBeforeUpdate(undo, v);
			int count = getDB().update(getTableName(), withoutFlags(v), w, whereArgs);
			record(undo);
			onAfterUpdate(undo, uri, v);
			notifyNestedDataChanges(uri);
			return count;
		} finally {
			UndoManager.endUndoBatch();
		}
	}

	public int update(ContentValues values, String where, String[] whereArgs) {
		return update(getUri(), values, where, whereArgs);
	}

	public int update(String field, String value, String where, String[] whereArgs) {
		ContentValues v = new ContentValues();
		v.put(field, value);
		return update(getUri(), v, where, whereArgs);
	}

	public int delete(Uri uri, String where, String[] whereArgs) {
		UndoManager.startUndoBatch();
		try {
			String w = whereForUri(uri, where);
			whereArgs = argsForUri(uri, whereArgs);
			onBeforeDelete(uri);
			UndoStep undo = new UndoDeleteStep(this, uri, getTableName(), w, whereArgs);
			if (undo.getSavedValues().isEmpty()) {
				return 0;
			}
			int count = getDB().delete(getTableName(), w, whereArgs);
			record(undo);
			if (isRevisionTracking()) {
				for (ContentValues row : undo.getSavedValues().values()) {
					createCemeteryRecord(row);
				}
			}
			onAfterDelete(undo, uri);
			notifyNestedDataChanges(uri);
			return count;
		} finally {
			UndoManager.endUndoBatch();
		}
	}

	public int delete(String where, String[] whereArgs) {
		return delete(getUri(), where, whereArgs);
	}

	@Override
	public int delete(long id) {
		return delete(getUri(id), null, null);
	}

	public int deleteAll() {
		return delete(getUri(), null, null);
	}

	/**
	 * Updates the row whose keyField matches (fields in nullableFields that the values lack are
	 * cleared) or inserts a new one. Values that are no column of the table are left out.
	 */
	public long insertOrUpdate(ContentValues values, String keyField, String[] nullableFields) {
		ContentValues v = onlyColumns(values);
		v.remove(ID);
		String key = v.getAsString(keyField);
		long id = TextUtils.isEmpty(key) ? 0 : queryFieldLong(ID, keyField + " = ?", new String[] { key }, 0);
		if (id <= 0) {
			return insert(v);
		}
		for (String f : nullableFields) {
			if (!v.containsKey(f)) {
				v.putNull(f);
			}
		}
		update(getUri(id), v, null, null);
		return id;
	}

	/** DataSet.commit of a new record inserts through the model. */
	@Override
	protected void onInsert(ContentValues values) {
		if (_isNoDatabaseCommits) {
			return;
		}
		long id = insert(new ContentValues(values));
		Cursor c = getDB().query(getTableName(), getDefaultProjection(), ID + " = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		internalOpen(c, getUri());
		if (DatabaseHelper.isInTests()) {
			DatabaseHelper.onInsertTestRecord(getTableName(), id);
		}
	}

	/** DataSet.commit of an open record updates through the model. */
	@Override
	protected void onUpdate(long id, ContentValues values) {
		if (_isNoDatabaseCommits) {
			return;
		}
		final ContentValues v = new ContentValues(values);
		final Uri uri = getUri(id);
		Runnable r = new Runnable() {
			public void run() {
				update(uri, v, null, null);
			}
		};
		if (isBackgroundQueries()) {
			MightyGroceryCommands.doTaskInBackground("Update dataset", r);
		} else {
			r.run();
		}
	}

	private static ContentValues withoutFlags(ContentValues values) {
		ContentValues v = new ContentValues(values);
		for (String key : values.keySet()) {
			if (key.startsWith(FLAG_PREFIX)) {
				v.remove(key);
			}
		}
		return v;
	}

	/** The values whose keys are columns of this model's table. */
	protected ContentValues onlyColumns(ContentValues values) {
		HashSet<String> columns;
		synchronized (_tableColumns) {
			columns = _tableColumns.get(getTableName());
			if (columns == null) {
				columns = new HashSet<String>();
				Cursor c = getDB().rawQuery("PRAGMA table_info(" + getTableName() + ")", null);
				while (c.moveToNext()) {
					columns.add(getField(c, "name"));
				}
				c.close();
				_tableColumns.put(getTableName(), columns);
			}
		}
		ContentValues v = new ContentValues(values);
		for (String key : values.keySet()) {
			if (!columns.contains(key) && !key.startsWith(FLAG_PREFIX)) {
				v.remove(key);
			}
		}
		return v;
	}

	/** Puts value unless the values already hold a non-empty one for field. */
	protected static void ensureFieldValue(ContentValues values, String field, Object value) {
		if (!TextUtils.isEmpty(values.getAsString(field))) {
			return;
		}
		if (value instanceof Long || value instanceof Integer) {
			values.put(field, ((Number) value).longValue());
		} else if (value instanceof Float || value instanceof Double) {
			values.put(field, ((Number) value).doubleValue());
		} else {
			values.put(field, value == null ? null : String.valueOf(value));
		}
	}

	// ------------------------------------------------------------------
	// Hooks
	// ------------------------------------------------------------------

	protected void onBeforeInsert(ContentValues values) {
	}

	protected void onAfterInsert(UndoStep undo, Uri uri, long id, ContentValues values) {
		onAfterChange(undo, uri, values);
	}

	protected void onBeforeUpdate(UndoStep undo, ContentValues values) {
	}

	protected void onAfterUpdate(UndoStep undo, Uri uri, ContentValues values) {
		onAfterChange(undo, uri, values);
	}

	protected void onBeforeDelete(Uri uri) {
	}

	protected void onAfterDelete(UndoStep undo, Uri uri) {
		onAfterChange(undo, uri, null);
	}

	/** After any insert, update or delete; values is null for a delete. */
	protected void onAfterChange(UndoStep undo, Uri uri, ContentValues values) {
	}

	/** After an undo step of this model was applied. */
	public void onAfterUndo(UndoStep undo, ContentValues values) {
		notifyNestedDataChanges(getUri());
	}

	/** Recounts the stats of the given records (null: all) after a batch changed them. */
	public void onLazyStatUpdates(List<Long> ids) {
	}

	/** Columns an undo step saves besides the changed ones. */
	protected String[] getRequiredUndoFields() {
		return new String[] { ID };
	}

	public String[] getNullableFields() {
		return new String[0];
	}

	/** Revision-tracked rows carry revision_code and are synced. */
	public boolean isRevisionTracking() {
		return false;
	}

	public boolean canDelete() {
		return true;
	}

	// ------------------------------------------------------------------
	// UIDs and tombstones
	// ------------------------------------------------------------------

	public String generateUID(DataSet ds) {
		return UUID.randomUUID().toString();
	}

	public String getUID() {
		return getField(UID);
	}

	public long getIdFromUID(String uid) {
		return TextUtils.isEmpty(uid) ? 0 : queryFieldLong(ID, UID + " = ?", new String[] { uid }, 0);
	}

	public String getUIDFromId(long id) {
		return DatabaseHelper.queryField(UID, getTableName(), ID + " = ?", new String[] { String.valueOf(id) }, "");
	}

	public boolean recordExistsUID(String uid) {
		return getIdFromUID(uid) > 0;
	}

	/**
	 * Gives every row of the open cursor that has no uid a new one (not an undoable change).
	 */
	public void ensureUIDs() {
		Cursor c = getCursor();
		if (c == null || c.isClosed()) {
			return;
		}
		int position = c.getPosition();
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			long id = getFieldLong(c, ID);
			if (id > 0 && TextUtils.isEmpty(getField(c, UID))) {
				ContentValues v = new ContentValues();
				v.put(UID, generateUID(this));
				getDB().update(getTableName(), v, ID + " = ?", new String[] { String.valueOf(id) });
			}
		}
		c.moveToPosition(position);
	}

	/** The account whose devices learn of the deleted row; "any" for all. */
	protected String getAccountForCemeteryRecord(ContentValues values, String uid) {
		return "any";
	}

	void createCemeteryRecord(ContentValues row) {
		String uid = row.getAsString(UID);
		if (!TextUtils.isEmpty(uid)) {
			CemeteryRecord.create(getTableName(), uid, getAccountForCemeteryRecord(row, uid));
		}
	}

	// ------------------------------------------------------------------
	// Names
	// ------------------------------------------------------------------

	/** "Milk (2%)" from name "Milk" and details "2%"; the name alone without details. */
	public static String concatFullname(String name, String details) {
		name = name == null ? "" : name.trim();
		return TextUtils.isEmpty(details) || TextUtils.isEmpty(details.trim()) ? name : name + " (" + details.trim() + ")";
	}

	/**
	 * Keeps fullname, name and details of a record in step: a new name or details makes the
	 * fullname, a new fullname "Milk (2%)" gives name "Milk" and details "2%".
	 */
	public static void takeCareOfNameChanges(DataSet ds, String field, String oldValue, String newValue) {
		if (NAME.equals(field) || DETAILS.equals(field)) {
			ds.setField("fullname", concatFullname(ds.getField(NAME), ds.getField(DETAILS)));
		} else if ("fullname".equals(field)) {
			String fullname = newValue == null ? "" : newValue.trim();
			String name = fullname;
			String details = null;
			int open = fullname.lastIndexOf(" (");
			if (fullname.endsWith(")") && open > 0) {
				name = fullname.substring(0, open).trim();
				details = fullname.substring(open + 2, fullname.length() - 1).trim();
			}
			ds.setField(NAME, name);
			ds.setField(DETAILS, details);
		}
	}

	// ------------------------------------------------------------------
	// Notifications and lazy stat updates
	// ------------------------------------------------------------------

	/** Tells the URI's observers of a change, or keeps it while notifications are held. */
	public static void notifyDataChanges(Uri uri) {
		if (uri == null) {
			return;
		}
		synchronized (_heldNotifications) {
			if (UndoManager._holdNotificationsDepth > 0) {
				if (!_heldNotifications.contains(uri)) {
					_heldNotifications.add(uri);
				}
				return;
			}
		}
		getContext().getContentResolver().notifyChange(uri, null);
	}

	public void notifyDataChanges() {
		notifyDataChanges(getUri());
	}

	public void notifyDataChanges(long id) {
		notifyDataChanges(getUri(id));
	}

	/** A change of this model's data at the given URI. */
	public void notifyNestedDataChanges(Uri uri) {
		notifyDataChanges(uri);
	}

	public static void registerLazyStatUpdate(Uri uri, List<Long> ids) {
		if (uri == null || ids != null && ids.isEmpty()) {
			return;
		}
		synchronized (_lazyStatUpdates) {
			if (!_lazyStatUpdates.containsKey(uri)) {
				_lazyStatUpdates.put(uri, ids == null ? null : new LinkedHashSet<Long>(ids));
			} else if (_lazyStatUpdates.get(uri) != null) {
				if (ids == null) {
					_lazyStatUpdates.put(uri, null);
				} else {
					_lazyStatUpdates.get(uri).addAll(ids);
				}
			}
		}
	}

	/**
	 * Hands each registered URI's ids to its model's onLazyStatUpdates; updates those register in
	 * turn are processed in the following rounds.
	 */
	public static void processLazyStatUpdates() {
		for (int round = 0; round < 10; round++) {
			LinkedHashMap<Uri, HashSet<Long>> pending;
			synchronized (_lazyStatUpdates) {
				if (_lazyStatUpdates.isEmpty()) {
					return;
				}
				pending = new LinkedHashMap<Uri, HashSet<Long>>(_lazyStatUpdates);
				_lazyStatUpdates.clear();
			}
			for (Map.Entry<Uri, HashSet<Long>> e : pending.entrySet()) {
				BaseModel model = getModelForUri(e.getKey());
				if (model != null) {
					model.onLazyStatUpdates(e.getValue() == null ? null : new ArrayList<Long>(e.getValue()));
					model.close();
				}
			}
		}
	}

	// ------------------------------------------------------------------
	// Backups, migration and sync
	// ------------------------------------------------------------------

	public BackupRestorer getBackupRestorer() {
		return new BackupRestorer();
	}

	/**
	 * Writes records read from a backup, another edition or the cloud into this model's table.
	 * This one replaces the table: it empties it, then inserts each record with its own id.
	 */
	public class BackupRestorer {

		public BaseModel model() {
			return BaseModel.this;
		}

		public void beforeRestoreValues(SQLiteDatabase db) {
			db.delete(getTableName(), null, null);
		}

		public void startRestoring() {
		}

		/** The records in the order they are restored: by record id. */
		public ArrayList<ContentValues> preprocess(HashMap<String, ContentValues> records) {
			ArrayList<String> keys = new ArrayList<String>(records.keySet());
			Collections.sort(keys, new Comparator<String>() {
				public int compare(String a, String b) {
					return Long.compare(FormatHelper.parseLong(a), FormatHelper.parseLong(b));
				}
			});
			ArrayList<ContentValues> result = new ArrayList<ContentValues>();
			for (String key : keys) {
				result.add(records.get(key));
			}
			return result;
		}

		public void restoreFromValues(SQLiteDatabase db, ContentValues v) {
			db.insertWithOnConflict(getTableName(), null, onlyColumns(v), SQLiteDatabase.CONFLICT_REPLACE);
		}

		public void endRestoring() {
		}
	}

	/**
	 * Applies changes pulled from the cloud for one account: records are matched by uid, applied
	 * in revision order, and records marked is_deleted are deleted.
	 */
	public class IncrementalBackupRestorer extends BackupRestorer {

		protected String _accountUID;

		public IncrementalBackupRestorer(String accountUID) {
			_accountUID = accountUID;
		}

		@Override
		public void beforeRestoreValues(SQLiteDatabase db) {
		}

		protected Comparator<ContentValues> getValuesComparator() {
			return new RevisionCodeComparator();
		}

		@Override
		public ArrayList<ContentValues> preprocess(HashMap<String, ContentValues> records) {
			ArrayList<ContentValues> result = super.preprocess(records);
			Collections.sort(result, getValuesComparator());
			return result;
		}

		/** The local id means nothing here; subclasses turn uids into local ids. */
		protected void onPrepareValues(ContentValues v) {
			v.remove(ID);
		}

		@Override
		public void restoreFromValues(SQLiteDatabase db, ContentValues v) {
			if (v.containsKey("is_deleted")) {
				String uid = v.getAsString(UID);
				if (!TextUtils.isEmpty(uid)) {
					delete(UID + " = ?", new String[] { uid });
				}
				return;
			}
			onPrepareValues(v);
			if (v.size() > 0) {
				insertOrUpdate(v, UID, getNullableFields());
			}
		}
	}

	/** Orders records by revision_code, oldest change first. */
	public static class RevisionCodeComparator implements Comparator<ContentValues> {
		public int compare(ContentValues a, ContentValues b) {
			return Long.compare(FormatHelper.parseLong(a.getAsString(REVISION_CODE)),
					FormatHelper.parseLong(b.getAsString(REVISION_CODE)));
		}
	}
}
