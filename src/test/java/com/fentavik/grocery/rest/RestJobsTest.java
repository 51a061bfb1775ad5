/*
 * Checks work outside the lists: the upgrade row, the help page, the home-screen widget's
 * unchecked count and the copy of data from the Lite edition. Screens are reached from the
 * launched shopping list through the More tab, where moreRow taps a row found by its text.
 * Migration runs against LiteProvider, a content provider registered under the Lite authority. It
 * serves tables from a copy of the program's own database, plus one settings row. The tests set
 * its static fields before calling MigrateData, whose answers depend on the version code in that
 * row.
 */
package com.fentavik.grocery.rest;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavik.grocery.GroceryApplication;
import com.fentavik.grocery.activities.ShoppingListActivity;
import com.fentavik.grocery.activities.more.HelpActivity;
import com.fentavik.grocery.activities.more.MoreActivity;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.MigrateData;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.ui.MightyWidgetProvider;
import com.fentavik.grocery.ui.SettingsWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static com.fentavik.grocery.ScreenTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upgrade row, help, the widget, migration from the Lite edition.
 */
@RunWith(RobolectricTestRunner.class)
public class RestJobsTest
{
	/** From the start, the "More" tab, then the row with the title is tapped. */
	static MoreActivity moreRow(String title)
	{
		ShoppingListActivity a = launch();
		ViewGroup tabs = (ViewGroup) a.findViewById(R.id.TabWrapper);
		// Each tab whose text is More gets clicked; the loop does not stop at the first.
		for (int i = 0; i < tabs.getChildCount(); i++)
		{
			if ("More".equals(((TextView) tabs.getChildAt(i)).getText().toString()))
			{
				tabs.getChildAt(i).performClick();
			}
		}
		// The tab click only records the intent, and the More screen is built from it.
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		ListView list = more.getListView();
		for (int i = 0; i < list.getCount(); i++)
		{
			// Rows are matched by the string form of their list item.
			if (title.equals(String.valueOf(list.getItemAtPosition(i))))
			{
				shadowOf(list).performItemClick(i);
				return more;
			}
		}
		throw new AssertionError("no row " + title);
	}

	@Test
	public void upgradeRowAnswersUnpaid()
	{
		MoreActivity more = moreRow("Upgrade");
		// No screen is started; the row answers with a dialog instead.
		assertNull(shadowOf(more).getNextStartedActivity());
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The upgrade is not paid.", shadowOf(answer).getMessage().toString());
	}

