/*
 * Drives the pick, product edit, search, favorites and history screens from the program's start,
 * then checks the model rules they use directly. The picks, tab and open helpers follow each
 * screen change through the intent the tap started and build the next activity from it. rows lays
 * out the ListView at a fixed size so that a row's index in its result is also its child index;
 * row, star, struck and paths read those child views. Model rules are set up with raw SQL through
 * exec and read back with the shared q and qs helpers or with values, which walks a DataSet.
 */
package com.fentavik.grocery.picks;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.fentavik.grocery.GroceryApplication;
import com.fentavik.grocery.activities.*;
import com.fentavik.grocery.activities.more.SettingsPickActivity;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static com.fentavik.grocery.ScreenTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Picks, products, search, favorites and history from the program's start as a user
 * drives them; then the rules they rest on: source filters, search matching and the full-text
 * index, favorites per list, receipt kinds, catalog CSV import.
 */
@RunWith(RobolectricTestRunner.class)
public class PicksTest
{
	// Picks ///////////////////////

	@Test
	public void pickShowsSourceByAisleStarsImportsAndRunsSourceCommands()
	{
		PickActivity a = picks("Preset picks");
		assertEquals("Preset picks", text(a, R.id.TextViewListName));
		ArrayList<String> rows = rows(a);
		// One row per preset product (source 1) plus one aisle header per distinct aisle among
		// them.
		assertEquals(q("SELECT COUNT(*) FROM products WHERE source_id = 1")
				+ q("SELECT COUNT(DISTINCT aisle_id) FROM products WHERE source_id = 1"), rows.size());
		// Headers come before their products, so Apples directly follows the Produce header.
		assertEquals(rows.indexOf("# Produce") + 1, rows.indexOf("Apples"));

		// the star puts the product on the current list and takes it off again
		row(a, "Bananas").findViewById(R.id.ImageButtonCheckbox).performClick();
		assertEquals(1, q("SELECT COUNT(*) FROM items WHERE fullname = 'Bananas' AND list_id = " + ListModel.getCurrentListId()));
		assertEquals(R.drawable.button_star_on, star(row(a, "Bananas")));
		row(a, "Bananas").findViewById(R.id.ImageButtonCheckbox).performClick();
		assertEquals(0, q("SELECT COUNT(*) FROM items WHERE fullname = 'Bananas' AND list_id = " + ListModel.getCurrentListId()));
		assertEquals(R.drawable.button_star_off, star(row(a, "Bananas")));

		// my picks, filled by a custom import
		a = picks("My picks");
		assertEquals(new ArrayList<String>(), rows(a));
		// The typed lines follow the aisle, name, details pattern; the rows show each product's
		// name under its aisle header.
		shadowOf(a).clickMenuItem(R.id.MenuItemImport);
		pick("Import custom products");
		type("Snacks,Chips,salted\nSnacks,Nuts");
		// This test runs without the GroceryApplication config used by the next test, so the
		// screen is refreshed by hand to show the imported rows.
		a.refresh();
		assertEquals(Arrays.asList("# Snacks", "Chips", "Nuts"), rows(a));

		// checked (starred) products move to an aisle, then go
		row(a, "Nuts").findViewById(R.id.ImageButtonCheckbox).performClick();
		shadowOf(a).clickMenuItem(R.id.MenuItemMoveToAisle);
		pick("Dairy");
		assertEquals(Arrays.asList("# Dairy", "Nuts", "# Snacks", "Chips"), rows(a));
		shadowOf(a).clickMenuItem(R.id.MenuItemDeleteChecked);
		assertEquals(Arrays.asList("# Snacks", "Chips"), rows(a));
		shadowOf(a).clickMenuItem(R.id.MenuItemDeleteAll);
		// Delete all empties source 5, the source that holds My picks.
		assertEquals(0, q("SELECT COUNT(*) FROM products WHERE source_id = 5"));
	}

