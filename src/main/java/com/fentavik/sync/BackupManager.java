/*
 * Copies the records of every model in _models (the constructor adds recipe, recipe item and
 * barcode models) into a key-value table, one row per field, tagged with backup id, table name and
 * record id. From that table it rebuilds the model tables, or exchanges it with the cloud through
 * one lazily created SyncRemoteCall. Uploading snapshots locally, opens a remote backup, sends
 * each table in pages of 50, then commits. Downloading fetches each table page by page into the
 * same table and restores from it. The nested runnables run these steps as background tasks with
 * progress and result messages.
 */
package com.fentavik.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.fentavik.grocery.db.AbsMigrator;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AccountModel;
import com.fentavik.grocery.models.BarcodeModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.RecipeItemModel;
import com.fentavik.grocery.models.RecipeModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.rpc.SyncRemoteCall;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.MightyRunnable;
import com.fentavik.lib.MightyLog;

import java.util.HashMap;
import java.util.Map;

public class BackupManager extends AbsMigrator implements MightyRunnable.OnErrorMessageProvider {

	/**
	 * Names of the staging table and its columns; each row holds a single field value of a single
	 * record for one backup id and table.
	 */
	public static final String BACKUP_RECORDS = "backup_records";
	public static final String BACKUP_ID = "backup_id";
	public static final String TABLE_NAME = "table_name";
	public static final String RECORD_ID = "record_id";
	public static final String FIELD_NAME = "field_name";
	public static final String FIELD_VALUE = "field_value";
	
	/**
	 * Filled only by uploadBackup after the server has created the remote backup, so it stays null
	 * if that call fails.
	 */
	protected String _backupUID = null;
	protected SyncRemoteCall _request = null;
	/**
	 * Every local snapshot row is written, read and cleared under this id; setBackupId switches
	 * which snapshot those calls touch.
	 */
	protected long _backupId = 1;
	
	/**
	 * The order of these adds is the order in which tables are backed up, uploaded, downloaded and
	 * restored.
	 */
	public BackupManager () {
		_models.add(new RecipeModel());
		_models.add(new RecipeItemModel());
		_models.add(new BarcodeModel());
	}
	
	public String getBackupUID() {
		return _backupUID;
	}
	
	public void setBackupId(long backupId) {
		_backupId = backupId;
	}
	
	/**
	 * One instance is reused for every remote call, so getErrorMessage reports the failure of the
	 * most recent request.
	 */
	protected SyncRemoteCall getRequest () {
		if (_request == null) {
			_request = new SyncRemoteCall();
		}
		return _request;
	}
	
	public String getErrorMessage() {
		String requestError = getRequest().getErrorMessage();
		// The request's error text wins; the migrator's own message is used only when the request
		// text is null or empty.
		return !TextUtils.isEmpty(requestError) ? requestError : super.getErrorMessage();
	}

	
	public void createBackup () {
		UndoManager.startUndoBatch();
		// The whole table is wiped, rows of every backup id included, before each model is
		// snapshotted again.
		getDB().execSQL("DELETE FROM " + BACKUP_RECORDS + " ");

		// Iterate records of every model
		for (BaseModel model : _models) {
			createBackup (model);
		}
		UndoManager.endUndoBatch();
	}

	/**
	 * Restores every model from the staged rows, then empties the staging table, unsyncs orphaned
	 * lists and rebuilds the full-text index, all inside one undo batch that is closed even when a
	 * step throws.
	 */
	public void restoreBackup () {
		UndoManager.startUndoBatch();
		try {
			for (BaseModel model : _models) {
				restoreBackup(model.getBackupRestorer());
			}
			getDB().execSQL("DELETE FROM " + BACKUP_RECORDS + " ");
			
			// Unsync lists whose accounts got deleted / changed
			AccountModel accounts = new AccountModel();
			ListModel lists = (ListModel) new ListModel().openAll();
			while (lists.moveToNext()) {
				// A list whose account UID matches no account record is unsynced, so it is no
				// longer tied to a missing account.
				if (!accounts.recordExistsUID(lists.getAccountUID())) {
					lists.unsync();
				}
			}
			lists.close();
			
			recreateFullTextIndex ();			
		}
		finally {
			UndoManager.endUndoBatch();
		}
		
		// These run only after a restore that did not throw: cached lists and sync references are
		// dropped because they may describe the replaced data, and undo history is cleared.
		ListModel.clearCache();
		ListModel.clearSyncReferences();
		UndoManager.clearUndo ();
	}