	@Test
	public void helpShowsTheScreensTopicPage()
	{
		MoreActivity more = moreRow("Help");
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(more).getNextStartedActivity()).setup().get();
		WebView page = (WebView) help.findViewById(R.id.HelpWebView);
		// The help screen loads the topic page of the screen it was opened from, here the More
		// screen.
		assertEquals("http://www.listmaker.example/shopping-list-app-users-guide/more", shadowOf(page).getLastLoadedUrl());
	}

	static void addItem(ShoppingListActivity a, String name)
	{
		a.findViewById(R.id.ButtonAddTop).performClick();
		type(name);
	}

	@Test
	@Config(application = GroceryApplication.class) // as the program runs: ListModel stores the count
	public void widgetShowsUncheckedItemsCount()
	{
		ShoppingListActivity a = launch();
		addItem(a, "Apples");
		// settle() lets pending work finish, so the stored unchecked count is up to date before it
		// is read.
		settle();
		assertEquals("1", SettingsWrapper.getSettingString(SettingsWrapper.KEY_UNREAD_ITEMS, null));

		// placed on the home screen: the system's update broadcast shows the stored count
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(a.getPackageName());
		// The update broadcast has to resolve to MightyWidgetProvider for this package, or the
		// widget would never be asked to draw.
		assertEquals(MightyWidgetProvider.class.getName(), a.getPackageManager().queryBroadcastReceivers(update, 0).get(0).activityInfo.name);
		AppWidgetManager manager = AppWidgetManager.getInstance(a);
		// Creating the widget runs its update, which shows the stored count of 1.
		int id = shadowOf(manager).createWidget(MightyWidgetProvider.class, R.layout.widget);
		assertEquals("1 unchecked", ((TextView) shadowOf(manager).getViewFor(id)).getText().toString());

		addItem(a, "Pears");
		settle();
		assertEquals("2 unchecked", ((TextView) shadowOf(manager).getViewFor(id)).getText().toString());

		// a tap checks Apples
		ListView lv = a.getListView();
		int pos = rows(a).indexOf("Apples");
		// A tap carrying the row's adapter id checks Apples, leaving Pears as the only unchecked
		// item.
		lv.performItemClick(row(a, pos), pos, lv.getAdapter().getItemId(pos));
		settle();
		assertEquals("1 unchecked", ((TextView) shadowOf(manager).getViewFor(id)).getText().toString());
	}

	/** The Lite edition's provider: its own database, and its settings as one row. */
	public static class LiteProvider extends ContentProvider
	{
		/**
		 * Static so the test can fill them before the provider, which Robolectric creates, is
		 * queried.
		 */
		static SQLiteDatabase _db;
		static long _versionCode;

		public boolean onCreate()
		{
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String where, String[] args, String order)
		{
			// The first path segment names the table, and any table other than preferences is read
			// from _db with the given selection and order.
			String table = uri.getPathSegments().get(0);
			if (!"preferences".equals(table))
			{
				return _db.query(table, projection, where, args, null, null, order);
			}
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "versionCode", "versionName", "country" });
			// A single row whose versionCode comes from _versionCode; the version and country
			// checks below read it.
			c.addRow(new Object[] { 1, _versionCode, "1.9 Lite", "FI" });
			return c;
		}

		public String getType(Uri uri)
		{
			return null;
		}

		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		public int delete(Uri uri, String where, String[] args)
		{
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args)
		{
			return 0;
		}
	}

	static SQLiteDatabase liteDatabase()
	{
		File file = RuntimeEnvironment.getApplication().getDatabasePath("lite.db");
		// VACUUM INTO writes a copy of the program's database to lite.db, so the Lite tables have
		// the same columns, starting with whatever rows the program holds at that point.
		DatabaseHelper.getDB().execSQL("VACUUM INTO ?", new Object[] { file.getPath() });
		LiteProvider._db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Registering under the Lite authority is what makes the Lite edition visible; before this
		// call isLiteInstalled is false.
		Robolectric.setupContentProvider(LiteProvider.class, BaseModel.AUTHORITY_LITE);
		return LiteProvider._db;
	}

	@Test
	public void migrationCopiesEveryLiteTable() throws Exception
	{
		launch();
		MigrateData migrate = new MigrateData();
		assertFalse(migrate.isLiteInstalled());
		SQLiteDatabase lite = liteDatabase();
		LiteProvider._versionCode = 150;
		lite.execSQL("INSERT INTO lists (name) VALUES ('Cabin trip')");
		// last_insert_rowid() ties the item to the list inserted just before.
		lite.execSQL("INSERT INTO items (list_id, name, fullname) VALUES (last_insert_rowid(), 'Rye bread', 'Rye bread')");
		lite.execSQL("INSERT INTO products (name, fullname) VALUES ('Smoked tofu', 'Smoked tofu')");

		final ArrayList<String> status = new ArrayList<String>();
		migrate.setMigrateStatusListener(new MigrateData.OnMigrateStatusListener()
		{
			public void onMigrateStatusChanged(String s)
			{
				status.add(s);
			}
		});
		migrate.migrateAllTables();
		// Statuses arrive in order: a start message, then progress in percent, and finalizing as
		// the last one.
		assertEquals("Copy starting", status.get(0));
		assertEquals("Copying data: 1%", status.get(1));
		assertEquals("Copy finalizing", status.get(status.size() - 1));

		assertEquals(1, DatabaseHelper.queryLong("SELECT COUNT(*) FROM items I JOIN lists L ON L._id = I.list_id WHERE L.name = 'Cabin trip'", null, 0));
		// The product is found through the full-text table by one word of its name, so the copy
		// fills products_ft as well.
		assertEquals(1, DatabaseHelper.queryLong("SELECT COUNT(*) FROM products_ft WHERE products_ft MATCH 'tofu'", null, 0));
		// The country comes from the preferences row that LiteProvider serves.
		assertEquals("FI", SettingsWrapper.getSettingString(SettingsWrapper.KEY_COUNTRY, null));
		// The copy is read, verified and closed in that order; a failed check shows the
		// migration's error message.
		migrate.readAllTables();
		assertTrue(migrate.getErrorMessage(), migrate.verifyAllTables());
		migrate.closeAllTables();
	}

	@Test
	public void liteIsInstalledFromVersion18AndObsoleteUnlessSameVersion()
	{
		liteDatabase();
		MigrateData migrate = new MigrateData();
		// Worked cases: 17 is neither installed nor obsolete, 149 is both, 151 is obsolete, and
		// only 150 is not obsolete, with the version name read from the row.
		LiteProvider._versionCode = 17;
		assertFalse(migrate.isLiteInstalled());
		assertFalse(migrate.isLiteObsolete());
		LiteProvider._versionCode = 149;
		assertTrue(migrate.isLiteInstalled());
		assertTrue(migrate.isLiteObsolete());
		LiteProvider._versionCode = 151;
		assertTrue(migrate.isLiteObsolete());
		LiteProvider._versionCode = 150;
		assertFalse(migrate.isLiteObsolete());
		assertEquals("1.9 Lite", migrate.getLiteVersionName());
	}
}
