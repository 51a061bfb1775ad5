package com.fentavik.grocery.db;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.fentavik.grocery.BuildConfig;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.models.UnitsModel;
import com.fentavik.lib.MightyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Owns the application's SQLite database (created from res/raw/schema.sql, upgraded through
 * MightyDB.onUpgrade) and the static helpers the models use to reach it, the content resolver and
 * the main and background threads.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "grocery.db";

	private static DatabaseHelper _instance = null;
	private static Context _context = null;
	private static Handler _mainHandler = null;
	private static Handler _backgroundHandler = null;

	/** Filled only under tests: ids inserted per table, and lists whose totals were recounted. */
	public static HashMap<String, ArrayList<Long>> _testInsertedRecords = new HashMap<String, ArrayList<Long>>();
	public static ArrayList<Long> _testUpdatedLists = new ArrayList<Long>();

	protected DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, BuildConfig.VERSION_CODE);
	}

	/**
	 * Called once when the application starts. Drops what an earlier instance left in the static
	 * caches, so they are read again from this database.
	 */
	public static synchronized DatabaseHelper init(Context context) {
		if (_instance != null) {
			_instance.close();
		}
		_context = context.getApplicationContext();
		_instance = new DatabaseHelper(_context);
		_mainHandler = null;
		UndoManager.clearUndo();
		ListModel.clearCache();
		UnitsModel.clearUnitsCache();
		_testInsertedRecords.clear();
		_testUpdatedLists.clear();
		return _instance;
	}

	/** null until the application has started. */
	public static DatabaseHelper getInstance() {
		return _instance;
	}

	public static Context getContext() {
		return _context;
	}

	public static SQLiteDatabase getDB() {
		return _instance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String statement : readSchema()) {
			db.execSQL(statement);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MightyDB.onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * The statements of res/raw/schema.sql: each ends with ';' at the end of a line, and lines
	 * starting with "--" are comments.
	 */
	protected static ArrayList<String> readSchema() {
		ArrayList<String> statements = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		for (String line : readRaw(R.raw.schema).split("\n")) {
			String trimmed = line.trim();
			if (trimmed.length() == 0 || trimmed.startsWith("--")) {
				continue;
			}
			current.append(line).append('\n');
			if (trimmed.endsWith(";")) {
				statements.add(current.toString().trim());
				current.setLength(0);
			}
		}
		return statements;
	}

	protected static String readRaw(int resId) {
		InputStream in = _context.getResources().openRawResource(resId);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// ---------------------------------------------------------------
	// Queries
	// ---------------------------------------------------------------

	/**
	 * The first column of the first row, or defaultValue when there is no row or it is NULL.
	 */
	public static long queryLong(String sql, String[] args, long defaultValue) {
		Cursor c = getDB().rawQuery(sql, args);
		try {
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : defaultValue;
		} finally {
			c.close();
		}
	}

	public static String queryString(String sql, String[] args, String defaultValue) {
		Cursor c = getDB().rawQuery(sql, args);
		try {
			return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : defaultValue;
		} finally {
			c.close();
		}
	}

	/**
	 * One field of the first matching row, e.g. queryField("_id", "lists", "uid = ?", args, null).
	 */
	public static String queryField(String field, String table, String where, String[] args, String defaultValue) {
		return queryString("SELECT " + field + " FROM " + table + (where == null ? "" : " WHERE " + where) + " LIMIT 1",
				args, defaultValue);
	}

	public static long queryRecordCount(String table, String where, String[] args) {
		return queryLong("SELECT COUNT(*) FROM " + table + (where == null ? "" : " WHERE " + where), args, 0);
	}

	public static int getManifestVersionCode() {
		try {
			return _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return BuildConfig.VERSION_CODE;
		}
	}

	// ---------------------------------------------------------------
	// Content resolver
	// ---------------------------------------------------------------

	public static void registerContentObserver(Uri uri, ContentObserver observer) {
		_context.getContentResolver().registerContentObserver(uri, true, observer);
	}

	public static void unregisterContentObserver(ContentObserver observer) {
		_context.getContentResolver().unregisterContentObserver(observer);
	}

	public static void registerNotificationUri(Cursor c, Uri uri) {
		if (c != null && uri != null) {
			c.setNotificationUri(_context.getContentResolver(), uri);
		}
	}

	// ---------------------------------------------------------------
	// Threads
	// ---------------------------------------------------------------

	public static void handlerPost(Runnable r) {
		handlerPost(r, 0);
	}

	public static synchronized void handlerPost(Runnable r, long delayMillis) {
		if (_mainHandler == null) {
			_mainHandler = new Handler(Looper.getMainLooper());
		}
		_mainHandler.postDelayed(r, delayMillis);
	}

	/**
	 * Runs the task on the one background thread, in posting order; inline under tests.
	 */
	public static synchronized void handlerPostInBackground(final String name, final Runnable r) {
		if (isInTests()) {
			r.run();
			return;
		}
		if (_backgroundHandler == null) {
			HandlerThread thread = new HandlerThread("MightyBackground");
			thread.start();
			_backgroundHandler = new Handler(thread.getLooper());
		}
		_backgroundHandler.post(new Runnable() {
			public void run() {
				MightyLog.d("debug", "Background task: " + name);
				r.run();
			}
		});
	}

	// ---------------------------------------------------------------
	// Tests
	// ---------------------------------------------------------------

	/** Implemented by the Application of the project's own tests: only under it is the program in tests. */
	public interface TestsApplication {
	}

	public static boolean isInTests() {
		return _context instanceof TestsApplication;
	}

	public static void onInsertTestRecord(String table, long id) {
		ArrayList<Long> ids = _testInsertedRecords.get(table);
		if (ids == null) {
			ids = new ArrayList<Long>();
			_testInsertedRecords.put(table, ids);
		}
		ids.add(id);
	}

	public static void notifyListUpdatedForTests(long listId) {
		_testUpdatedLists.add(listId);
	}
}
