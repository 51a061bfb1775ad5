/*
 * Edits one AccountModel record through five explicitly bound text fields. The menu items start
 * SyncManager and AccountModel runnables through runInUI. For the cloud lists, ListsSelectRunnable
 * fetches the server's lists and its postExecute shows their names. Choosing a name offers pull or
 * delete, and a pull first finds or creates the local list through localListFor.
 */
package com.fentavik.grocery.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;

import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AbsListingModel;
import com.fentavik.grocery.models.AccountModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.sync.SyncManager;

import java.util.ArrayList;

/**
 * An account's name, login, email and passwords, sent to the server by "Update on server".
 * Deleting asks whether to delete it on the server too. The menu pushes the lists synced with the
 * account, and shows the account's lists on the server, to pull one here or delete it there.
 */
public class AccountEditActivity extends AbsEditActivity
{
	@Override
	protected BaseModel onCreateModel()
	{
		return new AccountModel();
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.edit_account;
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_editaccount;
	}

	@Override
	protected boolean onAddBindings(DataSetBinding binding)
	{
		// These explicit bindings let attachEditors give the views text editors. Returning true
		// makes the base fill them with the account's values.
		binding.addBinding(AccountModel._NAME, R.id.EditName);
		binding.addBinding(AccountModel.LOGIN, R.id.EditLogin);
		binding.addBinding(AccountModel.EMAIL, R.id.EditEmail);
		binding.addBinding(AccountModel.PASSWORD, R.id.EditPassword);
		binding.addBinding(AccountModel.GUEST_PASSWORD, R.id.EditGuestPassword);
		return true;
	}

	@Override
	protected void onDeleteRecord()
	{
		// The base's undo-batch delete is replaced by SyncDeleteAccountUI. The screen closes only
		// when that class runs the callback.
		new SyncManager.SyncDeleteAccountUI(this, (AccountModel) _model).onDelete(new Runnable()
		{
			public void run()
			{
				finish();
			}
		});
	}

	@Override
	protected int getOptionsMenuResId()
	{
		return R.menu.account_menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.MenuItemUpdateAccount)
		{
			// The account is identified to the runnable by its local id.
			new AccountModel.AccountUpdateRunnable(_model.getId()).runInUI(this);
		}
		else if (itemId == R.id.MenuItemPushLists)
		{
			// The list ids are gathered on the UI thread, before the runnable is started.
			new SyncManager.ListPushToCloudRunnable(accountListIds()).runInUI(this);
		}
		else if (itemId == R.id.MenuItemCloudLists)
		{
			showCloudLists();
		}
		else
		{
			// Delete and the shared commands go on to the base class.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * The lists here synced with this account.
	 */
	protected ArrayList<Long> accountListIds()
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		ListModel lists = new ListModel();
		// Lists are matched by the account's UID; with no matches the result is an empty list. The
		// cursor is closed after the loop.
		lists.openForAccount(_model.getUID());
		while (lists.moveToNext())
		{
			ids.add(lists.getId());
		}
		lists.close();
		return ids;
	}

	protected void showCloudLists()
	{
		final String accountUID = _model.getUID();
		new SyncManager.ListsSelectRunnable(accountUID)
		{
			@Override
			protected void postExecute()
			{
				// On failure only the error is shown and no dialog opens.
				if (!_result)
				{
					showErrorMessage();
					return;
				}
				// The dialog row number `which` indexes records directly, because names was filled
				// in the same order.
				final ArrayList<SyncManager.ListSyncRecord> records = _records;
				String[] names = new String[records.size()];
				for (int i = 0; i < names.length; i++)
				{
					names[i] = records.get(i).name;
				}
				new AlertDialog.Builder(AccountEditActivity.this)
					.setTitle(R.string.command_cloud_lists)
					.setItems(names, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							onCloudListClick(accountUID, records.get(which));
						}
					})
					.show();
			}
		}.runInUI(this);
	}

	protected void onCloudListClick(final String accountUID, final SyncManager.ListSyncRecord record)
	{
		new AlertDialog.Builder(this)
			.setTitle(record.name)
			.setItems(new String[] { getString(R.string.command_pull_from_cloud), getString(R.string.command_delete_from_cloud) },
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Item 0 is the first entry, pull; item 1 is delete from the cloud.
						if (which == 0)
						{
							// localListFor runs right at the click, so a local list may already be
							// created before the pull starts.
							new SyncManager.ListPullFromCloudRunnable(localListFor(accountUID, record), accountUID).runInUI(AccountEditActivity.this);
						}
						else
						{
							new SyncManager.ListDeleteFromCloudRunnable(accountUID, record.listUID).runInUI(AccountEditActivity.this);
						}
					}
				})
			.show();
	}

	/**
	 * The list here with the cloud list's uid, else a new one with its name and type; synced with
	 * the account.
	 */
	protected long localListFor(String accountUID, SyncManager.ListSyncRecord record)
	{
		ListModel list = new ListModel();
		list.openByUID(record.listUID);
		// When no list here has the cloud list's UID, one is created with its name and type and
		// committed, which gives it an id.
		if (!list.isValidRecord())
		{
			list.create();
			list.setName(record.name);
			list.setField(AbsListingModel.LISTTYPE, record.listType);
			list.commit();
		}
		// Found or new, the list is linked to the account and the cloud list's UID.
		list.syncWith(accountUID, record.listUID);
		long listId = list.getId();
		list.close();
		return listId;
	}
}
