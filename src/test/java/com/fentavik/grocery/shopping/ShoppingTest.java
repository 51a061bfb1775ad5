/*
 * Drives the shopping list and item editor under Robolectric the way a user would, then calls
 * ItemModel directly to check the price, quantity, unit, tax, coupon and linking rules. The screen
 * tests start from launch and act through add, click, edit and row, which press the real views.
 * They check results twice: in the labels of the rebuilt rows, and in the database through q and
 * qs. exec writes the database directly and then runs the list model's lazy statistic update, so
 * totals read afterwards include the write. Every ItemModel opened here is closed before its test
 * ends.
 */
package com.fentavik.grocery.shopping;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.fentavik.grocery.activities.EditActivity;
import com.fentavik.grocery.activities.ListOfListsActivity;
import com.fentavik.grocery.activities.ShoppingListActivity;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.ItemModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.SettingsWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static com.fentavik.grocery.ScreenTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shopping list and editing an item from the program's start as a user drives them;
 * then the rules they rest on: drafts, checkout into a receipt, price, quantity, units, tax and
 * coupon calculations, linked items.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingTest
{
	// Shopping list ///////////////////////

	@Test
	public void shoppingListAddsChecksCountsSharesAndSwitchesLists()
	{
		// The list current at launch is kept so later queries can tell it from the list switched
		// to below.
		ShoppingListActivity a = launch();
		long list = ListModel.getCurrentListId();
		add(a, "Milk");
		add(a, "Bread");
		add(a, ""); // an empty name adds nothing
		// Rows come back with each aisle header before its items, so this order shows that Bread
		// went into Bakery and Milk into Dairy when they were added.
		assertEquals(Arrays.asList("Bakery", "Bread", "Dairy", "Milk"), rows(a));

		// tap checks: the item goes below the cart separator, the totals count it
		exec("UPDATE items SET price = 2, unit_price = 2 WHERE fullname = 'Milk'");
		// Price equals unit price because quantity is still 1; the totals start as 2 items worth 2
		// + 3 = 5.
		exec("UPDATE items SET price = 3, unit_price = 3 WHERE fullname = 'Bread'");
		click(a, "Milk");
		// The tap stored the check in the database as well as moving the row.
		assertEquals(1, q("SELECT is_checked FROM items WHERE fullname = 'Milk'"));
		assertEquals(Arrays.asList("Bakery", "Bread", "Cart", "Dairy", "Milk"), rows(a));
		// The totals text is built with the same FormatHelper calls, one line per figure: all 2
		// items worth 5, the cart's 1 item worth 2, then a subtotal of 2 with taxes 0.
		assertEquals(FormatHelper.getStatsString("Total", 2, 5) + "\n" + FormatHelper.getStatsString("Cart", 1, 2)
				+ "\n" + FormatHelper.getSubtotalString("Subtotal", 2, "Taxes", 0), text(a, R.id.TextTotals));

		// +/- in edit mode
		a.findViewById(R.id.ButtonEditTop).performClick();
		// row builds a new view from the adapter on each call, so each press uses a view bound to
		// the current data.
		row(a, "Bread").findViewById(R.id.ButtonIncrease).performClick();
		row(a, "Bread").findViewById(R.id.ButtonIncrease).performClick();
		row(a, "Bread").findViewById(R.id.ButtonDecrease).performClick();
		// Quantity 1 + 1 + 1 - 1 = 2, so the price follows as unit price 3 x 2 = 6 and the first
		// totals line becomes 2 items worth 2 + 6 = 8.
		assertEquals(2, q("SELECT quantity FROM items WHERE fullname = 'Bread'"));
		assertEquals(6, q("SELECT price FROM items WHERE fullname = 'Bread'"));
		assertEquals(FormatHelper.getStatsString("Total", 2, 8), text(a, R.id.TextTotals).split("\n")[0]);

		// share as text
		shadowOf(a).clickMenuItem(R.id.MenuItemShare);
		// Share starts a chooser, so the ACTION_SEND intent is read from the chooser's
		// EXTRA_INTENT extra.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The text follows the row order, with headers in asterisks and items numbered across
		// sections; Bread shows its quantity as 2 ea, while Milk, whose quantity was never
		// changed, shows only its price.
		assertEquals("** Bakery **\n1. Bread, 2 ea, $6.00\n** Cart **\n** Dairy **\n2. Milk, $2.00\n",
				send.getStringExtra(Intent.EXTRA_TEXT));

		// without aisle grouping no aisle headers
		SettingsWrapper.prefs().edit().putBoolean(SettingsWrapper.KEY_AISLE_GROUPING, false).commit();
		// The preference is committed before refresh so that the rebuilt list reads the new value.
		a.refresh();
		assertEquals(Arrays.asList("Bread", "Cart", "Milk"), rows(a));

		// the title's popup switches the list; its long press opens the lists
		a.findViewById(R.id.TextShoppingListTitle).performClick();
		// The first non-system list other than the current one, taken by id so that the pick is
		// the same on every run.
		String other = qs("SELECT name FROM lists WHERE is_system = 0 AND _id <> " + list + " ORDER BY _id LIMIT 1");
		pick(other);
		assertEquals(other, text(a, R.id.TextViewListName));
		assertEquals(other, ListModel.getListName(ListModel.getCurrentListId()));
		// The new list has no items, so not even an aisle header or the Cart separator shows.
		assertEquals(new ArrayList<String>(), rows(a));
		a.findViewById(R.id.TextShoppingListTitle).performLongClick();
		// A long press starts ListOfListsActivity instead of opening the popup.
		assertEquals(ListOfListsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuSelectsClearsDeletesAndChecksOutIntoReceipt()
	{
		// Each name below is added through the add prompt into the list current at launch.
		ShoppingListActivity a = launch();
		long list = ListModel.getCurrentListId();
		for (String name : new String[] { "Apples", "Eggs", "Coffee" })
		{
			add(a, name);
		}
		// Select all checks all 3 items, and Clear all unchecks them.
		shadowOf(a).clickMenuItem(R.id.MenuItemSelectAll);
		assertEquals(3, q("SELECT COUNT(*) FROM items WHERE is_checked = 1"));
		shadowOf(a).clickMenuItem(R.id.MenuItemClearAll);
		assertEquals(0, q("SELECT COUNT(*) FROM items WHERE is_checked = 1"));

		// nothing checked: checkout makes no receipt
		long receipts = q("SELECT COUNT(*) FROM receipts");
		// The receipt count is read first so the check holds whatever receipts the database
		// already had.
		shadowOf(a).clickMenuItem(R.id.MenuItemCheckout);
		assertEquals(receipts, q("SELECT COUNT(*) FROM receipts"));

		// the cart goes into a receipt with its totals (price - discount, tax), the rest stays
		exec("UPDATE items SET price = 10, coupon_type = 2, coupon_value = 2, discount_amount = 2, tax_percent = 8, tax_amount = 0.64"
				+ " WHERE fullname = 'Apples'");
		// Apples has a discount of 2 and 8% tax on 10 - 2 = 8, which is 0.64; Eggs costs 4 with no
		// tax.
		exec("UPDATE items SET price = 4 WHERE fullname = 'Eggs'");
		click(a, "Apples");
		click(a, "Eggs");
		shadowOf(a).clickMenuItem(R.id.MenuItemCheckout);
		// Checkout takes the checked items off the list; only Coffee under its aisle is left.
		assertEquals(Arrays.asList("Beverages", "Coffee"), rows(a));
		// The newest receipt of this list is the one this checkout just wrote.
		long receipt = q("SELECT MAX(_id) FROM receipts WHERE list_id = " + list);
		assertEquals(ListModel.getListName(list), qs("SELECT name FROM receipts WHERE _id = " + receipt));
		// 2 items, a price of (10 - 2) + 4 = 12, and tax only from Apples, 0.64; round keeps float
		// noise in the stored tax out of the string.
		assertEquals("2|12.0|0.64", qs("SELECT total_items || '|' || total_price || '|' || round(total_tax, 2) FROM receipts WHERE _id = " + receipt));
		// The names are sorted in a subquery so that the order group_concat joins them in is
		// fixed.
		assertEquals("Apples,Eggs", qs("SELECT group_concat(name) FROM (SELECT name FROM history_items WHERE receipt_id = " + receipt + " ORDER BY name)"));

		add(a, "Butter");
		click(a, "Butter");
		// Delete checked removes only Butter, the one checked item; Coffee stays.
		shadowOf(a).clickMenuItem(R.id.MenuItemDeleteChecked);
		assertEquals(Arrays.asList("Beverages", "Coffee"), rows(a));
		shadowOf(a).clickMenuItem(R.id.MenuItemDeleteAll);
		// Delete all empties the list whether items are checked or not.
		assertEquals(0, q("SELECT COUNT(*) FROM items WHERE list_id = " + list));
		// With nothing on the list the totals are one line, with no Cart or Subtotal line.
		assertEquals(FormatHelper.getStatsString("Total", 0, 0), text(a, R.id.TextTotals));
	}

	@Test
	public void draftsShowAloneUntilApprovedOrRejected()
	{
		ShoppingListActivity a = launch();
		add(a, "Coffee");
		// Coffee was added before the setting was turned off, so it is a normal item; Eggs, Bagels
		// and Butter are added as drafts.
		SettingsWrapper.prefs().edit().putBoolean(SettingsWrapper.KEY_AUTO_APPROVE_MANUAL, false).commit();
		add(a, "Eggs");
		add(a, "Bagels");
		add(a, "Butter");
		// while a list has drafts only they show, above the approve row
		assertEquals(Arrays.asList("Bakery", "Bagels", "Dairy", "Butter", "Eggs", "Approve above"), rows(a));
		click(a, "Eggs"); // a tap approves, it does not check
		// Both are 0: Eggs is approved but not put in the cart.
		assertEquals("0|0", qs("SELECT is_draft || '|' || is_checked FROM items WHERE fullname = 'Eggs'"));
		shadowOf(a).clickMenuItem(R.id.MenuItemRejectAll);
		// Reject all removes the drafts left, Bagels and Butter; Coffee and the approved Eggs show
		// under their aisles again.
		assertEquals(Arrays.asList("Beverages", "Coffee", "Dairy", "Eggs"), rows(a));
		add(a, "Bagels");
		shadowOf(a).clickMenuItem(R.id.MenuItemApproveAll);
		// A new draft Bagels, once approved, joins the normal items in aisle order.
		assertEquals(Arrays.asList("Bakery", "Bagels", "Beverages", "Coffee", "Dairy", "Eggs"), rows(a));
	}

	// Item edit ///////////////////////

	@Test
	public void editItemEditsEveryFieldAndDeletes()
	{
		ShoppingListActivity list = launch();
		add(list, "Cheese");
		long id = q("SELECT _id FROM items WHERE fullname = 'Cheese'");
		// Tapping this column of the row opens the editor instead of checking the item.
		row(list, "Cheese").findViewById(R.id.ColumnWrapper2).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
		// The started intent is replayed into a real EditActivity, so the editor opens the same
		// item id.
		EditActivity a = Robolectric.buildActivity(EditActivity.class, intent).setup().get();

		edit(a, R.id.EditTextItemName, "Brie (soft)");
		// A name with a part in parentheses is split into the name and details fields.
		assertEquals("Brie", text(a, R.id.EditTextItemName));
		assertEquals("soft", text(a, R.id.EditTextItemDetails));
		edit(a, R.id.EditTextItemDetails, "French");
		edit(a, R.id.EditTextItemQuantity, "2");
		edit(a, R.id.EditTextItemUnits, "lb");
		edit(a, R.id.EditTextItemPrice, "4.5");
		// 4.5 x 2 = 9.00.
		assertEquals("9.00", text(a, R.id.EditTextItemPriceTotal));
		a.findViewById(R.id.EditTextTaxable).performClick(); // 0 -> 5%
		assertEquals("5%", text(a, R.id.EditTextTaxable));
		// 9 + 5% of 9 = 9.45.
		assertEquals("9.45", text(a, R.id.EditTextItemPriceTotal));
		a.findViewById(R.id.ImageButtonHasCoupon).performClick(); // percent coupon
		assertEquals(R.drawable.check_yes, shadowOf(((ImageView) a.findViewById(R.id.ImageButtonHasCoupon)).getDrawable()).getCreatedFromResId());
		edit(a, R.id.EditTextCouponValue, "10");
		assertEquals("10%", text(a, R.id.EditTextCouponValue));
		assertEquals("8.51", text(a, R.id.EditTextItemPriceTotal)); // 9 - 0.90 + 5% of 8.10
		edit(a, R.id.EditComments, "ripe");
		edit(a, R.id.EditBarcode1, "4011"); // the barcode product line edits the barcode
		a.findViewById(R.id.CheckBoxFavorites).performClick();
		// Ticking favorites puts a copy on the favorites list under the fullname, which joins the
		// name and the details.
		assertEquals(1, q("SELECT COUNT(*) FROM items WHERE fullname = 'Brie (French)' AND list_id = " + ListModel.getFavoritesListId()));
		a.findViewById(R.id.LookupAisle).performClick();
		pick("Bakery");
		assertEquals("Bakery", text(a, R.id.LookupAisle));
		String other = qs("SELECT name FROM lists WHERE is_system = 0 AND _id <> " + ListModel.getCurrentListId() + " ORDER BY _id LIMIT 1");
		a.findViewById(R.id.LookupList).performClick();
		pick(other);
		assertEquals(other, text(a, R.id.LookupList));
		// One read checks every field stored: price 4.5 x 2 = 9, tax 5, coupon type 1 for the
		// percent coupon, discount 10% of 9 = 0.9, and the list and aisle picked above, read
		// through the joins.
		assertEquals("Brie|French|2.0|lb|4.5|9.0|5.0|1|10.0|0.9|ripe|4011|" + other + "|Bakery",
				qs("SELECT I.name || '|' || details || '|' || quantity || '|' || units || '|' || unit_price || '|' || price || '|'"
						+ " || tax_percent || '|' || coupon_type || '|' || coupon_value || '|' || discount_amount || '|' || comments"
						+ " || '|' || barcode || '|' || L.name || '|' || A.name FROM items I JOIN lists L ON L._id = I.list_id"
						+ " JOIN aisles A ON A._id = I.aisle_id WHERE I._id = " + id));

		shadowOf(a).clickMenuItem(R.id.MenuItemDelete);
		// Deleting closes the editor and removes the row from the database.
		assertTrue(a.isFinishing());
		assertEquals(0, q("SELECT COUNT(*) FROM items WHERE _id = " + id));
	}

	// Rules ///////////////////////

	@Test
	public void priceFollowsQuantityAndUnitsAndTheOtherWay()
	{
		// The item is created on the current list and kept open, so each setField below updates
		// the row at once.
		ItemModel m = item("Flour");
		m.setField("quantity", "3");
		m.setField("unit_price", "4");
		assertEquals(12, m.getFieldFloat("price"), 0.001); // unit price x quantity
		m.setField("units", "oz");                          // 16 oz to the lb: the price is per lb
		// 3 oz at 4 per lb is 4 x 3 / 16 = 0.75.
		assertEquals(0.75, m.getFieldFloat("price"), 0.001);
		assertEquals("Price per lb", m.getFieldDisplayValue(ItemModel.CALC_UNIT_PRICE_TITLE));
		m.setField("price", "1.5");                         // price back to unit price
		// The unit price is worked back: 1.5 / (3 / 16) = 8.
		assertEquals(8, m.getFieldFloat("unit_price"), 0.001);
		m.setField("quantity", "6");                        // the unit price stays, the price follows
		// 8 x 6 / 16 = 3.
		assertEquals(3, m.getFieldFloat("price"), 0.001);
		m.setField("unit_price", "2");
		// 2 x 6 / 16 = 0.75.
		assertEquals(0.75, m.getFieldFloat("price"), 0.001);
		m.setField("unit_price", "1.234");                  // prices are rounded to cents
		assertEquals(1.23, m.getFieldFloat("unit_price"), 0.0001);

		m.setField("units", "g");                           // +/- step by the units' increment
		m.changeQuantity(true);
		// With quantity 6 the step for grams is 100, so 6 + 100 = 106.
		assertEquals(106, m.getFieldFloat("quantity"), 0.001);
		m.setField("increment", "0.5");                     // or by the item's own
		m.changeQuantity(false);
		// The item's own step of 0.5 wins: 106 - 0.5 = 105.5.
		assertEquals(105.5, m.getFieldFloat("quantity"), 0.001);
		m.close();
	}

	@Test
	public void taxCyclesAndAppliesAfterCouponDiscount()
	{
		// The blank line in this setting is not a rate: from 0 the cycle goes 5, then 8.25, then
		// back to 0.
		SettingsWrapper.prefs().edit().putString(SettingsWrapper.KEY_TAX_RATES, "0\n\n5\n8.25").commit();
		ItemModel m = item("Soap");
		m.setField("price", "10");
		m.iterateTaxOptions();
		assertEquals(5, m.getFieldFloat("tax_percent"), 0);
		m.iterateTaxOptions();
		assertEquals(8.25, m.getFieldFloat("tax_percent"), 0);
		m.iterateTaxOptions();
		assertEquals(0, m.getFieldFloat("tax_percent"), 0);
		// A rate can be set directly even when it is not in the list of rates.
		m.setField("tax_percent", "8");

		m.setCouponType(ItemModel.COUPON_TYPE_PERCENT);
		m.setCouponValue(15);
		// 15% of 10 = 1.5.
		assertEquals(1.5, m.getFieldFloat("discount_amount"), 0.001);
		assertEquals(0.68, m.getFieldFloat("tax_amount"), 0.001); // 8% of 10 - 1.5
		// 10 - 1.5 + 0.68 = 9.18.
		assertEquals(9.18, m.getEffectivePrice(), 0.001);
		m.setCouponType(ItemModel.COUPON_TYPE_AMOUNT);
		m.setCouponValue(12);                                     // no more than the price
		assertEquals(10, m.getFieldFloat("discount_amount"), 0.001);
		// With the discount equal to the price there is nothing left to tax, so the effective
		// price is 0.
		assertEquals(0, m.getEffectivePrice(), 0.001);
		m.setCouponValue(2);
		// The id outlives the model, so the row can be reopened another way below.
		long id = m.getId();
		m.close();

		// +/- on the list keeps the coupon and moves the discount and the tax with the price
		exec("UPDATE items SET quantity = 1, unit_price = 10 WHERE _id = " + id);
		m = new ItemModel();
		m.openShoppingList(ListModel.getCurrentListId());
		// The model is opened on the whole shopping list, and find positions it on the one row.
		assertTrue(m.find("_id", id));
		m.changeQuantity(true);
		// Quantity 1 to 2 doubles the price to 20; the amount coupon keeps its value 2, and the
		// tax becomes 8% of 20 - 2 = 1.44.
		assertEquals("20.0|2.0|2.0|1.44", qs("SELECT price || '|' || coupon_value || '|' || discount_amount || '|' || round(tax_amount, 2) FROM items WHERE _id = " + id));
		m.close();

		m = new ItemModel();
		m.open(id);
		m.setCouponType(ItemModel.COUPON_TYPE_NONE); // no coupon: value and discount go
		// IFNULL lets the check pass whether the coupon value was cleared to NULL or to 0.
		assertEquals("0|0.0", qs("SELECT IFNULL(coupon_value, 0) || '|' || discount_amount FROM items WHERE _id = " + id));
		m.close();
	}

	@Test
	public void linkedItemsFollowEachOtherUntilUnlinked()
	{
		long list = ListModel.getCurrentListId();
		// Any non-system list other than the current one will do; the lowest id keeps the pick the
		// same on every run.
		long other = q("SELECT MIN(_id) FROM lists WHERE is_system = 0 AND _id <> " + list);
		ItemModel m = item("Tea");
		long tea = m.getId();
		// The same name inserted on the other list gives a row linked to Tea, as the shared unit
		// price shows next.
		long copy = new ItemModel().onSearchInsertItem("Tea", other);
		m.setField("unit_price", "3");
		assertEquals(3, q("SELECT unit_price FROM items WHERE _id = " + copy));
		m.setField("fullname", "Green tea");       // a rename reaches the linked rows too
		assertEquals("Green tea", qs("SELECT fullname FROM items WHERE _id = " + copy));
		m.setField("is_checked", "1");             // a check is the item's own
		assertEquals(0, q("SELECT is_checked FROM items WHERE _id = " + copy));

		// moving onto a list that has the same item unlinks it and gives it a new uid
		String uid = qs("SELECT IFNULL(uid, '') FROM items WHERE _id = " + tea);
		m.setField("list_id", String.valueOf(other));
		assertEquals(0, q("SELECT is_linked FROM items WHERE _id = " + tea));
		// The uid was read with IFNULL, so this check also works when the row had no uid before
		// the move.
		assertNotEquals(uid, qs("SELECT uid FROM items WHERE _id = " + tea));
		m.setField("unit_price", "5");
		// Once unlinked, the change to 5 stays on Tea and the copy keeps 3.
		assertEquals(3, q("SELECT unit_price FROM items WHERE _id = " + copy));
		// as is a new one of a name the list has
		assertEquals(0, q("SELECT is_linked FROM items WHERE _id = " + new ItemModel().onSearchInsertItem("Green tea", other)));
		m.close();
	}

	// Helpers ///////////////////////

	static ItemModel item(String name)
	{
		ItemModel m = new ItemModel();
		// onSearchInsertItem returns the new row's id; the model is left open on it, and the
		// caller must close it.
		m.open(m.onSearchInsertItem(name, ListModel.getCurrentListId()));
		return m;
	}

	static void add(ShoppingListActivity a, String name)
	{
		// The top add button opens a prompt, and type fills it with the name and confirms.
		a.findViewById(R.id.ButtonAddTop).performClick();
		type(name);
	}

	static void edit(Activity a, int viewId, String value)
	{
		// Each edit field opens a prompt when clicked, and type fills it and confirms.
		a.findViewById(viewId).performClick();
		type(value);
	}

	/**
	 * Each row's label: the aisle or separator title of a header row, the item's name.
	 */
	static List<String> rows(ShoppingListActivity a)
	{
		ListView lv = a.getListView();
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
		{
			View row = lv.getAdapter().getView(i, null, lv);
			// Item rows have ids above 0 and are labelled by text1; headers such as aisles, Cart
			// and Approve above have ids of 0 or less and are labelled by TextAisleName.
			result.add(text(row, lv.getAdapter().getItemId(i) > 0 ? android.R.id.text1 : R.id.TextAisleName));
		}
		return result;
	}

	static View row(ShoppingListActivity a, String name)
	{
		// The first row with the label wins, so an aisle and an item with the same name resolve to
		// whichever comes first.
		int pos = rows(a).indexOf(name);
		assertTrue(name, pos >= 0);
		return a.getListView().getAdapter().getView(pos, null, a.getListView());
	}

	static void click(ShoppingListActivity a, String name)
	{
		int pos = rows(a).indexOf(name);
		ListView lv = a.getListView();
		// The click passes the row's adapter id, which the list's item click listener receives
		// along with the position.
		lv.performItemClick(row(a, name), pos, lv.getAdapter().getItemId(pos));
	}

	static void exec(String sql)
	{
		// The SQL runs straight on the database, bypassing the models.
		DatabaseHelper.getDB().execSQL(sql);
		// Refreshes the list statistics, so totals shown later include the write.
		new ListModel().onLazyStatUpdates(null);
	}
}