	public void createBackup (BaseModel model) {
		// Only this table's rows under the current backup id are removed first, so calling this
		// twice does not duplicate rows.
		clearBackupRecords(_backupId, model.getTableName ());
		
		Cursor records = model.queryAllRecords (getDB());
		iterateBackupRecords(model, _backupId, records);
		records.close ();		
	}
	
	/**
	 * Writes one staging row per field of each record. For example, a record with _id 7 and three
	 * columns yields three rows sharing table name and record_id 7.
	 */
	protected static void iterateBackupRecords(BaseModel model, long backupId, Cursor records) {
		ContentValues backupRecord = new ContentValues();
		
		// Save data to backup_records table
		records.moveToPosition(-1);
		while (records.moveToNext()) {
			long recId = DataSet.getFieldLong (records, "_id");
			ContentValues recordValues = DataSet.getCursorContentValues(records);
			// The same ContentValues is reused; it is cleared per record, and field name and value
			// are overwritten for each insert.
			backupRecord.clear ();
			backupRecord.put(BACKUP_ID, backupId);
			backupRecord.put(TABLE_NAME, model.getTableName());
			backupRecord.put(RECORD_ID, recId);
			for (Map.Entry<String, Object> v : recordValues.valueSet ()) {					
				String fieldName = v.getKey ();
				String value = (String) v.getValue ();
				backupRecord.put(FIELD_NAME, fieldName);
				backupRecord.put(FIELD_VALUE, value);
				getDB().insert(BACKUP_RECORDS, null, backupRecord);
			}
		}
	}

	/**
	 * Rebuilds one table: field rows for the current backup id are grouped into one ContentValues
	 * per record id, then the restorer's preprocess decides which value sets are written and
	 * restoreFromValues writes each one.
	 */
	public void restoreBackup (BaseModel.BackupRestorer restorer) {
		// Restore the data
		restorer.beforeRestoreValues (getDB());
		
		// Convert list of field records of every item to a regular values-record
		HashMap<String, ContentValues> newRecords =
			new HashMap<String, ContentValues> ();
		ContentValues values;
		Cursor backupRecords = getDB().query(BACKUP_RECORDS, new String[] {"*"},
				BACKUP_ID + " = ? AND " + TABLE_NAME + " = ?",
				new String[] {	String.valueOf(_backupId),
												restorer.model().getTableName()},
				null, null, null);
		while (backupRecords.moveToNext()) {
			String recId = DataSet.getField (backupRecords, RECORD_ID);
			// Grouping example: rows (7, name, Soup) and (7, qty, 2) become one entry "7" holding
			// name=Soup and qty=2.
			if (newRecords.containsKey (recId)) {
				values = newRecords.get (recId);
			} else {
				values = new ContentValues ();
				newRecords.put (recId, values);
			}
			
			String fieldName = DataSet.getField (backupRecords, FIELD_NAME);
			String value = DataSet.getField (backupRecords, FIELD_VALUE);
			values.put (fieldName, value);
		}
		backupRecords.close ();
		
		// Populate the table with backup_records.
		restorer.startRestoring();
												
		for (ContentValues vals : restorer.preprocess (newRecords)) {
			restorer.restoreFromValues(getDB(), vals);
		}
		
		restorer.endRestoring();
	}

	// Sync
	
	public boolean uploadBackup (String accountUID) {
		// One step for the remote backup being created, one per model and one for the commit; with
		// three models the maximum is 5.
		MightyGroceryCommands.setProgressMax(_models.size() + 2);
		
		createBackup ();
		
		// The server must first create the backup and return its backup_uid, which every later
		// page upload and the commit refer to.
		if (!getRequest().createBackup(accountUID)) {
			return false;
		}
		_backupUID = getRequest().getValue("backup_uid");
		MightyGroceryCommands.setProgressIncrementBy (1);
		
		// Iterate each model type
		int index = 0;
		for (BaseModel model : _models) {
			// Caps the loop at 101 models.
			if (index > 100) break; // Overflow protection
			index++;
			MightyLog.d("sync", "Started upload: " + model.getTableName());
			if (!uploadBackup (model, accountUID, _backupUID)) {
				return false;
			}
			MightyLog.d("sync", "Finished upload: " + model.getTableName());
			MightyGroceryCommands.setProgressIncrementBy (1);
		}
		
		// The commit is sent only after every table uploaded; any earlier failure returns false
		// without committing.
		if (!getRequest().commitBackup(accountUID, _backupUID)) {
			return false;
		}
		MightyGroceryCommands.setProgressIncrementBy (1);

		return true;
	}
	
