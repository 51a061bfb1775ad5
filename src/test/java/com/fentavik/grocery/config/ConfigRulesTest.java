package com.fentavik.grocery.config;

import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.models.AisleModel;
import com.fentavik.grocery.models.BarcodeModel;
import com.fentavik.grocery.models.ItemModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.models.UnitsModel;
import com.fentavik.grocery.rpc.BarCodeSuggestRemoteCall;
import com.fentavik.grocery.ui.SettingsWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import stub.server.SyncServer;

import static org.junit.Assert.*;

/**
 * The rules that aisles, units and barcodes rest on: aisle order and customization per list, unit conversion and unit
 * edits, barcode lookup found and not found.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest
{
	static long q(String sql, Object... args)
	{
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++)
		{
			a[i] = String.valueOf(args[i]);
		}
		return DatabaseHelper.queryLong(sql, a, -1);
	}

	static long order(String aisle, long listId)
	{
		return q("SELECT order_idx FROM aisles WHERE name = ? AND list_id = ?", aisle, listId);
	}

	@Test
	public void aisleOrderAndCustomizationArePerList()
	{
		// common aisles by order: Bakery 1024, Beverages 2048, Dairy 3072, Household 4096 ...
		AisleModel aisles = new AisleModel();
		aisles.dragDropAisle(0, 2, 1);
		assertEquals(3584, order("Bakery", 1)); // between Dairy and Household
		aisles.dragDropAisle(2, 0, 1);
		assertEquals(1536, order("Bakery", 1)); // back on top, above Beverages
		DatabaseHelper.getDB().execSQL("UPDATE aisles SET order_idx = _id WHERE list_id = 1");
		aisles.dragDropAisle(0, 1, 1); // no room between neighbours: renumbered, then moved
		assertEquals(2048, order("Produce", 1));
		assertEquals(2560, order("Other", 1));

		// a list's own aisles: copies of the common ones, made once; others keep the common ones
		AisleModel.customizeAislesForList(4);
		AisleModel.customizeAislesForList(4);
		assertEquals(4, ListModel.getAislesConfigFor(4));
		assertEquals(1, ListModel.getAislesConfigFor(5));
		assertEquals(7, q("SELECT COUNT(*) FROM aisles WHERE list_id = 4"));
		assertEquals(7, q("SELECT COUNT(*) FROM aisles A JOIN aisles P ON P._id = A.parent_id AND P.name = A.name"
				+ " AND P.order_idx = A.order_idx AND P.list_id = 1 WHERE A.list_id = 4"));
		aisles.dragDropAisle(0, 6, 4); // Produce to the bottom of list 4 only
		assertEquals(7680, order("Produce", 4));
		assertEquals(2048, order("Produce", 1));
		AisleModel added = new AisleModel();
		added.setName("Frozen");
		added.commit();
		assertEquals(7168 + 1024, order("Frozen", 1)); // the tail of its own list

		// resetting gives the list the common aisles again; the common list is never reset
		aisles.resetAislesForList(4);
		aisles.resetAislesForList(1);
		assertFalse(ListModel.isCustomizedList(4));
		assertEquals(0, q("SELECT COUNT(*) FROM aisles WHERE list_id = 4"));
		assertEquals(8, q("SELECT COUNT(*) FROM aisles WHERE list_id = 1"));
		UndoManager.undo();
		assertTrue(ListModel.isCustomizedList(4));
		assertEquals(7680, order("Produce", 4));
	}

	@Test
	public void unitsConvertPricesAndTheirEditsReachItems()
	{
		assertEquals("g", UnitsModel.getNormalized("Grams"));
		assertEquals("kg", UnitsModel.getBaseUnits("grams"));
		ItemModel item = new ItemModel();
		long id = item.onSearchInsertItem("Cheese", 4);
		item.open(id);
		item.setField(ItemModel.UNITS, "g");
		item.setField(ItemModel.QUANTITY, 500);

		// a unit's ratio change reaches the next price; a rename reaches the items; undo brings it back
		UnitsModel g = new UnitsModel();
		g.open(q("SELECT _id FROM units WHERE name = 'g'"));
		g.setField(UnitsModel.BASE_RATIO, 100);
		item.setField(ItemModel.UNIT_PRICE, 2);
		assertEquals(10f, item.getFieldFloat(ItemModel.PRICE), 0.001);
		g.setField(UnitsModel.NAME, "gram");
		assertEquals("gram", UnitsModel.getNormalized("Grams"));
		assertEquals(1, q("SELECT COUNT(*) FROM items WHERE _id = ? AND units = 'gram'", id));
		UndoManager.undo();
		assertEquals(1, q("SELECT COUNT(*) FROM items WHERE _id = ? AND units = 'g'", id));

		// base units: none means no ratio; the unit itself as base means ratio 1
		g.open(q("SELECT _id FROM units WHERE name = 'g'"));
		g.setField(UnitsModel.BASE_UNITS, "");
		assertTrue(g.isNullField(UnitsModel.BASE_RATIO));
		g.setField(UnitsModel.BASE_UNITS, "g");
		assertEquals(1f, g.getFieldFloat(UnitsModel.BASE_RATIO), 0);
		item.close();
		g.close();
	}

	@Test
	public void barcodeLookupFoundNotFoundAndOffline() throws IOException
	{
		SyncServer server = SyncServer.start(0);
		SettingsWrapper.setSettingString("server_url", server.getURL());
		try
		{
			BarcodeModel suggested = new BarcodeModel();
			suggested.setField(BarcodeModel.BARCODE, "40063813");
			suggested.setField(BarcodeModel.PRODUCT_NAME, "Cola");
			suggested.setField(BarcodeModel.PRODUCT_SIZE, "330 ml");
			assertTrue(new BarCodeSuggestRemoteCall(suggested).run());

			// found: a record with the server's product data, not marked as changed by the user
			long found = BarcodeModel.getExistingOrNewBarcodeId("40063813");
			BarcodeModel b = new BarcodeModel();
			b.open(found);
			assertEquals("Cola (330 ml)", b.getNameForUI());
			assertFalse(b.isModified());
			// not found: an empty record all the same
			long unknown = BarcodeModel.getExistingOrNewBarcodeId("12345670");
			assertTrue(unknown > 0 && unknown != found);
			assertEquals(0, BarcodeModel.findBarcode("12345670", true));
			assertEquals(unknown, BarcodeModel.findBarcode("12345670", false));
			b.close();
		}
		finally
		{
			server.stop();
		}
		// stored barcodes need no server; a new one without it still gets its record
		assertEquals(BarcodeModel.findBarcode("40063813", true), BarcodeModel.getExistingOrNewBarcodeId("40063813"));
		long offline = BarcodeModel.getExistingOrNewBarcodeId("96385074");
		assertTrue(offline > 0);
		assertEquals(0, BarcodeModel.findBarcode("96385074", true));
	}
}
