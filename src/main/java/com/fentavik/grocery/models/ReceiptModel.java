/*
 * Manages receipts, which are snapshots of a list's cart items. createHistoryFromList inserts a
 * receipt named after the list and copies each cart item into a history item linked by receipt_id.
 * onLazyStatUpdates recomputes each receipt's item count, price and tax from those history items.
 * delete and deleteAll remove history items together with receipts inside one undo batch.
 * getSystemReceiptType reads the system receipt ids from the options table once and keeps them in
 * a static array.
 */
package com.fentavik.grocery.models;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class ReceiptModel extends BaseModel
{	
	public static final String NAME					= "name";
	public static final String LIST_ID				= "list_id";
	public static final String STORE_ID				= "store_id";
	public static final String TOTAL_ITEMS			= "total_items";
	public static final String TOTAL_PRICE			= "total_price";
	public static final String TOTAL_TAX			= "total_tax";
	public static final String CREATED				= "created";
	public static final String UPDATED				= "updated";
	public static final String IS_SYSTEM			= "is_system";	
	
	/**
	 * Computed fields, not columns: onGetFieldValue derives both from CREATED.
	 */
	public static final String CALC_DATE			= "calc_date";	
	public static final String CALC_TIME			= "calc_time";
	
	static final String TABLE_NAME					= "receipts";

	/**
	 * These values index _systemReceipts and are what getSystemReceiptType returns.
	 */
	public static final int RECEIPT_HISTORY_ALL		= 0;
	public static final int RECEIPT_HISTORY_RECENT	= 1;	
	public static final int RECEIPT_HISTORY_TOP		= 2;
	
	/**
	 * Column names read from history_items and from the options table.
	 */
	private static final String RECEIPT_ID			= "receipt_id";
	private static final String HISTORY_ALL_ID		= "history_all_id";
	private static final String HISTORY_RECENT_ID	= "history_recent_id";
	private static final String HISTORY_TOP_ID		= "history_top_id";
	
	public static final String[] DEFAULT_PROJECTION = { _ID, NAME,
		LIST_ID, STORE_ID, 
		TOTAL_ITEMS, TOTAL_PRICE, TOTAL_TAX,		
		CREATED, UPDATED,		
		IS_SYSTEM };	
	
	// Ids of the system receipts, loaded lazily from the options table
	private static long[] _systemReceipts = null;	

	
	
	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}
	
	@Override
	public String[] getDefaultProjection()
	{
		return DEFAULT_PROJECTION;
	}
			

	@Override
	protected void onBeforeInsert(ContentValues cv)
	{	
		super.onBeforeInsert(cv);
		
		// One timestamp is passed for both fields, so a new receipt's created and updated values
		// match.
		String date = FormatHelper.formatDbDate();		
		ensureFieldValue(cv, CREATED, date);
		ensureFieldValue(cv, UPDATED, date);		
	}
	

	@Override
	public void onPopulateBindings(DataSetBinding bindings)
	{
		super.onPopulateBindings(bindings);

		bindings.addBinding(NAME, R.id.EditName);
		bindings.addBinding(CALC_DATE, R.id.EditCreatedDate);
		bindings.addBinding(CALC_TIME, R.id.EditCreatedTime);			
	}
	
	@Override
	public void bindEditActivity(DataSetBinding bindings, Activity a)
	{
		super.bindEditActivity(bindings, a);
		
		long total_items = getFieldLong(TOTAL_ITEMS);
		float subtotal = getFieldFloat(TOTAL_PRICE);
		float taxes = getFieldFloat(TOTAL_TAX);
		// TOTAL_PRICE already has discounts subtracted by onLazyStatUpdates; with subtotal 10.00
		// and taxes 0.80 the grand total is 10.80.
		float grandtotal = subtotal + taxes;
		
		String msg = "";
		
		msg = FormatHelper.getSubtotalString(getString(R.string.title_subtotal), subtotal, 
				getString(R.string.title_taxes), taxes);
		
		msg += "\n";
		// The notice has two lines: subtotal with taxes, then the item count with the grand total.
		msg += FormatHelper.getStatsString(getString(R.string.title_total), total_items, grandtotal);
		
		UIHelper.bindView(msg, a, R.id.HelpNoticeText);
	}
	
	@Override
	public String onGetFieldValue(DataSet dataset, String fieldName, String value)		
	{
		if (CALC_DATE.equals(fieldName))
		{			
			// The incoming value is ignored; the stored CREATED value is parsed from its database
			// format and shown as a date, and as a time below.
			return FormatHelper.formatDate(FormatHelper.parseDbDate(dataset.getField(CREATED)));
		}
		else if (CALC_TIME.equals(fieldName))
		{		
			return FormatHelper.formatTime(FormatHelper.parseDbDate(dataset.getField(CREATED)));
		}
		
		return super.onGetFieldValue(dataset, fieldName, value);
	}	
	
	
	// Create a receipt for the list and copy its cart items into it
	public boolean createHistoryFromList(long list_id)
	{
		// The receipt is committed first so that its id exists before any history item points to
		// it.
		DataSet ds = create();
		ds.setField(NAME, ListModel.getListName(list_id));
		ds.setField(LIST_ID, list_id);
		ds.commit();
		
		long receipt_id = ds.getId();
		ds.close();
		
		// An id above zero means the insert worked; otherwise no items are copied and the caller
		// gets false after a toast.
		if (receipt_id > 0)
		{
			//Copy cart items:
			DataSet src_ds = new ItemModel().openCartList(list_id);
			while (src_ds.moveToNext())
			{
				// Each cart row gets its own history record, linked through RECEIPT_ID and LIST_ID
				// before the shared fields are copied in.
				ds = new HistoryItemModel();				
				
				//Connect to receipt:
				ds.setField(RECEIPT_ID, receipt_id);
				ds.setField(LIST_ID, list_id);
				
				//Now copy:								
				ds.copyFields(src_ds, ItemModel.HISTORY_AND_LINK_COPY_FIELDS);
				
				ds.commit();
				ds.close();
			}
			
			src_ds.close();
			
			return true;
		}
		else
		{
			MightyGroceryCommands.toastMessage(R.string.msg_could_not_insert_receipt);
			
			return false;
		}
		
	}
	
	
	@Override
	public void onLazyStatUpdates(List<Long> lazy_ids)
	{
		ReceiptModel rm = new ReceiptModel();
		
		// A null list means every receipt is recomputed, so all receipt ids are collected first.
		if (lazy_ids == null)
		{
			lazy_ids = new ArrayList<Long>();

			Cursor c = rm.query(rm.getUri(), new String[] { _ID }, null, null, null);
			while (c.moveToNext())
			{
				Long receipt_id = DataSet.getFieldLong(c, _ID);
				lazy_ids.add(receipt_id);
			}
			
			c.close();
		}
		
		ContentValues cv = new ContentValues();
		
		for (Long id : lazy_ids)
		{
			// The LEFT JOIN keeps receipts without items, giving COUNT 0 and NULL sums; items
			// priced 5 and 3 with discounts 1 and 0 and taxes 0.4 and 0.2 give 2 items, price 7,
			// tax 0.6.
			Cursor c = getDB().rawQuery(
					  "SELECT "
					+ "	COUNT(I." + _ID + ") AS " + TOTAL_ITEMS + ", "
					+ "	SUM(I.price) - " 
					+ "	SUM(I.discount_amount) AS " +  TOTAL_PRICE + ", "
					+ "	SUM(I.tax_amount) AS " +  TOTAL_TAX + " "					
					+ "FROM receipts R LEFT JOIN "
					+ "	history_items I ON I." + RECEIPT_ID + " = R." + _ID + " "
					+ "WHERE R._ID = ? "
					+ "GROUP BY R._ID"
					, new String[] { String.valueOf(id) } );

			// GROUP BY R._ID gives one row when the receipt exists and none otherwise, so a
			// missing id updates nothing; cv is cleared because it is reused across ids.
			if (c.moveToFirst())
			{
				cv.clear();				
				cv.put(TOTAL_ITEMS, DataSet.getFieldLong(c, TOTAL_ITEMS));							
				cv.put(TOTAL_PRICE, DataSet.getFieldFloat(c, TOTAL_PRICE));				
				cv.put(TOTAL_TAX, DataSet.getFieldFloat(c, TOTAL_TAX));				
				
				rm.update(rm.getUri(id), cv, null, null);
			}

			c.close();			
		}
	}
	
	
	// Returns the system receipt type of the id, or -1 if it is not a system receipt
	public static int getSystemReceiptType(long receipt_id)
	{
		// The array is static and filled once; if options has no row it keeps its initial values
		// and is not reloaded, since it is no longer null.
		if (_systemReceipts == null)
		{
			_systemReceipts = new long[3];
			
			Cursor c = getDB().rawQuery("SELECT * FROM options", null);
			if (c.moveToFirst())
			{
				_systemReceipts[RECEIPT_HISTORY_ALL] = DataSet.getFieldLong(c, HISTORY_ALL_ID);				
				_systemReceipts[RECEIPT_HISTORY_RECENT] = DataSet.getFieldLong(c, HISTORY_RECENT_ID);
				_systemReceipts[RECEIPT_HISTORY_TOP] = DataSet.getFieldLong(c, HISTORY_TOP_ID);
			}
			
			c.close();
		}
		
		// The first matching index wins, so an id stored under two types reports the lower one.
		for (int i=0; i < _systemReceipts.length; ++i)
		{
			if (_systemReceipts[i] == receipt_id)
			{
				return i;
			}
		}
		
		return -1;
	}
	
	
	//Also delete all receipt item history
	@Override
	public int delete(long receipt_id)
	{
		// Both deletes sit in one undo batch so that undoing restores the receipt and its items
		// together; the result adds the row counts of both.
		UndoManager.startUndoBatch();
		
		HistoryItemModel im = new HistoryItemModel(); 
		int modified = im.delete(im.getUri(), RECEIPT_ID + " = ?", new String[] { String.valueOf(receipt_id) });

		modified += super.delete(receipt_id);
		
		UndoManager.endUndoBatch();
		
		return modified;
	}
	

	@Override
	public int deleteAll()
	{
		UndoManager.startUndoBatch();
		
		HistoryItemModel im = new HistoryItemModel();
		int modified = im.deleteAll();
		
		// Every history item is removed, but receipts flagged as system stay in place.
		modified += delete(getUri(), IS_SYSTEM + " = 0", null);
		
		UndoManager.endUndoBatch();
		
		return modified; 
	}
	
	
	public Cursor queryReceipts()
	{
		Cursor c;
		
		if (HistoryItemModel.isThereAnyHistory())
		{
			// System receipts come first, then newer receipts before older, then by name.
			c = query(getUri(), getDefaultProjection(), null, null,	IS_SYSTEM + " DESC, " + CREATED + " DESC, " + NAME);
		}
		else
		{
			// The always-false condition returns an empty cursor that still has the default
			// columns.
			c = query(getUri(), getDefaultProjection(), "0=1", null, null);
		}
		
		return c;
	}
	
}