	@Test
	@Config(application = GroceryApplication.class) // as the program runs: open screens follow data changes
	public void aFinishedImportShowsInTheOpenPickScreen()
	{
		PickActivity a = picks("My picks");
		shadowOf(a).clickMenuItem(R.id.MenuItemImport);
		pick("Import custom products");
		type("Snacks,Chips\nSnacks,Nuts");
		// settle lets the import finish and the open screen update itself, with no refresh call.
		settle();
		assertEquals(Arrays.asList("# Snacks", "Chips", "Nuts"), rows(a));
	}

	// Product edit ///////////////////////

	@Test
	public void productEditChangesFieldsVisibilityAndDeletes()
	{
		PickActivity pick = picks("Preset picks");
		// The second column of a row opens the product editor instead of starring the product.
		row(pick, "Coffee").findViewById(R.id.ColumnWrapper2).performClick();
		Intent edit = shadowOf(pick).getNextStartedActivity();
		assertEquals(ProductEditActivity.class.getName(), edit.getComponent().getClassName());
		ProductEditActivity a = Robolectric.buildActivity(ProductEditActivity.class, edit).setup().get();
		long id = q("SELECT _id FROM products WHERE fullname = 'Coffee'");
		assertEquals("Coffee", text(a, R.id.EditTextItemName));
		// The favorites section stays hidden when a catalog product is being edited.
		assertEquals(View.GONE, a.findViewById(R.id.FavoritesWrapper).getVisibility());

		a.findViewById(R.id.EditTextItemQuantity).performClick();
		type("3");
		// Each field is written to the table as soon as it is typed or picked.
		assertEquals(3, q("SELECT quantity FROM products WHERE _id = " + id));
		a.findViewById(R.id.LookupAisle).performClick();
		pick("Bakery");
		assertEquals("Bakery", qs("SELECT A.name FROM products P JOIN aisles A ON A._id = P.aisle_id WHERE P._id = " + id));

		// hidden from the pick lists: struck through there
		a.findViewById(R.id.ImageButtonSearchable).performClick();
		// Turning off searchable stores 0 and shows the check_no icon; after a refresh the pick
		// screen strikes through Coffee and leaves other products as they were.
		assertEquals(0, q("SELECT is_searchable FROM products WHERE _id = " + id));
		assertEquals(R.drawable.check_no, shadowOf(((ImageView) a.findViewById(R.id.ImageButtonSearchable)).getDrawable()).getCreatedFromResId());
		pick.refresh();
		assertTrue(struck(row(pick, "Coffee")));
		assertFalse(struck(row(pick, "Bread")));

		shadowOf(a).clickMenuItem(R.id.MenuItemDelete);
		// Deleting finishes the editor and removes the product row.
		assertTrue(a.isFinishing());
		assertEquals(0, q("SELECT COUNT(*) FROM products WHERE _id = " + id));
	}

	// Search ///////////////////////

	@Test
	public void searchFindsTypedTextAndAddsResultToCurrentList()
	{
		ShoppingListActivity home = launch();
		// A long press on the Pick tab offers other screens, Search among them.
		find(home.findViewById(R.id.TabWrapper), "Pick").performLongClick();
		pick("Search");
		SearchActivity a = open(SearchActivity.class, shadowOf(home).getNextStartedActivity());
		((EditText) a.findViewById(R.id.SearchText)).setText("ban");
		a.findViewById(R.id.ButtonSearch).performClick();
		// Each result's path tells the search scope it came from; the product result is found by
		// its pick list path.
		ArrayList<String> paths = paths(a);
		int product = paths.indexOf("Pick list > Produce");
		assertTrue(paths.toString(), product >= 0);
		// The sorted set shows that every row returned for "ban" is named Bananas.
		assertEquals(Arrays.asList("Bananas"), new ArrayList<String>(new java.util.TreeSet<String>(rows(a))));

		ListView list = a.getListView();
		// Tapping the product result adds it to the current list; the search then also lists that
		// new item first, under "List > Groceries".
		list.performItemClick(list.getChildAt(product), product, list.getItemIdAtPosition(product));
		assertEquals(1, q("SELECT COUNT(*) FROM items WHERE fullname = 'Bananas' AND list_id = " + ListModel.getCurrentListId()));
		assertEquals("List > Groceries", paths(a).get(0));

		// a result's own button adds its own row, though ids repeat across the searched tables
		exec("INSERT INTO recipes (_id, name) VALUES (90, 'Soup')");
		exec("INSERT INTO recipe_items (_id, recipe_id, name, fullname) VALUES (90, 90, 'Tomato paste', 'Tomato paste')");
		exec("INSERT INTO history_items (_id, receipt_id, name, fullname) VALUES (90, 1, 'Tomato soup', 'Tomato soup')");
		((EditText) a.findViewById(R.id.SearchText)).setText("tom");
		a.findViewById(R.id.ButtonSearch).performClick();
		row(a, "Tomato soup").findViewById(R.id.ImageButtonCheckbox).performClick();
		// Only the history row's item is added; Tomato paste is not.
		assertEquals("Tomato soup", qs("SELECT group_concat(fullname) FROM items WHERE fullname LIKE 'Tomato %'"));
	}

