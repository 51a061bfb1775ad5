/*
 * Static setup and upkeep for the grocery database, driven by the is_catalog_invalidated flag in
 * options. doInitialization refills the product catalog only while that flag is set, then seeds
 * default lists from the device country. Catalog steps pick locale-specific raw resources by ISO-3
 * language, and each runs inside an undo batch that is then cleared. Other methods rebuild derived
 * products and their full-text index, run version-window upgrade steps, insert required rows that
 * are missing, and rename fixed records to the current locale's strings.
 */
package com.fentavik.grocery.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AbsItemsHub;
import com.fentavik.grocery.models.AisleModel;
import com.fentavik.grocery.models.DatabaseGuest;
import com.fentavik.grocery.models.FavoriteItemModel;
import com.fentavik.grocery.models.ItemModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.OptionsModel;
import com.fentavik.grocery.models.ProductModel;
import com.fentavik.grocery.models.ReceiptModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.models.UnitsModel;
import com.fentavik.grocery.ui.SettingsWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MightyDB extends DatabaseGuest {
	
	public static boolean isReadyToGo() {
		return !isPendingInitialization();
	}
	
	public static boolean isPendingInitialization() {		
		return isCatalogInvalidated();
	}
	
	public static boolean isCatalogInvalidated() {
		// MAX over all rows, so a single options row with the flag at 1 makes the catalog count as
		// invalidated.
		return DatabaseHelper.queryLong(
				"SELECT MAX(is_catalog_invalidated) FROM options", null, 1L) == 1L;
	}
	
	/**
	 * The catalog is refilled only when flagged. List seeding is checked on every call, whatever
	 * the flag.
	 */
	public static void doInitialization() {
		if (isCatalogInvalidated()) {
			
			populateCatalog();
			
			SettingsWrapper.resetRecognitionSettings();
		}
		
		// Seeds when there are zero or one non-system lists.
		if (new ListModel().recordCount("is_system = 0", null) <= 1) {
			populateListsByLocaleCountry();
		}
	}

	/**
	 * Chooses names by the default locale's three-letter ISO country code, falling back to one
	 * generic name. The localized groceries title is always placed first. Example: country code
	 * "CAN" gives five names, so six lists are inserted, with the groceries title first.
	 */
	protected static void populateListsByLocaleCountry() {		
		
		String[] _us = {
				"Whole Foods", 
				"Walmart", 
				"Costco", 
				"Kroger", 
				"Safeway",  
				"Target" };
		
		String[] _canada = {
				"Whole Foods", 
				"Walmart", 
				"Loblaws", 
				"Sobeys", 
				"Metro" };
		
		String[] _uk = {
                "Tesco",
				"Asda",  
				"Sainsbury's", 
				"Morrisons"  };
		
		String[] _australia = {
                "Woolworths",
				"Coles" };
		
		String[] _brasil = {
                "Carrefour",
				"P\u221a\u00a3o de A\u221a\u00dfucar", 
				"WalMart", 
				"Makro" };
		
		String[] _france = {
                "Carrefour",
				"Auchan", 
				"Leclerc", 
				"Intermarch\u221a\u00a9" };
		
		String[] _germany = {
                "Metro",
				"Schwarz", 
				"Rewe",
				"Aldi" };
		
		String[] _italy = {
                "Coop",
				"Conad", 
				"Eurospin", 
				"Penny Market",
				"Esselunga",
				"Lidl",
				"Dico" };
		
		String[] _russian = {
                "\u2013\u2022\u2013\u00e6\u2013\u2211\u2014\u00c7\u2013\u00e6\u2013\u2264\u2013\u221e\u2014\u00c4\u2014\u00e3" };
		
		String[] _sweden = {
                "LIDL",
				"Willys", 
				"ICA",
				"KF",
				"Hemk\u221a\u2202p" };
		
		String[] _finland = {
                "S-Market",
				"K-Kauppa", 
				"Valintatalo", 
				"Siwa", 
				"Lidl" };
		
		String[] _general = {
                "Favorite store" };
		
		HashMap<String, String[]> listMapping = new HashMap<String, String[]>();
		listMapping.put("USA", _us);
		listMapping.put("CAN", _canada);
		listMapping.put("GBR", _uk);
		listMapping.put("AUS", _australia);
		listMapping.put("BRA", _brasil);
		listMapping.put("FRA", _france);
		listMapping.put("ITA", _italy);
		listMapping.put("DEU", _germany);
		listMapping.put("RUS", _russian);
		listMapping.put("SWE", _sweden);
		listMapping.put("FIN", _finland);
		
        Locale locale = Locale.getDefault();
        String countryCode = locale.getISO3Country();
		boolean found = listMapping.containsKey(countryCode);
		// Arrays.asList is fixed-size, so it is copied into an ArrayList before add(0, ...).
		List<String> lists = Arrays.asList(found ? listMapping.get(countryCode) : _general);
		ArrayList<String> storeLists = new ArrayList<String>(lists);
		storeLists.add(0, getString(R.string.title_groceries));
		populateLists(storeLists);
	}
	
	/**
	 * Inserts one list row per name, in order, setting only the name. Duplicate names are not
	 * checked.
	 */
	protected static void populateLists(List<String> lists) {				
		ListModel items = new ListModel();
		
		for(String name : lists) {
			ContentValues values = new ContentValues();
			values.put("name", name);
			items.insert(values);
		}
	}	

	/**
	 * Order matters. Products are deleted, units imported, products imported, all products put on
	 * list 1 and linked, list 1's aisles sorted, and favorites added. The invalidated flag is
	 * cleared last, so if any earlier step throws, the flag stays set and doInitialization runs
	 * the whole sequence again.
	 */
	public static void populateCatalog() {
		
		SQLiteDatabase db = DatabaseHelper.getDB();
		
		db.execSQL("DELETE FROM products");
		
		insertUnits();
		
		insertProducts();
		
		// Has no WHERE, so every product row is assigned list 1 and linked.
		db.execSQL("UPDATE products SET list_id = 1, \tis_linked = 1");
		
		AisleModel.sortByName(1L);
		
		insertDefaultFavorites();

		setCatalogInvalidated(db, false);
	}
	
	/**
	 * Keys are ISO 639-2 language codes from the default locale. Example: "deu" selects units_deu,
	 * and any unmapped language keeps units_eng.
	 */
	public static int getUnitsResId() {
        int unitsId = R.raw.units_eng;
		
		HashMap<String, Integer> mapping = new HashMap<String, Integer>();
		mapping.put("deu", R.raw.units_deu);
		mapping.put("fra", R.raw.units_fra);
		mapping.put("ita", R.raw.units_ita);
		mapping.put("por", R.raw.units_por);
		mapping.put("rus", R.raw.units_rus);
		mapping.put("swe", R.raw.units_swe);
		
        Locale locale = Locale.getDefault();
        String language = locale.getISO3Language();
		if (mapping.containsKey(language)) {
			unitsId = mapping.get(language);
		}
		
		return unitsId;
	}
	
	static void insertUnits() {

		int unitsId = getUnitsResId();
		
		// The finally closes the batch even if the import throws. Undo history is cleared only
		// when the import succeeds.
		UndoManager.startUndoBatch();
		try {
			new UnitsModel().importUnits(unitsId, false);
		} finally {
			UndoManager.endUndoBatch();
		}
		UndoManager.clearUndo();
	}

	/**
	 * Has no WHERE, so every options row gets the new flag value.
	 */
	public static void setCatalogInvalidated(SQLiteDatabase database,
			boolean isInvalidated) {
		database.execSQL("UPDATE options SET is_catalog_invalidated = ?", new String[] { 
					isInvalidated ? "1" : "0" });
	}

	/**
	 * Maps more languages than getUnitsResId. An unmapped language uses product_catalog.
	 */
	static void insertProducts() {

		int productCatalogId = R.raw.product_catalog;

		HashMap<String, Integer> mapping = new HashMap<String, Integer>();
		mapping.put("deu", R.raw.product_catalog_deu);
		mapping.put("fra", R.raw.product_catalog_fra);
		mapping.put("ita", R.raw.product_catalog_ita);
		mapping.put("por", R.raw.product_catalog_por);
		mapping.put("rus", R.raw.product_catalog_rus);
		mapping.put("swe", R.raw.product_catalog_swe);
		mapping.put("fin", R.raw.product_catalog_fin);
		mapping.put("tur", R.raw.product_catalog_tur);

		Locale locale = Locale.getDefault();
        String language = locale.getISO3Language();
		if (mapping.containsKey(language)) {
			productCatalogId = mapping.get(language);
		}
		
		UndoManager.startUndoBatch();
		try {
			new ProductModel().importCSV(productCatalogId);
		
			// After the import, the system aisle and system unit are renamed to the current
			// locale's strings.
			AisleModel aisles = new AisleModel(); 
			aisles.update("name", getString(R.string.title_other_aisle), 
					"is_system = 1", null);
					
			UnitsModel units = new UnitsModel();
			units.update("name", getString(R.string.title_each_short), "is_system = 1", null);
			units.update("fullname", getString(R.string.title_each), "is_system = 1", null);
		} finally {
			UndoManager.endUndoBatch();
		}
		UndoManager.clearUndo();
	}

	/**
	 * Draws five random positions with replacement, so one product can be added as a favorite more
	 * than once. Example: 100 products gives maxPosition 99 and draws in 0..99. With none,
	 * Math.max keeps the nextInt bound at 1, position 0 fails to move, and the loop breaks.
	 */
	public static void insertDefaultFavorites() {
							
		UndoManager.startUndoBatch();
		try {
			Random randomizer = new Random();
			ProductModel products = new ProductModel();
			products.open(null, null, "_id");
			
			int maxPosition = products.getCursor().getCount() - 1;
			long favoriteListId = ListModel.getFavoritesListId();
						
			int countProducts = 5;
			for(; countProducts > 0; countProducts--) {				
				int position = randomizer.nextInt(Math.max(1, maxPosition + 1));
				if (products.getCursor().moveToPosition(position)) {
					
					DataSet newItem = new FavoriteItemModel().create();
                    newItem.setField("fullname", products.getField("fullname"));
                    newItem.setField("list_id", favoriteListId);
                    newItem.commit();
                    newItem.close();
				}
				else {
					break;
				}
			}
			products.close();
		} finally {
			UndoManager.endUndoBatch();
		}
		UndoManager.clearUndo();
						
		AbsItemsHub.NewItemsHub.getInstance().cleanNewItems();		
	}

	
	/**
	 * Rebuilds the products derived from list items and history items,
	 * together with their full-text index entries.
	 */
	public static void internalHardcoreRefreshFullTextIndex() {

		String defaultFT = "";
		SQLiteDatabase db = DatabaseHelper.getDB();
		db.beginTransaction();

		// Must run before the products delete below, because its subquery finds the index rows
		// through those products' ids.
		db
				.execSQL("DELETE FROM products_ft WHERE docid IN ( \tSELECT _id FROM products \tWHERE source_id IN (2,3,4) )");

		db.execSQL(String.format("DELETE FROM products WHERE source_id IN (2, 3, 4) %s ",
				defaultFT));

		// Adds one product (source 4) per distinct name, details and fullname in items whose
		// fullname has no product yet. The aisle and searchable values are the group's MAX.
		db
				.execSQL(String
						.format("INSERT INTO products(name, details, fullname, aisle_id, source_id, is_searchable, is_linked) "
								+ "SELECT I.name, I.details, I.fullname, "
								+ "MAX(I.aisle_id) AS aisle_id, \t4 AS source_id, MAX(I.is_searchable), 1 "
								+ "FROM items I LEFT JOIN \t"
								+ "products P ON P.fullname = I.fullname " + "WHERE P._id IS NULL %s "
								+ "GROUP BY I.name, I.details, I.fullname",
								defaultFT));

		// Runs after the items insert, so fullnames already added from items fail the LEFT JOIN
		// test and are not added again from history_items (source 3).
		db
				.execSQL(String
						.format("INSERT INTO products(name, details, fullname, aisle_id, source_id, is_searchable, is_linked) "
								+ "SELECT I.name, I.details, I.fullname, "
								+ "MAX(I.aisle_id) AS aisle_id, \t3 AS source_id, MAX(I.is_searchable), 1 "
								+ "FROM history_items I LEFT JOIN \t"
								+ "products P ON P.fullname = I.fullname " + "WHERE P._id IS NULL %s "
								+ "GROUP BY I.name, I.details, I.fullname",
								defaultFT));

		// Re-indexes only sources 2, 3 and 4, keying each entry by the product _id as docid.
		db
				.execSQL("INSERT INTO products_ft (docid, product_name, name, details) "
								+ "SELECT _id, fullname, name, details "
								+ "FROM products WHERE source_id IN (2,3,4) ");
		// endTransaction commits only because setTransactionSuccessful was called before it.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		
		// Windows are checked independently. Example: upgrading 96 to 120 runs both steps, and 100
		// to 120 runs only the index rebuild.
		if (oldVersion <= 96 && newVersion >= 97) {
			populatePickListFromShoppingList(db);
		}
		
		if (oldVersion <= 119 && newVersion >= 120) {
			recreateFullTextIndex(db);
		}
	}

	/**
	 * For each linked item, copies its non-empty HISTORY_AND_LINK_COPY_FIELDS onto linked products
	 * with the same fullname. Empty fields are left out, so they don't overwrite product values. A
	 * failing update is printed and the loop goes on.
	 */
	public static void populatePickListFromShoppingList(SQLiteDatabase db) {
		
		db.beginTransaction();
		
		Cursor items = db.rawQuery(
				"SELECT * FROM items WHERE is_linked = 1", null);
		
		while(items.moveToNext()) {
			String fullName = DataSet.getField(items, "fullname");
			
			ContentValues values = new ContentValues();
			
			for(String field : ItemModel.HISTORY_AND_LINK_COPY_FIELDS) {
				String value = DataSet.getField(items, field);
				if (!TextUtils.isEmpty(value)) {
					values.put(field, value);
				}
			}
						
			if (values.size() > 0 && fullName != null && !TextUtils.isEmpty(fullName)) {
				try {					
					db.update(new ProductModel().getTableName(), values, 
								"fullname = ? AND is_linked = 1", 
							
							new String[] { fullName });
				} catch (Exception e) {
					e.printStackTrace();
				}											
			}
		}
		items.close();
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public static void sanityChecks(SQLiteDatabase db) {

		// The NOT EXISTS guards make the insert add a row only if the table is still empty.
		if (new OptionsModel().recordCount(null, null) <= 0) {			
			db.execSQL("insert into options(currentlist_id, favorites_id, history_id) SELECT 4, 2, 3 FROM dual WHERE NOT EXISTS(SELECT * FROM "
							+ "options)");			
		}
		
		if (new AisleModel().recordCount("_id = ?", new String[] { String.valueOf(AisleModel.OTHER_ID) }) <= 0) {
			db.execSQL("INSERT INTO aisles (_id, name, default_name, is_system, list_id, uid) "
							+ "SELECT 1, 'Other', 'Other', 1, 1, '77485bfc-0ee3-11e0-bfcf-b264de2e49e6' FROM dual "
							+ "WHERE NOT EXISTS(SELECT * FROM "
							+ "aisles WHERE _id = 1)");
		}
		
		new UnitsModel().sanityCheck();
		
		// Products whose fullname appears among list 1's items get source_id 5. This runs on every
		// call.
		db.execSQL("UPDATE products SET source_id = 5 WHERE fullname IN ( \tSELECT fullname FROM items \tWHERE list_id = 1 )");
		
	}
	
	/**
	 * Unlike the refresh above, clears the whole index and rebuilds it from all products.
	 */
	public static void recreateFullTextIndex(SQLiteDatabase db) {
		db.execSQL("DELETE FROM products_ft");
		db.execSQL("INSERT INTO products_ft (docid, product_name, name, details) "
								+ "SELECT _id, fullname, name, details FROM products");
	}

	/**
	 * Renames lists 1 to 3 and the three receipts referenced from options to the current locale's
	 * titles, all in one undo batch.
	 */
	public static void ensureLocaleSpecificDatabaseRecords() {
		UndoManager.startUndoBatch();
		try {
			ListModel lists = new ListModel();
			lists.update("name", getString(R.string.title_any_list), 
					"_id = 1", null);
			
			lists.update("name", getString(R.string.title_favorites),
					"_id = 2", null);
			
			lists.update("name", getString(R.string.title_history),
					"_id = 3", null);
					
			ReceiptModel receipt = new ReceiptModel();
			
			receipt.update("name", getString(R.string.title_recent_items),
					"_id IN (SELECT history_recent_id FROM options)", null);
			
			receipt.update("name", getString(R.string.title_top_items),
					"_id IN (SELECT history_top_id FROM options)", null);
			
			receipt.update("name", getString(R.string.title_all_history),
					"_id IN (SELECT history_all_id FROM options)", null);						
		} finally {
			UndoManager.endUndoBatch();						
		}
	}
	
	public static void ensureSpeechRecognitionSettings() {
		String speechCurrency = SettingsWrapper.getSettingString("voiceCurrency", ""); 
		
		// The default is "", so settings are reset when voiceCurrency is missing or empty.
		if (TextUtils.isEmpty(speechCurrency)){			
			SettingsWrapper.resetRecognitionSettings();
		}
	}
}
