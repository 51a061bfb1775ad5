/*
 * Shows the server backups of one account in a dialog and acts on the one picked. show() picks the
 * account and fetches its backup records through BackupManager. showBackups sorts them and lists
 * them below a create entry. showBackup offers restore, which is asked about first, or delete.
 * Every server action is a BackupManager runnable started with runInUI on the activity.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;
import com.fentavik.sync.BackupManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * More > Backups: the backups of the account on the server (the owner account, else the first
 * active one), newest first, after a "Create backup" entry; a backup can be restored or deleted.
 */
public class BackupUI {
	protected Activity _activity;

	public BackupUI(Activity activity) {
		_activity = activity;
	}

	public void show() {
		// Active accounts only; is_owner DESC puts an owner first, and among equals the lowest _id
		// wins.
		final String accountUID = DatabaseHelper.queryString(
				"SELECT uid FROM accounts WHERE is_active = 1 ORDER BY is_owner DESC, _id", null, null);
		// With no active account there is nothing to ask the server for, so the user gets a
		// message and no request is made.
		if (TextUtils.isEmpty(accountUID)) {
			MightyGroceryCommands.toastMessage(R.string.msg_backup_needs_account);
			return;
		}
		new BackupManager.BackupsSelectRunnable(accountUID) {
			@SuppressWarnings("unchecked")
			@Override
			protected void postExecute() {
				// _result tells whether the request succeeded; the records map is read from the
				// request's answer only then.
				if (_result) {
					showBackups(accountUID, (Map<String, Object>) _request.getObject("records"));
				} else {
					showErrorMessage();
				}
			}
		}.runInUI(_activity);
	}

	@SuppressWarnings("unchecked")
	protected void showBackups(final String accountUID, Map<String, Object> records) {
		final ArrayList<Map<String, Object>> backups = new ArrayList<Map<String, Object>>();
		// A missing records entry leaves the list empty, so only the create entry is shown.
		if (records != null) {
			for (Object r : records.values()) {
				backups.add((Map<String, Object>) r);
			}
		}
		Collections.sort(backups, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				// Compares the created values as text, b before a, so the larger string comes
				// first; a missing value compares as the text "null".
				return String.valueOf(b.get("created")).compareTo(String.valueOf(a.get("created")));
			}
		});
		// Slot 0 holds the create command, so backup i sits at names[i + 1]; the click handler
		// undoes this shift with which - 1.
		final String[] names = new String[backups.size() + 1];
		names[0] = _activity.getString(R.string.command_create_backup);
		for (int i = 0; i < backups.size(); i++) {
			names[i + 1] = String.valueOf(backups.get(i).get("created"));
		}
		new AlertDialog.Builder(_activity)
			.setTitle(R.string.title_backups)
			.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						new BackupManager.BackupCreateRunnable(accountUID).runInUI(_activity);
					} else {
						showBackup(accountUID, (String) backups.get(which - 1).get("backup_uid"), names[which]);
					}
				}
			})
			.show();
	}

	protected void showBackup(final String accountUID, final String backupUID, String name) {
		new AlertDialog.Builder(_activity)
			.setTitle(name)
			.setItems(new String[] { _activity.getString(R.string.command_restore_backup),
					_activity.getString(R.string.command_delete_backup) }, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Restore replaces data, so it runs only after a yes; delete at the other
					// entry is started without a question.
					if (which == 0) {
						MightyGroceryCommands.showUserYesNoQuestion(_activity, R.string.msg_q_restore_backup, R.string.command_restore_backup,
								new Runnable() {
									@Override
									public void run() {
										new BackupManager.BackupRestoreRunnable(accountUID, backupUID).runInUI(_activity);
									}
								}, null);
					} else {
						new BackupManager.BackupDeleteRunnable(accountUID, backupUID).runInUI(_activity);
					}
				}
			})
			.show();
	}
}
