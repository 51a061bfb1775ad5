/*
 * Runs incremental sync of aisles and items for one account. Pulling fetches records changed
 * between two cloud revisions and stages them in backup_records through a private BackupManager;
 * restorePulledRecords later applies them with incremental-sync restorers while the revision code
 * is overridden. Pushing collects local changes and tombstones from record_cemetery for a local
 * revision range, sends aisles, then items, passing the cloud revision returned by the aisle push
 * into the item push. _latestCloudRevision, _errorCode and _customizedListsEnum hold the results
 * for callers.
 */
package com.fentavik.sync;

import android.database.Cursor;

import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.models.AccountModel;
import com.fentavik.grocery.models.AisleModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ItemModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.rpc.SyncRemoteCall;
import com.fentavik.grocery.ui.MightyRunnable;
import com.fentavik.lib.MightyLog;

import java.util.HashMap;
import java.util.Map;

public class InstantSyncManager extends SyncManager {

	/**
	 * Stays -1 until a push completes; then it holds the server's revision, or the passed revision
	 * when there was nothing to send.
	 */
	public long _latestCloudRevision = -1;
	
	private BackupManager _backuper = new BackupManager ();
	public String _errorCode;
	public String _customizedListsEnum;
	
	public InstantSyncManager () {
		super();
	}
	
	public InstantSyncManager (String accountUID) {
		this();
		_accountUID = accountUID;
	}
	
	
	/**
	 * Aisles are fetched and staged before items are requested, so a failed item pull returns
	 * false with the aisles already staged.
	 */
	public boolean pullRecordsFromCloud (long prevCloudRevision, long newCloudRevision) {
		AisleModel aisles = new AisleModel ();
		ItemModel items = new ItemModel ();
		
		Map<String, Object> aisleRecords = new HashMap<String, Object> ();
		if (!getRequest().pullAisles(_accountUID, null, aisleRecords, prevCloudRevision, newCloudRevision)) return false;
		_customizedListsEnum = getRequest().getValue(SyncRemoteCall.FIELD_CUSTOMIZED_LISTS_ENUM);
		// Earlier staged rows for the table are cleared so a new pull does not merge with
		// leftovers.
		BackupManager.clearBackupRecords(_backupId, aisles.getTableName());
		_backuper.populateBackupRecords(aisles, aisleRecords);
		MightyLog.d("sync", "Received aisles: " + aisleRecords.size());
		
		Map<String, Object> itemRecords = new HashMap<String, Object> ();
		if (!getRequest().pullItems(_accountUID, null, itemRecords, prevCloudRevision, newCloudRevision)) return false;
		BackupManager.clearBackupRecords(_backupId, items.getTableName());
		_backuper.populateBackupRecords(items, itemRecords);
		MightyLog.d("sync", "Received items: " + itemRecords.size());
		
		return true;
	}
	
	public void restorePulledRecords (String accountUID, long prevLocalRevision, String customizedListsEnum) {
		MightyLog.t("sync", "Restore backup");
		UndoManager.startUndoBatch();
		try {
			// The override with prevLocalRevision lasts only for the two restores and is reset in
			// finally, even if a restorer throws.
			RevisionManager.overrideRevisionCode(prevLocalRevision);
			AisleModel aisles = new AisleModel ();
			_backuper.restoreBackup(aisles.getIncrementalSyncRestorer(accountUID, customizedListsEnum));
			ItemModel items = new ItemModel ();
			_backuper.restoreBackup(items.getIncrementalSyncRestorer(accountUID));
			
		}
		finally {
			RevisionManager.resetRevisionCodeOverride ();
			UndoManager.endUndoBatch();
			MightyLog.t("sync", "Restore backup");
		}
	}
	
	void removeObsoleteCemeteryRecords () {
		// Tombstones older than the lowest cloud revision across all accounts are deleted; with
		// accounts at revisions 40 and 55, rows below 40 go.
		long minCloudRevisionCode = DatabaseHelper.queryLong(
				"SELECT MIN(cloud_revision_code) AS cloud_revision_code" +
				" FROM accounts",
				null,	
				0L);
		DatabaseHelper.getDB().execSQL (
				"DELETE FROM record_cemetery WHERE revision_code < ?",
				new String[] {String.valueOf(minCloudRevisionCode)});
	}
	
