package com.fentavik.grocery.models;

import android.content.ContentValues;

import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.rpc.SyncRemoteCall;

/**
 * Cloud accounts this device knows: the server's account uid, login, name, email, the passwords
 * sent with updates, whether this device owns the account (only one owner here; aisles are pushed
 * only for it) or is a guest, whether it takes part in instant sync, and the local and cloud
 * revision codes of its last sync.
 */
public class AccountModel extends BaseModel {
	static final String TABLE_NAME = "accounts";

	public static final String LOGIN = "login";
	public static final String EMAIL = "email";
	public static final String PASSWORD = "password";
	public static final String GUEST_PASSWORD = "guest_password";
	public static final String IS_OWNER = "is_owner";
	public static final String IS_ACTIVE = "is_active";
	public static final String LOCAL_REVISION_CODE = "local_revision_code";
	public static final String CLOUD_REVISION_CODE = "cloud_revision_code";

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected void onBeforeInsert(ContentValues values) {
		super.onBeforeInsert(values);
		ensureFieldValue(values, IS_ACTIVE, 1L);
	}

	public boolean isOwner() {
		return getFieldLong(IS_OWNER) == 1;
	}

	public boolean isActive() {
		return getFieldLong(IS_ACTIVE) == 1;
	}

	public long getLocalRevisionCode() {
		return getFieldLong(LOCAL_REVISION_CODE);
	}

	public long getCloudRevisionCode() {
		return getFieldLong(CLOUD_REVISION_CODE);
	}

	public void setCloudRevisionCode(long revisionCode) {
		setCloudRevisionCode(getUID(), revisionCode);
	}

	public static boolean existsOwnerAccount() {
		return count(IS_OWNER + " = 1", null) > 0;
	}

	public static boolean isOwnerAccount(String accountUID) {
		return count(IS_OWNER + " = 1 AND " + UID + " = ?", new String[] { accountUID }) > 0;
	}

	public static boolean isThereAnActiveAccount() {
		return count(IS_ACTIVE + " = 1", null) > 0;
	}

	public static void setCloudRevisionCode(String accountUID, long revisionCode) {
		setRevisionCode(accountUID, CLOUD_REVISION_CODE, revisionCode);
	}

	public static void setLocalRevisionCode(String accountUID, long revisionCode) {
		setRevisionCode(accountUID, LOCAL_REVISION_CODE, revisionCode);
	}

	private static long count(String where, String[] args) {
		return DatabaseHelper.queryLong("SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + where, args, 0L);
	}

	private static void setRevisionCode(String accountUID, String field, long revisionCode) {
		ContentValues values = new ContentValues();
		values.put(field, revisionCode);
		DatabaseHelper.getDB().update(TABLE_NAME, values, UID + " = ?", new String[] { accountUID });
	}

	/** Unsyncs the account's lists and deletes its record here; the server keeps the account. */
	public static void deleteLocally(long accountId) {
		String accountUID = new AccountModel().getUIDFromId(accountId);
		UndoManager.startUndoBatch();
		try {
			ListModel lists = new ListModel();
			lists.openForAccount(accountUID);
			while (lists.moveToNext()) {
				lists.unsync();
			}
			lists.close();
			new AccountModel().delete(accountId);
		} finally {
			UndoManager.endUndoBatch();
		}
	}

	public static class AccountLoginRunnable extends SyncRemoteCall.SyncMightyRunnable {
		protected String _login, _password;

		public AccountLoginRunnable(String login, String password) {
			_titleResId = R.string.msg_logging_in;
			_errorResId = R.string.msg_error_logging_in;
			_login = login;
			_password = password;
		}

		@Override
		protected void execute() {
			_result = getRemoteCall().login(_login, _password);
		}
	}

	/** Deletes the account on the server and, once that succeeded, here too; then runAfterDelete. */
	public static class AccountDeleteFromCloudRunnable extends SyncRemoteCall.SyncMightyRunnable {
		public Runnable runAfterDelete;
		protected long _accountId;

		public AccountDeleteFromCloudRunnable(long accountId) {
			_titleResId = R.string.msg_deleting_account;
			_successResId = R.string.msg_account_deleted;
			_errorResId = R.string.msg_error_deleting_account;
			_accountId = accountId;
		}

		@Override
		protected void execute() {
			_result = getRemoteCall().deleteAccount(new AccountModel().getUIDFromId(_accountId));
		}

		@Override
		protected void postExecute() {
			if (_result) {
				deleteAccountLocally();
			}
			super.postExecute();
			if (_result && runAfterDelete != null) {
				runAfterDelete.run();
			}
		}

		public void deleteAccountLocally() {
			deleteLocally(_accountId);
		}
	}

	/** Creates an account with this name on the server and its record here, owned by this device unless another account is. */
	public static class AccountCreateRunnable extends SyncRemoteCall.SyncMightyRunnable {
		protected String _name;
		protected long _accountId;

		public AccountCreateRunnable(String name) {
			_titleResId = R.string.msg_creating_account;
			_errorResId = R.string.msg_error_creating_account;
			_name = name;
		}

		@Override
		protected void execute() {
			_result = getRemoteCall().createAccount(_name);
			if (_result) {
				AccountModel model = new AccountModel();
				model.setBackgroundQueries(false);
				model.create();
				model.setField(UID, getRemoteCall().getValue("account_uid"));
				model.setField(LOGIN, _name);
				model.setName(_name);
				model.setField(IS_OWNER, existsOwnerAccount() ? 0L : 1L);
				model.setField(CLOUD_REVISION_CODE, getRemoteCall().getRevisionCode());
				model.commit();
				_accountId = model.getId();
				model.close();
			}
		}
	}

	/** Sends the account record's login name, email and passwords to the server; empty ones are cleared there. */
	public static class AccountUpdateRunnable extends SyncRemoteCall.SyncMightyRunnable {
		protected long _accountId;

		public AccountUpdateRunnable(long accountId) {
			_titleResId = R.string.msg_updating_account;
			_successResId = R.string.msg_account_updated;
			_errorResId = R.string.msg_error_updating_account;
			_accountId = accountId;
		}

		@Override
		protected void execute() {
			AccountModel a = new AccountModel();
			a.open(_accountId);
			_result = a.isValidRecord() && getRemoteCall().updateAccount(a.getUID(), a.getField(EMAIL), a.getName(),
					a.getField(PASSWORD), a.getField(GUEST_PASSWORD));
			a.close();
		}
	}
}
