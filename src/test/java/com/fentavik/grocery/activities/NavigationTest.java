/*
 * Robolectric tests that start the program through its launcher Intent and drive the main
 * shopping-list screen. They cover the seeded database behind the first list, the tab row with its
 * long-press dialogs, the busy animation and the options menu. Helpers find a tab by its text
 * among TabWrapper's direct children, turn the next started Intent into a Class, click a
 * list-dialog entry by its title and run a counting SQL query. The tab test runs under
 * GroceryApplication so background tasks really queue, and settle then waits for that queue.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentavik.grocery.GroceryApplication;
import com.fentavik.grocery.activities.more.HelpActivity;
import com.fentavik.grocery.activities.more.SettingsActivity;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.SettingsWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static com.fentavik.grocery.ScreenTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, the tab row and the shared commands: driven on the launcher screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
	static ShoppingListActivity launch()
	{
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Asserts that the manifest's launcher entry is ShoppingListActivity, so the tests start
		// where a user's tap would.
		assertEquals(ShoppingListActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ShoppingListActivity.class, intent).setup().get();
	}

	static TextView tab(Activity a, String title)
	{
		// Only TabWrapper's direct children are searched, so a tab nested inside a further layout
		// gives null.
		ViewGroup tabs = (ViewGroup) a.findViewById(R.id.TabWrapper);
		for (int i = 0; i < tabs.getChildCount(); i++)
		{
			View v = tabs.getChildAt(i);
			if (v instanceof TextView && title.equals(((TextView) v).getText().toString()))
			{
				return (TextView) v;
			}
		}
		return null;
	}

	static Class<?> next(Activity a)
	{
		return classOf(shadowOf(a).getNextStartedActivity());
	}

	static Class<?> classOf(Intent intent)
	{
		try
		{
			return Class.forName(intent.getComponent().getClassName());
		}
		catch (ClassNotFoundException e)
		{
			// Rethrown as an AssertionError so the test fails without a checked exception passing
			// through the helpers.
			throw new AssertionError(e);
		}
	}

	static long count(String sql)
	{
		return DatabaseHelper.queryLong(sql, null, 0);
	}

	@Test
	public void startOpensCurrentListOnFreshDatabase()
	{
		ShoppingListActivity a = launch();
		assertEquals("Groceries", ((TextView) a.findViewById(R.id.TextViewListName)).getText().toString());
		// The current list id must be the row named Groceries, which ties the shown name to the
		// stored current list.
		assertEquals(ListModel.getCurrentListId(), DatabaseHelper.queryLong("SELECT _id FROM lists WHERE name = 'Groceries'", null, -1));
		assertNotNull(tab(a, "List"));
		assertTrue(count("SELECT COUNT(*) FROM units") > 0);
		assertTrue(count("SELECT COUNT(*) FROM products") > 0);
		assertTrue(count("SELECT COUNT(*) FROM items WHERE list_id = " + ListModel.getFavoritesListId()) > 0);
		// More than two shopping lists exist on a fresh database, so seeding creates at least
		// three.
		assertTrue(count("SELECT COUNT(*) FROM lists WHERE listtype = 'shopping'") > 2);
	}

	@Test
	@Config(application = GroceryApplication.class) // as the program runs: background tasks queue
	public void tabRowOpensScreensSelectsAndConfiguresTabs()
	{
		ShoppingListActivity a = launch();
		tab(a, "Favorites").performClick();
		assertEquals(FavoritesActivity.class, next(a));

		// The home tab starts ShoppingListActivity again even when pressed from that same screen.
		a.findViewById(R.id.TabHome).performClick();
		Intent home = shadowOf(a).getNextStartedActivity();
		assertEquals(ShoppingListActivity.class, classOf(home));

		// long press: the select-tab dialog; its "Configure tabs" entry shows and hides tabs
		assertNull(tab(a, "Search"));
		// Pick is a tab by default and Search is not. The long press on Pick opens the select-tab
		// dialog, and its Configure entry opens a second dialog.
		tab(a, "Pick").performLongClick();
		AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
		clickItem(select, "Configure tabs");
		AlertDialog configure = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(select, configure);
		clickItem(configure, "Search");
		// The configuration string holds tab keys in lower case. The new tab appears in this same
		// activity's row without rebuilding the activity.
		assertTrue(SettingsWrapper.getTabConfiguration().contains("search"));
		assertNotNull(tab(a, "Search"));
		tab(a, "Search").performLongClick();
		// Long-pressing the new tab gives the same select dialog, and its entries also open
		// screens directly, here Units.
		clickItem(ShadowAlertDialog.getLatestAlertDialog(), "Units");
		assertEquals(UnitsActivity.class, next(a));

		// the progress animation runs while a background task is queued
		final CountDownLatch release = new CountDownLatch(1);
		// The task blocks on the latch for up to 10 seconds, so the queue stays non-empty while
		// the main looper runs.
		MightyGroceryCommands.doTaskInBackground("test", new Runnable()
		{
			public void run()
			{
				try
				{
					release.await(10, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
				}
			}
		});
		View homeTab = a.findViewById(R.id.TabHome);
		// Runs main-looper tasks one at a time, at most 20 of them, until the home tab has an
		// animation.
		for (int i = 0; i < 20 && homeTab.getAnimation() == null; i++)
		{
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertNotNull(homeTab.getAnimation());
		// The latch is released before settle so the queue can drain. Otherwise settle would wait
		// its full limit of 1000 × 10 ms, about 10 seconds.
		release.countDown();
		settle();
		homeTab.clearAnimation();
	}

	static void clickItem(AlertDialog dialog, String title)
	{
		for (int i = 0; i < dialog.getListView().getCount(); i++)
		{
			if (title.equals(String.valueOf(dialog.getListView().getItemAtPosition(i))))
			{
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		// Reached only when no entry matched, and names the missing title.
		fail("no item " + title);
	}

	@Test
	public void sharedMenuUndoesSettingsAndHelp()
	{
		ShoppingListActivity a = launch();
		long listId = ListModel.getCurrentListId();
		String items = "SELECT COUNT(*) FROM items WHERE list_id = " + listId;
		// Counting the list's items before and after each step keeps the checks independent of how
		// many items seeding put on the list.
		long before = count(items);

		a.findViewById(R.id.ButtonAddTop).performClick();
		// type fills the dialog that the add button opened and presses its OK button.
		type("Apples");
		assertEquals(before + 1, count(items));

		// Undo must be reported as handled and must take back exactly the one item added.
		assertTrue(shadowOf(a).clickMenuItem(R.id.MenuItemUndo));
		assertEquals(before, count(items));

		shadowOf(a).clickMenuItem(R.id.MenuItemSettings);
		assertEquals(SettingsActivity.class, next(a));
		shadowOf(a).clickMenuItem(R.id.MenuItemHelp);
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(HelpActivity.class, classOf(help));
		// Help opens with the topic of the screen it was called from.
		assertEquals("shopping-list", help.getStringExtra(MightyGroceryCommands.EXTRA_HELP_TOPIC));
	}
}
