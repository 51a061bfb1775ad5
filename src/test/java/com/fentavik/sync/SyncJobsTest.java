/*
 * Runs accounts, instant sync, backups and push registration end to end under Robolectric, against
 * the sync server that SyncTestBase starts for each test. Two devices on one account are played by
 * switching app databases with useDevice, and the sync work is run synchronously, by calling the
 * sync runnables or the instant sync task's body on the test thread. The scheduled sync test
 * instead runs under GroceryApplication and polls the server until the change appears.
 * editAccount, syncList4 and instantSync are static so that SyncRulesTest reuses them.
 */
package com.fentavik.sync;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.fentavik.grocery.GroceryApplication;
import com.fentavik.grocery.activities.AccountEditActivity;
import com.fentavik.grocery.activities.AccountsActivity;
import com.fentavik.grocery.activities.more.MoreActivity;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AisleModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.RecipeModel;
import com.fentavik.grocery.rpc.SyncRemoteCall;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.google.android.c2dm.C2DMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static org.junit.Assert.*;
import static com.fentavik.grocery.ScreenTestSupport.settle;
import static org.robolectric.Shadows.shadowOf;

/**
 * Accounts, instant sync, backups and push registration from the program's start against the
 * sync server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest extends SyncTestBase {

	static AccountEditActivity editAccount(long id) {
		// The account to edit is passed by its local row id in EXTRA_ID.
		return Robolectric.buildActivity(AccountEditActivity.class,
				new Intent().putExtra(MightyGroceryCommands.EXTRA_ID, id)).setup().get();
	}

	@Test
	public void accountsAreCreatedUpdatedLoggedIntoAndTheirListsPushedPulledAndDeleted() {
		AccountsActivity accounts = accounts();
		// Creating an account asks for a name, which type fills; the device that creates it is the
		// owner.
		clickMenu(accounts, R.id.MenuItemCreateAccount);
		type("family");
		assertEquals(1, accounts.getListView().getCount());
		long account = query("SELECT _id FROM accounts WHERE name = 'family' AND is_owner = 1");

		AccountEditActivity edit = editAccount(account);
		edit.findViewById(R.id.EditPassword).performClick();
		type("secret");
		// The password set here is the one device B logs in with below.
		clickMenu(edit, R.id.MenuItemUpdateAccount);
		assertEquals("Account updated", ShadowToast.getTextOfLatestToast());

		ListModel list = new ListModel();
		// List 4 is opened by its id and linked to the new account before Apples is added and the
		// lists are pushed.
		list.open(4);
		list.syncWith(account);
		list.close();
		addItem(4, "Apples");
		clickMenu(edit, R.id.MenuItemPushLists);
		assertEquals("Push successful", ShadowToast.getTextOfLatestToast());

		// another device logs in with the password set above and pulls the list
		useDevice("B");
		login(accounts(), "family", "secret");
		long accountB = query("SELECT _id FROM accounts WHERE name = 'family' AND is_owner = 1");
		edit = editAccount(accountB);
		clickMenu(edit, R.id.MenuItemCloudLists);
		// The cloud lists dialog shows the single list pushed from device A.
		ListView cloudLists = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(1, cloudLists.getCount());
		assertEquals("Groceries", cloudLists.getItemAtPosition(0));
		clickItem(0);
		// The first tap picks the list and the second takes the first entry of the dialog that
		// follows, which pulls the list here.
		clickItem(0);
		// A pulled list is the one row that has both a list uid and an account uid.
		long pulled = query("SELECT _id FROM lists WHERE uid IS NOT NULL AND account_uid IS NOT NULL");
		assertEquals(1, query("SELECT COUNT(*) FROM items WHERE list_id = ? AND name = 'Apples'", String.valueOf(pulled)));

		clickMenu(edit, R.id.MenuItemCloudLists);
		clickItem(0);
		// The second entry of the same follow-up dialog removes the list: no local list stays
		// linked, and the cloud no longer lists it.
		clickItem(1);
		assertEquals(0, query("SELECT COUNT(*) FROM lists WHERE account_uid IS NOT NULL"));
		clickMenu(edit, R.id.MenuItemCloudLists);
		assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
	}

	/** Links list 4 to the account (with the list's uid on the other device, if given). */
	static String syncList4(String accountUID, String listUID) {
		ListModel list = new ListModel();
		list.open(4);
		// With a list uid given, the list is tied to that uid, so that device B's list 4 matches
		// device A's.
		if (listUID == null) list.syncWith(accountUID); else list.syncWith(accountUID, listUID);
		// The row is reloaded before its uid is read back.
		list.requery();
		String uid = list.getUID();
		list.close();
		return uid;
	}

	static void instantSync() {
		// Runs the task's body at once on the test thread instead of waiting for the thread's
		// timing.
		InstantSyncThread.getInstance()._instantSyncTask.internalRun();
	}

	@Test
	public void instantSyncCarriesChangesToAnotherDeviceOfTheAccount() {
		String account = serverAccount("home", "pw");
		login(accounts(), "home", "pw");
		String listUID = syncList4(account, null);
		new SyncManager.ListPushToCloudRunnable(4).run();
		useDevice("B");
		login(accounts(), "home", "pw");
		syncList4(account, listUID);
		// After the pull, list 4 on both devices shares the same uid and account.
		new SyncManager.ListPullFromCloudRunnable(4, account).run();

		useDevice("A");
		addItem(4, "Milk");
		AisleModel aisle = new AisleModel();
		aisle.open(query("SELECT _id FROM aisles WHERE list_id = 1 AND name = 'Produce'"));
		// Renaming an aisle of list 1 also travels in the sync, as the check on device B shows.
		aisle.setName("Fruit");
		aisle.close();
		// One instant sync from device A pushes both the new item and the aisle rename.
		instantSync();

		useDevice("B");
		// One instant sync on device B pulls both changes.
		instantSync();
		assertEquals(1, query("SELECT COUNT(*) FROM items WHERE list_id = 4 AND name = 'Milk'"));
		assertEquals(1, query("SELECT COUNT(*) FROM aisles WHERE list_id = 1 AND name = 'Fruit'"));
	}

	@Test
	@Config(application = GroceryApplication.class) // as the program runs: the sync thread is started
	public void anAccountsListChangesReachTheServerOnSchedule() throws InterruptedException {
		String account = serverAccount("home", "pw");
		login(accounts(), "home", "pw");
		String listUID = syncList4(account, null);
		addItem(4, "Milk");
		// Polls every 100 ms for up to 200 tries, about 20 seconds, for the sync thread to push
		// Milk on its own schedule.
		for (int i = 0; i < 200 && !SyncRulesTest.onServer(account, listUID, "Milk"); i++) Thread.sleep(100);
		assertTrue(SyncRulesTest.onServer(account, listUID, "Milk"));

		// the program ends: the thread stops, then what it handed to the main thread runs
		InstantSyncThread.getInstance().interrupt();
		InstantSyncThread.getInstance().join();
		settle();
	}

	@Test
	public void backupsFromMoreAreCreatedListedRestoredAndDeleted() {
		serverAccount("home", "pw");
		login(accounts(), "home", "pw");
		RecipeModel recipe = new RecipeModel();
		recipe.create();
		recipe.setName("Pancakes");
		recipe.commit();
		long pancakes = recipe.getId();
		recipe.close();

		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		openBackups(more);
		// Before any backup the dialog has one entry, which creates a backup.
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		clickItem(0);
		assertEquals(more.getString(R.string.msg_creating_backup_success),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// a restore replaces the recipes here with the backup's
		new RecipeModel().delete(pancakes);
		recipe = new RecipeModel();
		recipe.create();
		recipe.setName("Waffles");
		recipe.commit();
		recipe.close();
		openBackups(more);
		// After one backup there are two entries; the taps pick the backup, then its first action,
		// and the confirm runs the restore.
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		clickItem(1);
		clickItem(0);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, query("SELECT COUNT(*) FROM recipes WHERE name = 'Pancakes'"));
		// Pancakes, deleted after the backup, is back, and Waffles, created after it, is gone.
		assertEquals(0, query("SELECT COUNT(*) FROM recipes WHERE name = 'Waffles'"));

		openBackups(more);
		clickItem(1);
		// The backup's second action deletes it, leaving only the create entry.
		clickItem(1);
		openBackups(more);
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
	}

	static void openBackups(MoreActivity more) {
		ListView rows = more.getListView();
		for (int i = 0; i < rows.getCount(); i++) {
			// The Backups row is found by its label, so its position in the More list does not
			// matter.
			if ("Backups".equals(String.valueOf(rows.getItemAtPosition(i)))) shadowOf(rows).performItemClick(i);
		}
		// Runs the work posted to the main thread, such as showing the backups dialog.
		idle();
	}

	@Test
	public void aRegisteredDeviceIsToldOfChangesAndSchedulesInstantSync() {
		String account = serverAccount("home", "pw");
		login(accounts(), "home", "pw");
		C2DMessaging.register(RuntimeEnvironment.getApplication(), "sync-sender@mail.example");
		String registration = SettingsWrapper.getCloudRegistrationId();
		// Registering stores a nonempty registration id in the settings.
		assertFalse(registration.isEmpty());
		// what the sync thread's registration task runs for it
		new InstantSyncManager.RegisterDeviceRunnable(registration, SyncRemoteCall.DEVICE_ADD).run();

		InstantSyncThread.InstantSyncTask task = InstantSyncThread.getInstance()._instantSyncTask;
		// resetTiming clears the recorded trigger intervals, so only the push below can add to
		// them.
		task.resetTiming();
		pushFromAnotherDevice(account);
		idle();
		// An interval of 0 shows the server's notice made the device schedule a sync at once.
		assertTrue(task._triggerIntervals.contains(0L));

		new InstantSyncManager.RegisterDeviceRunnable(registration, SyncRemoteCall.DEVICE_REMOVE).run();
		task.resetTiming();
		pushFromAnotherDevice(account);
		idle();
		// After DEVICE_REMOVE no notice arrives, so no immediate sync is scheduled.
		assertFalse(task._triggerIntervals.contains(0L));
	}

	static void pushFromAnotherDevice(String account) {
		SyncRemoteCall r = new SyncRemoteCall();
		// A different session id makes the server treat this push as coming from another device.
		r.overrideSessionId("another-device");
		HashMap<String, Object> item = new HashMap<String, Object>();
		// nanoTime keeps the item uid different on each call.
		item.put("uid", "item-" + System.nanoTime());
		HashMap<String, Object> records = new HashMap<String, Object>();
		records.put("1", item);
		assertTrue(r.pushItems(account, null, records, 0));
	}
}
