/*
 * Lists all AccountModel records. Adding, creating and deleting accounts go through sync prompts
 * and runnables instead of the base editors. Each of them refreshes the listing when its callback
 * runs.
 */
package com.fentavik.grocery.activities;

import android.view.View;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AccountModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.sync.SyncManager;

/**
 * The cloud accounts on this device. Adding logs in to an account on the server; the menu creates
 * one there.
 */
public class AccountsActivity extends AbsListingActivity
{
	@Override
	protected BaseModel onCreateModel()
	{
		return new AccountModel();
	}

	@Override
	protected void onOpenModel(BaseModel model)
	{
		model.openAll();
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_accounts;
	}

	@Override
	public String getHelpLinkText()
	{
		return "accounts";
	}

	@Override
	public void onAddRecordClick(View view)
	{
		// A login prompt replaces the base's name editor, and the listing is refreshed once an
		// account has logged in.
		new SyncManager.SyncLoginPrompt()
		{
			@Override
			protected void afterLoggedInAccount(long accountId, String accountUID)
			{
				refresh();
			}
		}.show(this);
	}

	@Override
	protected int getOptionsMenuResId()
	{
		return R.menu.accounts_menu;
	}

	@Override
	protected boolean onMenuCommand(int itemId)
	{
		if (itemId != R.id.MenuItemCreateAccount)
		{
			return false;
		}
		SimpleTextEditor editor = new SimpleTextEditor(this)
		{
			public void onSaveNewValue(String name)
			{
				// The entered name becomes the new account's name. super.postExecute runs before
				// the refresh so its own handling of the result is kept.
				new AccountModel.AccountCreateRunnable(name)
				{
					@Override
					protected void postExecute()
					{
						super.postExecute();
						refresh();
					}
				}.runInUI(AccountsActivity.this);
			}
		};
		editor._titleResId = R.string.command_create_account;
		editor.run();
		return true;
	}

	@Override
	protected void onDeleteRecord(long id)
	{
		// The id is not used: onDeleteClick and onContextItemSelected have already moved _model
		// onto the row's record.
		new SyncManager.SyncDeleteAccountUI(this, (AccountModel) _model).onDelete(new Runnable()
		{
			public void run()
			{
				refresh();
			}
		});
	}
}