	/**
	 * Sends one table's staged records in pages of at most 50. For example, 120 records go out as
	 * 50, 50, then the remaining 20 after the loop; no records sends nothing and returns true.
	 */
	protected boolean uploadBackup (BaseModel model, String accountUID, String backupUID) {
		int maxPageSize = 50;
		
		Map<String, Map<String, Object>> newRecords = collectBackupRecords (model.getTableName(), _backupId);

		if (newRecords.size() > 0) {
			Map<String, Map<String, Object>> pageRecords = new HashMap<String, Map<String, Object>> ();
			for (String recId : newRecords.keySet()) {
				pageRecords.put(recId, newRecords.get(recId));
				if (pageRecords.size() >= maxPageSize) {
					if (!getRequest().backupRecords(accountUID, backupUID,
							model.getTableName(), pageRecords)) {
						return false;			
					}
					// Cleared after a successful send so the next page starts empty.
					pageRecords.clear();
				}
			}
			if (pageRecords.size() > 0) {
				if (!getRequest().backupRecords(accountUID, backupUID,
						model.getTableName(), pageRecords)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Same grouping as restoreBackup, but into plain maps keyed by record id for the remote call.
	 */
	protected Map<String, Map<String, Object>> collectBackupRecords (String tableName, long backupId) {
		Map<String, Map<String, Object>> newRecords = new HashMap<String, Map<String, Object>> ();
		Map<String, Object> values;
		Cursor backupRecords = getDB().query(BACKUP_RECORDS, new String[] {"*"},
				BACKUP_ID + " = ? AND " + TABLE_NAME + " = ?",
				new String[] {	String.valueOf(backupId),
												tableName},
				null, null, null);
		while (backupRecords.moveToNext()) {
			String recId = DataSet.getField (backupRecords, RECORD_ID);
			if (newRecords.containsKey (recId)) {
				values = newRecords.get (recId);
			} else {
				values = new HashMap<String, Object> ();
				newRecords.put (recId, values);
			}
			
			String fieldName = DataSet.getField (backupRecords, FIELD_NAME);
			String value = DataSet.getField (backupRecords, FIELD_VALUE);
			values.put (fieldName, value);
		}
		backupRecords.close();
		
		return newRecords;
	}

	public boolean downloadBackup (String accountUID, String backupUID) {

		// One step per downloaded model plus two after the local restore, matching getProgressMax
		// in the runnables.
		MightyGroceryCommands.setProgressMax(_models.size() + 2);
		
		// Iterate each model type
		int index = 0;
		for (BaseModel model : _models) {
			if (index > 100) break; // Overflow protection
			index++;
			// Any failed table stops the download before restoreBackup runs, leaving existing
			// tables untouched.
			if (!downloadBackup (model, accountUID, backupUID)) {
				return false;
			}
			MightyGroceryCommands.setProgressIncrementBy (1);
		}
		
		MightyLog.d("sync", "Started restoring");
		restoreBackup();
		MightyLog.d("sync", "Finished restoring");
		MightyGroceryCommands.setProgressIncrementBy (2);
		
		return true;
	}

	/**
	 * Refills one table's staging rows from the cloud: pages are requested from index 0 until a
	 * response carries no records map, or after 1000 pages.
	 */
	private boolean downloadBackup (BaseModel model, String accountUID, String backupUID) {
		MightyLog.d("sync", "Started download: " + model.getTableName());
		clearBackupRecords (_backupId, model.getTableName());
		
		Map<String, Object> records = new HashMap<String, Object> ();

		// Fetch records page by page until the server returns no more
		int index = 0;
		while (index < 1000) { // Overflow protection
			if (!getRequest().downloadBackup (accountUID, backupUID, model.getTableName(), index)) {
				return false;
			}
			
			Map<String, Object> page_records = (Map<String, Object>) getRequest().getObject ("records");
			if (page_records == null) break;
			
			// Pages are merged by record id, so a record that appears on a later page replaces the
			// earlier copy.
			records.putAll(page_records);
			index += 1;
		}
		
		// Convert the data to backup_records format
		populateBackupRecords (model, records);
		
		MightyLog.d("sync", "Finished download: " + model.getTableName());
		
		return true;
	}

	protected void populateBackupRecords (BaseModel model, Map<String, Object> records) {
		// An empty download returns before any transaction is opened.
		if (records.size() == 0) return;
		
		ContentValues values;
		getDestinationDB().beginTransaction();
		for (Map.Entry<String,Object> record : records.entrySet ()) {
			String recId = record.getKey ();
			Map<String, Object> recordValues = (Map<String, Object>) record.getValue ();
			
			values = new ContentValues ();
			values.put(BACKUP_ID, _backupId);
			values.put(RECORD_ID, recId);
			values.put (BackupManager.TABLE_NAME, model.getTableName ());
			
			for (Map.Entry<String, Object> v : recordValues.entrySet ()) {					
				String fieldName = v.getKey ();
				// Every value is stored as its toString text, so numbers arrive as strings in the
				// staging table.
				String value = v.getValue ().toString ();
				values.put(FIELD_NAME, fieldName);
				values.put(FIELD_VALUE, value);
				getDB().insert(BACKUP_RECORDS, null, values);
			}
		}
		getDestinationDB().setTransactionSuccessful ();
		getDestinationDB().endTransaction ();
	}
	
	/**
	 * Static so other sync code can clear one table's staging rows; only rows matching both the
	 * backup id and the table name are deleted.
	 */
	public static void clearBackupRecords (long backupId, String tableName) {
		getDB().execSQL(
			"DELETE FROM " + BACKUP_RECORDS + " WHERE " + BACKUP_ID + " = ? " +
			"\tAND " + TABLE_NAME + " = ? ",
			new String[] {String.valueOf(backupId), tableName});
	}

	// Tasks
	
	public abstract static class AbsBackupMightyRunnable extends SyncManager.AbsBlockInstantSyncRunnable {
		protected BackupManager _backuper;
		/**
		 * The manager is created on first use and registered as error provider, so failures shown
		 * by the task come from getErrorMessage.
		 */
		protected BackupManager getBackuper () {
			if (_backuper == null) {
				_backuper = new BackupManager ();
				setErrorMessageProvider (_backuper);
			}
			return _backuper;
		}
	}
	
	public static class BackupCreateRunnable extends AbsBackupMightyRunnable {
		protected String _accountUID;
		protected String _backupUID;
		
		public BackupCreateRunnable(String accountUID) {
			_titleResId = R.string.msg_creating_backup;
			_successResId = R.string.msg_creating_backup_success;
			_errorResId = R.string.msg_error_creating_backup;
			_toastSuccessMessage = false;
			_accountUID = accountUID;
		}

		@Override
		protected void execute() {
			_result = getBackuper().uploadBackup(_accountUID);
			if (_result) {
				// The backup UID is kept only when the whole upload, commit included, succeeded.
				_backupUID = getBackuper().getBackupUID ();
			}
		}

		@Override
		public boolean isProgressIndeterminate() {
			return false;
		}
		
		@Override
		public int getProgressMax() {
			// A throwaway manager is built just to count its models, giving the same maximum that
			// uploadBackup and downloadBackup set.
			return new BackupManager()._models.size() + 2;
		}
	}
	
	public static class BackupsSelectRunnable extends SyncRemoteCall.SyncMightyRunnable {
		protected String _accountUID;
		protected String _backupUID;
		
		public BackupsSelectRunnable(String accountUID) {
			_titleResId = R.string.msg_pulling_backups_from_cloud;
			_errorResId = R.string.msg_error_pulling_backups_from_cloud;
			_accountUID = accountUID;
		}

		@Override
		protected void execute() {
			_result = getRemoteCall().selectBackups(_accountUID);
			if (_result) {
				// backup_uid is read only when the select request succeeded.
				_backupUID = _request.getValue("backup_uid");
			}
		}
	}

	public static class BackupRestoreRunnable extends AbsBackupMightyRunnable {
		protected String _accountUID;
		protected String _backupUID;
		
		public BackupRestoreRunnable(String accountUID, String backupUID) {
			_titleResId = R.string.msg_restoring_backup;
			_successResId = R.string.msg_restoring_backup_success;
			_errorResId = R.string.msg_error_restoring_backup;
			_toastSuccessMessage = false;
			_accountUID = accountUID;
			_backupUID = backupUID;
		}

		@Override
		protected void execute() {
			// Downloads every table and restores it locally; false means some page request failed
			// or the restore was not reached.
			_result = getBackuper().downloadBackup(_accountUID, _backupUID);
		}

		@Override
		public boolean isProgressIndeterminate() {
			return false;
		}
		
		@Override
		public int getProgressMax() {
			return new BackupManager()._models.size() + 2;
		}
	}
	
	public static class BackupDeleteRunnable extends SyncRemoteCall.SyncMightyRunnable {
		protected String _accountUID;
		protected String _backupUID;
		
		public BackupDeleteRunnable(String accountUID, String backupUID) {
			_titleResId = R.string.msg_deleting_backup;
			_successResId = R.string.msg_deleting_backup_success;
			_errorResId = R.string.msg_error_deleting_backup;
			_accountUID = accountUID;
			_backupUID = backupUID;
		}

		@Override
		protected void execute() {
			// Deletes the backup on the server only; local staging rows are not touched.
			_result = getRemoteCall().deleteBackup(_accountUID, _backupUID);
		}
	}
}