	/**
	 * Collects local changes inside an undo batch ended with endUndoBatchLikeItNeverHappened, then
	 * pushes. runIfThereAreChanges runs only when at least one side has records, before any
	 * network call; a failed push stores the error code and returns false without updating
	 * _latestCloudRevision.
	 */
	boolean pushInstantly(long prevLocalRevision, long newLocalRevision, long newCloudRevision, Runnable runIfThereAreChanges) {
		UndoManager.startUndoBatch(false);
		
		BaseModel aisles;
		BaseModel items;
		Cursor deletedAisles;
		Cursor deletedItems;
		Map<String, Map<String, Object>> aisleRecords;
		Map<String, Map<String, Object>> itemRecords;
		
		try {
			MightyLog.d("sync", "Query local changes for account = " + _accountUID + ", prevLocalRevision = " + prevLocalRevision + ", newLocalRevision = " + newLocalRevision + ", newCloudRevision = " +  newCloudRevision);
			removeObsoleteCemeteryRecords();
			// UIDs are ensured before aisle changes are queried.
			AisleModel.ensureAllRecordsHaveUIDs ();

			// Collect aisles
			aisles = new AisleModel ().openChangesForInstantSync(
					prevLocalRevision, newLocalRevision, _accountUID);
			deletedAisles = queryDeletedRecords (
					new AisleModel ().getTableName(), prevLocalRevision, newLocalRevision, _accountUID);
			aisleRecords = prepareModelForSync(aisles, deletedAisles);
			MightyLog.d("sync", "Sending aisles: " + aisleRecords.size() + ", new: " + aisles.getCount());
			
			// Collect items
			items = new ItemModel ().openListForInstantSync (
					prevLocalRevision, newLocalRevision, _accountUID);
			deletedItems = queryDeletedRecords (
					new ItemModel ().getTableName(), prevLocalRevision, newLocalRevision, _accountUID);
			itemRecords = prepareModelForSync(items, deletedItems);
			MightyLog.d("sync", "Sending items: " + itemRecords.size() + ", new: " + items.getCount());
		}
		finally {
			UndoManager.endUndoBatchLikeItNeverHappened();
		}
		
		boolean committingAisles = aisleRecords.size() > 0;
		boolean committingItems = itemRecords.size() > 0;
		boolean result = true;
		if (committingAisles || committingItems) {
			if (runIfThereAreChanges != null) {
				runIfThereAreChanges.run();
			}
			
			if (committingAisles) {
				// Send data up to cloud
				String customizedListsEnum = ListModel.enumCustomizedLists(_accountUID);
				if (!getRequest().pushAisles(_accountUID, null, customizedListsEnum, aisleRecords, newCloudRevision)) {
					_errorCode = getRequest().getErrorCode ();
					return false;
				}
			}

			// When both are sent, items use the revision returned by the aisle push: passed 10,
			// aisle push returns 11, items are pushed with 11.
			if (committingAisles && committingItems) {
				newCloudRevision = getRequest().getRevisionCode();
				MightyLog.d("debug", "Cloud Revision: " + newCloudRevision);
			}
			
			if (committingItems) {
				if (!getRequest().pushItems(_accountUID, null, itemRecords, newCloudRevision)) {
					_errorCode = getRequest().getErrorCode ();	
					return false;
				}
			}
			
			result = true;
			_latestCloudRevision = getRequest().getRevisionCode();
			MightyLog.d("debug", "Result = " + result + ", latestCloudRevision = " + _latestCloudRevision);
		} else {
			_latestCloudRevision = newCloudRevision;
		}

		return result;
	}
	
	private Cursor queryDeletedRecords (String tableName, long prevRevision, long newRevision, String accountUID) {
		// Revision range excludes prev and includes new: prev 5 and new 8 select revisions 6, 7
		// and 8. Rows marked 'any' match every account.
		return getDB().rawQuery(
			"SELECT _id, uid, 1 AS is_deleted" + 
			" FROM record_cemetery" + 
			" WHERE table_name = ?" + 
			"   AND revision_code > ?" +
			" AND revision_code <= ?" +
			"   AND (account_uid = ? OR account_uid = 'any')",
			new String[] {tableName, String.valueOf(prevRevision), String.valueOf(newRevision), accountUID});
	}
	
	public static class RegisterDeviceRunnable extends MightyRunnable {

		private String _registrationId;
		private String _operation;
		
		public RegisterDeviceRunnable(String registrationId, String operation) {
			_registrationId = registrationId;
			_operation = operation;
		}

		@Override
		protected void execute() {
			MightyLog.d("debug", "Register device: " + _operation);
			AccountModel accounts = new AccountModel ();
			accounts.openAll ();
			while (accounts.moveToNext()) {
				// Removal applies to every account, registration only to active ones
				if (_operation.equals (SyncRemoteCall.DEVICE_REMOVE) || accounts.isActive ()) {
					String accountUID = accounts.getUID();
					SyncRemoteCall request = new SyncRemoteCall();
					_result = request.registerDevice (accountUID, _registrationId, _operation);
					if (!_result) break;
				}
			}
			accounts.close();
		}
	}
}
