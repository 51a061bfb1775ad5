/*
 * Wraps a SQLite cursor over one table as an editable record set whose reads layer pending edits
 * over the cursor's columns. setField buffers each change, runs subclass hooks and commits through
 * a nesting counter, which inserts a new row or updates existing ones. Pending edits sit in one
 * ContentValues when the cursor has at most one row, and in a map keyed by record id when it has
 * several rows (mixed mode). Content observers, registered per URI while listening is on, queue a
 * requery through DataSetChangeTracker. Activity callbacks drive the cursor: onStop releases it
 * and onStart requeries it.
 */
package com.fentavik.grocery.db;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.View;

import com.fentavik.grocery.models.DatabaseGuest;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.UIHelper;
import com.fentavik.lib.ActivityStateListeners;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.SimpleContentObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

/**
 * Subclasses supply the table name and may override the hooks (onGetFieldValue,
 * onBeforeChangeField, onFieldChanged, onFormatValue, onRegisterContentObservers, onAfterOpen) to
 * shape reads, writes and observed URIs.
 */
public abstract class DataSet extends DatabaseGuest implements BaseColumns,
		ActivityStateListeners.OnActivityStateListener {

	public class BindingParameters {
		public boolean isEditable = true;
	}

	public static final String _NAME = "name";
	public static final String _CODE = "code";

	/**
	 * Selects every column; subclasses change the columns through getDefaultProjection.
	 */
	protected static String[] DEFAULT_PROJECTION = new String[] { "*" };
	
	/**
	 * Static across all instances: raised by one for each registered observer and lowered for each
	 * unregistered one, and only shown in debug logs.
	 */
	public static int _observerCount = 0;

	public interface OnRecordChangeListener {
		public void onUpdatedRecord(DataSet dataSet, long id);
	}

	public interface OnCursorUpdateListener {
		public void onUpdatedCursor(Cursor c);
	}

	public interface OnDataSetChangeListener {
		public void onChangedDataset(DataSet dataSet);
	}

	public interface OnShowFieldListener {
		public void onShowField(DataSet dataSet, String field);
	}

	/**
	 * Starts with no cursor and a transaction depth of 1, so auto-committed setField calls only
	 * buffer. For example setField moves depth 1→2 and its commit back to 1; a later explicit
	 * commit() reaches 0, finds isNew true and inserts the row.
	 */
	public DataSet() {
		create();
	}

	public abstract String getTableName();

	protected DataSetSelector _selector = null;

	/**
	 * Maps a field to the format spec passed to FormatHelper.formatAs; any entry also makes
	 * isNumericKeyPad true for that field.
	 */
	private HashMap<String, String> _fieldFormatting = new HashMap<String, String>();
	/**
	 * Pending edits for a new record or a cursor with at most one row.
	 */
	private ContentValues _changedValues = new ContentValues();
	/**
	 * Pending edits per record id, used while the cursor holds more than one row; entries stay
	 * after commit, so reads keep showing them.
	 */
	private HashMap<Long, ContentValues> _multiChangedValues = new HashMap<Long, ContentValues>();
	/**
	 * Ids whose buffered edits are already written; setField removes an id so the next commit
	 * writes it again.
	 */
	private HashSet<Long> _multiCommittedIds = new HashSet<Long>();
	/**
	 * Fields whose onFieldChanged hook is running; setField ignores them so a hook cannot recurse
	 * into its own field.
	 */
	private ArrayList<String> _changingFields = new ArrayList<String>();
	/**
	 * Maps a field to the fields that notifyShowField also reports when it changes.
	 */
	private HashMap<String, ArrayList<String>> _dependentFields = new HashMap<String, ArrayList<String>>();
	private Cursor _cursor;
	/**
	 * commit writes only when this drops to zero or below; reopening resets it to zero.
	 */
	private int _inTransactionDepth = 0;
	private ArrayList<DataSetContentObserver> _contentObservers = new ArrayList<DataSetContentObserver>();
	private boolean _registeredContentObservers = false;
	private OnShowFieldListener _showFieldListener = null;
	private OnCursorUpdateListener _cursorUpdatedListener = null;
	private OnRecordChangeListener _recordUpdateListener;
	private boolean _isListenToChanges = false;
	private boolean _backgroundQueries = false;
	/**
	 * When true, every setField that changes a value calls commit straight away.
	 */
	protected boolean _isAutoCommit = true;
	/**
	 * When true, commit skips inserts and updates but still notifies the record listener.
	 */
	public boolean _isNoDatabaseCommits = false;
	protected boolean _isAttached = false;
	// attached==true when we don't want to close cursor or expect it's closed
	// from outside, but also we don't want onInsert to close our cursor
	public BindingParameters _bindingParams = new BindingParameters();

	public Cursor getCursor() {
		return _cursor;
	};

	public int getCount() {
		return getCursor() != null ? getCursor().getCount() : 0;
	}

	/**
	 * Ensure that these fields will not be detected as unchanged if gone
	 * through setField, even value is not changed. So after commit we will
	 * re-query view (model refresh)
	 */
	protected ArrayList<String> _ensureChangedFields = new ArrayList<String>();

	public boolean isValidRecord() {
		// && binds tighter than ||, so a cursor still before its first row is moved to the first
		// row as a side effect. An empty, closed or missing cursor, or one past its last row, is
		// invalid.
		return !(_cursor == null || _cursor.isClosed()
				|| _cursor.getCount() <= 0 || _cursor.isAfterLast() || _cursor.getPosition() < 0
				&& !_cursor.moveToFirst());
	}

	/**
	 * Set lazily to a random value by DataSetContentObserver.getTag and shared by all observers of
	 * this instance, so their requests are grouped under one tag.
	 */
	protected Long _datasetTag = null;

	/**
	 * Runs at most once per registration cycle and needs both a cursor and listening enabled; the
	 * lock on the observer list keeps it apart from unregisterContentObservers.
	 */
	public void registerContentObservers() {
		if (_cursor != null && !_registeredContentObservers
				&& _isListenToChanges) {
			synchronized (_contentObservers) {
				onRegisterContentObservers();
				_registeredContentObservers = true;
			}
		}
	}

	/**
	 * Hook where subclasses call addContentObserverFor with each URI to watch.
	 */
	protected void onRegisterContentObservers() {
	}

	/**
	 * A URI already in the list is skipped, so one URI never gets two observers on this instance.
	 */
	protected void addContentObserverFor(Uri uri) {
		if (uri == null) {
			return;
		}
		DataSetContentObserver o = new DataSetContentObserver(uri);
		for (DataSetContentObserver c : _contentObservers)
			if (o.sameAs(c)) {
				return;
			}
		addContentObserverFor(o);
		DatabaseHelper.registerContentObserver(uri, o);
		_observerCount ++;
		MightyLog.d("debug", "Registered Content Observer, tag = " + o.getTag() + ", count = " + _observerCount +", listen to " + uri);
	}

	/**
	 * Only records the observer; the Uri overload registers it with DatabaseHelper right
	 * afterwards.
	 */
	protected void addContentObserverFor(DataSetContentObserver o) {
		_contentObservers.add(o);
	}

	/**
	 * Clearing the flag lets registerContentObservers run again after the next open or requery.
	 */
	private void unregisterContentObservers() {
		if (_registeredContentObservers) {
			synchronized (_contentObservers) {
				for (DataSetContentObserver o : _contentObservers) {
					MightyLog.d("debug", "Removed Content Observer, tag = " + o.getTag() + ", count = " + (_observerCount - 1));
					DatabaseHelper.unregisterContentObserver(o);
					_observerCount --;
				}
				_contentObservers.clear();
				_registeredContentObservers = false;
			}
		}
	}

	/**
	 * An attached cursor is left open for its owner, yet it is still dropped here and reported to
	 * the tracker; the cursor listener then receives null.
	 */
	public void close() {
		unregisterContentObservers();
		if (_cursor != null) {
			if (!_isAttached) {
				_cursor.close();
			}
			ResourceAllocationTracker.closed(_cursor);
			_cursor = null;
			notifyCursorChanged();
		}
	}

	/**
	 * close runs before the flag is set, so a cursor this instance owned is closed while the new
	 * one will not be.
	 */
	public DataSet attachTo(Cursor c) {
		close();
		_isAttached = true;
		return internalOpen(c);
	}

	public void detach() {
		close();
		_isAttached = false;
	}

	/**
	 * Called on every getField read; a null result becomes "".
	 */
	public String onGetFieldValue(DataSet dataSet, String name, String value) {
		return value;
	}

	/**
	 * Runs after empty strings become null and before the comparison with the old value, so it can
	 * rewrite or veto nothing but the value.
	 */
	public String onBeforeChangeField(String fieldName, String value) {
		return value;
	}

	/**
	 * Runs with the field marked as changing: setField on the same field inside it is ignored,
	 * while other fields can be set.
	 */
	protected boolean onFieldChanged(DataSet dataSet, String field,
			String old_val, String new_val) {
		return true;
	}

	public String onFormatValue(DataSet dataSet, String name, String value) {
		return value;
	}

	/**
	 * Null or "" gives "-"; anything else is returned unchanged.
	 */
	protected String stringOrDash(String val) {
		if (TextUtils.isEmpty(val)) {
			return "-";
		} else {
			return val;
		}
	}

	public String[] getDefaultProjection() {
		return DEFAULT_PROJECTION;
	}

	/**
	 * Names compare without case, and _ID breaks ties, so "Apple" and "apple" keep the order of
	 * their ids.
	 */
	public String getDefaultOrderBy() {
		return String.format("%s COLLATE NOCASE, %s", _NAME, DataSet._ID);
	}

	public DataSet getDataSet() {
		return this;
	}

	/**
	 * Read through getField, so a pending _id edit wins over the cursor; with no valid record the
	 * "" is handed to FormatHelper.parseLong.
	 */
	public long getId() {
		return getFieldLong(DataSet._ID);
	}

	public String getName() {
		return getField(_NAME);
	}

	public String getNameForUI() {
		return getFieldDisplayValue(_NAME);
	}

	public void setName(String value) {
		setField(_NAME, value);
	}

	public static SQLiteDatabase getDB() {
		return DatabaseHelper.getDB();
	}

	/**
	 * Source order is pending edit, then cursor column, then "". In mixed mode only the current
	 * row's entry counts: if row id 7 had name set to "Milk", getField("name") gives "Milk" on
	 * that row and the cursor value elsewhere.
	 */
	public String getField(String key) {
		ContentValues vals = null;
		// isValidRecord may move a cursor that is before its first row onto that row.
		if (isValidRecord() && _cursor.getCount() > 1) {
			// mixed mode, grab from individual changed values
			Long recId = getFieldLong(_cursor, DataSet._ID);
			if (_multiChangedValues.containsKey(recId))
				vals = _multiChangedValues.get(recId);
		} else {
			vals = _changedValues;
		}

		String val;
		if (vals != null && vals.containsKey(key)) {
			val = vals.getAsString(key);
		} else if (isValidRecord()) {
			val = getField(_cursor, key);
		} else {
			val = "";
		}

		val = onGetFieldValue(this, key, val);
		if (val == null) {
			val = "";
		}
		return val;
	}

	public float getFieldFloat(String key) {
		return FormatHelper.parseFloat(getField(key));
	}

	public long getFieldLong(String key) {
		return FormatHelper.parseLong(getField(key));
	}

	public boolean isNullField(String name) {
		return FormatHelper.isNull(getField(name));
	}

	/**
	 * Raw value, then optional FormatHelper formatting, then the onFormatValue hook, in that
	 * order.
	 */
	public String getFieldDisplayValue(String name) {
		String s = getField(name);
		if (_fieldFormatting.containsKey(name))
			s = FormatHelper.formatAs(_fieldFormatting.get(name), s);
		s = onFormatValue(this, name, s);
		return s;
	}

	public void setFieldFormatting(String name, String formatting) {
		_fieldFormatting.put(name, formatting);
	}

	public boolean isNumericKeyPad(String name) {
		return _fieldFormatting.containsKey(name);
	}

	/**
	 * Listing the field makes setField go on even though the value is the same, so the current
	 * value is written again; the list is cleared only on reopen or requery.
	 */
	public void ensureChangeOf(String name) {
		if (!_ensureChangedFields.contains(name)) {
			_ensureChangedFields.add(name);
		}
		setField(name, getField(name));
	}

	/**
	 * Recursion resistant setField.
	 */
	public void setField(String key, String value) {
		// Empty strings are stored as NULL; getField never returns null, so a null value (unless
		// the hook replaces it) never equals old_val and still buffers a NULL.
		if (TextUtils.isEmpty(value)) {
			value = null;
		}
		if (isChangingField(key)) {
			return;
		}

		value = onBeforeChangeField(key, value);
		
		String old_val = getField(key);
		if (TextUtils.equals(old_val, value) && !_ensureChangedFields.contains(key)) {
			return;
		}

		// Auto-commit pairs this with the commit below; with auto-commit off, depth grows by one
		// per changed field, so commit must be called that many times before anything is written.
		startTransaction();
		
		ContentValues vals;
		if (isValidRecord() && _cursor.getCount() > 1) {
			// mixed mode, grab from individual changed values
			Long recId = getId();
			if (_multiChangedValues.containsKey(recId)) {
				vals = _multiChangedValues.get(recId);
			} else {
				vals = new ContentValues();
				_multiChangedValues.put(recId, vals);
			}
			// mark as uncommitted values
			_multiCommittedIds.remove(recId);
		} else {
			vals = _changedValues;
		}

		if (value != null)
			vals.put(key, value);
		else
			vals.putNull(key);

		// The guard wraps only the hook, so commit and notifications run after the field is free
		// again.
		startChangingField(key);
		onFieldChanged(this, key, old_val, value);
		stopChangingField(key);

		if (_isAutoCommit)
			commit();

		// Reports the field and its dependents to the show-field listener.
		notifyShowField(key);
	}

	/**
	 * With no cursor, isNew is true, so the first commit that reaches depth zero inserts.
	 */
	public DataSet create() {
		DataSet res = internalOpen(null);
		if (res != null) {
			res.startTransaction();
		}
		return res;
	}

	/**
	 * Depth is reset to 0, so each auto-committed change is written at once: after open(5),
	 * setField("name","Tea") moves depth 0→1→0 and calls onUpdate(5, {name=Tea}).
	 */
	public DataSet open(long id) {
		Cursor c = getDB().query(getTableName(), getDefaultProjection(),
				DataSet._ID  + " = ?", new String[] { String.valueOf(id) },
				null, null, null);
		return internalOpen(c);
	}

	/**
	 * "1=1" keeps every row, ordered by getDefaultOrderBy.
	 */
	public DataSet openAll() {
		Cursor c = getDB().query(getTableName(), getDefaultProjection(),
				"1=1", null, null, null, getDefaultOrderBy());
		return internalOpen(c);
	}

	public DataSet open(DataSetSelector selector) {
		_selector = selector;
		return internalOpen(_selector.query());
	}

	/**
	 * Closing first honours the attached flag, so the previous cursor is closed only if this
	 * instance owned it.
	 */
	protected DataSet internalOpen(Cursor c) {
		close();
		_cursor = c;
		if (c != null) {
			ResourceAllocationTracker.opened(getClass().getName(), c);
		}
		internalAfterCursorReread();
		return this;
	}

	/**
	 * Discards every uncommitted edit and the transaction depth before observers are re-registered
	 * and listeners told of the new cursor.
	 */
	protected void internalAfterCursorReread() {
		_changedValues.clear();
		_ensureChangedFields.clear();
		_multiChangedValues.clear();
		_multiCommittedIds.clear();
		resetTransaction();

		registerContentObservers();
		onAfterOpen();
		notifyCursorChanged();
		notifyShowField(null);
	}

	protected void onAfterOpen() {
	}

	public void setField(String key, long value) {
		setField(key, String.valueOf(value));
	}

	public void setField(String key, float value) {
		setField(key, String.valueOf(value));
	}

	/**
	 * Null stays null, and the cast keeps the call on the String overload; other objects go
	 * through String.valueOf.
	 */
	public void setField(String key, Object value) {
		setField(key, (String) (value == null ? value : String.valueOf(value)));
	}

	/**
	 * Returns the live map, so changes to it alter the pending edits.
	 */
	public ContentValues getNewValues() {
		return _changedValues;
	}

	/**
	 * Mixed mode wins whenever per-id edits exist, and then _changedValues is not written.
	 */
	public void commit() {
		_inTransactionDepth--;
		if (_inTransactionDepth > 0) {
			return;
		}
		_inTransactionDepth = 0;

		if (_multiChangedValues.size() > 0) {
			// mixed mode, commit each, except those already committed
			int savedPosition = getCursor().getPosition();
			for (Long id : _multiChangedValues.keySet()) {
				if (_multiCommittedIds.contains(id)) {
					continue;
				}
				_multiCommittedIds.add(id);
				ContentValues v = getValuesForDB(_multiChangedValues.get(id));
				if (v.size() > 0) {
					if (!_isNoDatabaseCommits) {
						onUpdate(id, v);
					}
					// Moves the cursor to the written record so notifyRecordChanged reports its
					// id; the saved position is restored afterwards.
					find(getCursor(), _ID, String.valueOf(id));
					notifyRecordChanged();
				}
			}
			// A saved position of -1 is not restored, so the cursor stays on the last record
			// found.
			if (savedPosition >= 0) {
				getCursor().moveToPosition(savedPosition);
			}
			return;
		} else {
			// individual change
			ContentValues v = getValuesForDB(_changedValues);
			if (v.size() > 0) {
				if (!_isNoDatabaseCommits) {
					// After the insert the cursor holds only the new row, and pending edits are
					// cleared so reads come from it.
					if (isNew()) {
						onInsert(v);
						internalAfterCursorReread();
					} else {
						// An update leaves _changedValues in place, so getField keeps returning
						// the new values while the cursor still holds the old row until requery.
						onUpdate(getId(), v);
					}
				}
				notifyRecordChanged();
			}
		}
	}

	public boolean isNew() {
		return getCursor() == null || getCursor().isClosed() || getCursor().getCount() == 0;
	}

	/**
	 * Returns a copy without calculated keys: {name, calc_total} becomes {name}.
	 */
	protected ContentValues getValuesForDB(ContentValues values) {
		ContentValues v = new ContentValues(values);
		for (Map.Entry<String, Object> x : values.valueSet()) {
			if (isCalculated(x.getKey())) {
				v.remove(x.getKey());
			}
		}
		return v;
	}

	/**
	 * SQLiteDatabase.insert returns -1 when the row cannot be inserted; the query for _id -1 then
	 * opens an empty cursor and isNew stays true.
	 */
	protected void onInsert(ContentValues values) {
		if (_isNoDatabaseCommits) {
			return;
		}
		String tableName = getTableName();
		long id = getDB().insert(tableName, null, values);
		Cursor c = getDB().query(tableName, getDefaultProjection(),
				DataSet._ID + " = ?", new String[] { String.valueOf(id) }, null,
				null, null);
		internalOpen(c);
		
		if (DatabaseHelper.isInTests()) {
			DatabaseHelper.onInsertTestRecord(getTableName(), id);
		}
	}

	protected void onUpdate(ContentValues values) {
		onUpdate(getId(), values);
	}

	/**
	 * Values are copied and the id captured so the runnable writes what was committed even if it
	 * runs later on another thread.
	 */
	protected void onUpdate(long id, ContentValues values) {
		if (_isNoDatabaseCommits) {
			return;
		}

		final ContentValues finalValues = new ContentValues(values);
		final long finalId = id;

		Runnable r = new Runnable() {
			@Override
			public void run() {
				getDB().update(getTableName(), finalValues, DataSet._ID + " = ?", new String[] { String.valueOf(finalId) });
			}
		};

		// update values
		if (_backgroundQueries) {
			MightyGroceryCommands.doTaskInBackground("Update dataset", r);
		} else {
			r.run();
		}
	}

	/**
	 * Returns the number of rows deleted; the open cursor is not requeried.
	 */
	public int delete(long id) {
		return getDB().delete(getTableName(), DataSet._ID + " = ?", new String[] { String.valueOf(id)
		});
	}

	public int deleteSelf() {
		return delete(getId());
	}

	/**
	 * Places the cursor before its first row, so the next moveToNext lands on row 0.
	 */
	public boolean moveToReset() {
		return _cursor.moveToPosition(-1);
	}

	public boolean moveToFirst() {
		return _cursor.moveToFirst();
	}

	public boolean moveToNext() {
		return _cursor.moveToNext();
	}

	/**
	 * Each field goes through setField, so hooks, auto-commit and notifications run once per
	 * field.
	 */
	public void copyFields(DataSet srcItem, String[] fields) {
		for (String field : fields) {
			String src = srcItem.getField(field);
			setField(field, src);
		}
	}

	/**
	 * In single-record mode values go straight into _changedValues, skipping hooks, commit,
	 * notifications and the empty-to-NULL step, so "" is stored as "".
	 */
	public void copyFieldsUnsafe(DataSet srcItem, String[] fields) {
		// it's a bug: we read values from single record set, but push into
		// multiple record mode
		if (isValidRecord() && _cursor.getCount() > 1) {
			copyFields(srcItem, fields);
		} else {
			for (String field : fields) {
				String src = srcItem.getField(field);
				_changedValues.put(field, src);
			}
		}
	}

	private boolean isChangingField(String field) {
		return _changingFields.contains(field);
	}

	public void startChangingField(String field) {
		if (!isChangingField(field)) {
			_changingFields.add(field);
		}
	}

	public void stopChangingField(String field) {
		_changingFields.remove(field);
	}

	public boolean isFieldFloat(String key) {
		return FormatHelper.isFloat(getField(key));
	}

	/**
	 * Only keys longer than the prefix count: "calc_total" is calculated, "calc_" alone is not.
	 */
	protected boolean isCalculated(String key) {
		return key != null && key.length() > 5
				&& TextUtils.equals("calc_", key.substring(0, 5));
	}

	private void resetTransaction() {
		_inTransactionDepth = 0;
	}

	public void startTransaction() {
		_inTransactionDepth++;
	}

	/**
	 * Even with no cursor, pending edits are dropped and observers re-registered through
	 * internalAfterCursorReread.
	 */
	public void requery() {
		if (_cursor != null && !_cursor.isClosed()) {
			_cursor.requery();
		}
		internalAfterCursorReread();
	}

	public boolean isBackgroundQueries() {
		return _backgroundQueries;
	}

	public void setBackgroundQueries(boolean backgroundQueries) {
		_backgroundQueries = backgroundQueries;
	}

	/**
	 * A null key is passed at once so the new listener can show every field.
	 */
	public void setShowFieldListener(OnShowFieldListener _onShowFieldListener) {
		this._showFieldListener = _onShowFieldListener;
		notifyShowField(null);
	}

	public void setRecordUpdateListener(OnRecordChangeListener _OnRecordUpdateListener) {
		this._recordUpdateListener = _OnRecordUpdateListener;
	}

	/**
	 * Setting a listener turns listening on; clearing it leaves listening as it was.
	 */
	public void setCursorUpdateListener(
			OnCursorUpdateListener _onCursorUpdatedListener) {
		this._cursorUpdatedListener = _onCursorUpdatedListener;
		if (_cursorUpdatedListener != null) {
			setListenToChanges(true);
		}
	}

	public boolean isListenToChanges() {
		return _isListenToChanges;
	}

	public void setListenToChanges(boolean listen) {
		_isListenToChanges = listen;
		if (_isListenToChanges) {
			registerContentObservers();
		} else {
			unregisterContentObservers();
		}
	}

	/**
	 * Nothing is reported without a valid record; a null key means all fields.
	 */
	public void notifyShowField(String key) {
		if (_showFieldListener != null && isValidRecord()) {
			_showFieldListener.onShowField(this, key);
			// explore linked fields from this one
			if (_dependentFields.containsKey(key)) {
				for (String l : _dependentFields.get(key)) {
					_showFieldListener.onShowField(this, l);
				}
			}
		}
	}

	protected void notifyRecordChanged() {
		if (_recordUpdateListener != null) {
			_recordUpdateListener.onUpdatedRecord(this, getId());
		}
	}

	protected void notifyCursorChanged() {
		if (_cursorUpdatedListener != null) {
			_cursorUpdatedListener.onUpdatedCursor(getCursor());
		}
	}

	/**
	 * Duplicates are kept, so the same dependent can be reported twice.
	 */
	public void addFieldDependency(String changingField, String dependentField) {
		ArrayList<String> arr;
		if (_dependentFields.containsKey(changingField)) {
			arr = _dependentFields.get(changingField);
		} else {
			arr = new ArrayList<String>();
			_dependentFields.put(changingField, arr);
		}
		arr.add(dependentField);
	}

	/**
	 * Default binding shows the name in the platform's text1 view.
	 */
	public void onPopulateBindings(DataSetBinding bindings) {
		bindings.addBinding(_NAME, android.R.id.text1);
	}

	public void bindView(DataSetBinding bindings, View v, boolean isEditMode) {
		for (String field : bindings.getBindingRecords().keySet()) {
			for (Integer resId : bindings.getBindingRecords().get(field)) {
				UIHelper.bindView(this, field, v, resId);
			}
		}
	}

	public void bindEditActivity(DataSetBinding bindings, Activity activity) {
		for (String field : bindings.getBindingRecords().keySet()) {
			for (Integer resId : bindings.getBindingRecords().get(field)) {
				UIHelper.bindView(this, field, activity, resId);
			}
		}
	}

	/*
	 * Helper methods, to work on static cursors, such as those generated by
	 * SimpleCursorTreeAdapter in Edit Activities
	 */

	public static float getFieldFloat(Cursor c, String key) {
		// A column missing from the cursor reads as 0.
		int col = c.getColumnIndex(key);
		return col >= 0 ? c.getFloat(col) : 0;
	}

	public static long getFieldLong(Cursor c, String key) {
		int col = c.getColumnIndex(key);
		return col >= 0 ? c.getLong(col) : 0;
	}

	/**
	 * A missing column or SQL NULL reads as "".
	 */
	public static String getField(Cursor c, String key) {
		int col = c.getColumnIndex(key);
		if (col < 0) {
			return "";
		}
		String value = c.getString(col);
		return value == null ? "" : value;
	}

	/**
	 * Returns the matching row's position or -1, and always puts the cursor back where it was.
	 */
	public static int findPosition(Cursor c, String column, String val) {
		if (c.isClosed()) {
			return -1;
		}
		int oldpos = c.getPosition();
		int newpos = -1;
		if (find(c, column, val)) {
			newpos = c.getPosition();
		}
		c.moveToPosition(oldpos);
		return newpos;
	}

	/**
	 * Scans from the first row and stops on the match, so the cursor is moved; without a match it
	 * ends past the last row. A null val matches empty strings.
	 */
	public static boolean find(Cursor c, String column, String val) {
		if (c == null || c.isClosed()) {
			return false;
		}
		int index = c.getColumnIndex(column);
		if (c.moveToFirst()) {
			do {
				if (val == null && c.getString(index).equals("")) {
					return true;
				}
				if (val != null && val.equals(c.getString(index))) {
					return true;
				}
			} while (c.moveToNext());
		}
		return false;
	}

	/**
	 * The value is turned into text first, so 42L is searched as "42".
	 */
	public boolean find(String column, Object val) {
		return find(getCursor(), column, String.valueOf(val));
	}

	/**
	 * Builds one SELECT per entry from two string-array resources, joined with UNION, on a table
	 * named dual that must exist. With maxResults 5 and three codes it yields ids 1 to 3; names
	 * needs at least as many entries as are used.
	 */
	public static DataSet openStringArray(int stringCodes, int stringNames,
			int maxResults) {
		DataSet dataset = new DataSet() {
			@Override
			public String getTableName() {
				return "dual";
			}
		};
		String[] codes = DatabaseHelper.getContext().getResources()
				.getStringArray(stringCodes);
		String[] names = DatabaseHelper.getContext().getResources()
				.getStringArray(stringNames);
		int len = Math.min(maxResults, codes.length);
		String[] selectLines = new String[len];

		for (int i = 0; i < len; i++) {
			// quotes are doubled so values stay valid SQL string literals
			selectLines[i] = String
					.format("SELECT %d AS " + DataSet._ID + ", "
							+ "'%s' AS " + _CODE + ", "
							+ "'%s' AS " + _NAME + " FROM dual",
							i + 1, codes[i].replace("'", "''"), names[i].replace("'", "''"));
		}

		String sql = TextUtils.join(" UNION ", selectLines);
		Cursor c = getDB().rawQuery(sql, null);
		return dataset.internalOpen(c);
	}

	/**
	 * Fills one display value per row from the first row on, leaving the cursor past the last row;
	 * an empty cursor gives a zero-length array.
	 */
	public CharSequence[] getCursorAsArray(String key) {
		if (!moveToFirst()) {
			return new CharSequence[0];
		}
		CharSequence[] items = new CharSequence[getCursor().getCount()];
		int pos = 0;
		do {
			items[pos] = getFieldDisplayValue(key);
			pos++;
		} while (moveToNext());
		return items;
	}

	/**
	 * One instance per watched URI; changes seen on it schedule a requery of the enclosing data
	 * set.
	 */
	protected class DataSetContentObserver extends SimpleContentObserver {
		Uri _uri;
		int _rand = new Random().nextInt();

		public DataSetContentObserver(Uri uri) {
			super();
			_uri = uri;
		}

		public Long getTag() {
			if (_datasetTag == null) {
				_datasetTag = new Random().nextLong();
			}
			return _datasetTag;
		}

		/**
		 * Two observers match when their URIs are equal or both null.
		 */
		public boolean sameAs(DataSetContentObserver o) {
			return o != null && (_uri == null ? o._uri == null : _uri.equals(o._uri));
		}

		/**
		 * Changes are ignored when the cursor is gone or listening is off; otherwise a requery is
		 * queued under this data set's tag.
		 */
		@Override
		public void onChange(boolean selfChange) {
			if (isClosed()) {
				MightyLog.d("refresh", "onChange called for closed cursor");
				return;
			}

			if (!_isListenToChanges || isClosed()) {
				return;
			}
			DataSetChangeTracker.add(getTag(), new Runnable() {
				public void run() {
					String message = String.format("Requery for %s due to %s, tag=%d",
							DataSet.this.getClass().getName(), _uri.toString(), _datasetTag);
					MightyLog.d("refresh", message);
					requery();
				}

			});
		}
	}

	/**
	 * Checks only that a cursor is held, not Cursor.isClosed.
	 */
	public boolean isClosed() {
		return getCursor() == null;
	}

	@Override
	public void onStart() {
		requery();
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	/**
	 * Paired with onStart, which requeries and registers the observers again.
	 */
	@Override
	public void onStop() {
		// Releases the cursor's data and the observers while the activity is not visible; onStart
		// requeries the cursor.
		unregisterContentObservers();
		if (_cursor != null) {
			_cursor.deactivate();
		}
	}

	/**
	 * Reads the current row and leaves out columns that are NULL or empty.
	 */
	public static ContentValues getCursorContentValues(Cursor cursor) {
		ContentValues dbFieldValues = new ContentValues();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String fieldName = cursor.getColumnName(i);
			String v = getField(cursor, fieldName);
			if (!TextUtils.isEmpty(v)) {
				dbFieldValues.put(fieldName, v);
			}
		}
		return dbFieldValues;
	}

	/**
	 * Reads through getField, so pending edits override cursor columns; without a cursor it copies
	 * the pending edits.
	 */
	public ContentValues getContentValues() {
		Cursor c = getCursor();
		ContentValues dbFieldValues;
		if (c != null) {
			dbFieldValues = new ContentValues();
			for (int i = 0; i < c.getColumnCount(); i++) {
				String fieldName = c.getColumnName(i);
				String v = getField(fieldName);
				if (!TextUtils.isEmpty(v)) {
					dbFieldValues.put(fieldName, v);
				}
			}
		} else {
			dbFieldValues = new ContentValues(_changedValues);
		}

		return dbFieldValues;
	}

	public DataSetRecord getRecord() {
		return new DataSetRecord(getContentValues());
	}
}
