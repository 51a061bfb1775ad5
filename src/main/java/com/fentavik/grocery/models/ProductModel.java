/*
 * Keeps the product catalog in the "products" table in step with the items, history_items and
 * recipe_items tables that share a product's fullname, and keeps the products_ft full-text index
 * in step with that catalog. Each product row belongs to a pick source through source_id. When
 * items change elsewhere, updateProductFromOutside calls refreshProductCatalogForName for each
 * affected name. That call creates, re-flags or deletes catalog rows, then repairs products_ft.
 * Most bulk edits, such as deletes, moves, conversions and CSV import, run inside UndoManager
 * start/end batch pairs and then notify AisleModel so aisle views reload.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DataSetSelector;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;
import com.fentavik.lib.SimpleCSVParser;

import java.util.List;

public class ProductModel extends AbsSelectableItemModel {

	/**
	 * Preset catalog source. importCSV(int) uses it as both the aisle config id and the source id,
	 * and refreshProductCatalogForName counts a preset row as linked even when no item or history
	 * row uses its name.
	 */
	public static final long PRESET_SOURCE_ID = 1;

	/**
	 * Default source for new products, whether from onBeforeInsert or from a catalog refresh.
	 * deleteCustomProductsFor removes rows with this source, or with source 2 or 3.
	 */
	public static final long AUTOMATIC_SOURCE_ID = 4;

	/**
	 * Rows with this source are kept by deleteCustomProductsFor and
	 * convertProductsToAutomaticPicks, and CSV import does not change their source or aisle.
	 */
	public static final long MYPICKS_SOURCE_ID = 5;

	/**
	 * These are calculated field names produced by onFormatValue rather than stored columns, apart
	 * from default_name, which onPopulateBindings makes depend on name.
	 */
	public static final String DEFAULT_NAME = "default_name",
	CALC_STRIKEOUT_SEARCHABLE = "calc_strikeout_searchable",
	CALC_VISIBILITY_DEFAULT_NAME = "calc_visibility_default_name";

	public static final String SOURCE_ID = "source_id";

	public static final String TABLE_NAME = "products";


	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getParentFieldName() {
		return SOURCE_ID;
	}

	/**
	 * A new PickSourceModel is returned on each call; together with getParentFieldName it ties
	 * each product to its pick source through source_id.
	 */
	@Override
	public BaseModel getParentModel() {
		return new PickSourceModel();
	}

	/**
	 * The selector carries the aisle id and editing flag; the query itself is built by
	 * ProductModelSelector.
	 */
	public DataSet openForAisle(long aisle_id, boolean isEditing) {
		DataSetSelector select = new ProductModelSelector.ProductModelForAisleSelector(this, aisle_id, isEditing);
		return open(select);
	}

	public DataSet openForEditing(long aisleconfigId, long sourceId) {
		// The context list id is set first so that getTotalCount and getCheckedCount count rows of
		// this sourceId while the editor is open.
		setContextListId(sourceId);
		DataSetSelector select = new ProductModelSelector.ProductModelForEditingSelector(this, aisleconfigId, sourceId);
		return open(select);
	}

	@Override
	protected void onBeforeInsert(ContentValues values) {
		// The defaults are put into values before super.onBeforeInsert runs, so the base hook
		// already sees a source of AUTOMATIC_SOURCE_ID when the caller gave none.
		ensureFieldValue(values, "is_linked", 1L);
		ensureFieldValue(values, "list_id", 1L);
		ensureFieldValue(values, "is_searchable", 1L);
		ensureFieldValue(values, SOURCE_ID, AUTOMATIC_SOURCE_ID);			//Which source this product comes from; automatic picks by default
		super.onBeforeInsert(values);
	}

	@Override
	protected void onAfterUpdate(UndoStep undoRedo, Uri uri, ContentValues values) {
		super.onAfterUpdate(undoRedo, uri, values);
		// The searchable flag for any old name is reset first, then index rows for both the new
		// and old names are removed; onLazyStatUpdates later re-adds any product missing from the
		// index.
		updateSearchableForFullnameChange(undoRedo, values);
		refreshFullTextIndexForProduct(undoRedo, values);
	}

	@Override
	public void onAfterUndo(UndoStep undoStep, ContentValues values) {
		super.onAfterUndo(undoStep, values);

		// refresh aisles
		new AisleModel().notifyDataChanges();
	}

	@Override
	public void notifyNestedDataChanges(Uri data_uri) {
		super.notifyNestedDataChanges(data_uri);

		//  refresh aisles
		new AisleModel().notifyDataChanges();
	}

	private void updateSearchableForFullnameChange(UndoStep undoRedo, ContentValues values) {
		// Each entry is a row's saved state from before the update. If the update carries no
		// fullname, or the name did not change, that row is skipped. For example, renaming "Milk"
		// to "Milk 2%" sets is_searchable to 0 for "Milk" in items, history_items and products.
		for (ContentValues product : undoRedo.getSavedValues().values()) {
			if( !values.containsKey("fullname") )
				continue;

			String newFullname = values.getAsString("fullname");
			String oldFullname = product.getAsString("fullname");
			if( TextUtils.equals(newFullname, oldFullname) )
				continue;					//Only applies to fullname changes

			ProductModel.setSearchableForName(oldFullname, false);      //Reset the old name
		}
	}

	private void refreshFullTextIndexForProduct(UndoStep undoRedo, ContentValues values) {
		// The index rows for the new name and for each saved old name are deleted by product_name.
		// Nothing is re-inserted here, so the registered lazy stat update is what leads to
		// reindexing.
		if( values.containsKey("fullname") ) {
			String newFullname = values.getAsString("fullname");
			ProductModel.refreshFullTextIndexForProduct(newFullname);
		}
		for (ContentValues product : undoRedo.getSavedValues().values()) {
			if( !product.containsKey("fullname") )
				continue;
			String oldFullname = product.getAsString("fullname");
			ProductModel.refreshFullTextIndexForProduct(oldFullname);
		}

		//Schedule a statistics update
		registerLazyStatUpdate(getUri(), null);
	}

	@Override
	protected void onUpdateProductFromOutside(UndoStep undoRedo, ContentValues values, boolean isUndoing) {
		//Schedule a statistics update
		registerLazyStatUpdate(getUri(), null);
	}

	@Override
	public void onLazyStatUpdates(List<Long> records_updated) {
		super.onLazyStatUpdates(records_updated);

		//Drop index entries of removed products, then index products that are missing from it
		getDB().execSQL("DELETE FROM products_ft WHERE docid IN ( " +
				"\tSELECT docid " +
				"\tFROM products_ft FT LEFT JOIN " +
				"\t\t " + TABLE_NAME + " P ON FT.docid = P._id " +
				"\tWHERE P._id IS NULL ) ");

		getDB().execSQL("INSERT INTO products_ft (docid, product_name, name, details) SELECT _id, fullname, name, details" +
				" FROM products WHERE _id IN ( " +
				"\tSELECT P._id " +
				"\tFROM products P LEFT JOIN " +
				"\t\t products_ft FT ON P._id = FT.docid " +
				"\tWHERE FT.docid IS NULL )");
	}

	@Override
	protected boolean isDoneItemStrikeout() {
		// Unlike items, checked products are not drawn struck out.
		return false;		//Don't show products done.
	}

	@Override
	public boolean getIsSearchable() {
		// Only a stored 1 counts as searchable; 0 or any other value reads as false.
		return getFieldLong("is_searchable") == 1L;
	}

	@Override
	public void setIsSearchable(boolean is_searchable) {
		setField("is_searchable", is_searchable ? 1 : 0);
	}

	//region CATALOG CHANGES
	protected static void updateSearchableForProduct(UndoStep undoStep, ContentValues values, boolean isUndoing) {
		// When undoing, both the flag and the name come from the saved row, since that row holds
		// the state being restored. Otherwise the flag comes from the new values, and the name
		// comes from the new values or else the saved row. A row is skipped when the chosen side
		// has no is_searchable, or when no name is found.
		for( ContentValues product : undoStep.getSavedValues().values() ) {
			String fullname = null;
			boolean is_searchable = false;

			if( isUndoing ) {
				if( !product.containsKey("is_searchable") )
					continue;
				is_searchable = product.getAsLong("is_searchable") == 1L;
				if( product.containsKey("fullname") )
					fullname = product.getAsString("fullname");
			} else {
				if( !values.containsKey("is_searchable") )
					continue;
				is_searchable = values.getAsLong("is_searchable") == 1L;
				if( values.containsKey("fullname") )
					fullname = values.getAsString("fullname");
				else if( product.containsKey("fullname") )
					fullname = product.getAsString("fullname");
			}
			if( fullname != null )
				setSearchableForName(fullname, is_searchable);
		}
	}

	protected static void updateProductFromOutside(UndoStep undoStep, ContentValues values, boolean isUndoing) {
		// The action depends on the undo step type. An insert refreshes the inserted name. An
		// update refreshes the new name and every saved old name, then syncs searchable flags. A
		// delete refreshes each deleted row's name.
		if( undoStep instanceof UndoInsertStep && values != null) {
			String fullname = values.getAsString("fullname");
			refreshProductCatalogForName(fullname);
		}
		if( undoStep instanceof UndoUpdateStep ) {
			if( values.containsKey("fullname") ) {
				String fullname = values.getAsString("fullname");
				refreshProductCatalogForName(fullname);
			}
			for( ContentValues product : undoStep.getSavedValues().values() ) {
				if( !product.containsKey("fullname") )
					continue;

				String fullname = product.getAsString("fullname");
				refreshProductCatalogForName(fullname);
			}


			updateSearchableForProduct(undoStep, values, isUndoing);
		}
		if( undoStep instanceof UndoDeleteStep ) {
			for( ContentValues product : undoStep.getSavedValues().values() ) {
				if( !product.containsKey("fullname") )
					continue;

				String fullname = product.getAsString("fullname");
				refreshProductCatalogForName(fullname);
			}
		}
	}



	public static void refreshProductCatalogForName(String fullname) {
		// One-argument form: a product created by the refresh gets the automatic source.
		refreshProductCatalogForName(fullname, AUTOMATIC_SOURCE_ID);
	}

	public static void refreshProductCatalogForName(String fullname, long default_source) {
		// A null or empty name is ignored.
		if( TextUtils.isEmpty(fullname) )
			return;

		//While undoing, only resync the full text index with the products table
		if( UndoManager.isUndoing() ) {
			// While undoing, only products_ft is resynced: orphan index rows are dropped and
			// unindexed products are added. No products rows are created or deleted here.
			getDB().execSQL("DELETE FROM products_ft WHERE docid IN ( " +
					"\tSELECT docid " +
					"\tFROM products_ft FT LEFT JOIN " +
					"\t\t " + ProductModel.TABLE_NAME + " P ON FT.docid = P._id " +
					"\tWHERE P._id IS NULL ) ");

			getDB().execSQL("INSERT INTO products_ft (docid, product_name, name, details) SELECT _id, fullname, name, details" +
					" FROM " + TABLE_NAME + " WHERE _id IN ( " +
					"\tSELECT P._id " +
					"\tFROM " + TABLE_NAME + " P LEFT JOIN " +
					"\t\t products_ft FT ON P._id = FT.docid " +
					"\tWHERE FT.docid IS NULL )");

			return;
		}

		boolean does_product_need_updated = false;
		boolean should_delete_custom_product = false;

		// With no product for the name, a copy is built from the first matching items row, or from
		// history_items when no items row exists. With more than one product for the name, custom
		// duplicates are deleted, and the searchable check below is skipped.
		long products_for_name = getProductCountFor(fullname);
		if( products_for_name == 0 ) {			//Does product exist?
			//If not, try to insert copy of item
			if( insertProductFor(new AbsItemModel(), fullname, default_source) <= 0 )
				insertProductFor(new HistoryItemModel(), fullname, default_source);
			does_product_need_updated = true;		//Did something change?
			ProductModel product = new ProductModel();
			product.notifyNestedDataChanges(product.getUri());		//Notify change to auto complete field
		} else if(products_for_name > 1){
			//Duplicates exist, remove the custom ones
			should_delete_custom_product = true;
		}

		if( !should_delete_custom_product ) {
			// This counts product rows joined to a same-named item, history row or preset source.
			// searchables adds 1 for a searchable preset product, plus each searchable joined item
			// row and each searchable joined history row. For example, a hidden preset "Eggs" with
			// two searchable items gives searchables 2, so the product is made searchable.
			Cursor c = getDB().rawQuery("SELECT COUNT(*) AS linked_count, " +
							"\tMAX(CASE WHEN P.source_id = " + ProductModel.PRESET_SOURCE_ID + " AND P.is_searchable = 1 THEN 1 ELSE 0 END) " +
							"\t+ SUM(CASE WHEN I.is_searchable = 1 THEN 1 ELSE 0 END) " +
							"\t+ SUM(CASE WHEN H.is_searchable = 1 THEN 1 ELSE 0 END) " +
							"AS searchables, " +
							"\tMAX(P.is_searchable) AS is_product_searchable,\t" +
							"MAX(P." + SOURCE_ID + ") AS source_id" +
							" FROM " + TABLE_NAME + " P LEFT JOIN " +
							"\titems I ON I.fullname = P.fullname LEFT JOIN " +
							"\thistory_items H ON H.fullname = P.fullname " +
							"WHERE P.fullname = ? " +
							"\tAND (I._id IS NOT NULL OR H._id IS NOT NULL OR P.source_id = " + ProductModel.PRESET_SOURCE_ID + ") ",
					new String[] { fullname });
			if( c.moveToFirst() ) {
				long searchables = DataSet.getFieldLong(c, "searchables");
				long linked_count = DataSet.getFieldLong(c, "linked_count");
				boolean is_product_searchable = DataSet.getFieldLong(c, "is_product_searchable") > 0;
				boolean is_searchable = searchables > 0;
				// A product's flag is only changed when something links to it, and only when the
				// flag differs from what the links imply.
				if( linked_count > 0 ) {
					if( is_product_searchable != is_searchable ) {
						setSearchableFor(fullname, is_searchable);
						does_product_need_updated = true;
					}
				}
				// No linking item, history row or preset row means the name is only left in custom
				// products, so those rows are deleted. My Picks and preset rows survive because of
				// deleteCustomProductsFor's source filter.
				if( linked_count == 0 )	should_delete_custom_product = true;              //If there are no history or items associated with this, then delete product.
			} else {
				should_delete_custom_product = true;
			}
			c.close();
		}

		if( should_delete_custom_product ) {
			deleteCustomProductsFor(fullname);
			// deleteCustomProductsFor already removes orphan index rows, so the reindexing step
			// below is skipped.
			does_product_need_updated = false;
			ProductModel product = new ProductModel();
			product.notifyNestedDataChanges(product.getUri());		//Notify change to auto complete field
		}

		if( does_product_need_updated ) {
			// This indexes every product without an index row, including a copy inserted above.
			getDB().execSQL("INSERT INTO products_ft (docid, product_name, name, details) SELECT _id, fullname, name, details" +
					" FROM products WHERE _id IN ( " +
					"\tSELECT P._id " +
					"\tFROM products P LEFT JOIN " +
					"\t\t products_ft FT ON P._id = FT.docid " +
					"\tWHERE FT.docid IS NULL )");
		}
	}

	private static void setSearchableFor(String fullname, boolean is_searchable) {
		ContentValues values = new ContentValues();
		values.put("is_searchable", is_searchable ? "1" : "0");
		ProductModel product = new ProductModel();
		// The flag is written through the model's update with a fullname filter.
		// setSearchableForName, by contrast, writes raw SQL to three tables.
		product.update(product.getUri(), values, "fullname = ?", new String[] { fullname });
	}

	//endregion

	@Override
	public void onPopulateBindings(DataSetBinding bindings) {
		super.onPopulateBindings(bindings);

		// add binding between the 'name' field and the name editor
		bindings.addBinding("name", R.id.EditName);

		// add binding between the 'calc_strikeout_searchable' field and the 'text1' TextView
		bindings.addBinding(ProductModel.CALC_STRIKEOUT_SEARCHABLE, android.R.id.text1);

		bindings.addBinding("aisle_id", R.id.LookupAisle);

		// add binding between the 'calc_is_searchable_resid' field and the checkbox button
		bindings.addBinding("calc_is_searchable_resid", R.id.ImageButtonCheckbox);

		// These dependencies recompute calc_is_searchable_resid when is_searchable changes, and
		// default_name when name changes.
		this.addFieldDependency("is_searchable", "calc_is_searchable_resid");
		this.addFieldDependency("name", ProductModel.DEFAULT_NAME);
	}

	@Override
	public String onFormatValue(DataSet dataSet, String fieldName, String value) {
		if ("calc_is_searchable_resid".equalsIgnoreCase(fieldName) ) {
			// The drawable resource id is returned as a decimal string for the checkbox image
			// binding.
			return dataSet.getFieldLong("is_searchable") == 1L ? String.valueOf(R.drawable.check_yes) : String.valueOf(R.drawable.check_no);
		} else if( CALC_STRIKEOUT_SEARCHABLE.equalsIgnoreCase(fieldName) ) {
			// A hidden product returns "1", which marks text1 as struck out.
			return dataSet.getFieldLong("is_searchable") == 1L ? "0" : "1";
		} else if( CALC_VISIBILITY_DEFAULT_NAME.equalsIgnoreCase(fieldName) ) {
			String fullname = dataSet.getField("fullname");
			String default_name = dataSet.getField(ProductModel.DEFAULT_NAME);
			// A fullname of "Milk" with default_name "Milk" or an empty one returns "0". A
			// default_name of "Whole milk" returns "1".
			return TextUtils.isEmpty(default_name) || TextUtils.equals(fullname, default_name) ? "0" : "1";
		}
		return super.onFormatValue(dataSet, fieldName, value);
	}

	@Override
	public long copyToShoppingList(long product_id, long target_list_id) {
		// The product row is opened by id and handed to ItemModel, which creates the list entry.
		// The new row id is returned after the product data set is closed.
		DataSet product = new ProductModel().open(product_id);
		ItemModel item = new ItemModel();
		long rid = item.copyItemToShoppingList(product, target_list_id);
		product.close();
		return rid;
	}

	public void removeFromShoppingList(long product_id, long target_list_id) {
		DataSet product = new ProductModel().open(product_id);
		ItemModel item = new ItemModel();
		// Items are matched by the product's fullname, not by product id.
		item.removeByFullname(product.getField("fullname"), target_list_id);
		product.close();
	}

	//region Static Methods

	private static void deleteCustomProductsFor(String fullname) {
		// delete custom product
		ProductModel product = new ProductModel();
		// Only sources 2, 3 and automatic are deleted. Index rows left without a product are
		// removed afterwards.
		product.delete(product.getUri(), ProductModel.SOURCE_ID + " IN (2, 3, " + ProductModel.AUTOMATIC_SOURCE_ID + ") AND fullname = ?", new String[] { fullname });
		getDB().execSQL("DELETE FROM products_ft WHERE docid IN ( " +
				"\tSELECT docid " +
				"\tFROM products_ft FT LEFT JOIN " +
				"\t\t " + ProductModel.TABLE_NAME + " P ON FT.docid = P._id " +
				"\tWHERE P._id IS NULL ) ");
	}

	private static long insertProductFor(AbsItemModel model, String name, long default_source) {
		long rid = 0;
		// Only the first row returned is copied. The method returns 0 when no row matches, which
		// the caller uses to fall back to history items.
		DataSet items = model.openItemsByFullnameIdDesc(name);
		if( items.moveToFirst() ) {
			ProductModel product = new ProductModel();
			product.setField("list_id", 1L);
			product.setField(SOURCE_ID, default_source);
			product.copyFields(items, ItemModel.HISTORY_AND_LINK_COPY_FIELDS);
			product.commit();
			rid = product.getId();
			product.close();
		}
		items.close();
		return rid;
	}

	private static long getProductCountFor(String fullname) {
		// This returns 0 when the query yields nothing.
		return DatabaseHelper.queryLong("SELECT COUNT(*) AS count_products FROM products WHERE fullname = ?", new String[] { fullname }, 0L);
	}

	public static void setSearchableForName(String fullname, boolean is_searchable) {
		String searchable = is_searchable ? "1" : "0" ;
		// The same flag is written to items, history_items and products for the name through
		// getDB(), not through model update calls.
		getDB().execSQL("UPDATE items SET is_searchable = ? WHERE fullname = ? ", new String[]{ searchable, fullname });
		getDB().execSQL("UPDATE history_items SET is_searchable = ? WHERE fullname = ? ", new String[]{ searchable, fullname });
		getDB().execSQL("UPDATE products SET is_searchable = ? WHERE fullname = ? ", new String[]{ searchable, fullname });
	}

	public static void refreshFullTextIndexForProduct(String fullname) {
		// This only removes index rows for the name. Re-adding is done by the insert statements in
		// onLazyStatUpdates and refreshProductCatalogForName.
		getDB().execSQL("DELETE FROM products_ft WHERE product_name = ? ", new String[] { fullname });		//Removing entry from full text search index
	}

	public static boolean getIsSearchable(String fullname) {
		// A name is searchable unless some product row with it has is_searchable 0, so a name with
		// no product rows returns true.
		long count = DatabaseHelper.queryRecordCount(TABLE_NAME, "fullname = ? AND is_searchable = ?", new String[] { fullname, "0" });
		return count == 0;
	}

	public static void cleanUpFullTextIndex() {
		//Scheduled fulltext index cleanups
		getDB().execSQL("DELETE FROM products_ft WHERE docid IN ( " +
				"\tSELECT docid " +
				"\tFROM products_ft FT LEFT JOIN " +
				"\t\t products P ON FT.docid = P._id " +
				"\tWHERE P._id IS NULL ) ");
	}

	public static void deleteProduct(long product_id) {
		ProductModel product = new ProductModel();
		product.delete(product_id);
		new AisleModel().notifyDataChanges();		//Refresh Aisle data after product changes
	}

	public static void toggleProductVisibility(Long product_id) {
		ProductModel product = new ProductModel();
		product.open(product_id.longValue());
		// A stored 1 becomes 0, and any other value becomes 1.
		product.setField("is_searchable", product.getFieldLong("is_searchable") == 1L ? 0 : 1);
		new AisleModel().notifyDataChanges();		//Refresh Aisle data after product changes
		product.close();
	}

	public static void deletePresetProducts() {
		UndoManager.startUndoBatch();
		// Preset products still used by items, history or recipes are first converted to automatic
		// picks so they survive. All remaining preset rows are then deleted, inside one undo
		// batch.
		convertProductsToAutomaticPicks();
		deleteAllProductsFromSource(PRESET_SOURCE_ID);
		UndoManager.endUndoBatch();
	}

	public static void deleteAllProductsFromSource(long picks_source) {
		deleteCheckedProducts(picks_source, false);
	}

	public static void deleteCheckedProducts(long picks_source) {
		deleteCheckedProducts(picks_source, true);
	}

	protected static void deleteCheckedProducts(long picks_source, boolean delete_only_checked) {
		//The Undo Manager undoes the entire process when undoable.
		UndoManager.startUndoBatch();
		// For source 3 with checked-only deletion, this gives "source_id = ?  AND is_checked = 1".
		// Without that option, every row of the source is deleted.
		String where = SOURCE_ID + " = ? " + (delete_only_checked ? " AND is_checked = 1" : "");
		new ProductModel().delete(where, new String[] { String.valueOf(picks_source) });
		new AisleModel().notifyDataChanges();		//Refresh Aisle data after product changes
		UndoManager.endUndoBatch();
	}

	public static void moveCheckedToMyPicks(long picks_source) {
		//The Undo Manager undoes the entire process when undoable.
		UndoManager.startUndoBatch();

		ContentValues values = new ContentValues();
		values.put(SOURCE_ID, MYPICKS_SOURCE_ID);
		// Only checked rows of the given source move into My Picks.
		new ProductModel().update(values, SOURCE_ID + " = ? AND is_checked = 1", new String[] { String.valueOf(picks_source) });
		new AisleModel().notifyDataChanges();		//Refresh Aisle data after product changes

		UndoManager.endUndoBatch();
	}

	public static void convertProductsToAutomaticPicks() {
		//Products still used by items, history or recipes become automatic picks
		UndoManager.startUndoBatch();
		// This leaves automatic and My Picks rows alone. Any other row whose fullname appears in
		// items, history_items or recipe_items becomes an automatic pick.
		getDB().execSQL("UPDATE " + ProductModel.TABLE_NAME + " SET source_id = " + AUTOMATIC_SOURCE_ID + " WHERE source_id NOT IN (" + AUTOMATIC_SOURCE_ID + ", " + MYPICKS_SOURCE_ID + ") " +
				"  AND fullname IN ( " +
				"\t\tSELECT fullname FROM items " +
				"\t\tUNION " +
				"\t\tSELECT fullname FROM history_items " +
				"\t\tUNION " +
				"\t\tSELECT fullname FROM recipe_items )");
		UndoManager.endUndoBatch();
	}

	public static int insertExistingProducts(long target_source) {
		//Add products for names that are not in the catalog yet
		UndoManager.startUndoBatch();
		Cursor c = getDB().rawQuery(
				"SELECT DISTINCT fullname FROM (" +
						"\tSELECT fullname FROM items " +
						"\tUNION " +
						"\tSELECT fullname FROM history_items " +
						"\tUNION " +
						"\tSELECT fullname FROM recipe_items )" +
						"WHERE fullname NOT IN ( " +
						"\tSELECT fullname FROM " + TABLE_NAME + " )", null);
		// The count is taken before refreshing, so it is the number of names found, not the number
		// of products created. For example, with "Bread" and "Jam" in items and only "Bread" in
		// products, it returns 1 and refreshes "Jam" with target_source.
		int count = c.getCount();
		while( c.moveToNext() ) {
			String fullname = DataSet.getField(c, "fullname");
			refreshProductCatalogForName(fullname, target_source);
		}
		c.close();
		UndoManager.endUndoBatch();
		return count;
	}

	public static void moveCheckedToAisle(long picks_source, long aisle_id) {
		//The Undo Manager undoes the entire process when undoable.
		UndoManager.startUndoBatch();

		ContentValues values = new ContentValues();
		values.put("aisle_id", aisle_id);
		// Only checked rows of the given source get the new aisle_id.
		new ProductModel().update(values, SOURCE_ID + " = ? AND is_checked = 1", new String[] { String.valueOf(picks_source) });
		new AisleModel().notifyDataChanges();		//Refresh Aisle data after product changes

		UndoManager.endUndoBatch();
	}
	//endregion

	@Override
	public long getTotalCount() {
		// The count uses the context list id as a source id, which openForEditing sets.
		return recordCount(SOURCE_ID + " = ?", new String[]{String.valueOf(getContextListId())});
	}

	@Override
	public long getCheckedCount() {
		return recordCount(SOURCE_ID + " = ? AND is_checked = 1", new String[]{String.valueOf(getContextListId())});
	}

	//region IMPORT CSV
	public void importCSV(String csv, long aisleconfig_id, long source_id) {
		SimpleCSVParser parser = new SimpleCSVParser();
		parser.parse(csv);
		// Parsing and importing are separate steps, so string and resource input share the row
		// loop below.
		importCSV(parser, aisleconfig_id, source_id);
	}

	public void importCSV(int res_id) {
		// The preset id is passed as both the aisle config id and the source id.
		importCSV(res_id, ProductModel.PRESET_SOURCE_ID, ProductModel.PRESET_SOURCE_ID);
	}

	public void importCSV(int res_id, long aisleconfig_id, long source_id) {
		SimpleCSVParser parser = new SimpleCSVParser();
		parser.parse(DatabaseHelper.getContext().getResources(), res_id);
		importCSV(parser, aisleconfig_id, source_id);
	}

	public void importCSV(SimpleCSVParser parser, long aisleconfig_id, long source_id) {
		UndoManager.startUndoBatch();
		long rowCount = 0;
		try {
			// i counts every line, skipped ones included, so the header test only matches the
			// first line. Rows need non-empty aisle and name columns; details are optional.
			int i = -1;
			AisleModel aisle = new AisleModel();
			ProductModel product = new ProductModel();
			for (String[] line : parser.lines) {
				i++;
				if (line.length < 2) continue;
				if (TextUtils.isEmpty(line[0])) continue;
				if (TextUtils.isEmpty(line[1])) continue;
				String aisleName = line[0].trim();
				String productName = line[1].trim();
				String details = line.length >= 3 && !TextUtils.isEmpty(line[2]) ? line[2].trim() : null;
				//Skip the header row
				if (i == 0 && TextUtils.equals(aisleName, "Aisle") && TextUtils.equals(productName, "Name")) continue;

				// The aisle is looked up or created per row, and its id places the product.
				long aisle_id = aisle.ensureAisleExists(aisleconfig_id, aisleName, true);
				product.ensureProductExists(source_id, aisle_id, productName, details);
				rowCount++;

				//Commit in chunks of rows
				if (rowCount > 100) {
					getDB().setTransactionSuccessful();
					getDB().endTransaction();
					rowCount = 0;
					getDB().beginTransaction();
				}
			}
			notifyDataChanges(new AisleModel().getUri());
		} finally {
			UndoManager.endUndoBatch();
		}
	}

	private long ensureProductExists(long source_id, long aisle_id, String name, String details) {
		// Details are folded into the fullname, so the same name with different details gives
		// separate products.
		name = BaseModel.concatFullname(name, details);
		long product_id = 0;
		ProductModel existing = new ProductModel();
		existing.open("fullname = ?", new String[]{name});
		// The first row with that fullname is used when several exist.
		if (existing.isValidRecord()) {
			product_id = existing.getId();
		}
		ProductModel product = new ProductModel();
		// With no existing row, a new product is inserted with the given source and aisle.
		// Otherwise the existing row's source and aisle are overwritten, unless it is a My Picks
		// row.
		if (product_id <= 0) {
			product.setField("fullname", name);
			product.setField(ProductModel.SOURCE_ID, source_id);
			product.setField("aisle_id", aisle_id);
			product.commit();
			product_id = product.getId();
		} else {
			//Products in My Picks keep their source and aisle
			if( existing.getFieldLong(ProductModel.SOURCE_ID) != ProductModel.MYPICKS_SOURCE_ID ) {
				ContentValues values = new ContentValues();
				values.put(ProductModel.SOURCE_ID, source_id);
				values.put("aisle_id", aisle_id);
				product.update(getUri(product_id), values, null, null);
			}
		}
		product.close();
		existing.close();
		// This returns the new or existing product id, whichever branch was taken.
		return product_id;
	}
	//endregion
}
