/*
 * Checks the rules that sync rests on: paged pulls, revision codes and conflicts, which account
 * records login creates, and deleting an account on the server or only on this device.
 * twoDevicesOnList4 builds the common start: device A pushes list 4 of an account, and device B
 * pulls it and stays in use. onServer reads the server directly through SyncRemoteCall, so the
 * tests can tell what a sync really pushed apart from what the local database shows.
 */
package com.fentavik.sync;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AisleModel;
import com.fentavik.grocery.models.ItemModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.rpc.SyncRemoteCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules sync rests on: pages, revision codes and conflicts, login and account records,
 * deleting an account on the server or only here.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest extends SyncTestBase {

	/** Device A pushes list 4 of a new account, device B pulls it; B is left in use. */
	String twoDevicesOnList4(String account, int items) {
		// Device A logs in, links list 4 and adds the items before the single push.
		login(accounts(), "home", "pw");
		String listUID = SyncJobsTest.syncList4(account, null);
		for (int i = 0; i < items; i++) addItem(4, "Item " + i);
		new SyncManager.ListPushToCloudRunnable(4).run();
		useDevice("B");
		login(accounts(), "home", "pw");
		SyncJobsTest.syncList4(account, listUID);
		// Device B logs in, links its list 4 to the same uid and pulls.
		new SyncManager.ListPullFromCloudRunnable(4, account).run();
		return listUID;
	}

	static boolean onServer(String account, String listUID, String name) {
		Map<String, Object> records = new HashMap<String, Object>();
		// Pulling from revision 0 returns every item record of the list, which is then matched by
		// name.
		assertTrue(new SyncRemoteCall().pullItems(account, listUID, records, 0, 0));
		for (Object r : records.values()) {
			if (name.equals(((Map<?, ?>) r).get("name"))) return true;
		}
		return false;
	}

	@Test
	public void aPullGetsEveryPageOf25() {
		String account = serverAccount("home", "pw");
		twoDevicesOnList4(account, 30);
		// 30 items take two pages of 25, so all 30 arriving shows the second page was fetched.
		assertEquals(30, query("SELECT COUNT(*) FROM items WHERE list_id = 4 AND name LIKE 'Item %'"));
	}

	@Test
	public void aPullRestoresAListsOnlyAisle() {
		String account = serverAccount("home", "pw");
		// IS NOT also matches rows with a NULL uid, so every aisle but the one with OTHER_UID is
		// deleted.
		DatabaseHelper.getDB().execSQL("DELETE FROM aisles WHERE uid IS NOT ?", new Object[] { AisleModel.OTHER_UID });
		AisleModel other = new AisleModel();
		other.open(other.getIdFromUID(AisleModel.OTHER_UID));
		other.setName("Misc");
		other.close();
		twoDevicesOnList4(account, 0);
		// Device B gets the only aisle, renamed to Misc, through the pull.
		assertEquals(1, query("SELECT COUNT(*) FROM aisles WHERE name = 'Misc'"));
	}

	@Test
	public void aNewerCloudRevisionIsPulledBeforePushingAndAStalePushConflicts() {
		String account = serverAccount("home", "pw");
		String listUID = twoDevicesOnList4(account, 1);
		addItem(4, "Bread");
		// Device B pushes Bread, which raises the cloud revision.
		SyncJobsTest.instantSync();

		useDevice("A");
		long eggs = addItem(4, "Eggs");
		long cloudBefore = query("SELECT cloud_revision_code FROM accounts");
		// The first sync from device A pulls Bread and takes the newer cloud revision, but does
		// not push Eggs yet.
		SyncJobsTest.instantSync();
		assertEquals(1, query("SELECT COUNT(*) FROM items WHERE list_id = 4 AND name = 'Bread'"));
		assertTrue(query("SELECT cloud_revision_code FROM accounts") > cloudBefore);
		assertFalse(onServer(account, listUID, "Eggs"));
		// The second sync pushes Eggs.
		SyncJobsTest.instantSync();
		assertTrue(onServer(account, listUID, "Eggs"));

		addItem(4, "Jam");
		InstantSyncManager stale = new InstantSyncManager(account);
		// A manager holding the old cloud revision tries to push Jam and is refused.
		assertFalse(stale.pushInstantly(query("SELECT local_revision_code FROM accounts"),
				RevisionManager.getCurrentRevision(), cloudBefore, null));
		assertEquals("conflict", stale._errorCode);

		// a deletion travels as a record marked deleted
		UndoManager.startUndoBatch();
		// The delete runs inside an undo batch, and the next sync sends it on.
		new ItemModel().delete(eggs);
		UndoManager.endUndoBatch();
		SyncJobsTest.instantSync();
		useDevice("B");
		SyncJobsTest.instantSync();
		assertEquals(1, query("SELECT COUNT(*) FROM items WHERE list_id = 4 AND name = 'Jam'"));
		// Device B gets Jam, and the Eggs record marked deleted removes Eggs there.
		assertEquals(0, query("SELECT COUNT(*) FROM items WHERE list_id = 4 AND name = 'Eggs'"));
	}

	@Test
	public void loginCreatesOneAccountRecordOwnedOnlyWithTheOwnerPasswordAndNoOtherOwner() {
		String home = serverAccount("home", "pw");
		serverAccount("work", "pw2");
		login(accounts(), "home", "wrong");
		assertEquals("Wrong login or password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A failed login leaves no account record.
		assertEquals(0, query("SELECT COUNT(*) FROM accounts"));

		login(accounts(), "home", "pw");
		// Logging in again, even with the name in another case, leaves one owned and active
		// record.
		login(accounts(), "HOME", "pw");
		assertEquals(1, query("SELECT COUNT(*) FROM accounts WHERE uid = ? AND is_owner = 1 AND is_active = 1", home));
		login(accounts(), "work", "pw2");
		// work is logged in with its own owner password, yet it is not made owner while home is.
		assertEquals(0, query("SELECT is_owner FROM accounts WHERE name = 'work'"));

		useDevice("B");
		login(accounts(), "home", "guest");
		// The guest password gives a record that is not the owner.
		assertEquals(0, query("SELECT is_owner FROM accounts WHERE uid = ?", home));
	}

	@Test
	public void anOwnerDeletesTheAccountOnTheServerOrOnlyHere() {
		String account = serverAccount("home", "pw");
		login(accounts(), "home", "pw");
		SyncJobsTest.syncList4(account, null);
		// No keeps the account on the server and removes it here, with its lists unlinked.
		deleteAccount(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, query("SELECT COUNT(*) FROM accounts"));
		assertEquals(0, query("SELECT COUNT(*) FROM lists WHERE account_uid IS NOT NULL"));

		login(accounts(), "home", "pw");
		deleteAccount(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, query("SELECT COUNT(*) FROM accounts"));
		// Yes deletes the account on the server, so logging in with its password fails.
		assertFalse(new SyncRemoteCall().login("home", "pw"));
	}

	void deleteAccount(int answer) {
		// The single account record on this device is the one edited.
		clickMenu(SyncJobsTest.editAccount(query("SELECT _id FROM accounts")), R.id.MenuItemDelete);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Yes", question.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("No", question.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// The chosen button is pressed and the work it posts runs.
		question.getButton(answer).performClick();
		idle();
	}
}