	/**
	 * Reads each row's path text from its text5 view, with rows laying the list out first.
	 */
	static ArrayList<String> paths(ListActivity a)
	{
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < rows(a).size(); i++)
		{
			paths.add(text(a.getListView().getChildAt(i), R.id.text5));
		}
		return paths;
	}

	// Favorites ///////////////////////

	@Test
	public void favoritesStarToggleCurrentListAndOpenEditor()
	{
		FavoritesActivity a = open(FavoritesActivity.class, tab(launch(), "Favorites"));
		// The title names the list the favorites belong to, here the current list Groceries.
		assertEquals("Favorites for Groceries", text(a, R.id.TextViewListName));
		ArrayList<String> names = rows(a);
		assertEquals(q("SELECT COUNT(*) FROM items WHERE list_id = " + ListModel.getFavoritesListId()), names.size());
		a.findViewById(R.id.ButtonAddTop).performClick();
		// With an empty name the add dialog leaves the rows unchanged.
		type(""); // an empty name adds nothing
		assertEquals(names, rows(a));
		String first = names.get(0);
		String sql = "SELECT COUNT(*) FROM items WHERE name = '" + first + "' AND list_id = " + ListModel.getCurrentListId();
		// The star adds a copy of the favorite to the current list and a second tap removes it
		// again.
		row(a, first).findViewById(R.id.ImageButtonCheckbox).performClick();
		assertEquals(1, q(sql));
		assertEquals(R.drawable.button_star_on, star(row(a, first)));
		row(a, first).findViewById(R.id.ImageButtonCheckbox).performClick();
		assertEquals(0, q(sql));

		row(a, first).findViewById(R.id.ColumnWrapper2).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		FavoriteEditActivity e = Robolectric.buildActivity(FavoriteEditActivity.class, edit).setup().get();
		e.findViewById(R.id.EditComments).performClick();
		type("fresh");
		// The editor gets the favorite's id in the "_id" extra, and the typed comment is stored on
		// that item.
		assertEquals("fresh", qs("SELECT comments FROM items WHERE _id = " + edit.getLongExtra("_id", 0)));
	}

	// History ///////////////////////

	@Test
	public void historyShowsReceiptsAddsDeletesAndEdits()
	{
		ShoppingListActivity home = launch();
		long list = ListModel.getCurrentListId();
		for (String name : new String[] { "Milk", "Eggs" })
		{
			// Two checked items at price 2 each are written straight into the current list.
			exec("INSERT INTO items (list_id, name, fullname, price, is_checked) VALUES (" + list + ", '" + name + "', '" + name + "', 2, 1)");
		}
		// Checkout moves the checked items into a receipt, which the History tab then shows.
		shadowOf(home).clickMenuItem(R.id.MenuItemCheckout);
		HistoryActivity a = open(HistoryActivity.class, tab(home, "History"));
		assertEquals("All history", text(a, R.id.SubtitleSelectorText));
		assertEquals(Arrays.asList("Eggs", "Milk"), rows(a));

		a.findViewById(R.id.Subtitle).performClick();
		pick("Groceries");
		assertEquals(Arrays.asList("Eggs", "Milk"), rows(a));
		row(a, "Milk").findViewById(R.id.ImageButtonCheckbox).performClick();
		// After checkout the list holds neither item, so Milk's checkbox is what puts Milk back;
		// Add all then adds Eggs without a second Milk.
		assertEquals("Milk", qs("SELECT group_concat(fullname) FROM items WHERE list_id = " + list));
		shadowOf(a).clickMenuItem(R.id.MenuItemAddAll);
		assertEquals("Eggs,Milk", qs("SELECT group_concat(fullname) FROM (SELECT fullname FROM items WHERE list_id = " + list + " ORDER BY 1)"));

		// edit the receipt: its totals show
		shadowOf(a).clickMenuItem(R.id.MenuItemEditReceipt);
		HistoryEditActivity r = open(HistoryEditActivity.class, shadowOf(a).getNextStartedActivity());
		assertEquals("Groceries", text(r, R.id.EditName));
		// The receipt's totals include 4.00, the sum of the two items priced 2.
		assertTrue(text(r, R.id.HelpNoticeText).contains("4.00"));

		// an item: edit, delete similar
		row(a, "Eggs").findViewById(R.id.ColumnWrapper2).performClick();
		HistoryEditActivity e = open(HistoryEditActivity.class, shadowOf(a).getNextStartedActivity());
		assertEquals("Eggs", text(e, R.id.EditTextItemName));
		assertTrue(a.getListView().showContextMenuForChild(row(a, "Eggs")));
		// Delete similar removes Eggs from the history shown.
		pick("Delete similar");
		assertEquals(Arrays.asList("Milk"), rows(a));

		shadowOf(a).clickMenuItem(R.id.MenuItemDeleteReceipt);
		// Deleting the receipt leaves no non-system receipts and no history items.
		assertEquals(0, q("SELECT COUNT(*) FROM receipts WHERE is_system = 0"));
		assertEquals(0, q("SELECT COUNT(*) FROM history_items"));
	}

	// Rules ///////////////////////

	@Test
	public void sourceCommandsActOnlyOnTheirSource()
	{
		launch();
		exec("DELETE FROM items"); // the default favorites are random catalog products
		// Butter and Eggs are checked presets (source 1); Soap is a checked automatic pick (source
		// 4).
		exec("UPDATE products SET is_checked = 1 WHERE fullname IN ('Butter', 'Eggs')");
		exec("INSERT INTO products (fullname, name, source_id, is_checked) VALUES ('Soap', 'Soap', 4, 1)");
		ProductModel p = new ProductModel();
		p.openForEditing(1, ProductModel.AUTOMATIC_SOURCE_ID);
		// getCount includes aisle header rows, while getTotalCount counts products only.
		assertEquals(2, p.getCount()); // Soap and its aisle
		assertEquals(1, p.getTotalCount());

		ProductModel.moveCheckedToMyPicks(ProductModel.PRESET_SOURCE_ID);
		// Only the checked presets move to My picks, source 5; Soap stays in source 4.
		assertEquals("Butter,Eggs", qs("SELECT group_concat(fullname) FROM (SELECT fullname FROM products WHERE source_id = 5 ORDER BY 1)"));
		ProductModel.deleteCheckedProducts(ProductModel.PRESET_SOURCE_ID);
		// Deleting checked presets leaves Soap, which belongs to another source.
		assertEquals(1, q("SELECT COUNT(*) FROM products WHERE fullname = 'Soap'"));

		// used presets become automatic picks; names used elsewhere get products
		exec("INSERT INTO items (list_id, name, fullname) VALUES (4, 'Bagels', 'Bagels')");
		exec("INSERT INTO history_items (receipt_id, name, fullname) VALUES (1, 'Tea', 'Tea')");
		// Bagels, a preset used on a list, becomes automatic; Coffee, not used, stays a preset.
		ProductModel.convertProductsToAutomaticPicks();
		assertEquals(4, q("SELECT source_id FROM products WHERE fullname = 'Bagels'"));
		assertEquals(1, q("SELECT source_id FROM products WHERE fullname = 'Coffee'"));
		// Tea appears only in history and has no product, so it is the one product inserted, into
		// My picks.
		assertEquals(1, ProductModel.insertExistingProducts(ProductModel.MYPICKS_SOURCE_ID));
		assertEquals(5, q("SELECT source_id FROM products WHERE fullname = 'Tea'"));
		ProductModel.deleteAllProductsFromSource(ProductModel.AUTOMATIC_SOURCE_ID);
		assertEquals(0, q("SELECT COUNT(*) FROM products WHERE source_id = 4"));
		// Deleting all automatic picks leaves the presets.
		assertTrue(q("SELECT COUNT(*) FROM products WHERE source_id = 1") > 0);
	}

	@Test
	public void searchMatchesWordPrefixesPerScopeAndIndexFollowsProducts()
	{
		launch();
		exec("INSERT INTO items (list_id, name, fullname) VALUES (4, 'Whole milk', 'Whole milk')");
		exec("INSERT INTO items (list_id, name, fullname) VALUES (4, 'Buttermilk', 'Buttermilk')");
		SearchItemModel s = new SearchItemModel();
		s.setQuery("mil");
		s.setScope(new ArrayList<String>(Arrays.asList(SearchItemModel.SCOPE_LISTS, SearchItemModel.SCOPE_PICKLIST)));
		s.openSearch();
		// "mil" matches the start of a word, so Whole milk and the preset Milk (2%) are found but
		// Buttermilk is not; list results come before pick list results.
		assertEquals(Arrays.asList("Whole milk|List > Groceries", "Milk (2%)|Pick list > Dairy"), values(s, "fullname", SearchItemModel.PATH));
		s = new SearchItemModel();
		s.setQuery("mil");
		s.setScope(new ArrayList<String>(Arrays.asList(SearchItemModel.SCOPE_RECIPES, SearchItemModel.SCOPE_HISTORY)));
		s.openSearch();
		// The same query in recipe and history scopes finds nothing, because no such rows match
		// it.
		assertEquals(0, s.getCount());

		// the full-text index follows added and renamed products
		new ProductModel().importCSV("Snacks,Pretzels", 1, ProductModel.MYPICKS_SOURCE_ID);
		// Imported products are added to products_ft, and a rename replaces the old words with the
		// new ones.
		assertEquals(1, q("SELECT COUNT(*) FROM products_ft WHERE products_ft MATCH 'pretzels'"));
		ProductModel p = new ProductModel();
		p.open(q("SELECT _id FROM products WHERE fullname = 'Pretzels'"));
		p.setField("fullname", "Crackers");
		assertEquals(0, q("SELECT COUNT(*) FROM products_ft WHERE products_ft MATCH 'pretzels'"));
		assertEquals(1, q("SELECT COUNT(*) FROM products_ft WHERE products_ft MATCH 'crackers'"));
	}

	@Test
	public void favoritesBelongToTheirListAndStarOnlyTheCurrentOne()
	{
		launch();
		long groceries = ListModel.getCurrentListId();
		// Takes any other shopping list to stand for a second list with favorites of its own.
		long party = q("SELECT _id FROM lists WHERE listtype = 'shopping' AND _id <> " + groceries + " LIMIT 1");
		ListModel list = new ListModel();
		list.open(party);
		list.toggleListSpecificFavorites();
		long own = q("SELECT _id FROM lists WHERE listtype = 'favorites' AND parent_id = " + party);
		exec("INSERT INTO items (list_id, name, fullname) VALUES (" + own + ", 'Cake', 'Cake')");
		ListModel.setCurrentListId(party);
		// While that list is current, the favorites id is its own favorites list.
		assertEquals(own, ListModel.getFavoritesListId());
		FavoriteItemModel f = new FavoriteItemModel();
		f.openList(ListModel.getFavoritesListId());
		assertEquals(1, f.getCount());
		assertTrue(f.moveToFirst());
		long cake = f.getId();

		// one copy per list; removing leaves other lists alone
		f.addFavoriteFor(cake);
		// Adding the same favorite twice leaves one copy on the current list; the Cake row added
		// to Groceries is there to show that removing it leaves other lists alone.
		f.addFavoriteFor(cake);
		exec("INSERT INTO items (list_id, name, fullname) VALUES (" + groceries + ", 'Cake', 'Cake')");
		assertEquals(1, q("SELECT COUNT(*) FROM items WHERE fullname = 'Cake' AND list_id = " + party));
		f.removeFavoriteFor(cake);
		assertEquals(0, q("SELECT COUNT(*) FROM items WHERE fullname = 'Cake' AND list_id = " + party));
		assertEquals(1, q("SELECT COUNT(*) FROM items WHERE fullname = 'Cake' AND list_id = " + groceries));
		ListModel.setCurrentListId(groceries);
		// Once Groceries is current again, the favorites id goes back to the common favorites_id
		// stored in options.
		assertEquals(q("SELECT favorites_id FROM options"), ListModel.getFavoritesListId());
	}

	@Test
	public void receiptKindsAllRecentAndTop()
	{
		launch();
		// Each row is a name and an SQLite datetime offset: Tea 2 to 4 days ago, Jam 1 and 2 days
		// ago, Oil 60 to 62 days ago.
		String[][] rows = { { "Tea", "-2 days" }, { "Tea", "-3 days" }, { "Tea", "-4 days" }, { "Jam", "-1 days" },
				{ "Jam", "-2 days" }, { "Oil", "-60 days" }, { "Oil", "-61 days" }, { "Oil", "-62 days" } };
		for (String[] r : rows)
		{
			exec("INSERT INTO history_items (receipt_id, name, fullname, created) VALUES (9, '" + r[0] + "', '" + r[0]
					+ "', datetime('now', '" + r[1] + "'))");
		}
		String[] kinds = { "all", "recent", "top" };
		// Oil has as many rows as Tea but only old ones, and it is left out of recent and top;
		// Jam, bought twice, is recent but not top.
		String[] expected = { "[Jam, Oil, Tea]", "[Jam, Tea]", "[Tea]" };
		for (int i = 0; i < 3; i++)
		{
			long receipt = q("SELECT history_" + kinds[i] + "_id FROM options");
			assertEquals(expected[i], values(new HistoryItemModel().openReceiptItems(receipt), "name").toString());
		}
		// Receipt 9 itself still returns all eight rows.
		assertEquals(8, new HistoryItemModel().openReceiptItems(9).getCount());
	}

	@Test
	public void catalogImportSkipsHeaderAndBadLinesAndKeepsMyPicks()
	{
		launch();
		exec("INSERT INTO products (fullname, name, source_id) VALUES ('Tofu', 'Tofu', 5)");
		// The lines cover a header, a line with no name, a line with no aisle, a name already in
		// My picks and a name with details, imported into source 2.
		new ProductModel().importCSV("Aisle,Name,Details\nDeli,Olives,green\nDeli\n,Ham\nDeli,Tofu\nDairy,Milk,2%", 1, 2);
		assertEquals("Olives (green)", qs("SELECT fullname FROM products WHERE name = 'Olives'"));
		assertEquals("Deli", qs("SELECT A.name FROM products P JOIN aisles A ON A._id = P.aisle_id WHERE P.name = 'Olives'"));
		// Neither the header's Name nor a nameless-aisle Ham becomes a product.
		assertEquals(0, q("SELECT COUNT(*) FROM products WHERE name IN ('Ham', 'Name')"));
		assertEquals(5, q("SELECT source_id FROM products WHERE fullname = 'Tofu'"));
		// Tofu keeps its My picks source, and the only product named Milk (2%) afterwards has
		// source 2.
		assertEquals("2", qs("SELECT group_concat(source_id) FROM products WHERE fullname = 'Milk (2%)'"));

		// a bundled catalog from the pick screen's import menu
		PickActivity a = picks("Preset picks");
		// All products are cleared first, so any preset found afterwards comes from the bundled
		// catalog import.
		exec("DELETE FROM products");
		shadowOf(a).clickMenuItem(R.id.MenuItemImport);
		pick("Import French catalog");
		assertTrue(q("SELECT COUNT(*) FROM products WHERE source_id = 1") > 0);
	}

	// Helpers ///////////////////////

	/** From the start: the Pick tab, its menu's sources screen, the source's row. */
	static PickActivity picks(String source)
	{
		// Reaches the pick screen from the Pick tab, opens its sources screen, taps the row whose
		// text equals the source, and builds the pick screen from the intent that tap started.
		PickActivity a = open(PickActivity.class, tab(launch(), "Pick"));
		shadowOf(a).clickMenuItem(R.id.MenuItemPickSources);
		SettingsPickActivity s = open(SettingsPickActivity.class, shadowOf(a).getNextStartedActivity());
		ListView lv = s.getListView();
		for (int i = 0; i < lv.getCount(); i++)
		{
			if (source.equals(String.valueOf(lv.getItemAtPosition(i))))
			{
				shadowOf(lv).performItemClick(i);
			}
		}
		return open(PickActivity.class, shadowOf(s).getNextStartedActivity());
	}

	/** Taps the tab; returns the intent it started. */
	static Intent tab(Activity a, String title)
	{
		View tab = find(a.findViewById(R.id.TabWrapper), title);
		tab.performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent)
	{
		// Fails unless the intent targets the expected activity, then builds that activity from
		// the intent.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The rows' names ("# aisle" for aisle headers), after the list has laid them out. */
	static ArrayList<String> rows(ListActivity a)
	{
		ListView lv = a.getListView();
		// Pending main-thread work is run before layout so the rows read are current.
		shadowOf(Looper.getMainLooper()).idle();
		// A fixed 480 by 8000 size lays out rows up to that height, so the child index matches the
		// index in the returned list.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 8000);
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++)
		{
			View header = lv.getChildAt(i).findViewById(R.id.TextAisleName);
			// A child whose aisle header is visible is listed as "# aisle name" instead of by its
			// text1.
			names.add(header.getVisibility() == View.VISIBLE ? "# " + text(lv.getChildAt(i), R.id.TextAisleName)
					: text(lv.getChildAt(i), android.R.id.text1));
		}
		return names;
	}

	static View row(ListActivity a, String name)
	{
		// The index in rows is used as the child index; the assertion message lists the rows when
		// the name is missing.
		int i = rows(a).indexOf(name);
		assertTrue(name + " in " + rows(a), i >= 0);
		return a.getListView().getChildAt(i);
	}

	static int star(View row)
	{
		// Returns the resource the checkbox drawable was created from, such as star on or star
		// off.
		return shadowOf(((ImageView) row.findViewById(R.id.ImageButtonCheckbox)).getDrawable()).getCreatedFromResId();
	}

	static boolean struck(View row)
	{
		// Tests the strike-through bit of the name's paint flags.
		return (((TextView) row.findViewById(android.R.id.text1)).getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG) != 0;
	}

	/** The dataset's rows, each as its fields joined by "|". */
	static ArrayList<String> values(DataSet d, String... fields)
	{
		ArrayList<String> r = new ArrayList<String>();
		// Walks the rows with moveToNext from wherever the data set stands.
		while (d.moveToNext())
		{
			String v = d.getField(fields[0]);
			for (int i = 1; i < fields.length; i++)
			{
				v += "|" + d.getField(fields[i]);
			}
			r.add(v);
		}
		return r;
	}

	static void exec(String sql)
	{
		// Runs SQL directly on the database, outside the models.
		DatabaseHelper.getDB().execSQL(sql);
	}
}
