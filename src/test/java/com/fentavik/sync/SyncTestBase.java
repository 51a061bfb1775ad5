/*
 * Gives each sync test its own sync server and points the app's server setting at it, started
 * before each test and stopped after it. useDevice plays several devices on that one server by
 * moving the database file aside under the current device's name and moving the chosen device's
 * file in; when that device has no file, the restarted program starts a new database. The static
 * helpers act as a user would (login, type, clickItem, clickMenu) and then run the main looper
 * until idle, so dialogs and posted work are done before the next check. query and addItem go to
 * whichever device's database is in place.
 */
package com.fentavik.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fentavik.grocery.activities.AccountsActivity;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.ItemModel;
import com.fentavik.grocery.rpc.SyncRemoteCall;
import com.fentavik.grocery.ui.SettingsWrapper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;

import stub.server.SyncServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets its own sync server stand-in, which the app's server setting points at. Two app
 * databases ("devices") can share it: useDevice switches the database and starts the program again.
 */
public abstract class SyncTestBase {
	protected SyncServer _server;
	private String _device = "A";

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the server take any free port; its URL is read back below.
		_server = SyncServer.start(0);
		SettingsWrapper.setSettingString("server_url", _server.getURL());
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	protected void useDevice(String device) {
		Application app = RuntimeEnvironment.getApplication();
		// The database is closed before its file is renamed.
		DatabaseHelper.getInstance().close();
		File db = app.getDatabasePath(DatabaseHelper.DATABASE_NAME);
		// The file in use is kept under the name of the device leaving.
		assertTrue(db.renameTo(app.getDatabasePath(_device)));
		File other = app.getDatabasePath(device);
		// When the chosen device has no file yet, none is moved in.
		if (other.exists()) assertTrue(other.renameTo(db));
		_device = device;
		// The restarted program opens the database file now in place.
		app.onCreate();
	}

	/** An account on the server with this name, owner password and guest password "guest". */
	protected static String serverAccount(String name, String password) {
		SyncRemoteCall r = new SyncRemoteCall();
		assertTrue(r.createAccount(name));
		// The uid comes from the reply to the create call.
		String uid = r.getValue("account_uid");
		// Sets the name, the given owner password and the guest password.
		assertTrue(r.updateAccount(uid, "", name, password, "guest"));
		return uid;
	}

	protected static AccountsActivity accounts() {
		return Robolectric.buildActivity(AccountsActivity.class).setup().get();
	}

	/** As a user: the Accounts screen's add button, then the login prompt. */
	protected static void login(AccountsActivity a, String login, String password) {
		a.findViewById(R.id.ButtonAddTop).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.EditLogin)).setText(login);
		((EditText) d.findViewById(R.id.EditPassword)).setText(password);
		// OK on the login prompt runs the login; idle lets its result show.
		ok(d);
	}

	protected static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Types into the latest text dialog and presses OK. */
	protected static void type(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The first EditText in the dialog's view tree is used.
		editText(d.getWindow().getDecorView()).setText(text);
		ok(d);
	}

	private static EditText editText(View v) {
		if (v instanceof EditText) return (EditText) v;
		// The search goes depth first, and a view that is not a ViewGroup ends the loop.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = editText(((ViewGroup) v).getChildAt(i));
			if (e != null) return e;
		}
		return null;
	}

	protected static void clickItem(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	protected static void idle() {
		// Runs every task waiting on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static long query(String sql, String... args) {
		// A query that returns no row gives -1.
		return DatabaseHelper.queryLong(sql, args, -1);
	}

	protected static long addItem(long listId, String name) {
		ItemModel items = new ItemModel();
		items.openShoppingList(listId);
		// The model is opened on the list before inserting, and the new row's id is returned.
		long id = items.onSearchInsertItem(name, listId);
		items.close();
		return id;
	}

	protected static void clickMenu(Activity a, int itemId) {
		shadowOf(a).clickMenuItem(itemId);
		idle();
	}
}
