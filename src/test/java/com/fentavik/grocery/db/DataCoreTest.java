/*
 * Checks the data core through the same calls the screens use: item edits feed the list's stored
 * totals, undo reverts single inserts, updates and deletes as well as whole batches, inserts
 * through the content provider run the model's defaults, and a data set with a cursor listener is
 * requeried once per undo batch. The count and listField helpers read single stored values back,
 * so each assertion sees what the database now holds.
 */
package com.fentavik.grocery.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fentavik.grocery.models.AisleModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ItemModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.UndoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/**
 * The data core as the program starts it (GroceryApplication through the manifest) and as the
 * screens call the models.
 */
@RunWith(RobolectricTestRunner.class)
public class DataCoreTest {

	/**
	 * Runs a single-value query with no bind arguments; -1 is the default value handed to
	 * queryLong.
	 */
	static long count(String sql) {
		return DatabaseHelper.queryLong(sql, null, -1);
	}

	/**
	 * Opens its own ListModel for each read and closes it again, so reading a total leaves no
	 * model open between assertions.
	 */
	static float listField(long listId, String field) {
		ListModel list = new ListModel();
		list.open(listId);
		float value = list.getFieldFloat(field);
		list.close();
		return value;
	}

	@Test
	public void addingCheckingAndDeletingItemsKeepsTotals() {
		long listId = ListModel.getCurrentListId();
		ItemModel list = new ItemModel();
		list.openShoppingList(listId);
		long apples = list.onSearchInsertItem("Apples (Gala)", listId);
		long coffee = list.onSearchInsertItem("Coffee", listId);

		// the edit screen: unit price and quantity give the price
		ItemModel edit = new ItemModel();
		edit.open(apples);
		// Unit price 2 times quantity 3 gives Apples a price of 6; Coffee's 4.5 is set directly,
		// so the list's total below is 6 + 4.5 = 10.5 over 2 items.
		edit.setField(ItemModel.UNIT_PRICE, "2");
		edit.setField(ItemModel.QUANTITY, "3");
		edit.close();
		edit.open(coffee);
		edit.setField(ItemModel.PRICE, "4.5");
		edit.close();
		assertEquals(2, listField(listId, ListModel.TOTAL_ITEMS), 0);
		assertEquals(10.5f, listField(listId, ListModel.TOTAL_PRICE), 0.001);

		// tap checks the item
		list.requery();
		// requery brings in the two new rows; find then puts the cursor on Apples, the row that
		// doUpdateOnClick acts on.
		assertTrue(list.find("_id", apples));
		list.doUpdateOnClick();
		assertEquals(1, listField(listId, ListModel.TOTAL_CHECKED), 0);
		assertEquals(6f, listField(listId, ListModel.TOTAL_PRICE_CHECKED), 0.001);

		// The depth is taken before the delete so the test can show that deleting every checked
		// item adds exactly one undo entry.
		int depth = UndoManager.getUndoDepth();
		list.doDeleteCheckedForList(listId);
		assertEquals(1, listField(listId, ListModel.TOTAL_ITEMS), 0);
		assertEquals(4.5f, listField(listId, ListModel.TOTAL_PRICE), 0.001);
		assertEquals(depth + 1, UndoManager.getUndoDepth());

		// undo reverts the whole batch: the item and the list's totals
		UndoManager.undo();
		// A single undo restores Apples still checked, and the list's totals come back with it.
		assertEquals(1, count("SELECT COUNT(*) FROM items WHERE _id = " + apples + " AND is_checked = 1"));
		assertEquals(2, listField(listId, ListModel.TOTAL_ITEMS), 0);
		assertEquals(6f, listField(listId, ListModel.TOTAL_PRICE_CHECKED), 0.001);
		list.close();
	}

	@Test
	public void undoRevertsInsertUpdateAndDelete() {
		AisleModel aisles = new AisleModel();
		aisles.setBackgroundQueries(false);
		long id = aisles.insert(values("name", "Frozen"));
		assertEquals("Frozen", aisles.queryField(aisles.getUri(id), "name", ""));
		UndoManager.undo();
		assertEquals(0, aisles.recordCount("_id = " + id, null));

		// Looks up the built-in Other aisle by its uid rather than by its name, because the update
		// below changes the name.
		long other = aisles.getIdFromUID(AisleModel.OTHER_UID);
		aisles.update(aisles.getUri(other), values("name", "Misc"), null, null);
		UndoManager.undo();
		assertEquals("Other", aisles.queryField(aisles.getUri(other), "name", ""));

		long dairy = aisles.queryFieldLong("_id", "name = 'Dairy'", null, 0);
		// The order is saved first so the test can show that undoing the delete restores the row
		// with its original order_idx.
		long order = aisles.queryFieldLong("order_idx", "_id = " + dairy, null, 0);
		aisles.delete(dairy);
		assertEquals(0, aisles.recordCount("_id = " + dairy, null));
		UndoManager.undo();
		assertEquals(order, aisles.queryFieldLong("order_idx", "_id = " + dairy, null, 0));
		// Each of the three changes was undone once, and the test expects nothing left to undo.
		assertEquals(0, UndoManager.getUndoDepth());
	}

	@Test
	public void providerChangesAreModelChanges() {
		// Inserts through the ContentResolver rather than the model; the new row's id is read back
		// from the returned uri.
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(new ListModel().getUri(), values("name", "Hardware"));
		long id = BaseModel.getIdFromUri(uri);
		assertEquals("Hardware", ListModel.getListName(id));
		// the model's hooks ran: defaults of a new list
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		assertTrue(c.moveToFirst());
		// Only the name was given, so "shopping" can only come from the defaults the model fills
		// in for a new list.
		assertEquals("shopping", DataSet.getField(c, "listtype"));
		c.close();
		UndoManager.undo();
		assertFalse(ListModel.isListExists(id));
	}

	@Test
	public void listeningDataSetIsRequeriedOnceABatch() {
		ListModel lists = new ListModel();
		lists.openAll();
		// The one-element array is a counter that the anonymous listener can change.
		final int[] requeries = { 0 };
		lists.setCursorUpdateListener(new DataSet.OnCursorUpdateListener() {
			public void onUpdatedCursor(Cursor c) {
				requeries[0]++;
			}
		});
		int before = lists.getCount();
		UndoManager.startUndoBatch();
		lists.insert(values("name", "Deli"));
		lists.insert(values("name", "Bakery"));
		// Inside the batch the two inserts cause no requery; endUndoBatch then causes exactly one
		// for both of them.
		assertEquals(0, requeries[0]);
		UndoManager.endUndoBatch();
		assertEquals(1, requeries[0]);
		assertEquals(before + 2, lists.getCount());

		// its screen stops and starts again: the rows are read again and changes followed again
		lists.onStop();
		lists.onStart();
		assertEquals(before + 2, lists.getCount());
		lists.insert(values("name", "Pharmacy"));
		assertEquals(before + 3, lists.getCount());

		// past the last row, after a failed find, there is no record to read
		assertFalse(lists.find("name", "Garden"));
		assertEquals("", lists.getField("name"));
		lists.close();
	}

	/**
	 * Builds ContentValues holding a single column value for the insert and update calls.
	 */
	static ContentValues values(String key, String value) {
		ContentValues v = new ContentValues();
		v.put(key, value);
		return v;
	}
}
