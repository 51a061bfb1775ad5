/*
 * Copies grocery lists, with their items and aisles, between the local database and a cloud
 * service through one lazily created SyncRemoteCall, then stores local and cloud revision codes on
 * the account. A push reads the list's metadata and sends it. It then stages aisle and item rows
 * as backup records under `_backupId` and uploads them. A pull downloads aisle and item maps and
 * restores them inside an undo batch. The nested runnables run these calls in the background while
 * holding the instant-sync lock, and step through every involved synced list with progress
 * updates. `_listUID` and `_accountUID` are shared state that each push or pull overwrites, so one
 * SyncManager handles one list at a time.
 */
package com.fentavik.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AccountModel;
import com.fentavik.grocery.models.AisleModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.DatabaseGuest;
import com.fentavik.grocery.models.ItemModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.rpc.SyncRemoteCall;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.MightyRunnable;
import com.fentavik.lib.MightyLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncManager extends DatabaseGuest implements MightyRunnable.OnErrorMessageProvider {
	/**
	 * Reused across calls, so getErrorMessage reports the response of the most recent remote call
	 * made through this manager.
	 */
	protected SyncRemoteCall _request = null;
	/**
	 * Overwritten by each pushList and pullList call, and read afterwards by pushItems and
	 * updateRevisionCodes.
	 */
	public String _listUID = "", _accountUID = "";
	/**
	 * Backup set id under which rows are staged in BackupManager; each table's staged records
	 * under this id are cleared before a new snapshot or pull.
	 */
	long _backupId = 1;
	
	protected SyncRemoteCall getRequest() {
		if(_request == null) {
			_request = new SyncRemoteCall();
		}
		return _request;
	}
	
	@Override
	public String getErrorMessage() {
		return getRequest().getErrorMessage();
	}
	
	/**
	 * Opens the list, makes sure it has UIDs, copies its metadata and closes it before any network
	 * call. A list not marked for sync returns false without contacting the server, which also
	 * stops a batch runnable.
	 */
	public boolean pushList(long mainListId) {
		// make sure the list itself has a UID
		ListModel list = (ListModel)new ListModel().open(mainListId);
		list.ensureUIDs();
		// Requery so the UID that ensureUIDs may have just assigned is visible to getField("uid").
		list.requery();
		_listUID = list.getField("uid");
		_accountUID = list.getAccountUID(); 
		String parentUID = list.getParentUID();  
		String parentsEnum = list.getParentsEnum();
		String childrenEnum = list.getChildrenEnum();
		String name = list.getName();
		String listType = list.getField("listtype");
		long is_system = list.getFieldLong("is_system");
		boolean list_isSync = list.isSync();
		list.close();
		if(!list_isSync) return false;
		
		return pushList(mainListId, _listUID, _accountUID, 
				name, parentUID, parentsEnum, childrenEnum, listType, is_system);
	}
		
	/**
	 * Items are sent only if the server accepted the list metadata; either failure returns false.
	 */
	private boolean pushList(long mainListId, String listUID, String accountUID, 
			String name, String parentUID, String parentsEnum, String childrenEnum, 
			String listType, long is_system) {
		_listUID = listUID;
		_accountUID = accountUID;

		if(!getRequest().pushList(_accountUID,_listUID,name,parentUID,parentsEnum,childrenEnum,listType,is_system)) return false;
		return pushItems(mainListId);
	}
	
	private boolean pushItems(long listId) {
		String accountAisles;
		Map<String, Map<String,Object>> aisleBackupRecords, itemBackupRecords;
		// The UID assignment and snapshotting below run inside an undo batch that is closed in
		// finally, even if preparation throws.
		UndoManager.startUndoBatch();
		try {
			AisleModel.ensureAllRecordsHaveUIDs();
			// Every aisle is snapshotted, not only those of this list; items are limited to
			// listId.
			aisleBackupRecords = prepareModelForSync(new AisleModel().openAllForSync(), null);
			ItemModel itemModel = new ItemModel().openListForSync(listId);
			itemBackupRecords = prepareModelForSync(itemModel, null);
		} finally {
			UndoManager.endUndoBatchLikeItNeverHappened();
		}
		
		// Only owner accounts push aisles, together with the enumeration of customized lists;
		// other accounts push items only.
		if(AccountModel.isOwnerAccount(_accountUID)) {
			accountAisles = ListModel.enumCustomizedLists(_accountUID);
			
			if(!getRequest().pushAisles(_accountUID, _listUID, accountAisles, aisleBackupRecords,0)) {
				return false;
			}
		}
		if(!getRequest().pushItems(_accountUID, _listUID, itemBackupRecords,0)) {
			return false;
		}

		// The cloud revision code comes from the pushItems response, the last call made; the local
		// code is the current database revision.
		long cloud_revision_code = FormatHelper.parseLong(getRequest().getValue("revision_code"));
		long revision_code = RevisionManager.getCurrentRevision();
		updateRevisionCodes(cloud_revision_code, revision_code);
		return true;
	}
	
	/**
	 * Assigns missing UIDs, then replaces any records staged for this table under `_backupId` with
	 * the model's current rows. Rows from the optional deleted cursor are staged too, and the
	 * model and cursor are closed. Returns the staged records for the table. Both callers here
	 * pass null for deleted.
	 */
	protected Map<String, Map<String, Object>> prepareModelForSync(BaseModel model, Cursor deleted) {
		model.ensureUIDs();
		model.requery();
		BackupManager.clearBackupRecords(_backupId, model.getTableName());
		BackupManager.iterateBackupRecords(model, _backupId, model.getCursor());
		if(deleted != null) {
			BackupManager.iterateBackupRecords(model, _backupId, deleted);			
		}
		model.close();
		if(deleted != null) deleted.close();
		
		BackupManager backuper = new BackupManager();
		return backuper.collectBackupRecords(model.getTableName(), _backupId);
	}

	/**
	 * Stores the cloud revision code only when the change check succeeds; on failure the account
	 * keeps its old value.
	 */
	protected boolean pullCloudRevisionCode(String accountUID) {
		if(!getRequest().checkForChanges(accountUID)) return false;
		long cloud_revisionCode = getRequest().getRevisionCode();
		
		AccountModel.setCloudRevisionCode(accountUID, cloud_revisionCode);
		return true;
	}
	
	/**
	 * Reads the list's UID, account and sync flag, returning false for unsynced lists. It then
	 * downloads aisles and items into fresh maps and restores them. Any failed download returns
	 * false before local data is touched.
	 */
	public boolean pullList(long mainListId, boolean setCloudRevisionCode) {
		ListModel list = (ListModel)new ListModel().open(mainListId);
		_listUID = list.getField("uid");
		_accountUID = list.getAccountUID();
		boolean list_isSync = list.isSync();
		list.close();
		if(!list_isSync) return false;
		BackupManager backuper = new BackupManager();
		
		AisleModel aisles = new AisleModel();
		ItemModel items = new ItemModel();
		BackupManager.clearBackupRecords(_backupId, aisles.getTableName());
		
		// Starts empty; whatever it holds after pullAisles is what gets restored.
		Map<String,Object> aisleBackupRecords = new HashMap<String,Object>(); // empty list
		if(!getRequest().pullAisles(_accountUID, _listUID, aisleBackupRecords, 0, 0)) return false;
		// Read straight after pullAisles, while that response is the request's current one.
		String accountAisles = getRequest().getValue(SyncRemoteCall.FIELD_CUSTOMIZED_LISTS_ENUM);

		// backuping items
		BackupManager.clearBackupRecords(_backupId, items.getTableName());
		Map<String,Object> itemBackupRecords = new HashMap<String,Object>(); //empty list
		if(!getRequest().pullItems(_accountUID, _listUID, itemBackupRecords, 0, 0)) return false;
		// Taken from the items response, the last call before the restore.
		long cloud_revision_code = getRequest().getRevisionCode();
		
		// restore aisles and items
		UndoManager.startUndoBatch();
		try {
			// restoring aisles and items
			MightyLog.d("debug", "Restoring aisles: " + aisleBackupRecords.size());
			MightyLog.d("debug", "Restoring items: " + itemBackupRecords.size());
			// Aisles are restored only when the server returned some; the item restore always
			// runs, even with an empty map.
			if(aisleBackupRecords.size() > 0) {
				// process aisles updates
				backuper.populateBackupRecords(aisles, aisleBackupRecords);
				backuper.restoreBackup(aisles.getPullItemsRestorer(mainListId, accountAisles));
			}
			// process items updates
			backuper.populateBackupRecords(items, itemBackupRecords);
			backuper.restoreBackup(items.getPullItemsRestorer(mainListId));			
		} finally {
			UndoManager.endUndoBatch();
		}
		
		// Cloud code is stored only on request: ListPullFromCloudRunnable passes false because it
		// already stored it once through pullCloudRevisionCode.
		AccountModel.setLocalRevisionCode(_accountUID, RevisionManager.getCurrentRevision());
		if(setCloudRevisionCode) {
			AccountModel.setCloudRevisionCode(_accountUID, cloud_revision_code);
		}
		return true;
	}

	protected void updateRevisionCodes(long cloud_revision_code, long revision_code) {
		AccountModel.setLocalRevisionCode(_accountUID, revision_code);
		AccountModel.setCloudRevisionCode(_accountUID, cloud_revision_code);	
	}
	
	/**
	 * Wraps one AccountDeleteFromCloudRunnable per job: server deletion runs through runInUI with
	 * a callback, while local deletion runs synchronously and then calls the callback.
	 */
	public static class SyncDeleteAccountJob {
		private Activity _activity;
		private long _accountId;
		AccountModel.AccountDeleteFromCloudRunnable _runnable;
		
		public SyncDeleteAccountJob(Activity activity, long accountId) {
			super();
			_accountId = accountId;
			_activity = activity;
			_runnable = new AccountModel.AccountDeleteFromCloudRunnable(_accountId);
		}
		public void deleteAccountFromServer(Runnable runAfterDelete) {
			// Set before runInUI so the runnable has the callback when it finishes.
			_runnable.runAfterDelete = runAfterDelete;
			_runnable.runInUI(_activity);
		}
		public void deleteAccountLocally(Runnable runAfterDelete) {
			_runnable.deleteAccountLocally();
			if(runAfterDelete != null) runAfterDelete.run();
		}
	}
	
	public static class SyncDeleteAccountUI {
		private Activity _activity;
		private AccountModel _model;
		
		public SyncDeleteAccountUI(Activity activity, AccountModel model) {
			super();
			_activity = activity;
			_model = model;
		}
		/**
		 * Owners are asked whether to delete the cloud account as well: yes deletes on the server,
		 * no deletes locally only. Non-owner accounts go straight to local deletion without a
		 * question.
		 */
		public void onDelete(final Runnable afterDelete) {
			final SyncDeleteAccountJob deleteJob = new SyncDeleteAccountJob(_activity, _model.getId());
			Runnable yesRunnable = new Runnable() { public void run() { deleteJob.deleteAccountFromServer(afterDelete); } };
			Runnable noRunnable = new Runnable() { public void run() { deleteJob.deleteAccountLocally(afterDelete); } };
			
			if(_model.isOwner()) {
				MightyGroceryCommands.showUserYesNoQuestion(_activity, 
						R.string.msg_q_delete_account_on_cloud, R.string.msg_delete_account, yesRunnable, noRunnable);
			} else {
				noRunnable.run();
			}
		}		
	}
	
	////
	////	INTERNAL CLASSES
	////
	
	public static abstract class AbsSyncMightyRunnable extends AbsBlockInstantSyncRunnable {
		protected SyncManager _syncManager;
		
		/**
		 * Registering the manager as error provider makes the runnable show the error text of the
		 * last remote call.
		 */
		protected SyncManager getSyncManager() {
			if(_syncManager == null) {
				_syncManager = new SyncManager();
				// merge error messages from _syncManager into the runnable
				setErrorMessageProvider(_syncManager);
			}
			return _syncManager;
		}
	}	
	
	public static abstract class AbsBlockInstantSyncRunnable extends MightyRunnable {
		@Override
		protected void executeWrapper() {
			InstantSyncThread.waitForInstantSyncLock();
			try {
				super.executeWrapper();
			} finally {
				InstantSyncThread.unlockInstantSync();			
			}
		}
	}
	
	public static abstract class AbsListPushToPullFromCloudRunnable extends AbsSyncMightyRunnable {
		ArrayList<Long> _listIds;

		/**
		 * Collects the lists involved with mainListId and keeps only those whose own ListModel
		 * reports sync, opening and closing one model per candidate.
		 */
		protected static ArrayList<Long> populateInvolvedLists(final long mainListId) {
			ArrayList<Long> listIds = ListModel.getInvolvedLists(mainListId, new ListModel.OnCursorRecordMatcher() {
				public boolean match(Cursor c) {
					ListModel model = new ListModel();
					model.open(DataSet.getFieldLong(c, "_id"));
					boolean isSync = model.isSync();
					model.close();
					return isSync;
				}
			});
			return listIds;
		}

		@Override
		public boolean isProgressIndeterminate() {
			// A single list shows an indeterminate indicator; getProgressMax is only meaningful
			// when `_listIds` is set, which both subclasses' constructors do.
			return _listIds == null || _listIds.size() <= 1;
		}
		@Override
		public int getProgressMax() {
			return _listIds.size();
		}
		
		@Override
		protected void execute() {
			// Preset to true so an empty list counts as success. The loop stops before the next
			// list once one fails, and progress advances even for null ids.
			_result = true;
			if(_listIds == null || _listIds.size() <= 0) return;

			beforeProcessingLists();
			for(Long listId : _listIds) {
				if(!_result) return;
				if(listId != null) processList(listId);
	    		MightyGroceryCommands.setProgressIncrementBy(1);
			}
		}
		
		protected void beforeProcessingLists() {}
		
		protected abstract void processList(long listId);
	}
	
	public static class ListPushToCloudRunnable extends AbsListPushToPullFromCloudRunnable {
		public ListPushToCloudRunnable(long mainListId) {
			this(populateInvolvedLists(mainListId));
		}
		
		public ListPushToCloudRunnable(List<Long> listIds) {
			_titleResId = R.string.msg_pushing_to_cloud;
			_successResId = R.string.msg_push_successful;
			_errorResId = R.string.msg_push_error;
			// Copies the ids so later changes to the caller's list do not affect the run.
			_listIds = new ArrayList<Long>(listIds);
		}
		
		@Override
		protected void processList(long listId) {
			_result = getSyncManager().pushList(listId);
		}
	}
	
	public static class ListPullFromCloudRunnable extends AbsListPushToPullFromCloudRunnable {
		String _accountUID;

		public ListPullFromCloudRunnable(long mainListId, String accountUID) {
			this(populateInvolvedLists(mainListId), accountUID);
		}
		
		public ListPullFromCloudRunnable(List<Long> listIds, String accountUID) {
			_titleResId = R.string.msg_pulling_from_cloud;
			_successResId = R.string.msg_pull_successful;
			_errorResId = R.string.msg_pull_error;
			_accountUID = accountUID;
			_listIds = new ArrayList<Long>(listIds);
		}
		
		@Override
		protected void beforeProcessingLists() {
			super.beforeProcessingLists();
			// The cloud revision code is fetched once per batch, and its boolean result is ignored
			// here.
			getSyncManager().pullCloudRevisionCode(_accountUID);
		}
		
		@Override
		protected void processList(long listId) {
			_result = getSyncManager().pullList(listId, false);
		}
	}
	
	/**
	 * Fetches the account's cloud lists and converts the returned "records" map into
	 * ListSyncRecord objects sorted by name.
	 */
	public static class ListsSelectRunnable extends SyncRemoteCall.SyncMightyRunnable {
		protected ArrayList<ListSyncRecord> _records = new ArrayList<ListSyncRecord>();
		private HashMap<String,Object> _internalRecords;
		protected String _accountUID;
		
		public ListsSelectRunnable(String accountUID) {
			super();
			_titleResId = R.string.msg_pulling_lists_from_cloud;
			_errorResId = R.string.msg_error_pulling_lists_from_cloud;
			_accountUID = accountUID;
		}
		
		@Override
		protected void execute() {
			_result = getRemoteCall().selectLists(_accountUID);
			if(_result) {
				_internalRecords = (HashMap<String,Object>) getRemoteCall().getObject("records");
				ListSyncRecord.convertRecords(_internalRecords, _records);
			}
		}		
	}
	
	public static class ListSyncRecord {
		public String name, listUID, parentUID, listType;
		public long isSystem;
		
		public ListSyncRecord(String aName, String aUID, String aParentUID, String aListType, long aIsSystem) {
			this.name = aName; this.listUID = aUID; this.parentUID = aParentUID; this.listType = aListType; this.isSystem = aIsSystem;
		}
		
		/**
		 * Appends one record per value of src (each a string map with name, uid, parent_uid,
		 * listtype and is_system), then sorts all of dst case-insensitively by name. Example:
		 * "milk", "Bread", "apple" become apple, Bread, milk. A null src leaves dst unchanged.
		 */
		public static void convertRecords(HashMap<String,Object> src, ArrayList<ListSyncRecord> dst) {
			if(src == null) return;
			for(Object v : src.values()) {
				HashMap<String,String> rec = (HashMap<String,String>)v;
				ListSyncRecord newRec = new ListSyncRecord(rec.get("name"),rec.get("uid"),rec.get("parent_uid"),rec.get("listtype"),
						FormatHelper.parseLong(rec.get("is_system"))); 
				dst.add(newRec);
			}
			
			Collections.sort(dst, new Comparator<ListSyncRecord>() {
				public int compare(ListSyncRecord o1, ListSyncRecord o2) {
					return TextUtils.equals(o1.name, o2.name)? 0 : o1.name.compareToIgnoreCase(o2.name);
				}
			});
		}
	}
	
	/**
	 * Deletes either one list UID or a list of UIDs from the cloud; each constructor sets only one
	 * of the two fields.
	 */
	public static class ListDeleteFromCloudRunnable extends SyncRemoteCall.SyncMightyRunnable {
		protected String _deleteAccountUID, _deleteListUID;
		protected List<String> _deleteListUIDs;
		
		private ListDeleteFromCloudRunnable() {
			_titleResId = R.string.msg_deleting_list_from_cloud;
			_successResId = R.string.msg_cloud_list_delete_successful;
			_errorResId = R.string.msg_cloud_list_delete_error;
		}
		
		public ListDeleteFromCloudRunnable(String accountUID, String listUID) {
			this();
			_deleteAccountUID = accountUID;
			_deleteListUID = listUID;
		}
		
		public ListDeleteFromCloudRunnable(String accountUID, List<String> listUIDs) {
			this();
			_deleteAccountUID = accountUID;
			_deleteListUIDs = new ArrayList<String>(listUIDs);
		}
		
		@Override
		protected void execute() {
			if(!TextUtils.isEmpty(_deleteListUID)) {
				deleteList(_deleteListUID);
			}
			// In multi-list mode `_result` is reset to true and the loop stops at the first failed
			// deletion, advancing progress once per deleted list.
			if(_deleteListUIDs != null) {
				_result = true;
				for(String listUID : _deleteListUIDs) {
					if(!_result) return;
					deleteList(listUID);
					MightyGroceryCommands.setProgressIncrementBy(1);
				}
			}
		}
		
		/**
		 * After the server confirms the deletion, the local list with that UID, if one exists, is
		 * unsynced rather than deleted; on failure nothing local changes.
		 */
		public void deleteList(String deleteListUID) {
			_result = getRemoteCall().deleteList(_deleteAccountUID, deleteListUID);
			if(_result) {
				ListModel model = new ListModel();
				model.openByUID(deleteListUID);
				if(model.isValidRecord()) model.unsync();
				model.close();
			}
		}
		
		@Override
		public boolean isProgressIndeterminate() {
			// Determinate progress only in multi-list mode, where getProgressMax has a list to
			// size.
			return _deleteListUIDs == null;
		}
		@Override
		public int getProgressMax() {
			return _deleteListUIDs.size();
		}		
	}
	
	/**
	 * Shows a login dialog and passes the typed credentials to doLogin. OK sends the typed text
	 * and Cancel sends empty strings. On success the response fields are copied in, and onLoggedIn
	 * finds or creates the local account before calling afterLoggedInAccount.
	 */
	public static abstract class SyncLoginPrompt {
		protected String _login, _password, _accountUID, _name, _email;
		protected boolean _isOwner;
		protected long _revisionCode;
		protected boolean _createAccountRecord = true;
		private HashMap<String,Object> _internalRecords;
		protected ArrayList<ListSyncRecord> _records = new ArrayList<ListSyncRecord>();
		
		protected Activity _activity;

		public void show(Activity activity) {
			_activity = activity;
			
			View layout = LayoutInflater.from(activity).inflate(R.layout.login_prompt, null);
			final EditText editText = (EditText) layout.findViewById(R.id.EditLogin);
			final EditText editPassword = (EditText) layout.findViewById(R.id.EditPassword);
			AlertDialog dlg = new AlertDialog
				.Builder(activity)
				.setTitle(R.string.title_login)
				.setView(layout)
				.setPositiveButton(R.string.title_ok, new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doLogin(editText.getText().toString(), editPassword.getText().toString());
					}
				})
				.setNegativeButton(R.string.title_cancel, new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doLogin("","");
					}
				})
				.create();
			// Preselects the login field's text so typing replaces it.
			editText.selectAll();
			dlg.show();
		}
		
		protected abstract void afterLoggedInAccount(long account_Id, String accountUID);
		
		protected void onStartLogin() {
			AccountModel.AccountLoginRunnable r = new AccountModel.AccountLoginRunnable(_login, _password) {
				protected void postExecute() {
					if(!_result) {
						showErrorMessage();
					} else {
						// Written through SyncLoginPrompt.this because the anonymous runnable has
						// its own `_result` and `_request`.
						SyncLoginPrompt.this._accountUID = _request.getValue("account_uid");
						SyncLoginPrompt.this._login = _request.getValue("login");
						SyncLoginPrompt.this._name = _request.getValue("name");
						SyncLoginPrompt.this._email = _request.getValue("email");
						SyncLoginPrompt.this._isOwner = TextUtils.equals(_request.getValue("is_owner"), "1");
						SyncLoginPrompt.this._revisionCode = 
							FormatHelper.parseLong(_request.getValue("revision_code"));
						SyncLoginPrompt.this._internalRecords = (HashMap<String,Object>) _request.getObject("list_records");
						ListSyncRecord.convertRecords(SyncLoginPrompt.this._internalRecords, SyncLoginPrompt.this._records);
						SyncLoginPrompt.this.onLoggedIn();
					}
				}
			};
			r.runInUI(_activity);
		}

		protected void onLoggedIn() {
			// An empty account UID, for example after Cancel, only shows a toast and never reaches
			// afterLoggedInAccount.
			if(TextUtils.isEmpty(_accountUID)) {
				MightyGroceryCommands.toastMessage(R.string.msg_error_logging_in);
			} else {
				AccountModel model = new AccountModel();
				int rc = model.recordCount("uid = ?", new String[] { _accountUID });
				long account_id;
				// A record is created only when none has this UID and creation is enabled.
				// is_owner is 1 only if the server says owner and no owner account exists locally,
				// so this path never adds a second owner.
				if(rc <= 0 && _createAccountRecord) {
					model.setField("uid", _accountUID);
					model.setField("login", _login);
					model.setName(_name);
					if(!TextUtils.isEmpty(_email)) model.setField("email", _email);
					// determine wheter ther's an account stored with owner = 1
					model.setField("is_owner", _isOwner && !AccountModel.existsOwnerAccount() ? 1 : 0 );
					model.commit();
					account_id = model.getId();
					// Called after commit, once the new record has an id.
					model.setCloudRevisionCode(_revisionCode);
					model.close();
				} else {
					// Known UIDs, or creation turned off, reuse the stored account's id.
					account_id = model.getIdFromUID(_accountUID);
				}

				afterLoggedInAccount(account_id, _accountUID);
			}
		}
		
		public void doLogin(String login, String password) {
			_login = login;
			_password = password;
			onStartLogin();
		}
	}
}
