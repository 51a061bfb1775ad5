/*
 * Loads every table of a fixed set of models through the content resolver, prepares the
 * destination database, then checks that the destination holds the same rows. The expected order
 * is readAllTables, which stores one cursor per model in _cursors, then truncateAllTables, then
 * verifyAllTables, and closeAllTables last. On the first mismatch the error message is kept in a
 * field, along with two semicolon-separated dumps of the source and destination, for the caller to
 * read.
 */
package com.fentavik.grocery.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.fentavik.grocery.models.AisleModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.DatabaseGuest;
import com.fentavik.grocery.models.HistoryItemModel;
import com.fentavik.grocery.models.ItemModel;
import com.fentavik.grocery.models.ListLinkModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.OptionsModel;
import com.fentavik.grocery.models.PreferencesModel;
import com.fentavik.grocery.models.ProductModel;
import com.fentavik.grocery.models.ReceiptModel;
import com.fentavik.grocery.models.UnitsModel;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.lib.MightyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AbsMigrator extends DatabaseGuest {
	/**
	 * One source cursor per model, filled by readAllTables; being a HashMap, verification visits
	 * tables in no fixed order.
	 */
	protected HashMap<BaseModel, Cursor> _cursors = new HashMap<>();
	/**
	 * Filled in the constructor; every table operation loops over this list.
	 */
	protected ArrayList<BaseModel> _models = new ArrayList<>();

	private String _errorMessage = "";
	private String _errorDump1 = "";
	private String _errorDump2 = "";
	/**
	 * Used both to sort the source query and to query the destination, so rows line up by position
	 * in verifyAllTables.
	 */
	public String _keyField = "_id";

    public AbsMigrator() {
		_models.add(new ListModel());
		_models.add(new ListLinkModel());
		_models.add(new ItemModel());
		_models.add(new ProductModel());
		_models.add(new ReceiptModel());
		_models.add(new HistoryItemModel());
		_models.add(new AisleModel());
		_models.add(new UnitsModel());
		_models.add(new OptionsModel());
		_models.add(new PreferencesModel());
	}

	public void readAllTables() throws Exception {
		for (BaseModel model : _models) {
			Cursor c = readTable(model);
			// A null cursor aborts the whole read; cursors already stored stay in _cursors.
			if (c == null) {
				throw new Exception("Cursor is null for table: " + model.getTableName() + 
						", uri: " + getModelUri(model));
			}
			_cursors.put(model, c);
		}
	}
	
	public void truncateAllTables() {
		// beforeRestoreValues runs for all models inside one transaction, marked successful only
		// after every call returns.
		getDestinationDB().beginTransaction();
		for (BaseModel model : _models) {
			model.getBackupRestorer().beforeRestoreValues(getDestinationDB());
		}
  		getDestinationDB().setTransactionSuccessful();
		getDestinationDB().endTransaction();
	}
	
	public void closeAllTables() {
		// Closes the cursors but leaves them in _cursors, so getTableCount still counts them.
		for (Map.Entry<BaseModel, Cursor> e : _cursors.entrySet()) {
			Cursor c = e.getValue();
			c.close();
		}
	}
	
	public int getTableCount() {
		return _cursors.size();
	}
	
	public boolean verifyAllTables() {
		for (Map.Entry<BaseModel, Cursor> e : _cursors.entrySet()) {
			BaseModel model = e.getKey();
			Cursor c1 = e.getValue();
			Cursor c2 = model.queryAllRecords(getDestinationDB(), getKeyField());
			
			MightyLog.d("debug", "----- TEST: Verifying table " + model.getTableName());
			// The count check runs before any row comparison, for example expected 12, actual 11.
			if (c1.getCount() != c2.getCount()) {
				setErrorMessage(String.format("Record count does not match for table %s. Expected: %d. Actual: %d", 
						model.getTableName(), c1.getCount(), c2.getCount()));
				saveDumps(c1, c2);
				c2.close();
				MightyLog.d("debug", getErrorMessage());
				return false;
			}

			while (c2.moveToNext()) {
				// Rows are matched by position, relying on both cursors being sorted by the key
				// field.
				if (!c1.moveToPosition(c2.getPosition())) {
					setErrorMessage(String.format("Records do not match: %s, %d", model.getTableName(), c2.getPosition()));
					saveDumps(c1, c2);
					c2.close();
					MightyLog.d("debug", getErrorMessage());
					return false;
				}
				
				for (int i = 0; i < c1.getColumnCount(); i++) {
					String columnName = c1.getColumnName(i);
					String value1 = DataSet.getField(c1, columnName);
					String value2 = DataSet.getField(c2, columnName);

					// Values match when equal as text, or when one equals the other parsed as a
					// float and printed. For example, "2" and "2.0" match if parseFloat("2") gives
					// 2.0.
					boolean isDifferent = !ignoreFieldDifference(model.getTableName(), columnName, value1, value2, c1, c2) &&
							!(TextUtils.equals(value1, value2) ||
							TextUtils.equals(value1, String.valueOf(FormatHelper.parseFloat(value2))) ||
									TextUtils.equals(value2, String.valueOf(FormatHelper.parseFloat(value1))));
					
					if (isDifferent) {
						// versionName is not compared
						if ("versionName".equals(columnName)) {
							continue;
						}
						
						setErrorMessage(String.format("Values do not match for %s.%s (id:%s/%s). Expected: %s. Actual: %s", 
								model.getTableName(), columnName, 
								DataSet.getField(c1, getKeyField()),
								DataSet.getField(c2, getKeyField()),
								value1, value2));
						saveDumps(c1, c2);
						c2.close();
						MightyLog.d("debug", getErrorMessage());
						return false;
					}
				}
			}
			c2.close();
		}
		return true;
	}

	private void saveDumps(Cursor c1, Cursor c2) {
		_errorDump1 = saveDump(c1);
		_errorDump2 = saveDump(c2);
	}
	
	public String saveDump(Cursor c1) {
		ArrayList<String> rows = new ArrayList<>();
		ArrayList<String> columns = new ArrayList<>();
		for (int i = 0; i < c1.getColumnCount(); i++) {
			columns.add(c1.getColumnName(i));
		}
		rows.add(TextUtils.join(";", columns));

		ArrayList<String> fields = new ArrayList<>();
		// Rewinds so the dump covers every row, however far verification had moved the cursor.
		c1.moveToPosition(-1);
		while (c1.moveToNext()) {
			fields.clear();
			for (int i = 0; i < columns.size(); i++) {
				fields.add(DataSet.getField(c1, columns.get(i)));
			}
			rows.add(TextUtils.join(";", fields));
		}
		
		return TextUtils.join("\n", rows);
	}
	
	protected boolean ignoreFieldDifference(String tableName, String fieldName, String value1, String value2, Cursor c1, Cursor c2) {
		// For preferences only revisionCode is ignored; every other column there is still
		// compared.
		if (tableName.equals("preferences")) {
			return fieldName.equals("revisionCode");
		}

		if (tableName.equals(new ListModel().getTableName())) {
			if (fieldName.equals("revision_code")) {
				long v1 = DataSet.getFieldLong(c1, fieldName);
				long v2 = DataSet.getFieldLong(c2, fieldName);
				// For example, source 5 and destination 7 is ignored, while source 7 and
				// destination 5 is reported.
				return v1 <= v2; // ignore if v1 is <= than v2. v1 is old value, v2 is new.
			}
		}
		
		
		return false;
	}

	public SQLiteDatabase getDestinationDB() {
		return DatabaseHelper.getDB();
	}

	protected Uri getModelUri(BaseModel model) {
		return model.getUri();
	}
	
	protected Cursor readTable(BaseModel model) {
		return readTable(getModelUri(model));
	}
	
	protected Cursor readTable(Uri uri) {
		ContentResolver cr = DatabaseHelper.getContext().getContentResolver();
		// Sorting by the key field gives the row order that verifyAllTables relies on.
		return cr.query(uri, new String[] { "*" }, null, null, getKeyField());
	}

	private String getKeyField() {
		return _keyField;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}

	public String getErrorDump1() {
		return _errorDump1;
	}

	public String getErrorDump2() {
		return _errorDump2;
	}

	public void setErrorMessage(String value) {
		_errorMessage = value;
	}

	public void recreateFullTextIndex() {
		MightyDB.recreateFullTextIndex(getDestinationDB());
	}
}
