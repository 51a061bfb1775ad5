/*
 * Drives the lists screen and the list editor from the program's start, then checks the listing
 * rules through the models directly. The screen tests reach ListOfListsActivity through
 * startListOfLists, read rows and dialogs with the ScreenTestSupport helpers, and follow each tap
 * through the intent it starts. Each test builds on the data it creates itself: lists made with
 * newList are reopened with list and changed through ListModel, and the results are read back with
 * SQL. The current list id set by one step is what later steps and assertions read.
 */
package com.fentavik.grocery.lists;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.fentavik.grocery.activities.AislesActivity;
import com.fentavik.grocery.activities.ListEditActivity;
import com.fentavik.grocery.activities.ListOfListsActivity;
import com.fentavik.grocery.activities.ShoppingListActivity;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AbsListingModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.RecipeModel;
import com.fentavik.grocery.ui.MightyGroceryCommands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static com.fentavik.grocery.ScreenTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lists screen and editing a list from the program's start as a user drives them;
 * then the rules they rest on: filter by type, master and favorites cascades, totals across
 * linked lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest
{
	// Lists screen ///////////////////////

	@Test
	public void listOfListsFiltersAddsOpensAndActsOnRows()
	{
		ListOfListsActivity a = startListOfLists();
		// The screen opens on the Shopping list filter, and its rows match the number of lists
		// whose is_system is 0.
		assertEquals("Shopping list", text(a, R.id.TextViewListName));
		assertEquals("Filter", text(a, R.id.SubtitleSelectorText));
		assertEquals(q("SELECT COUNT(*) FROM lists WHERE is_system = 0"), rows(a).size());

		// add: choose the type, type the name; the filter follows the new list's type
		a.findViewById(R.id.ButtonAddTop).performClick();
		// The add dialog offers list types; Favorites is not one of them.
		assertTrue(items().contains("Shopping list"));
		assertFalse(items().contains("Favorites"));
		pick("Master list");
		type("Party");
		long party = q("SELECT _id FROM lists WHERE name = 'Party' AND listtype = 'master'");
		assertTrue(party > 3);
		// After the add, the filter has switched to Master list, so Party is the only row.
		assertEquals("Master list", text(a, R.id.TextViewListName));
		assertEquals(Arrays.asList("Party"), rows(a));

		// tap opens the list by its type; the bag icon makes a list current
		a.getListView().performItemClick(row(a, 0), 0, party);
		assertEquals(party, ListModel.getCurrentListId());
		assertEquals(ShoppingListActivity.class.getName(), next(a).getComponent().getClassName());

		// filter through the title: favorites take no new lists
		a.findViewById(R.id.TextShoppingListTitle).performClick();
		assertFalse(items().contains("Any list")); // a debug build's filter only
		pick("Favorites");
		// Under the Favorites filter the add button is hidden, since favorites lists are not added
		// from here.
		assertEquals(View.GONE, a.findViewById(R.id.ButtonAddTop).getVisibility());
		assertEquals(q("SELECT COUNT(*) FROM lists WHERE listtype = 'favorites'"), rows(a).size());
		contextMenu(a, 0); // the built-in favorites: no delete
		assertFalse(items().contains("Delete"));
		// The context menu is closed without a pick before the filter is changed through the
		// options menu.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		shadowOf(a).clickMenuItem(R.id.MenuItemFilter);
		pick("Shopping list");
		int groceries = rows(a).indexOf("Groceries");
		// Tapping the bag icon on the Groceries row, found by its name, makes Groceries current
		// without opening it.
		row(a, groceries).findViewById(R.id.ImageButtonCheckbox).performClick();
		long groceriesId = q("SELECT _id FROM lists WHERE name = 'Groceries'");
		assertEquals(groceriesId, ListModel.getCurrentListId());

		// context menu: configure aisles, edit, delete (no add favorites)
		contextMenu(a, groceries);
		assertFalse(items().contains("Favorites"));
		pick("Configure aisles");
		Intent aisles = next(a);
		assertEquals(AislesActivity.class.getName(), aisles.getComponent().getClassName());
		// The aisles screen gets the list to configure through the EXTRA_LIST_ID extra.
		assertEquals(groceriesId, aisles.getLongExtra(MightyGroceryCommands.EXTRA_LIST_ID, 0));
		// Rows are looked up again by name, because the positions depend on the list's current
		// contents.
		contextMenu(a, rows(a).indexOf("Party"));
		pick("Edit");
		assertEquals(party, next(a).getLongExtra(MightyGroceryCommands.EXTRA_ID, 0));
		contextMenu(a, rows(a).indexOf("Party"));
		pick("Delete");
		assertFalse(rows(a).contains("Party"));
		// Delete removes the list from the screen and from the table.
		assertEquals(0, q("SELECT COUNT(*) FROM lists WHERE _id = " + party));

		// update totals recomputes every list
		DatabaseHelper.getDB().execSQL("INSERT INTO items (list_id, name, price) VALUES (?, 'Milk', 2)", new Object[] { groceriesId });
		shadowOf(a).clickMenuItem(R.id.MenuItemUpdateTotals);
		assertEquals(q("SELECT COUNT(*) FROM items WHERE list_id = " + groceriesId), q("SELECT total_items FROM lists WHERE _id = " + groceriesId));
	}

	// List edit ///////////////////////

	@Test
	public void listEditRenamesTogglesLinksSyncsAndOpens()
	{
		ListOfListsActivity lists = startListOfLists();
		int pos = rows(lists).indexOf("Groceries");
		long id = q("SELECT _id FROM lists WHERE name = 'Groceries'");
		contextMenu(lists, pos);
		pick("Edit");
		// Builds the editor from the intent that the Edit entry started, as the system would.
		ListEditActivity a = Robolectric.buildActivity(ListEditActivity.class, next(lists)).setup().get();
		assertEquals("Shopping list", text(a, R.id.HeaderText));
		// The master list settings stay hidden while the list's type is shopping.
		assertEquals(View.GONE, a.findViewById(R.id.ConfigureMasterListWrapper).getVisibility());

		a.findViewById(R.id.EditName).performClick();
		type("Food");
		assertEquals("Food", text(a, R.id.EditName));

		a.findViewById(R.id.ImageButtonListSpecificFavorites).performClick();
		// The list's own favorites list is named after its parent, which is now Food after the
		// rename above.
		assertEquals("Food", qs("SELECT name FROM lists WHERE listtype = 'favorites' AND parent_id = " + id));

		// Making the list a master changes its stored type and shows the sublist settings.
		a.findViewById(R.id.ImageButtonMasterList).performClick();
		assertEquals("master", qs("SELECT listtype FROM lists WHERE _id = " + id));
		assertEquals(View.VISIBLE, a.findViewById(R.id.ConfigureMasterListWrapper).getVisibility());
		a.findViewById(R.id.ConfigureMasterListWrapper).performClick();
		AlertDialog sublists = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(sublists).clickOnItem(0);
		sublists.dismiss();
		// Idling the main looper runs work posted by the dialog before the new link is counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, q("SELECT COUNT(*) FROM list_links WHERE parent_id = " + id));
		assertTrue(text(a, R.id.MasterListText).startsWith("Master list for"));

		// An account row is added directly so that the sync picker has Home to offer.
		DatabaseHelper.getDB().execSQL("INSERT INTO accounts (uid, name) VALUES ('acc-1', 'Home')");
		a.findViewById(R.id.SyncListWrapper).performClick();
		pick("Home");
		assertEquals("acc-1", qs("SELECT account_uid FROM lists WHERE _id = " + id));
		assertEquals("Synced via Home", text(a, R.id.SyncListText));
		a.findViewById(R.id.ImageButtonSyncList).performClick();
		// The sync button clears account_uid back to NULL.
		assertNull(qs("SELECT account_uid FROM lists WHERE _id = " + id));

		a.findViewById(R.id.ConfigureAislesWrapper).performClick();
		assertEquals(id, next(a).getLongExtra(MightyGroceryCommands.EXTRA_LIST_ID, 0));
		a.findViewById(R.id.ButtonOpen).performClick();
		assertEquals(ShoppingListActivity.class.getName(), next(a).getComponent().getClassName());
		// Open also makes the edited list the current one.
		assertEquals(id, ListModel.getCurrentListId());
	}

	// Rules ///////////////////////

	@Test
	public void filterByTypePicksModelAndRows()
	{
		// Called only to start the program and its data; the returned screen is not used.
		startListOfLists();
		long master = newList("M", "master");
		BaseModel shopping = AbsListingModel.createAndOpenModel("shopping");
		// The count includes the master list M just made, so the shopping model covers every
		// non-system list, masters included.
		assertEquals(q("SELECT COUNT(*) FROM lists WHERE is_system = 0"), shopping.getCount());
		BaseModel masters = AbsListingModel.createAndOpenModel("master");
		// Only M is expected among masters, so this relies on no other master list existing at the
		// start.
		assertEquals(1, masters.getCount());
		assertTrue(masters.moveToFirst() && masters.getId() == master);
		// The type string decides the model class as well as the rows.
		assertTrue(AbsListingModel.createAndOpenModel("recipe") instanceof RecipeModel);
		assertEquals(q("SELECT COUNT(*) FROM lists WHERE listtype = 'favorites'"),
				AbsListingModel.createAndOpenModel("favorites").getCount());
	}

	@Test
	public void masterAndFavoritesCascade()
	{
		startListOfLists();
		long parent = newList("P", "shopping");
		long child = newList("C", "shopping");
		// Each list call opens a new ListModel on the current row, so every step acts on freshly
		// read data.
		list(parent).toggleMasterList();
		list(parent).addChild(child);
		// a sublist of a master can't become a master itself
		list(child).toggleMasterList();
		// The child is already linked to a master, so toggling it leaves it a shopping list.
		assertEquals("shopping", qs("SELECT listtype FROM lists WHERE _id = " + child));
		// back to shopping drops the links
		list(parent).toggleMasterList();
		assertEquals("shopping", qs("SELECT listtype FROM lists WHERE _id = " + parent));
		assertEquals(0, q("SELECT COUNT(*) FROM list_links WHERE parent_id = " + parent));

		// the list's own favorites: current with it, renamed with it, deleted with it
		list(parent).toggleListSpecificFavorites();
		long fav = q("SELECT _id FROM lists WHERE listtype = 'favorites' AND parent_id = " + parent);
		ListModel.setCurrentListId(parent);
		// While the parent is current, the favorites id resolves to the parent's own favorites
		// list rather than the common one.
		assertEquals(fav, ListModel.getFavoritesListId());
		list(parent).setField("name", "Q");
		assertEquals("Q", qs("SELECT name FROM lists WHERE _id = " + fav));
		// Renaming and deleting the parent carry over to its favorites list.
		new ListModel().delete(parent);
		assertEquals(0, q("SELECT COUNT(*) FROM lists WHERE _id = " + fav));
	}

	@Test
	public void totalsCountItemsOfLinkedLists()
	{
		startListOfLists();
		ListModel master = list(newList("M", "master"));
		long child = newList("C", "shopping");
		master.addChild(child);
		// Item a is on the child at price 10 with a discount of 1 and is checked; item b is on the
		// master at 5 and is unchecked.
		DatabaseHelper.getDB().execSQL("INSERT INTO items (list_id, name, price, discount_amount, is_checked) VALUES (?, 'a', 10, 1, 1)", new Object[] { child });
		DatabaseHelper.getDB().execSQL("INSERT INTO items (list_id, name, price, discount_amount, is_checked) VALUES (?, 'b', 5, 0, 0)", new Object[] { master.getId() });
		ArrayList<Long> changed = new ArrayList<Long>();
		changed.add(child);
		// Only the child is reported as changed, yet the assertions below expect the linked master
		// to be updated as well.
		new ListModel().onLazyStatUpdates(changed);
		// Both lists get the same totals over both items: 2 items, 1 checked, price 10 - 1 + 5 =
		// 14, and checked price 10 - 1 = 9.
		for (long id : new long[] { master.getId(), child })
		{
			assertEquals(2, q("SELECT total_items FROM lists WHERE _id = " + id));
			assertEquals(1, q("SELECT total_checked FROM lists WHERE _id = " + id));
			assertEquals("14.0 9.0", qs("SELECT total_price || ' ' || total_price_checked FROM lists WHERE _id = " + id));
		}
	}

	// Helpers ///////////////////////

	static ListOfListsActivity startListOfLists()
	{
		// Reaches the lists screen the way a user does: the home screen's All lists tab, then the
		// activity built from the intent that the tab started.
		ShoppingListActivity home = launch();
		find(home.findViewById(R.id.TabWrapper), "All lists").performClick();
		return Robolectric.buildActivity(ListOfListsActivity.class, next(home)).setup().get();
	}

	/**
	 * Commits a new list of the given type and returns the id that commit assigned.
	 */
	static long newList(String name, String type)
	{
		ListModel m = new ListModel();
		m.setName(name);
		m.setField("listtype", type);
		m.commit();
		return m.getId();
	}

	/**
	 * Returns a model opened on the given list; callers leave it open.
	 */
	static ListModel list(long id)
	{
		ListModel m = new ListModel();
		m.open(id);
		return m;
	}

	static void contextMenu(ListOfListsActivity a, int position)
	{
		// Fails the test unless the row at this position shows a context menu; the menu's entries
		// are then read and picked through the dialog helpers.
		assertTrue(a.getListView().showContextMenuForChild(row(a, position)));
	}
}
