/*
 * Robolectric tests that build the configuration screens and drive them through their views,
 * dialogs and menus, checking the database after each step with the q and qs queries from
 * ScreenTestSupport. Aisles are checked per list, with the shared aisles of the "Any list" choice
 * kept apart from a list's own copy. Units and barcodes go through their edit screens, one dialog
 * per field. Barcodes run against a stub SyncServer on a free loopback port. Settings are checked
 * against SettingsWrapper and against the screens that read them. The helpers lay a list out in
 * full, read one cursor column per row and fake a drag with two touch events.
 */
package com.fentavik.grocery.config;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.fentavik.grocery.activities.AisleEditActivity;
import com.fentavik.grocery.activities.AislesActivity;
import com.fentavik.grocery.activities.BarcodeEditActivity;
import com.fentavik.grocery.activities.BarcodesActivity;
import com.fentavik.grocery.activities.ListOfListsActivity;
import com.fentavik.grocery.activities.ShoppingListActivity;
import com.fentavik.grocery.activities.UnitsActivity;
import com.fentavik.grocery.activities.UnitsEditActivity;
import com.fentavik.grocery.activities.more.SettingsActivity;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.ListTypeModel;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.SettingsWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.SyncServer;

import static org.junit.Assert.*;
import static com.fentavik.grocery.ScreenTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Aisles, units, barcodes and settings from the program's start as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigJobsTest
{
	/**
	 * The standard aisles in display order, which is alphabetical; a list without its own aisles
	 * shows exactly these.
	 */
	static final List<String> COMMON = Arrays.asList("Bakery", "Beverages", "Dairy", "Household", "Meat", "Other", "Produce");

	@Test
	public void aislesOfTheChosenListAreReorderedCustomizedHiddenDeletedAndEdited()
	{
		ShoppingListActivity shopping = Robolectric.buildActivity(ShoppingListActivity.class).setup().get();
		long groceries = ListModel.getCurrentListId();
		// The command only starts an Intent. The test builds AislesActivity from that Intent so
		// the screen opens on Groceries.
		MightyGroceryCommands.startActivityForAisles(shopping, groceries);
		AislesActivity a = Robolectric.buildActivity(AislesActivity.class, shadowOf(shopping).getNextStartedActivity()).setup().get();
		assertEquals("Groceries", text(a, R.id.TextViewListName));
		assertEquals(COMMON, rows(a));

		// dragging Bakery onto Dairy gives the list its own aisles in the new order
		drag(a, 0, 2);
		// Moving row 0 onto row 2 takes Bakery off the top and puts it after Beverages and Dairy,
		// which each shift up one.
		assertEquals(Arrays.asList("Beverages", "Dairy", "Bakery", "Household", "Meat", "Other", "Produce"), rows(a));
		// The reorder gives Groceries its own aisles, so the list now counts as customized.
		assertTrue(ListModel.isCustomizedList(groceries));
		a.findViewById(R.id.TextShoppingListTitle).performClick();
		assertEquals(Arrays.asList("Any list", "Groceries"), items());
		// Choosing "Any list" shows the standard aisles again, untouched by the drag.
		pick("Any list");
		assertEquals(COMMON, rows(a));
		View other = row(a, COMMON.indexOf("Other"));
		a.findViewById(R.id.ButtonEditTop).performClick();
		other.findViewById(R.id.ImageButtonDelete).performClick();
		// A standard aisle cannot be deleted here: the toast appears and the rows stay as they
		// were.
		assertEquals(a.getString(R.string.msg_cannot_delete_standard_aisle), ShadowToast.getTextOfLatestToast());
		assertEquals(COMMON, rows(a));

		a.findViewById(R.id.TextShoppingListTitle).performClick();
		pick("Groceries");
		// With Groceries chosen again, its row 0 is Beverages after the drag, and that row is
		// deleted. The new row 0, Dairy, is then unchecked, and it stays listed but hidden.
		row(a, 0).findViewById(R.id.ImageButtonDelete).performClick();
		row(a, 0).findViewById(R.id.ImageButtonCheckbox).performClick();
		shadowOf(a).clickMenuItem(R.id.MenuItemSortByName);
		assertEquals(Arrays.asList("Bakery", "Dairy", "Household", "Meat", "Other", "Produce"), rows(a));
		// Hiding Dairy on Groceries changes only that list's row; the row with list_id 1 stays
		// visible.
		assertEquals(0, q("SELECT is_visible FROM aisles WHERE name = 'Dairy' AND list_id = " + groceries));
		assertEquals(1, q("SELECT is_visible FROM aisles WHERE name = 'Dairy' AND list_id = 1"));

		// a row opens its edit screen: name and parent aisle
		shadowOf(a.getListView()).performItemClick(1);
		// After sorting, position 1 is Dairy, so the edit screen opens on Dairy's record and the
		// new name later shows at row 1.
		AisleEditActivity e = Robolectric.buildActivity(AisleEditActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		e.findViewById(R.id.EditName).performClick();
		type("Milk & eggs");
		e.findViewById(R.id.EditParentAisle).performClick();
		// The parent aisle is chosen from a list dialog, and the field then shows the picked name.
		pick("Produce");
		assertEquals("Produce", text(e, R.id.EditParentAisle));
		// The aisle screen is refreshed by hand because the edit happened on another activity in
		// the same test.
		a.refresh();
		assertEquals("Milk & eggs", rows(a).get(1));

		// Reset removes every aisle row of Groceries, so the list goes back to the standard order
		// and is no longer customized.
		shadowOf(a).clickMenuItem(R.id.MenuItemResetAisles);
		assertFalse(ListModel.isCustomizedList(groceries));
		assertEquals(COMMON, rows(a));
		assertEquals(0, q("SELECT COUNT(*) FROM aisles WHERE list_id = " + groceries));
	}

	@Test
	public void unitsAreShownHiddenAddedDeletedAndEdited()
	{
		UnitsActivity a = Robolectric.buildActivity(UnitsActivity.class).setup().get();
		// The units in their stored order, not sorted by name.
		assertEquals(Arrays.asList("ea", "lb", "oz", "kg", "g", "gal", "l", "ml", "pk", "dz"), rows(a));
		// Both checkboxes are clicked once, yet only lb ends up hidden; ea stays visible.
		row(a, 1).findViewById(R.id.ImageButtonCheckbox).performClick();
		row(a, 0).findViewById(R.id.ImageButtonCheckbox).performClick();
		assertEquals(0, q("SELECT is_visible FROM units WHERE name = 'lb'"));
		assertEquals(1, q("SELECT is_visible FROM units WHERE name = 'ea'"));

		a.findViewById(R.id.ButtonAddTop).performClick();
		type("Box");
		// The typed "Box" is stored in lower case, and the new unit comes after the ten standard
		// ones, at position 10.
		assertEquals("box", rows(a).get(10));
		a.findViewById(R.id.ButtonEditTop).performClick();
		row(a, 10).findViewById(R.id.ImageButtonDelete).performClick();
		// Row 10, the new box unit, is deleted. The click on ea's delete button leaves ea in
		// place, so the standard ten remain.
		row(a, 0).findViewById(R.id.ImageButtonDelete).performClick();
		assertEquals(Arrays.asList("ea", "lb", "oz", "kg", "g", "gal", "l", "ml", "pk", "dz"), rows(a));

		// Position 2 is oz, whose full name is ounce.
		shadowOf(a.getListView()).performItemClick(2);
		UnitsEditActivity e = Robolectric.buildActivity(UnitsEditActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("ounce", text(e, R.id.EditFullname));
		e.findViewById(R.id.EditName).performClick();
		type("onz");
		e.findViewById(R.id.EditFullname).performClick();
		type("onza");
		e.findViewById(R.id.EditSynonyms).performClick();
		type("onzas");
		e.findViewById(R.id.EditBaseUnits).performClick();
		type("kg");
		e.findViewById(R.id.EditTextBaseRatio).performClick();
		// The numeric fields come back from the database as reals, hence 35.0 and 2.0 in the check
		// below.
		type("35");
		e.findViewById(R.id.EditTextIncrement).performClick();
		type("2");
		// Toggling visibility swaps the image to check_no and stores is_visible as 0.
		e.findViewById(R.id.VisibleImage).performClick();
		assertEquals(R.drawable.check_no, shadowOf(((ImageView) e.findViewById(R.id.VisibleImage)).getDrawable()).getCreatedFromResId());
		// One query joins every field with | so the whole record is compared at once.
		assertEquals("onz|onza|onzas|kg|35.0|2.0|0", qs("SELECT name || '|' || fullname || '|' || synonyms || '|' || base_units || '|' || base_ratio || '|' || increment || '|' || is_visible FROM units WHERE _id = "
				+ e.getRecordId()));
	}

	@Test
	public void barcodeLookupOpensOrCreatesItsRecordAndSuggestSendsItsProduct() throws IOException
	{
		// Port 0 lets the stub server pick a free port, and its URL becomes the sync server
		// setting for this test.
		SyncServer server = SyncServer.start(0);
		SettingsWrapper.setSettingString("server_url", server.getURL());
		try
		{
			BarcodesActivity a = Robolectric.buildActivity(BarcodesActivity.class).setup().get();
			a.findViewById(R.id.ButtonAddTop).performClick();
			// A 12-digit code; the header shows it split into two groups of six digits.
			type("012345678905");
			BarcodeEditActivity e = Robolectric.buildActivity(BarcodeEditActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
			assertEquals("012345 678905", text(e, R.id.TextHeader));
			// No product is known for the new code, so the name field shows (Not Found).
			assertEquals("(Not Found)", text(e, R.id.EditProductName));
			e.findViewById(R.id.EditProductName).performClick();
			type("Oat milk");
			e.findViewById(R.id.EditProductComment).performClick();
			type("1 l");
			// Suggest sends the typed product and shows the "sent" toast; the local barcode list
			// then holds the product name.
			shadowOf(e).clickMenuItem(R.id.MenuItemSuggest);
			assertEquals(e.getString(R.string.msg_barcode_suggest_sent), ShadowToast.getTextOfLatestToast());
			a.refresh();
			assertEquals(Arrays.asList("Oat milk"), rows(a, "product_name"));

			// once deleted here, a lookup brings the product back from the server
			shadowOf(e).clickMenuItem(R.id.MenuItemDelete);
			a.refresh();
			assertEquals(0, rows(a, "product_name").size());
			a.findViewById(R.id.ButtonAddTop).performClick();
			type("012345678905");
			e = Robolectric.buildActivity(BarcodeEditActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
			// Name and comment come back as the item name and details, checked together as one
			// string.
			assertEquals("Oat milk (1 l)", text(e, R.id.EditItemName) + " (" + text(e, R.id.EditItemDetails) + ")");
		}
		finally
		{
			// Stopped in finally so a failing assertion does not leave the server running.
			server.stop();
		}
	}

	@Test
	public void settingsScreenHoldsEachSettingWithItsDefaultAndChangesReachTheScreens()
	{
		// Building the settings screen must not change any value SettingsWrapper reads, so the
		// screen's defaults match the wrapper's own.
		String before = settings();
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(before, settings());
		List<String> keys = new ArrayList<String>();
		ListView lv = s.getListView();
		for (int i = 0; i < lv.getCount(); i++)
		{
			// Each adapter item is a Preference. Collecting the keys by position lets the later
			// clicks find a row with keys.indexOf.
			keys.add(((Preference) lv.getItemAtPosition(i)).getKey());
		}
		assertTrue(keys.containsAll(Arrays.asList("aisleGrouping", "cartSeparator", "doneItemStrikeout", "showComments", "autoApproveManual",
				"autoApproveVoice", "automaticPicks", "taxRates", "defaultListType", "honestDiscounts", "pollInterval", "pollIntervalIdle",
				"syncStatusDetails", "country", "language")));

		ShoppingListActivity shopping = Robolectric.buildActivity(ShoppingListActivity.class).setup().get();
		shopping.findViewById(R.id.ButtonAddTop).performClick();
		type("Milk");
		// One item gives two rows: the aisle header and Milk.
		assertEquals(2, rows(shopping).size());
		assertEquals(0, shopping.getListView().getItemIdAtPosition(0)); // the aisle's header
		// Clicking the aisleGrouping row flips the grouping, so after refresh the header is gone
		// and only Milk remains.
		shadowOf(lv).performItemClick(keys.indexOf("aisleGrouping"));
		shopping.refresh();
		assertEquals(Arrays.asList("Milk"), rows(shopping, "name"));

		// Every code that the default-list-type preference offers must be one that ListTypeModel
		// supports.
		for (CharSequence code : ((ListPreference) s.findPreference("defaultListType")).getEntryValues())
		{
			assertTrue(code.toString(), ListTypeModel.isSupported(code.toString()));
		}
		shadowOf(lv).performItemClick(keys.indexOf("defaultListType"));
		// After Recipes is picked, a newly built list-of-lists screen shows Recipe as its name.
		pick("Recipes");
		ShadowAlertDialog.getLatestAlertDialog().dismiss(); // posted to the dialog's window, which is never drawn here
		idle();
		ListOfListsActivity lists = Robolectric.buildActivity(ListOfListsActivity.class).setup().get();
		assertEquals("Recipe", text(lists, R.id.TextViewListName));
	}

	/** What SettingsWrapper reads, in one line. */
	static String settings()
	{
		// The leading "" starts a String, so every following value is appended as text instead of
		// being combined as a boolean or a number.
		return "" + SettingsWrapper.isAisleGrouping() + SettingsWrapper.isCartSeparator() + SettingsWrapper.isDoneItemStrikeout()
				+ SettingsWrapper.isShowComments() + SettingsWrapper.isAutoApproveManual() + SettingsWrapper.isAutoApproveVoice()
				+ SettingsWrapper.isAutomaticPicks() + SettingsWrapper.getTaxRates() + SettingsWrapper.getDefaultListType()
				+ SettingsWrapper.isHonestDiscounts() + SettingsWrapper.getPollInterval() + SettingsWrapper.getPollIntervalIdle()
				+ SettingsWrapper.isSyncStatusDetailsSimple() + SettingsWrapper.getCountry() + SettingsWrapper.getLanguage();
	}

	// helpers ///////////////////////

	/** Lays the whole list out and returns the rows' names. */
	static List<String> rows(android.app.ListActivity a)
	{
		return rows(a, "name");
	}

	static List<String> rows(android.app.ListActivity a, String column)
	{
		// layout measures the list at 480 by 4000 pixels so every row is created. The names still
		// come from the adapter, one item per position.
		ListView lv = layout(a);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++)
		{
			Cursor c = (Cursor) lv.getItemAtPosition(i);
			// Each item is a Cursor on that position; column picks the field to read, such as
			// product_name on the barcode screen.
			names.add(c.getString(c.getColumnIndex(column)));
		}
		return names;
	}

	/** A long press on one row, the finger lifted on another. */
	static void drag(AislesActivity a, int from, int to)
	{
		ListView lv = a.getListView();
		// Both events share the down time t. The up event comes 2000 ms later, matching the 2 s
		// the looper idles in between, so the press counts as a long press.
		long t = SystemClock.uptimeMillis();
		// y is 10 pixels below the row's top, so the touch lands inside that row; row lays the
		// list out again on each call.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, row(a, from).getTop() + 10, 0));
		// Idling 2 seconds of simulated time lets the long-press timer fire before the finger
		// lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, row(a, to).getTop() + 10, 0));
	}
}
