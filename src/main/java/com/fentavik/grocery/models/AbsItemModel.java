/*
 * Maps rows of the "items" table to a BaseModel and adds item-specific behaviour around the base
 * class's insert, update, delete, undo and field-change hooks. On insert it fills in defaults,
 * first from a product matched by barcode or name and then with generic values. After an update it
 * pushes the copyable columns to every other linked row that shares the fullname, in both the
 * items and products tables. Each change registers the touched parent list ids for a lazy stats
 * refresh. Price, unit price, quantity, tax and coupon values recompute one another in
 * onFieldChanged, and onFormatValue turns raw and calculated columns into the text and drawable
 * ids bound to views in onPopulateBindings. Two static flags are shared by every instance: one
 * marks a copy in progress and the other blocks recursion while linked rows are being updated.
 */
package com.fentavik.grocery.models;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DataSetSelector;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.DetailsFormatter;
import com.fentavik.grocery.db.Recognizer;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.UIHelper;
import com.fentavik.lib.MightyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AbsItemModel extends BaseModel
{
	/**
	 * Package-private table name; getTableName hands it to the base class.
	 */
	final static String TABLE_NAME = "items";
	
	// Fake item names to add to a Shopping List
	public final static String APPROVE_FAKE_NAME = "Approve above this point (2743)";
	/**
	 * getShareText compares row names against these markers. It skips approve-marker rows, and it
	 * writes checkout-marker and aisle-marker rows as "** ... **" headings instead of numbered
	 * items.
	 */
	public final static String CHECKOUT_FAKE_NAME = "Checkout below this point (2743)";
	public final static String AISLE_FAKE_NAME = "Aisle name (2743)";

	@Override
	public String getTableName() { return TABLE_NAME; }

	/**
	 * Column names for the items table. They are used as ContentValues keys and are also pasted
	 * into SQL filters with String.format, so each one must match the schema exactly.
	 */
	public final static String LIST_ID = "list_id";
	public final static String CREATED = "created";
	public final static String UPDATED = "updated";
	public final static String AISLE_ID = "aisle_id";
	public final static String NAME = "name";
	public final static String DETAILS = "details";
	public final static String FULLNAME = "fullname";
	public final static String COMMENTS = "comments";
	public final static String IS_CHECKED = "is_checked";
	public final static String IS_DRAFT = "is_draft";
	public final static String IS_SEARCHABLE = "is_searchable";
	public final static String IS_LINKED = "is_linked";
	public final static String QUANTITY = "quantity";
	public final static String UNITS = "units";
	public final static String UNIT_PRICE = "unit_price";
	public final static String PRICE = "price";
	public final static String TAX_AMOUNT = "tax_amount"; 
	public final static String TAX_PERCENT = "tax_percent";
	public final static String INCREMENT = "increment";
	public final static String BARCODE = "barcode";
	public final static String COUPON_TYPE = "coupon_type";
	public final static String COUPON_COMMENT = "coupon_comment";
	public final static String COUPON_VALUE = "coupon_value";
	public final static String COUPON_EXPIRE = "coupon_expire";
	public final static String DISCOUNT_AMOUNT = "discount_amount";
	
	/**
	 * Codes stored in COUPON_TYPE. onChangeDiscountAmount gives a zero discount for any other
	 * value, and the CALC_COUPON_VALUE branch of onFormatValue leaves the text unchanged for it.
	 */
	public final static long COUPON_TYPE_NONE = 0;
	public final static long COUPON_TYPE_PERCENT = 1;
	public final static long COUPON_TYPE_AMOUNT = 2;

	// Calculated fields
	public final static String CALC_AISLE_NAME = "aisle_name";
	/**
	 * These calculated columns are not stored in the table. Their text comes from onFormatValue or
	 * onGetFieldValue, and onPopulateBindings binds them to views. CALC_AISLE_NAME has no branch
	 * in onFormatValue; getShareText reads it from the opened data set.
	 */
	public final static String CALC_IS_CHECKED_RESOURCE = "calc_is_checked_resid";
	public final static String CALC_IS_SEARCHABLE_RESOURCE = "calc_is_searchable_resid";
	public final static String CALC_IS_LINKED_RESOURCE = "calc_is_linked_resid";
	public final static String CALC_HAS_COUPON_RESOURCE = "calc_has_coupon_resid";
	public final static String CALC_PRICE_TEXT = "calc_price_text";
	public final static String CALC_QUANTITY_TEXT = "calc_quantity_text";
	public final static String CALC_UNIT_PRICE_TITLE = "unit_price_title";
	public final static String CALC_PRICE_TITLE = "calc_price_title";
	public final static String CALC_COMMENTS = "calc_comments";
	public final static String CALC_IS_FAVORITES = "calc_is_favorites";
	public final static String CALC_DETAILS = "calc_details";
	public final static String CALC_BARCODE_PRODUCT_NAME = "calc_barcode_product_name";
	public final static String CALC_BARCODE_PRODUCT_SIZE = "calc_barcode_product_size";
	public final static String CALC_COUPON_VALUE = "calc_coupon_value";
	public final static String CALC_COUPON_TITLE = "calc_coupon";
	public final static String CALC_STRIKEOUT_CHECKED = "calc_strikeout_checked";
	
	/**
	 * onBeforeInsert only checks whether this key is present in the insert values, not what it
	 * holds. When it is present, the similar-product lookup is skipped for that insert.
	 */
	public final static String FLAG_ENSURE_FIELDS_FROM_PICK_LIST = "!_flag_ensure_fields_from_pick_list";
	
	/**
	 * The base class gets this list through getNullableFields.
	 */
	public static String[] NULLABLE_FIELDS = {
		DETAILS,
		COMMENTS,
		QUANTITY,
		UNITS,
		UNIT_PRICE,
		PRICE,
		TAX_AMOUNT,
		TAX_PERCENT,
		INCREMENT,
		BARCODE,
		COUPON_COMMENT,
		COUPON_VALUE,
		COUPON_EXPIRE,
		DISCOUNT_AMOUNT,
	};

	@Override
	public String[] getNullableFields() { return NULLABLE_FIELDS; }
	
	/**
	 * Static, so it is shared by every instance. copyItemToShoppingList sets it to true only
	 * around the commit of a copied row. onBeforeInsert and onAfterInsert then skip the product
	 * lookup, the searchable-name update and the product history update for that row.
	 */
	protected static boolean _isCopyingExistingItem = false;
	/**
	 * If the insert values hold any one of these columns, ensureFieldValuesForSimilarProduct
	 * copies none of the three from the matched product. isNameField tests a column against this
	 * list.
	 */
	protected static String[] NAME_FIELDS = { NAME, DETAILS, FULLNAME };
	
	/**
	 * This list has three uses: the columns copied from a matched product on insert, the columns
	 * copied by copyItemToShoppingList, and the only keys internalUpdateLinkedItems passes on to
	 * linked rows. LIST_ID, IS_CHECKED, IS_DRAFT and IS_LINKED are not in it, so checking or
	 * moving one linked row does not change the others.
	 */
	public static String[] HISTORY_AND_LINK_COPY_FIELDS = {
		AISLE_ID,
		NAME,
		DETAILS,
		FULLNAME, 
		COMMENTS, 
		QUANTITY, 
		UNITS, 
		UNIT_PRICE, 
		PRICE, 
		TAX_AMOUNT, 
		TAX_PERCENT, 
		INCREMENT,
		BARCODE,
		IS_SEARCHABLE,
		COUPON_TYPE,
		COUPON_COMMENT,
		COUPON_VALUE,
		COUPON_EXPIRE,
		DISCOUNT_AMOUNT,
	};

	public static final int GS_APPROVED = 10;
	public static final int GS_DRAFT = 0; 
	public static final int GS_DONE_SEPARATOR = 100;
	public static final int GS_DONE_ITEM = 110;

	private Cursor _cursorList = null;
	/**
	 * Context list id. It stays -1 until openShoppingList, openList or setContextListId sets it.
	 * Observers, notifications and the bulk operations only treat it as a list when it is
	 * positive, and getContextListId falls back to the row's own list otherwise.
	 */
	private long _listId = -1;
	/**
	 * These totals stay zero until rereadListStats copies them from the parent list row.
	 */
	private long _totalCount = 0;
	private long _checkedCount = 0;
	private long _draftCount = 0;
	private float _totalPrice = 0;
	private float _totalPriceChecked = 0;
	private float _totalTax = 0;
	private float _totalTaxChecked = 0;
	private boolean _isMasterList = false;
	private boolean _forceNoSeparator = false;
	/**
	 * An empty string means the favorites state is not known yet. onAfterOpen resets it,
	 * onGetFieldValue fills it with "1" or "0" on first read, and onFieldChanged overwrites it
	 * when the checkbox changes.
	 */
	private String _cachedIsInFavorites = "";
	/**
	 * Filled while CALC_BARCODE_PRODUCT_NAME is formatted and read back for
	 * CALC_BARCODE_PRODUCT_SIZE. The size is only correct if the name is formatted first;
	 * onPopulateBindings adds the name binding before the size binding.
	 */
	private String _cachedProductName;
	private String _cachedProductSize;
	/**
	 * Recomputed on each insert from whether FLAG_ENSURE_FIELDS_FROM_PICK_LIST is present.
	 */
	protected boolean _isEnsureFieldValuesForSimilarProduct = true;
	
	/**
	 * findSimilarProduct uses this in place of a null or empty barcode. The barcode clause then
	 * only matches a product stored with exactly this value, not products whose barcode is blank.
	 */
	public final static String NON_EXISTING_BARCODE = "bc12372347";
	
	public AbsItemModel()
	{
		// Type-specific database fields (others are treated as strings)
		setFieldFormatting(QUANTITY, "float");
		setFieldFormatting(UNIT_PRICE, "currency");
		setFieldFormatting(PRICE, "currency");
		setFieldFormatting(COUPON_VALUE, "currency");
		setFieldFormatting(TAX_PERCENT, "percent");
		setFieldFormatting(INCREMENT, "float");
	}
	
	/**
	 * Reflection builds the same runtime subclass, so copy, share and lookup paths keep that
	 * subclass's table and parent field. If that construction throws, the method falls back to a
	 * plain AbsItemModel.
	 */
	public AbsItemModel newInstance()
	{
		AbsItemModel model;
		try
		{
			model = getClass().newInstance();
		}
		catch(Exception e)
		{
			model = new AbsItemModel();
		}
		return model;
	}
	
	/**
	 * The undo snapshot must hold these columns. internalUpdateLinkedItems reads is_linked and
	 * fullname from undo.getSavedValues(), and collectChangesForLazyParentUpdate reads the parent
	 * id from the same saved values.
	 */
	@Override
	protected String[] getRequiredUndoFields()
	{
		return new String[] {
				"_id",
				LIST_ID,
				FULLNAME,
				IS_LINKED,
		};
	}
	
	/**
	 * Controls whether bindEditActivity shows the coupon wrappers; subclasses can override it.
	 */
	protected boolean isCouponUI()
	{
		return true;
	}
	
	@Override
	protected void onBeforeInsert(ContentValues values)
	{
		super.onBeforeInsert(values);
		
		// created and updated get the same timestamp string, so a new row starts with both equal.
		String now = FormatHelper.formatDbDate();
		ensureFieldValue(values, CREATED, now);
		ensureFieldValue(values, UPDATED, now);
		
		_isEnsureFieldValuesForSimilarProduct = !values.containsKey(FLAG_ENSURE_FIELDS_FROM_PICK_LIST); 
		// The similar-product step runs before the generic defaults below. Any values it supplies
		// are already present when AISLE_ID, QUANTITY, UNITS and NAME are ensured.
		if (!_isCopyingExistingItem && _isEnsureFieldValuesForSimilarProduct)
		{
			ensureFieldValuesForSimilarProduct(values);
		}
		
		ensureFieldValue(values, AISLE_ID, AisleModel.OTHER_ID);
		ensureFieldValue(values, QUANTITY, 1L);
		ensureFieldValue(values, UNITS, UnitsModel.getEach());
		// The fallback name is the platform's "untitled" string from the system resources.
		ensureFieldValue(values, NAME, Resources.getSystem().getString(android.R.string.untitled));
		
		// getParentFieldName returns "" in this class, so a plain AbsItemModel takes the else
		// branch and gets IS_SEARCHABLE 0. Only subclasses whose parent column is LIST_ID get the
		// current-list default and the searchable check.
		if (getParentFieldName().equals(LIST_ID))
		{
			ensureFieldValue(values, LIST_ID, ListModel.getCurrentListId());
			if (values.containsKey(FULLNAME))
			{
				// LIST_ID was just ensured, so it holds either the caller's list or the current
				// list. A row in ALL_LISTS_ID is always searchable. Any other row is searchable
				// only if ProductModel reports its fullname as searchable. Without a FULLNAME,
				// IS_SEARCHABLE is not set here.
				long list_id = values.getAsLong(LIST_ID);
				String fullname = values.getAsString(FULLNAME);
				boolean is_searchable =  (list_id == ListModel.ALL_LISTS_ID)
										|| ProductModel.getIsSearchable(fullname);
				ensureFieldValue(values, IS_SEARCHABLE, is_searchable ? 1 : 0);
				
				// A new searchable row marks the product of the same name searchable too. Copies
				// skip this step.
				if (is_searchable && !_isCopyingExistingItem)
				{
					ProductModel.setSearchableForName(fullname, true);
				}
			}
		}
		else
		{
			ensureFieldValue(values, IS_SEARCHABLE, 0L);
		}
	}
	
	/**
	 * Example: values {FULLNAME:"Milk"} with a product found. dontPopulateNameFields is true, so
	 * AISLE_ID, QUANTITY, UNITS, the prices, the coupon fields and so on come from the product,
	 * while NAME, DETAILS and FULLNAME do not. With only a BARCODE supplied, all three name fields
	 * come from the product as well.
	 */
	private void ensureFieldValuesForSimilarProduct(ContentValues values)
	{
		String fullname = "";
		String barcode = "";
		
		if (values.containsKey(FULLNAME))
		{
			fullname = values.getAsString(FULLNAME);
		}

		if (values.containsKey(BARCODE))
		{
			barcode = values.getAsString(BARCODE);
		}
		
		// Any single name column being present turns off all three.
		boolean dontPopulateNameFields = false;
		for (String f : NAME_FIELDS)
		{
			dontPopulateNameFields = dontPopulateNameFields
						|| values.containsKey(f);
		}
				
		// findSimilarProduct returns 0 when nothing matches, so only a positive id opens a
		// product.
		long product_id = findSimilarProduct(fullname, barcode);
		if (product_id > 0)
		{
			ProductModel product = new ProductModel();
			product.open(product_id);
			
			for (String column : HISTORY_AND_LINK_COPY_FIELDS)
			{
				String field_value = product.getField(column);
				boolean isNameField = isNameField(column);
				if (!dontPopulateNameFields || !isNameField)
					ensureFieldValue(values, column, field_value);
			}
			
			product.close();
		}
	}
	
	/**
	 * TextUtils.equals treats two nulls as equal and null against text as unequal, so this never
	 * throws.
	 */
	protected boolean isNameField(String column)
	{
		for (String c : NAME_FIELDS)
		{
			if (TextUtils.equals(c, column))
				return true;
		}
		return false;
	}
	
	/**
	 * Passing an empty fullname selects the barcode-only query.
	 */
	public long findSimilarProduct(String barcode)
	{
		return findSimilarProduct("", barcode);
	}
	
	/**
	 * Returns the _id of the best match, or 0. Priority 1 is an exact barcode, 2 an exact fullname
	 * and 3 a fullname prefix; rows are ordered by priority and then fullname. Example: fullname
	 * "Milk" with products "Milk" and "Milk bread". "Milk" appears at priority 2 and again at 3,
	 * since UNION only merges identical rows. It is still chosen, because priority 2 sorts first.
	 */
	public long findSimilarProduct(String fullname, String barcode)
	{
		long product_id = 0;
		
		// A null or empty barcode is replaced so the barcode clause cannot match products whose
		// barcode is blank.
		if (TextUtils.isEmpty(barcode))
			barcode = NON_EXISTING_BARCODE;
		
		Cursor c;
		if (TextUtils.isEmpty(fullname))
		{
		c = getDB().rawQuery(
					"SELECT P._id AS _id" +
					", P.fullname AS fullname" +
					", \tP.aisle_id AS aisle_id" +
					", 1 AS priority" +
					" FROM products P" +
					" WHERE P.barcode = ? ",
				new String[] { barcode });
		}
		else
		{
		// The prefix branch uses SQLite LIKE, which ignores ASCII case and treats % and _ in the
		// fullname as wildcards.
		c = getDB().rawQuery(
					"SELECT P._id AS _id" +
					", P.fullname AS fullname" +
					", \tP.aisle_id AS aisle_id" +
					", 1 AS priority" +
					" FROM products P" +
					" WHERE P.barcode = ? " +
					"UNION " +
					"SELECT P._id AS _id" +
					", P.fullname AS fullname" +
					", \tP.aisle_id AS aisle_id" +
					", 2 AS priority" +
					" FROM products P" +
					" WHERE P.fullname = ? " +
					"UNION " +
					"SELECT P._id AS _id" +
					", P.fullname AS fullname" +
					", \tP.aisle_id AS aisle_id" +
					", 3 AS priority" +
					" FROM products P" +
					" WHERE P.fullname LIKE ? || '%' " +
					"ORDER BY priority, fullname",
				new String[] { barcode, fullname, fullname });
		}
		
		// Only the first row counts, and the cursor is closed before returning.
		if (c.moveToFirst())
		{
			product_id = DataSet.getFieldLong(c, "_id");
		}
		c.close();
		
		return product_id;
	}
	
	@Override
	protected void onAfterInsert(UndoStep undo, Uri inserted_uri, long id, ContentValues values)
	{
		super.onAfterInsert(undo, inserted_uri, id, values);
		
		// A copied row gets no product history update.
		if (!_isCopyingExistingItem)
		{
			onUpdateProductFromOutside(undo, values, false);
		}
	}
	
	@Override
	protected void onAfterUpdate(UndoStep undo, Uri update_uri, ContentValues values)
	{
		super.onAfterUpdate(undo, update_uri, values);
		// Linked rows are updated before the product update is applied.
		updateLinkedItems(undo, values);
		
		onUpdateProductFromOutside(undo, values, false);
	}
	
	@Override
	protected void onAfterDelete(UndoStep undo, Uri delete_uri)
	{
		super.onAfterDelete(undo, delete_uri);
		// No values exist after a delete, so null is passed on to the product update.
		onUpdateProductFromOutside(undo, null, false);
	}

	@Override
	public void onAfterUndo(UndoStep undo, ContentValues values)
	{
		super.onAfterUndo(undo, values);
		// true tells the product update that this change comes from an undo.
		onUpdateProductFromOutside(undo, values, true); 
	}
	
	/**
	 * Only runs when the automatic-picks setting is on. values can be null when it is called from
	 * onAfterDelete.
	 */
	protected void onUpdateProductFromOutside(UndoStep undo, ContentValues values, boolean isUndoing)
	{
		if (SettingsWrapper.isAutomaticPicks())
		{
			ProductModel.updateProductFromOutside(undo, values, isUndoing);
		}
	}
	
	@Override
	protected void onRegisterContentObservers()
	{
		super.onRegisterContentObservers();
		
		// Observe the current list and, if different, the context list
		addContentObserverFor(ListModel.getCurrentListUri());
		
		// The current list is always observed. The context list is observed as well only when it
		// is a real id that differs from the current list.
		long current_list_id = ListModel.getCurrentListId();
		if (_listId != current_list_id && _listId > 0)
		{
			ListModel model = new ListModel();
			Uri uri = model.getUri(_listId);
			addContentObserverFor(uri);
		}
	}
	
	/**
	 * Subclasses return their parent column. An empty name makes addAllTouchedParents return early
	 * and sends onBeforeInsert down its non-list branch.
	 */
	public String getParentFieldName() { return ""; }
	
	protected Uri getParentUri()
	{
		return getParentModel().getUri();
	}
	
	/**
	 * Returns a new ListModel on every call. It supplies the list URIs and the list row that
	 * rereadListStats reads.
	 */
	public BaseModel getParentModel() 
	{
		return new ListModel();
	}
	
	/**
	 * Collects the parent ids touched by a change
	 * so that their stats get updated lazily.
	 */
	@Override
	protected void onAfterChange(UndoStep undo, Uri change_uri, ContentValues values)
	{
		super.onAfterChange(undo, change_uri, values);
		collectChangesForLazyParentUpdate(undo, values);
	}
	
	/**
	 * Collects ids from the new values and from each pre-change snapshot. Example: moving an item
	 * from list 3 to list 5 registers 5 from the values and 3 from the saved row, so both lists'
	 * stats are refreshed.
	 */
	private void collectChangesForLazyParentUpdate(UndoStep undo, ContentValues values)
	{
		List<Long> parentIds = new ArrayList<Long>();
		
		addAllTouchedParents(values, parentIds);

		for (ContentValues before_update : undo.getSavedValues().values())
		{
			addAllTouchedParents(before_update, parentIds);
		}
		
		BaseModel.registerLazyStatUpdate(getParentUri(), parentIds);
	}
	
	/**
	 * Skips empty parent fields, null values, keys that are missing or not numeric
	 * (ContentValues.getAsLong returns null for these), ids of zero or below, and ids already in
	 * the list.
	 */
	protected void addAllTouchedParents(ContentValues values, List<Long> parentIds)
	{
		if (TextUtils.isEmpty(getParentFieldName()))
			return;
		
		if (   values == null
			|| values.getAsLong(getParentFieldName()) == null)
			return;
		
		Long fieldValue = values.getAsLong(getParentFieldName());
		if ( fieldValue == null
			|| fieldValue <= 0
			|| parentIds.contains(fieldValue))
			return;
		
		parentIds.add(fieldValue);
	}
	
	protected void updateLinkedItems(UndoStep undo, ContentValues values)
	{
		// The static flag blocks recursion. Each update made to a linked row calls onAfterUpdate
		// again, and that nested call returns here without doing anything.
		if (isLinkingSupported() && !isUpdatingLinkedItems())
		{
			enterUpdatingLinkedItems();
			internalUpdateLinkedItems(undo, values);
			exitUpdatingLinkedItems();
		}
	}
	
	protected void internalUpdateLinkedItems(UndoStep undo, ContentValues values)
	{
		// An update that sets is_linked to 0 is not passed on to other rows.
		if (   values.containsKey("is_linked") 
			&& values.getAsLong("is_linked") == 0)
			return;
		
		// Works on a copy and removes every key outside HISTORY_AND_LINK_COPY_FIELDS. Example:
		// {QUANTITY:2, IS_CHECKED:1} becomes {QUANTITY:2}, and an update that only checks a row is
		// not propagated.
		ContentValues result = new ContentValues(values);
		for (Map.Entry<String, Object> value : values.valueSet())
		{
			String key = value.getKey();
			if (Arrays.asList(HISTORY_AND_LINK_COPY_FIELDS).contains(key))
				continue;
			
			result.remove(key);
		}
		
		if (result.size() > 0)
		{
			// Only rows that were linked before the change and have a non-empty fullname pass
			// their changes on. Each row updates linked rows in both tables. The changed row's own
			// id is excluded only in its own table; in the other table 0 is passed as the id to
			// skip.
			for (Long id : undo.getSavedValues().keySet())
			{
				ContentValues before_change = undo.getSavedValues().get(id);
				boolean was_linked = before_change.containsKey("is_linked")
									&& before_change.getAsLong("is_linked") != 0;
				if (!was_linked)
					continue;
				
				String fullname = before_change.getAsString("fullname");
				if (TextUtils.isEmpty(fullname))
					continue;
				
				long id1 = (this instanceof ProductModel) ? 0 : id;
				long id2 = (this instanceof ProductModel) ? id : 0;
				
				// A plain AbsItemModel addresses the items table and a ProductModel the products
				// table.
				AbsItemModel pm = new AbsItemModel();
				internalUpdateLinkedItems(pm, fullname, id1, result);
				pm = new ProductModel();
				internalUpdateLinkedItems(pm, fullname, id2, result);
			}
		}
	}
	
	/**
	 * Each matching row is updated through its own URI, so the usual update hooks run for it.
	 */
	private void internalUpdateLinkedItems(AbsItemModel model, String fullname, long id_not_equal_to, ContentValues result)
	{
		DataSet ds = model.openLinkedItems(fullname, id_not_equal_to);
		while (ds.moveToNext())
		{
			Uri ds_row_uri = model.getUri(ds.getId());
			model.update(ds_row_uri, result, null, null);
		}
		ds.close();
	}
	
	/**
	 * Static, so one linked-items update anywhere blocks nested ones in every model instance.
	 */
	private static boolean _updatingLinkedItems = false;
	public static boolean isUpdatingLinkedItems()
	{
		return _updatingLinkedItems;
	}
	
	public static void enterUpdatingLinkedItems()
	{
		_updatingLinkedItems = true;
	}
	
	public static void exitUpdatingLinkedItems()
	{
		_updatingLinkedItems = false;
	}
	
	/**
	 * When a subclass returns false, updateLinkedItems does nothing and the link icon text is "0".
	 */
	public boolean isLinkingSupported()
	{
		return true;
	}
	
	// -----------------------------------
	// Stats Refresh
	// -----------------------------------
	
	@Override
	public void notifyDataChanges()
	{
		super.notifyDataChanges();
		
		// Also notifies the context list's URI so list views refresh.
		if (_listId > 0)
		{
			notifyDataChanges(getParentModel().getUri(_listId));
		}
	}
	
	public boolean rereadListStats()
	{
		// Copies the totals, and whether listtype is "master", from the parent list row for
		// _listId.
		BaseModel list = getParentModel();
		DataSet ds = list.open(_listId);
		if (ds != null)
		{
			_totalCount = ds.getFieldLong("total_items");
			_checkedCount = ds.getFieldLong("total_checked");
			_draftCount = ds.getFieldLong("total_draft");
			_totalPrice = ds.getFieldFloat("total_price");
			_totalPriceChecked = ds.getFieldFloat("total_price_checked");
			_totalTax = ds.getFieldFloat("total_tax");
			_totalTaxChecked = ds.getFieldFloat("total_tax_checked");
			_isMasterList = ds.getField("listtype").equals("master");
		}
		ds.close();
		
		return _cursorList != null;
	}
	
	public long getTotalCount()
	{
		return _totalCount;
	}
	
	public long getCheckedCount()
	{
		return _checkedCount;
	}
	
	public long getDraftCount()
	{
		return _draftCount;
	}
	
	/**
	 * Includes tax. Example: price total 10 and tax 0.8 give 10.8.
	 */
	public float getTotalPrice()
	{
		return _totalPrice + _totalTax;
	}
	
	public float getSubtotalPriceChecked()
	{
		return _totalPriceChecked;
	}
	
	public float getSubtotalTaxChecked()
	{
		return _totalTaxChecked;
	}
	
	/**
	 * Checked subtotal plus checked tax, mirroring getTotalPrice.
	 */
	public float getTotalPriceChecked()
	{
		return getSubtotalPriceChecked() + getSubtotalTaxChecked();
	}
	
	public boolean isMasterList()
	{
		return _isMasterList;
	}
	
	// -------------------------------------------------
	// Open cursor
	// -------------------------------------------------
	public DataSet openShoppingList(long list_id)
	{
		// Records the context list and sets _isNoDatabaseCommits for this model; increaseQuantity
		// lifts that setting for the time of one change. ItemModelShoppingListSelector decides
		// which rows are returned.
		_listId = list_id;
		_isNoDatabaseCommits = true;
		Uri uri = getParentModel().getUri(_listId);
		DataSetSelector ds_selector = new ItemModelShoppingListSelector(this, list_id);
		return open(uri, ds_selector);
	}
	
	/**
	 * Same as openShoppingList, but ItemModelSimpleListSelector chooses the rows.
	 */
	public DataSet openList(long list_id)
	{
		_listId = list_id;
		_isNoDatabaseCommits = true;
		Uri uri = getParentModel().getUri(_listId);
		DataSetSelector ds_selector = new ItemModelSimpleListSelector(this, list_id);
		return open(uri, ds_selector);
	}

	public DataSet openCartList(long list_id)
	{
		// "Where in" in case we're from a sublist
		String list_enum = ListModel.getInvolvedListsEnum(list_id);
		// The IN clause covers every list ListModel reports as involved with list_id, so checked
		// items in sublists are included. _listId is not changed.
		String filter = String.format("%s IN (%s) AND %s = 1", LIST_ID, list_enum, IS_CHECKED);

		Cursor cursor = query(getUri(), getDefaultProjection(), filter, null, null);
		return internalOpen(cursor, getUri());
	}

	public DataSet openLinkedItems(String fullname, long id_not_equal_to)
	{
		// Callers pass 0 when no row should be excluded.
		Cursor cursor = query(
				getUri(), 
				getDefaultProjection(), 
				FULLNAME + " = ? AND _id <> ? AND " + IS_LINKED + " = 1", 
				new String[] { fullname, String.valueOf(id_not_equal_to) }, 
				null
		);
		return internalOpen(cursor, getUri());
	}
	
	public DataSet openItemsByFullnameIdDesc(String fullname)
	{
		// Newest rows come first.
		Cursor cursor = query(
				getUri(), 
				getDefaultProjection(), 
				FULLNAME + " = ?", 
				new String[] { fullname }, 
				"_id DESC"
		);
		return internalOpen(cursor, getUri());
	}
	
	// ------------------------------------------------------
	// Decorated Attributes (instance methods)
	// ------------------------------------------------------
	protected boolean isDoneItemStrikeout()
	{
		// Strikeout is off in the all-lists view even when the setting is on.
		return SettingsWrapper.isDoneItemStrikeout() && _listId != ListModel.ALL_LISTS_ID;
	}
	/**
	 * Once set, nothing in this class clears it.
	 */
	public boolean isForceNoSeparator() {
		return _forceNoSeparator;
	}
	public void setForceNoSeparator() {
		_forceNoSeparator = true;
	}
	
	public boolean isChecked()
	{
		// Only the value 1 counts as checked.
		return getFieldLong(IS_CHECKED) == 1;
	}
	
	public void setChecked(boolean value)
	{
		setField(IS_CHECKED, value ? 1L : 0L);
	}
	
	public void toggleChecked()
	{
		setChecked(!isChecked());
	}

	public boolean isItemRow()
	{
		// Rows whose id is not positive are ignored by doUpdateOnClick and selectAllItems.
		return getId() > 0;
	}
	
	public void doUpdateOnClick()
	{
		doUpdateOnClick(null);
	}
	
	/**
	 * Clicking a draft approves it instead of toggling the check. For other rows the in-memory
	 * field is flipped first, so isChecked() on the next line already returns the new state that
	 * is saved in the background.
	 */
	public void doUpdateOnClick(ContentValues extraChanges)
	{
		if (isItemRow())
		{
			if (isDraft())
			{
				saveDraft(getId(), false);
			}
			else
			{
				setField(IS_CHECKED, isChecked() ? 0 : 1);
				saveCheckedBG(getId(), isChecked(), extraChanges);
			}
		}
	}
	
	private void saveCheckedBG(final long id, final boolean checked, final ContentValues extraChanges)
	{
		// Runs in the background inside an undo batch, so one undo reverts the check together with
		// any extraChanges. The finally block closes the batch even if the save throws.
		MightyGroceryCommands.doTaskInBackground("Set check: " + checked, new Runnable()
		{
			@Override
			public void run()
			{
				UndoManager.startUndoBatch();
				try
				{
					saveChecked(id, checked, extraChanges);
				}
				finally
				{
					UndoManager.endUndoBatch();
				}
			}
		});
	}
	
	/**
	 * extraChanges is copied, so the caller's object is not changed. IS_CHECKED is written last
	 * and overrides any value extraChanges holds for it.
	 */
	protected void saveChecked(long id, boolean checked, ContentValues extraChanges)
	{
		ContentValues values;
		if (extraChanges == null)
			values = new ContentValues();
		else
			values = new ContentValues(extraChanges);
		
		values.put(IS_CHECKED, checked ? 1 : 0);
		Uri uri = getUri(id);
		
		update(uri, values, null, null);
	}
	
	/**
	 * Walks this model's cursor on the calling thread and gathers only the rows that need to
	 * change. Example: five rows, two already checked, isSetCheck true: three ids. The writes then
	 * run in one background undo batch, followed by a single list notification. An empty cursor
	 * returns before any task is queued.
	 */
	public void selectAllItems(Activity activity, final boolean isSetCheck)
	{
		if (getCursor() == null || !getCursor().moveToFirst())
			return;
		
		final ArrayList<Long> changeIds = new ArrayList<Long>();
		
		do 
		{
			if (isItemRow() && isChecked() != isSetCheck)
				changeIds.add(getId());
		}
		while(getCursor().moveToNext());
		
		MightyGroceryCommands.doTaskInBackground(
				"Select/Clear All", 
				activity, 
				isSetCheck ? R.string.msg_selecting_all : R.string.msg_clearing_selection, 
				new Runnable()
		{
			@Override
			public void run()
			{
				UndoManager.startUndoBatch();
				try
				{
					for (long id : changeIds)
					{
						saveChecked(id, isSetCheck, null);
					}
					notifyDataChanges(getParentModel().getUri(_listId));
				}
				finally
				{
					UndoManager.endUndoBatch();
				}
				
			}
		});
	}

	// ============================================
	// ===== DRAFT MODE
	// ============================================
	
	public boolean isDraft()
	{
		return getFieldLong(IS_DRAFT) == 1;
	}
	
	/**
	 * Updates the in-memory field and writes only IS_DRAFT to row id. Returns the update count.
	 */
	public int saveDraft(long id, boolean isDraft)
	{
		setField(IS_DRAFT, isDraft ? 1 : 0);
		ContentValues values = new ContentValues();
		values.put(IS_DRAFT, isDraft ? 1 : 0);
		return update(getUri(id), values, null, null);
	}
	
	/**
	 * Approves drafts in every list involved with the context list and returns how many rows
	 * changed.
	 */
	public int approveAll()
	{
		ContentValues values = new ContentValues();
		values.put(IS_DRAFT, 0);
		String list_enum = ListModel.getInvolvedListsEnum(_listId);
		String filter = String.format("%s IN (%s) AND %s = 1", LIST_ID, list_enum, IS_DRAFT);
		return update(getUri(), values, filter, null);
	}
	
	public int rejectAll()
	{
		String list_enum = ListModel.getInvolvedListsEnum(_listId);
		String filter = String.format("%s IN (%s) AND %s = 1", LIST_ID, list_enum, IS_DRAFT);
		// Rejecting deletes the draft rows instead of flagging them.
		return delete(getUri(), filter, null);
	}
	
	// -----------------------------------------------
	// BULK OPERATIONS
	// -----------------------------------------------
	
	public void doCheckout()
	{
		doCheckout(_listId);
	}
	
	/**
	 * Does nothing when no checked rows exist. The checked rows are deleted only if ReceiptModel
	 * reports that it created the history, and both steps share one undo batch.
	 */
	public void doCheckout(long checkout_list_id)
	{
		String list_enum = ListModel.getInvolvedListsEnum(checkout_list_id);
		String filter = String.format("%s IN (%s) AND %s = 1"
								, LIST_ID
								, list_enum
								, IS_CHECKED);
		String[] args = null;
		if (queryRecordCount(getUri(), filter, args) > 0)
		{
			UndoManager.startUndoBatch();
			ReceiptModel rm = new ReceiptModel();
			if (rm.createHistoryFromList(checkout_list_id))
			{
				delete(getUri(), filter, args);
			}
			UndoManager.endUndoBatch();
		}
	}
	
	public void doDeleteCheckedForList(long list_id)
	{
		String list_enum = ListModel.getInvolvedListsEnum(list_id);
		// Unlike doCheckout, this deletes checked rows without creating history.
		String filter = String.format("%s IN (%s) AND %s = 1"
									, LIST_ID
									, list_enum
									, IS_CHECKED);
		String[] args = null;
		
		UndoManager.startUndoBatch();
		delete(getUri(), filter, args);
		UndoManager.endUndoBatch();
	}
	
	/**
	 * Inserts up to maxCount products, in name order, as draft items in the context list. Only
	 * NAME is set, so onBeforeInsert supplies the rest. Example: maxCount 3 with ten products
	 * gives three inserts. Returns true if any insert returned a positive id.
	 */
	public boolean bulkInsertItemsFromProducts(int maxCount)
	{
		boolean isInsert = false;
		UndoManager.startUndoBatch();
		
		Cursor c = DatabaseHelper.getDB().rawQuery(
				"SELECT * FROM products ORDER BY name",
				null
		);
		while(maxCount > 0 && c.moveToNext())
		{
			ContentValues values = new ContentValues();
			values.put(NAME, DataSet.getField(c, NAME));
			values.put(LIST_ID, _listId);
			values.put(IS_DRAFT, 1);
			isInsert |= insert(values) > 0;
			
			maxCount -= 1;
		}
		
		c.close();
		UndoManager.endUndoBatch();
		
		return isInsert;
	}
	
	public void bulkDoneItems(int doneCount)
	{
		UndoManager.startUndoBatch();
		try
		{
			Cursor items = query(getUri(), getDefaultProjection(), LIST_ID + " = ?", new String[] { String.valueOf(_listId) }, null);
			// doneCount counts every row visited, including rows that are already checked.
			// Example: doneCount 2, first row checked and second not: only one row is saved.
			while(doneCount > 0 && items.moveToNext())
			{
				long id = DataSet.getFieldLong(items, "_id");
				boolean is_checked = DataSet.getFieldLong(items, IS_CHECKED) == 1;
				if (!is_checked && id > 0)
				{
					saveChecked(id, true, null);
				}
				doneCount -= 1;
			}
			items.close();
		}
		finally
		{
			UndoManager.endUndoBatch();
		}
	}
	
	// ---------------------------------------------
	// FAVORITES
	// ---------------------------------------------
	public boolean isItemInFavorites(long item_id)
	{
		// A self-join counts rows in the item's favorites list that share its fullname, so a
		// favorite is matched by name, not by id.
		long favlist_id = ListModel.getFavoritesListIdForItem(item_id);
		long count = DatabaseHelper.queryLong(
				   "SELECT COUNT(*) FROM items I" +
						   " INNER JOIN " +
						   "\t  items F ON I.fullname = F.fullname AND F.list_id = ?" +
						   " WHERE I._id = ?",
				   new String[] { String.valueOf(favlist_id), String.valueOf(item_id) },
				   0L);
		return count > 0;
	}
	
	public void addFavoriteFor(long item_id)
	{
		// Skips the copy when a favorite with that name already exists, so no duplicate is
		// created.
		if (isItemInFavorites(item_id))
			return;
		
		long favlist_id = ListModel.getFavoritesListIdForItem(item_id);
		copyToShoppingList(item_id, favlist_id);
	}
	
	public long copyItemToCurrentList(long src_item_id)
	{
		return copyItemToCurrentList(src_item_id, false);
	}
	
	public long copyItemToCurrentList(long src_item_id, boolean force_duplicate)
	{
		long current_list_id = ListModel.getCurrentListId();
		return copyToShoppingList(src_item_id, current_list_id, force_duplicate);
	}
	
	public long copyToShoppingList(long src_item_id, long dst_list_id)
	{
		return copyToShoppingList(src_item_id, dst_list_id, false);
	}

	/**
	 * Opens the source through newInstance so a subclass reads its own table, then returns the new
	 * or existing item id.
	 */
	public long copyToShoppingList(long src_item_id, long dst_list_id, boolean force_duplicate)
	{
		long new_item_id = 0;
		
		DataSet ds = newInstance().open(src_item_id);
		new_item_id = copyItemToShoppingList(ds, dst_list_id, force_duplicate);
		ds.close();
		
		return new_item_id;
	}
	
	public long copyItemToShoppingList(DataSet src_item, long dst_list_id)
	{
		return copyItemToShoppingList(src_item, dst_list_id, false);
	}
	
	/**
	 * Returns -1 for a null source. If the destination already has a row with the same fullname
	 * and force_duplicate is false, no row is added, that id is returned and its IS_DRAFT is set
	 * to 1 unless manual auto-approve is on. Example: the destination already holds "Bread" and
	 * that row's id comes back. Otherwise a new ItemModel row gets the copy fields and the
	 * destination list.
	 */
	public long copyItemToShoppingList(DataSet src_item, long dst_list_id, boolean force_duplicate)
	{
		if (src_item == null)
			return -1;
		
		long new_item_id;
		
		ItemModel item = new ItemModel();
			
		String fullname = src_item.getField(FULLNAME);
		new_item_id = item.findExistingItemId(dst_list_id, fullname);
		
		if (new_item_id > 0 && !force_duplicate)
		{
			ItemModel model = new ItemModel();
			DataSet dst_item = model.open(new_item_id);
					
			if (!SettingsWrapper.isAutoApproveManual())
				dst_item.setField(IS_DRAFT, 1L); // set drafts
			
			dst_item.close();
		}
		else
		{
			// Raised around the commit so onBeforeInsert and onAfterInsert skip the product lookup
			// and the history update for the copy.
			_isCopyingExistingItem = true;
			DataSet dst_item = new ItemModel();

			dst_item.copyFieldsUnsafe(src_item, HISTORY_AND_LINK_COPY_FIELDS);
			
			dst_item.setField(LIST_ID, dst_list_id);
			dst_item.setField(IS_DRAFT, SettingsWrapper.isAutoApproveManual() ? 0 : 1);
			dst_item.commit();

			new_item_id = dst_item.getId();
			
			dst_item.close();
			_isCopyingExistingItem = false;
			
			notifyDataChanges(item.getUri());
		}
		
		return new_item_id;
	}
	
	/**
	 * Our favorites are distributed in many different lists,
	 * so to remove a single entry we need to know the 
	 * items.fullname entry first.
	 * @param item_id - CROSS-LIST _id value in <b>items</b> table
	 */
	public void removeFavoriteFor(long item_id)
	{
		// The subquery finds every favorites row that shares the item's fullname and deletes them
		// all, whichever list the item itself is in.
		long favlist_id = ListModel.getFavoritesListIdForItem(item_id);
		
		delete(
				getUri(), 
				"_id IN ("
					+ "\tSELECT F._id "
					+ "\tFROM items I INNER JOIN "
					+ "\t\t  items F ON I.fullname = F.fullname AND F.list_id = ? "
					+ "\tWHERE I._id = ?"
					+ ")"
				, 
				new String[] { String.valueOf(favlist_id), String.valueOf(item_id) }
			);
	}
	
	public void removeByFullname(String fullname, long list_id)
	{
		delete(getUri(), FULLNAME + " = ? AND " + LIST_ID + " = ?", new String[] {fullname, String.valueOf(list_id)});
	}
	
	/**
	 * A null fullname is searched as "". Returns the first matching _id, or -1 when there is none.
	 */
	public long findExistingItemId(long list_id, String fullname)
	{
		if (TextUtils.isEmpty(fullname))
			fullname = "";
		
		Cursor c = query(
							getUri(), 
							new String[] { "_id" }, 
							FULLNAME + " = ? AND " + LIST_ID + " = ?", 
							new String[] { fullname, String.valueOf(list_id) }, 
							null
			);

		long item_id = -1;
		if (c.moveToFirst())
		{
			item_id = c.getLong(0);
		}
		c.close();

		return item_id;
	}
	
	/**
	 * A non-positive listId falls back to the context list. The method returns 0 when neither is a
	 * real list. The text goes into FULLNAME, and the draft state follows the manual auto-approve
	 * setting.
	 */
	public long onSearchInsertItem(String text, long listId)
	{
		if (listId <= 0)
			listId = _listId;
		
		if (listId <= 0)
			return 0;
				
		AbsItemModel dataset = newInstance();
		dataset.setField(FULLNAME, text);
		dataset.setField(getParentFieldName(), listId);
					
		onPopulateModelSpecificFields(dataset, false);

		dataset.commit();
		
		long item_id = dataset.getId();
		dataset.close();
		
		return item_id;
	}
	
	/**
	 * Unlike onSearchInsertItem, the recognized text goes into NAME, and there is no fallback to
	 * the context list. Price, quantity and units are set only when recognized.
	 */
	public long onVoiceInsertItem(Recognizer.RecognitionResult res, long listId)
	{
		String text = res._name;
		if (TextUtils.isEmpty(text))
			return 0;
		
		if (listId <= 0)
			return 0;
				
		DataSet dataset = newInstance();
		dataset.setField(NAME, text);
		onPopulateModelSpecificFields(dataset, true);
		dataset.setField(getParentFieldName(), listId);
				
		if (res._price != null) dataset.setField(UNIT_PRICE, res._price);
		if (res._quantity != null) dataset.setField(QUANTITY, res._quantity);
		if (res._units != null) dataset.setField(UNITS, res._units);

		dataset.commit();
		
		long item_id = dataset.getId();
		dataset.close();
		
		return item_id;
	}

	// ----------------------------------------------------
	// Insert utils
	// ----------------------------------------------------
	protected void onPopulateModelSpecificFields(DataSet dataset, boolean isVoiceInput)
	{
		// The voice and manual auto-approve settings are separate; approved rows get IS_DRAFT 0.
		boolean isItAutoApproved = isVoiceInput 
				? SettingsWrapper.isAutoApproveVoice()
				: SettingsWrapper.isAutoApproveManual();
		
		dataset.setField(IS_DRAFT, isItAutoApproved ? 0 : 1);
	}
	
	// -------------------------------------------------------------------------------
	// EDIT FIELD FROM VOICE
	// -------------------------------------------------------------------------------
	public void onVoiceEditName(Recognizer.RecognitionResult res)
	{
		// Edits the currently open row in one transaction. A blank name is ignored, but any
		// recognized price, quantity or units are still applied.
		DataSet dataset = getDataSet(); 
		dataset.startTransaction();
		if (res._name != null && !TextUtils.isEmpty(res._name.trim()))
		{
			dataset.setField(NAME, res._name);
		}
		if (res._price != null) dataset.setField(UNIT_PRICE, res._price);
		if (res._quantity != null) dataset.setField(QUANTITY, res._quantity);
		if (res._units != null) dataset.setField(UNITS, res._units);
		dataset.commit();
		
	}

	public void onVoiceEditDetails(Recognizer.RecognitionResult res)
	{
		DataSet dataset = getDataSet();
		dataset.startTransaction();
		// Only a non-blank recognized name replaces DETAILS.
		if (res._name != null && !TextUtils.isEmpty(res._name.trim()))
		{
			dataset.setField(DETAILS, res._name);
		}
		dataset.commit();
	}
	
	//---------------------------------------------------
	// Processing
	// -------------------------------------------------
	@Override
	protected void onAfterOpen()
	{
		super.onAfterOpen();
		// Clears the favorites cache so each opened row looks up its own state.
		_cachedIsInFavorites = "";
	}
	
	@Override
	public String onGetFieldValue(DataSet dataset, String columnName, String fieldValue)
	{
		if (CALC_IS_FAVORITES.equals(columnName))
		{
			// The favorites query runs at most once per opened row.
			if (TextUtils.isEmpty(_cachedIsInFavorites))
				_cachedIsInFavorites = isItemInFavorites(getId()) ? "1" : "0";
			return _cachedIsInFavorites;
		}
		
		return super.onGetFieldValue(dataset, columnName, fieldValue);
	}
	
	@Override 
	public String onBeforeChangeField(String fieldName, String changeValue) {
		// Prices are rounded with FormatHelper.roundMoney before they are stored. Other fields,
		// and text that is not a number, pass through unchanged.
		if ((UNIT_PRICE.equals(fieldName) || PRICE.equals(fieldName)) && FormatHelper.isFloat(changeValue)) {
			return String.valueOf(FormatHelper.roundMoney(FormatHelper.parseFloat(changeValue)));
		}
		return changeValue;
	}
	
	@Override
	protected boolean onFieldChanged(DataSet dataset, String column, String oldFieldValue, String newFieldValue)
	{
		// base_ratio comes from the row's units. Example: unit price 4, quantity 500 and a ratio
		// of 1000 give a price of 4 × 500 / 1000 = 2.
		float base_ratio = UnitsModel.getBaseUnitsRatio(dataset.getField(UNITS));
		if (UNIT_PRICE.equals(column))
		{
			float unit_price = FormatHelper.parseFloat(newFieldValue);
			float quantity = dataset.getFieldFloat(QUANTITY);
			// With no unit price, or no positive quantity, PRICE just takes the new text.
			if (!FormatHelper.isNull(newFieldValue) && !dataset.isNullField(QUANTITY) && quantity > 0)
			{
				float price = unit_price * quantity / base_ratio;  
				dataset.setField(PRICE, price);
			}
			else
			{
				dataset.setField(PRICE, newFieldValue);
			}
			
			dataset.ensureChangeOf(QUANTITY);
		}
		if (PRICE.equals(column))
		{
			float price = FormatHelper.parseFloat(newFieldValue);
			float quantity = dataset.getFieldFloat(QUANTITY);
			if (!FormatHelper.isNull(newFieldValue) && !dataset.isNullField(QUANTITY) && quantity > 0)
			{
				// The inverse of the unit-price rule. Example: price 3, quantity 2, ratio 1 give a
				// unit price of 1.5. The quantity must be positive to avoid dividing by zero.
				float unit_price = price / (quantity / base_ratio);
				dataset.setField(UNIT_PRICE, unit_price);
			}
			else
			{
				dataset.setField(UNIT_PRICE, newFieldValue);
			}
			
			dataset.ensureChangeOf(QUANTITY);
			dataset.ensureChangeOf(COUPON_VALUE); // because "Coupon %" is based on the Item Price 
		}
		if (QUANTITY.equals(column))
		{
			// PRICE is recomputed from the stored unit price. When either value is null, PRICE
			// takes the unit price text as it is.
			float quantity = FormatHelper.parseFloat(newFieldValue);
			float unit_price = dataset.getFieldFloat(UNIT_PRICE);
			dataset.startChangingField(UNIT_PRICE);
			if (!FormatHelper.isNull(newFieldValue) && !dataset.isNullField(UNIT_PRICE))
			{
				dataset.setField(PRICE, unit_price * quantity / base_ratio);
			}
			else
			{
				dataset.setField(PRICE, dataset.getField(UNIT_PRICE));
			}
			dataset.stopChangingField(UNIT_PRICE);
			
			// Make sure that price is updated
			dataset.startChangingField(PRICE);
			dataset.ensureChangeOf(UNIT_PRICE);
			dataset.stopChangingField(PRICE);
		}
		if (UNITS.equals(column))
		{
			// A new unit changes base_ratio, so the price is recomputed and the unit-price label
			// is refreshed, because that label names the base unit.
			float quantity = dataset.getFieldFloat(QUANTITY);
			float unit_price = dataset.getFieldFloat(UNIT_PRICE);
			dataset.startChangingField(UNIT_PRICE);
			if (!dataset.isNullField(QUANTITY) && !dataset.isNullField(UNIT_PRICE))
			{
				dataset.setField(PRICE, quantity / base_ratio * unit_price);
			}
			dataset.stopChangingField(UNIT_PRICE);
			dataset.notifyShowField(CALC_UNIT_PRICE_TITLE);
		}
		if (TAX_PERCENT.equals(column))
		{
			// Tax is charged on price minus discount. Example: price 10, discount 2 and 8% tax
			// give a tax amount of 0.64.
			float tax_percent = FormatHelper.parseFloat(newFieldValue);
			float price = dataset.getFieldFloat(PRICE);
			float discount_amount = dataset.getFieldFloat(DISCOUNT_AMOUNT);
			float price_before_discount = price - discount_amount;
			dataset.setField(TAX_AMOUNT, tax_percent / 100 * price_before_discount);
			dataset.notifyShowField(PRICE);
			dataset.notifyShowField(CALC_PRICE_TITLE);
		}
		if (COUPON_TYPE.equals(column))
		{
			// Changes chain: COUPON_TYPE → COUPON_VALUE → DISCOUNT_AMOUNT → TAX_PERCENT →
			// TAX_AMOUNT, so a coupon change also refreshes the tax.
			dataset.ensureChangeOf(COUPON_VALUE);
		}
		if (COUPON_VALUE.equals(column))
		{
			onChangeDiscountAmount(dataset);
			dataset.ensureChangeOf(TAX_PERCENT); // TAX_AMOUNT depends on DISCOUNT_AMOUNT
		}
		if (CALC_IS_FAVORITES.equals(column))
		{
			// The checkbox writes straight to the favorites list, keyed by the opened row's id.
			_cachedIsInFavorites = newFieldValue;
			if (newFieldValue.equals("1"))
			{
				addFavoriteFor(getOpenId());
			}
			else
			{
				removeFavoriteFor(getOpenId());
			}
		}
		
		takeCareOfNameChanges(dataset, column, oldFieldValue, newFieldValue);
		
		return true;
	}

	/**
	 * A percent coupon is rounded to money and an amount coupon is used as it is; both are capped
	 * at the price. Example: price 5 with 50% gives 2.5, and an amount of 7 is capped to 5. Any
	 * other coupon type gives 0.
	 */
	protected void onChangeDiscountAmount(DataSet dataset)
	{
		long coupon_type = dataset.getFieldLong(COUPON_TYPE);
		float coupon_value = dataset.getFieldFloat(COUPON_VALUE);
		float discount_amount = 0;
		float price = dataset.getFieldFloat(PRICE);
		
		if (COUPON_TYPE_PERCENT == coupon_type)
		{
			discount_amount = FormatHelper.roundMoney(price * coupon_value / 100);
		}
		else if (COUPON_TYPE_AMOUNT == coupon_type)
		{
			discount_amount = coupon_value;
		}
		
		// Discount cannot be more than the price
		if (discount_amount > price)
		{
			discount_amount = price;
		}

		dataset.setField(DISCOUNT_AMOUNT, discount_amount);
	}
	
	/**
	 * Example: price 10, discount 2 and tax 0.64 give 8.64.
	 */
	public float getEffectivePrice()
	{
		float price = getFieldFloat(PRICE);
		float discount_amount = getFieldFloat(DISCOUNT_AMOUNT);
		float tax_amount = getFieldFloat(TAX_AMOUNT);
		float effective_price = price - discount_amount + tax_amount;
		return effective_price;
	}
	
	@Override
	public String onFormatValue(DataSet dataset, String columnName, String fieldValue)
	{
		// The resource columns return drawable ids as decimal strings for the image bindings.
		if (CALC_IS_LINKED_RESOURCE.equalsIgnoreCase(columnName))
		{
			fieldValue = !isLinkingSupported() ? "0"
						: dataset.getFieldLong(IS_LINKED) == 1
							? String.valueOf(R.drawable.button_link_on) 
							: String.valueOf(R.drawable.button_link_off); 
		}
		else
		if (CALC_IS_SEARCHABLE_RESOURCE.equalsIgnoreCase(columnName))
		{
			fieldValue = dataset.getFieldLong(IS_SEARCHABLE) == 1 
							? String.valueOf(R.drawable.check_yes) 
							: String.valueOf(R.drawable.check_no); 
		}
		else
		if (CALC_IS_CHECKED_RESOURCE.equalsIgnoreCase(columnName))
		{
			fieldValue = dataset.getFieldLong(IS_CHECKED) == 1 
							? String.valueOf(R.drawable.check_yes) 
							: String.valueOf(R.drawable.check_no);
		}
		else
		if (CALC_STRIKEOUT_CHECKED.equalsIgnoreCase(columnName))
		{
			// Returns "1" only when strikeout applies to this list and the row is checked.
			fieldValue = !isDoneItemStrikeout() || dataset.getFieldLong(IS_CHECKED) != 1 
					? "0" 
					: "1";
		}
		else
		if (CALC_UNIT_PRICE_TITLE.equals(columnName))
		{
			// Units without a base unit get the short unit-price label. Otherwise the label is the
			// "price per" text followed by the base unit.
			String units = UnitsModel.getNormalized(dataset.getField(UNITS));
			String base_units = UnitsModel.getBaseUnits(units); 
			fieldValue =  !UnitsModel.hasBaseUnits(units) 
					? getString(R.string.field_unit_price_short) 
					: getString(R.string.field_price_per) + base_units;
		}
		else
		if (CALC_PRICE_TITLE.equals(columnName))
		{
			// The tax variant of the label is used whenever TAX_PERCENT is not zero.
			boolean has_tax = dataset.getFieldFloat(TAX_PERCENT) != 0;
			fieldValue = DatabaseHelper.getContext().getString(
					has_tax 
						? R.string.field_price_tax_short
						: R.string.field_price_short
					);
		}
		else
		if (COMMENTS.equals(columnName))
		{
			fieldValue = (TextUtils.isEmpty(fieldValue) ? "-" : fieldValue);
		}
		else
		if (AISLE_ID.equals(columnName))
		{
			// Priority 1 is the aisle in the context list's aisle configuration whose parent_id is
			// the stored aisle id. Priority 2 is the aisle with that id itself. The text is "-"
			// when neither exists.
			fieldValue = DatabaseHelper.queryString(
					  "SELECT A.name, 1 AS priority "
					+ "FROM aisles A INNER JOIN "
					+ "\tlists L ON L.aislesconfig_id = A.list_id AND L._id = ? "
					+ "WHERE A.parent_id = ? "
					+ "UNION SELECT name, 2 AS priority FROM aisles WHERE _id = ? "
					+ "ORDER BY priority"
					,	new String[] { String.valueOf(getContextListId()), fieldValue, fieldValue }
					,	"-");
		}
		// The if/else chain ends above. The blocks below are independent checks, and this one
		// reads LIST_ID from this model's own data set, not from the dataset argument.
		if (LIST_ID.equals(columnName))
		{
			long list_id = getDataSet().getFieldLong(LIST_ID);
			fieldValue = ListModel.getListName(list_id);
		}
		if (CALC_DETAILS.equals(columnName))
		{
			fieldValue = dataset.getField(DETAILS);
			if (TextUtils.isEmpty(fieldValue)) fieldValue = " ";
		}
		// The bound name shows the short NAME, not the stored fullname.
		if (FULLNAME.equals(columnName))
		{
			// Show the short name
			fieldValue = dataset.getField(NAME);
		}
		if (CALC_QUANTITY_TEXT.equals(columnName))
		{
			fieldValue = getFormatter().formatQtySection();
		}
		if (CALC_COMMENTS.equals(columnName))
		{
			fieldValue = SettingsWrapper.isShowComments() ? dataset.getField(COMMENTS) : "";
		}
		if (CALC_PRICE_TEXT.equals(columnName))
		{
			fieldValue = DetailsFormatter.formatCurrency(getEffectivePrice());
		}
		// A stored price is shown as the effective price, with discount and tax applied;
		// CALC_PRICE_TEXT uses currency formatting for the same value.
		if (PRICE.equals(columnName) && !dataset.isNullField(PRICE))
		{
			fieldValue = FormatHelper.formatMoney(getEffectivePrice());
		}
		if (CALC_BARCODE_PRODUCT_NAME.equals(columnName))
		{
			// The size cache is cleared first. When the barcode is not found, fieldValue stays
			// unchanged, the size stays null and the name cache keeps its last value.
			_cachedProductSize = null;
			String barcode = dataset.getField(BARCODE);
			long barcode_id = BarcodeModel.findBarcode(barcode, true);
			if (barcode_id > 0)
			{
				BarcodeModel model = new BarcodeModel();
				model.open(barcode_id);

				_cachedProductName = model.getField("product_name");
				_cachedProductSize = model.getField("product_size");
				
				model.close();

				fieldValue = _cachedProductName;
			}
		}
		if (CALC_BARCODE_PRODUCT_SIZE.equals(columnName))
		{
			fieldValue = _cachedProductSize;
		}
		if (BARCODE.equals(columnName))
		{
			fieldValue = BarcodeModel.formatBarcode(fieldValue);
		}
		if (CALC_HAS_COUPON_RESOURCE.equals(columnName))
		{
			fieldValue = dataset.getFieldLong(COUPON_TYPE) != COUPON_TYPE_NONE
								? String.valueOf(R.drawable.check_yes) 
		    					: String.valueOf(R.drawable.check_no); 
		}
		if (CALC_COUPON_VALUE.equals(columnName))
		{
			long coupon_type = dataset.getFieldLong(COUPON_TYPE);
			float coupon_value = dataset.getFieldFloat(COUPON_VALUE);
			
			// Types other than the three known codes leave fieldValue as it came in.
			if (COUPON_TYPE_NONE == coupon_type)
				fieldValue = "-";
			else if (COUPON_TYPE_PERCENT == coupon_type)
				fieldValue = FormatHelper.formatPercent(coupon_value);
			else if (COUPON_TYPE_AMOUNT == coupon_type)
				fieldValue = FormatHelper.formatMoney(coupon_value);
		}
		if (CALC_COUPON_TITLE.equals(columnName))
		{
			String coupon_expire = dataset.getField(COUPON_EXPIRE);

			fieldValue = getString(R.string.title_has_coupon);
			// The expiry text is added only when COUPON_EXPIRE is set.
			if (!TextUtils.isEmpty(coupon_expire))
			{
				Date expire_date = FormatHelper.parseDbDate(coupon_expire);
				fieldValue += " " + String.format(getString(R.string.title_expire), FormatHelper.formatDate(expire_date));
			}
		}
				
		return fieldValue; 
	}
	
	@Override
	public void onPopulateBindings(DataSetBinding b)
	{
		super.onPopulateBindings(b);
		b.addBinding(CALC_STRIKEOUT_CHECKED, android.R.id.text1);
		b.addBinding(DETAILS, android.R.id.text2);
		b.addBinding(CALC_PRICE_TEXT, R.id.text3);
		b.addBinding(CALC_QUANTITY_TEXT, R.id.text4);
		b.addBinding(CALC_COMMENTS, R.id.text5);
		b.addBinding(CALC_AISLE_NAME, R.id.TextAisleName);
		b.addBinding(CALC_IS_CHECKED_RESOURCE, R.id.ImageButtonCheckbox);
		b.addBinding(CALC_IS_SEARCHABLE_RESOURCE, R.id.ImageButtonSearchable);
		b.addBinding(CALC_IS_LINKED_RESOURCE, R.id.ButtonLinked);
		b.addBinding(FULLNAME, R.id.EditTextItemName);
		b.addBinding(CALC_DETAILS, R.id.EditTextItemDetails);
		b.addBinding(QUANTITY, R.id.EditTextItemQuantity);
		b.addBinding(UNITS, R.id.EditTextItemUnits);
		b.addBinding(UNIT_PRICE, R.id.EditTextItemPrice);
		b.addBinding(PRICE, R.id.EditTextItemPriceTotal);
		b.addBinding(CALC_UNIT_PRICE_TITLE, R.id.LabelUnitPrice);
		b.addBinding(CALC_PRICE_TITLE, R.id.LabelPrice);
		b.addBinding(TAX_PERCENT, R.id.EditTextTaxable);
		b.addBinding(AISLE_ID, R.id.LookupAisle);
		b.addBinding(LIST_ID, R.id.LookupList);
		b.addBinding(COMMENTS, R.id.EditComments);
		b.addBinding(CALC_IS_FAVORITES, R.id.CheckBoxFavorites);
		b.addBinding(CALC_BARCODE_PRODUCT_NAME, R.id.EditBarcode1);
		b.addBinding(CALC_BARCODE_PRODUCT_SIZE, R.id.EditBarcode2);
		b.addBinding(BARCODE, R.id.EditBarcode3);
		b.addBinding(CALC_HAS_COUPON_RESOURCE, R.id.ImageButtonHasCoupon);
		b.addBinding(CALC_COUPON_VALUE, R.id.EditTextCouponValue);
		b.addBinding(CALC_COUPON_TITLE, R.id.TextHasCoupon);
		
		// Changing IS_SEARCHABLE also refreshes its icon column.
		addFieldDependency(IS_SEARCHABLE, CALC_IS_SEARCHABLE_RESOURCE);
	}
	
	@Override
	public void bindView(DataSetBinding b, View view, boolean isEditMode)
	{
		super.bindView(b, view, isEditMode);
		
		DetailsFormatter df = getFormatter();
		// The expander shows only when both the price and the quantity sections are empty;
		// otherwise the second column shows.
		boolean needsExpander = TextUtils.isEmpty(df.formatPriceSection()) && TextUtils.isEmpty(df.formatQtySection());
		
		UIHelper.showView(view, R.id.ImageButtonExpand, needsExpander);
		UIHelper.showView(view, R.id.ColumnWrapper2, !needsExpander);
		UIHelper.showView(view, R.id.ColumnQuantityButtons, isEditMode);
		
		// VISIBLE or INVISIBLE but not GONE  
		UIHelper.showViewOrInvisible(view, R.id.ImageComment, !TextUtils.isEmpty(getField(COMMENTS)));
		UIHelper.showViewOrInvisible(view, R.id.ImageCoupon, COUPON_TYPE_NONE != getCouponType());
	}

	@Override
	public void bindEditActivity(DataSetBinding b, Activity activity) {
		super.bindEditActivity(b, activity);
		
		// The coupon sections follow isCouponUI and the cart label follows isShowInCartCheckbox;
		// subclasses can override both.
		UIHelper.showView(activity, R.id.CouponWrapper, isCouponUI());
		UIHelper.showView(activity, R.id.CouponValueWrapper, isCouponUI());
		UIHelper.showView(activity, R.id.LabelInCart, isShowInCartCheckbox());
	}


	protected boolean isShowInCartCheckbox()
	{
		return false;
	}
	
	/**
	 * A new formatter is built from the current row's quantity, units and price only.
	 */
	protected DetailsFormatter getFormatter() {
		DetailsFormatter formatter = new DetailsFormatter();
		
		formatter._quantity = getFieldFloat(QUANTITY);
		formatter._units = getField(UNITS);
		formatter._price = getFieldFloat(PRICE);
		
		return formatter;
	}
	
	@Override
	public void notifyNestedDataChanges(Uri change_uri)
	{
		// The items URI is notified before the base class handles the nested change.
		notifyDataChanges(getUri());
		super.notifyNestedDataChanges(change_uri);
	}
	
	// ----------------------------------------------------------------------
	// DELETE ALL ITEMS
	// ----------------------------------------------------------------------
	public int deleteAllItems(long list_id)
	{
		// The IN list comes from getInvolvedListsEnum, which subclasses can override.
		String filter = String.format("%s IN (%s)", getParentFieldName(), getInvolvedListsEnum(list_id));
		return delete(getUri(), filter, null);
	}
	
	// ------------------------------------------------------------------------------
	// Multi-sheet sharing
	// ------------------------------------------------------------------------------
	protected String getInvolvedListsEnum(long list_id)
	{
		return ListModel.getInvolvedListsEnum(list_id);
	}
		
	/**
	 * Subclasses can override this to share another selection; by default it shares the
	 * shopping-list view.
	 */
	protected DataSet openListForShare(long list_id)
	{
		return openShoppingList(list_id);
	}
	
	/**
	 * Only real items are numbered. Example: rows [aisle marker "Dairy", Milk, checkout marker,
	 * Bread] give "** Dairy **", "1. Milk…", "** <cart title> **", "2. Bread…", one per line.
	 */
	public String getShareText(long list_id)
	{
		String result = "";
		int counter = 1;
		DataSet ds = newInstance().openListForShare(list_id);
		while (ds.moveToNext())
		{
			// Don't share FAKE items 
			if (APPROVE_FAKE_NAME.equals(ds.getField(NAME)))
				continue;

			if (CHECKOUT_FAKE_NAME.equals(ds.getField(NAME)))
			{
				result += "** " + getContext().getString(R.string.title_cart) + " **\n";
				continue;
			}
			if (AISLE_FAKE_NAME.equals(ds.getField(NAME)))
			{
				result += "** " + ds.getField(CALC_AISLE_NAME) + " **\n";
				continue;
			}

			DetailsFormatter df = new DetailsFormatter();
			df.populate(ds);
			result += counter + ". " + df.getShareRow() + "\n";
			counter += 1;
		}
		ds.close();
		return result;
	}
	
	public String getSuperTitle()
	{
		return getContext().getString(R.string.title_shopping_list);
	}
	
	public boolean getIsSearchable()
	{
		return getFieldLong(IS_SEARCHABLE) == 1;
	}
	
	public void setIsSearchable(boolean value)
	{
		setField(IS_SEARCHABLE, value ? 1 : 0);
	}
	
	public long getCouponType()
	{
		return getFieldLong(COUPON_TYPE);
	}

	public void setCouponType(long couponType)	
	{
		// A single transaction covers the type and the cleared coupon fields. Choosing none nulls
		// the value, comment and expiry.
		startTransaction();
		setField(COUPON_TYPE, couponType);
		
		if (COUPON_TYPE_NONE == couponType)
		{
			setField(COUPON_VALUE, null);
			setField(COUPON_COMMENT, null);
			setField(COUPON_EXPIRE, null);
		}
		commit();
	}
	
	public void setCouponValue(float couponValue)
	{
		setField(COUPON_VALUE, couponValue);
	}
	
	public void increaseQuantity()
	{
		changeQuantity(true);
	}

	public void decreaseQuantity()
	{
		changeQuantity(false);
	}
	
	/**
	 * Uses the row's INCREMENT as a positive number. When it is 0, the units' default increment is
	 * used instead. Example: INCREMENT -0.5 on a decrease becomes 0.5 and then -0.5.
	 */
	public void changeQuantity(boolean isIncrease)
	{
		
		// We need the increment to be positive
		float increment = Math.abs(getFieldFloat(AbsItemModel.INCREMENT));
		
		// When increment is not set, we take it from units
		if (increment == 0)
		{
			increment = UnitsModel.getIncrementFor(getField(AbsItemModel.UNITS));
		}
		
		// increaseQuantity is used for both buttons '+' and '-'
		increment = increment * (isIncrease ? 1 : -1);
		
		increaseQuantity(increment);
	}
	
	/**
	 * May increase by a negative value
	 * which basically reduces it.
	 * @param increment - may be negative
	 */
	protected float increaseQuantity(float increment)
	{
		// Temporarily allow database commits so the change gets saved
		boolean saveDatabaseCommits = _isNoDatabaseCommits;
		// Commits are enabled for this one change, then the earlier setting is restored.
		_isNoDatabaseCommits = false;

		float newQuantity = getFieldFloat(AbsItemModel.QUANTITY) + increment;
		setField(AbsItemModel.QUANTITY, newQuantity);
		
		// Restore the saved value
		_isNoDatabaseCommits = saveDatabaseCommits;
		
		return newQuantity;
	}
	
	/**
	 * Cycles through the configured rates. Example: rates "0\n5\n8.25": 5 moves to 8.25, 8.25
	 * wraps to 0, and a value not in the list, such as 3, goes to 0.
	 */
	public void iterateTaxOptions()
	{
		Float taxPercent = getFieldFloat(TAX_PERCENT);
		int currentOptionIndex = getTaxOptions().indexOf(taxPercent);
		int newIndex = currentOptionIndex + 1;
		
		if (currentOptionIndex < 0 || newIndex >= getTaxOptions().size()) {
			newIndex = 0;
		}

		float newTaxPercent = getTaxOptions().get(newIndex);
		setField(TAX_PERCENT, newTaxPercent);
	}
	
	/**
	 * Reads one rate per line and skips empty lines. With no rates at all it returns [0], so
	 * iterateTaxOptions always has a value to pick.
	 */
	private List<Float> getTaxOptions() {
		List<Float> result = new ArrayList<Float>();
		String[] taxOptions = SettingsWrapper.getTaxRates().split("\n");
		for (String s : taxOptions) {
			if (TextUtils.isEmpty(s)) continue;
			result.add(FormatHelper.parseFloat(s));
		}
		
		if (result.size() == 0) {
			result.add(0.0f);
		}
		
		return result;
	}
	
	/**
	 * When a product matches the barcode, only BARCODE and the list are set, and onBeforeInsert
	 * fills the rest from that product. Otherwise the name and comments come from the barcode
	 * record. Returns the new row's id.
	 */
	public long createForBarcodeId(long barcode_id, long list_id)
	{
		BarcodeModel barcodeItem = new BarcodeModel();
		barcodeItem.open(barcode_id);
		
		String barcode = barcodeItem.getField("barcode");
		long product_id = findSimilarProduct(barcode);

		AbsItemModel item = newInstance();
		item.create();
	
		item.setField(BARCODE, barcode);
		item.setField(getParentFieldName(), list_id);
		if (product_id <= 0)
		{
			String name = barcodeItem.getField("calc_fullname");
			item.setField(FULLNAME, name);
			item.setField(COMMENTS, barcodeItem.getField("comments"));
			
			MightyLog.i("Product name: " + name);
		}

		item.commit();
		
		long id = item.getId();
		barcodeItem.close();
		item.close();
		
		return id;
	}
	
	public String getParentNameUI()
	{
		// Looks up the parent by this row's own parent column.
		return getParentNameUI(getFieldLong(getParentFieldName()));
	}
	
	public String getParentNameUI(long parent_id)
	{
		BaseModel parent = getParentModel();
		parent.open(parent_id);
		String nameUI = parent.getNameForUI();
		parent.close();
		
		return nameUI;
	}
	
	public long getListId()
	{
		long list_id = getFieldLong(LIST_ID);
		// A row without a positive list id is reported as being in ALL_LISTS_ID.
		return list_id > 0 ? list_id : ListModel.ALL_LISTS_ID;
	}
	
	public long getContextListId()
	{
		// The context list wins when it is set; otherwise the row's own list is used.
		return _listId > 0 ? _listId : getListId();
	}
	
	public void setContextListId(long list_id)
	{
		_listId = list_id;
	}
	
	@Override
	public boolean isRevisionTracking()
	{
		return true;
	}
	
	/**
	 * @param barcode - cannot be empty
	 */
	public long locateExistingItemByBarcode(String barcode, long list_id)
	{
		long item_id = 0;
		
		String parent_field = getParentFieldName();
		String filter = String.format("%s = ? AND barcode = ?", parent_field);
		String[] args = new String[] { String.valueOf(list_id), barcode };
		 
		AbsItemModel model = newInstance();
		DataSet ds = model.open(filter, args);
		if (ds.moveToFirst())
		{
			item_id = ds.getId();
		}
		ds.close();
		
		return item_id;
	}
	
	public void addIngredientsToCurrentShoppingList(float coef) {
	}
	
}
