/*
 * Builds product cursors for two screens, each through a nested DataSetSelector subclass whose
 * query() runs one SQL statement. The aisle selector filters the dataset's own table by an aisle
 * and its parent aisle, binding the aisle id as arguments. The editing selector runs a raw UNION
 * query that mixes one separator row per aisle in among the products, and ties the result to the
 * product URI. The outer class only holds the placeholder tokens that the editing query replaces
 * before it runs.
 */
package com.fentavik.grocery.models;

import android.database.Cursor;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetSelector;
import com.fentavik.grocery.db.DatabaseHelper;

public abstract class ProductModelSelector extends DataSetSelector
{
	/**
	 * Every occurrence of these tokens in the SQL text is replaced with a plain number by
	 * String.replace, so they are not bound parameters.
	 */
	protected static final String SOURCE_PLACEHOLDER		= "%source%";	
	protected static final String AISLECONFIG_PLACEHOLDER	= "%aisleconfig%";
	
	public ProductModelSelector(DataSet dataset)
	{
		super(dataset);
	}
	
	public static class ProductModelForAisleSelector extends DataSetSelector
	{
		private long _aisleId;
		/**
		 * Widens the is_searchable filter so non-searchable products are listed too.
		 */
		private boolean _isEditing;
		
		
		public ProductModelForAisleSelector(DataSet dataset, long aisleId, boolean isEditing)
		{
			super(dataset);
			_aisleId = aisleId;
			_isEditing = isEditing;
		}

		
		// Products of the aisle or of its parent aisle; non-searchable ones only while editing
		@Override
		public Cursor query()
		{
			// The value is pasted into an IN list, so "0, 1" gives "is_searchable IN (0, 1)" and
			// matches both states.
			String searchable = (_isEditing)?
									"0, 1" :
									"1";
			
			// For aisle 7 whose parent is 3, the subquery yields 3 and the UNION adds 7, so the
			// filter becomes aisle_id IN (3, 7); if aisle 7 has no row, only 7 is left.
			String sql = "aisle_id IN (SELECT parent_id FROM aisles WHERE _id = ?" +
							"       UNION SELECT ?)" +							
							" " +
							"AND is_searchable IN (%s)";
			
			// The only format specifier is %s, so the two ? marks stay in place for binding.
			sql = String.format(sql, searchable);
			
			// Both ? marks get the same aisle id, the first for the parent lookup and the second
			// for the aisle itself.
			Cursor c = getDB().query(_dataset.getTableName(), _dataset.getDefaultProjection(),
					sql,
					new String[] { String.valueOf(_aisleId), String.valueOf(_aisleId) },
					null, null,
					_dataset.getDefaultOrderBy());
						
			return c;
			
			
		}
				
	}

	public static class ProductModelForEditingSelector extends DataSetSelector			
	{
		private long _sourceId;		
		private long _aisleconfigId; 

		
		public ProductModelForEditingSelector(DataSet dataset, long aisleconfigId,			
				long sourceId)
		{
			super(dataset);
			_aisleconfigId = aisleconfigId;	
			_sourceId = sourceId;
		}

		@Override
		public Cursor query()
		{
			// The first SELECT lists the products. The second adds one separator row per aisle,
			// with aisle_sort -1 so it sorts ahead of that aisle's products (aisle_sort 0). Both
			// SELECTs must keep the same 21 columns in the same order. IFNULL prefers the child
			// aisle of the given aisle config. GROUP BY aisle_name, name collapses the separators
			// to one row per aisle.
			String format = "SELECT I._id AS _id, I.name AS name, I.fullname AS fullname, I.comments AS comments, 		" +
							" 		 IFNULL(A2.name, A.name) AS aisle_name, IFNULL(A2.order_idx, A.order_idx) AS aisle_order_idx,		" +															
							"       I.is_draft AS is_draft, I.is_checked AS is_checked, 		" +																			
							"      	0 AS separator_sort, 0 AS aisle_sort, 		" +
							"      	I.quantity AS quantity, I.units AS units, I.details AS details, 		" +
							"      	I.unit_price AS unit_price, I.price AS price, 		" +
							"      	I.tax_amount AS tax_amount, I.tax_percent AS tax_percent, I.increment AS increment, 		" +	
							"      	I.coupon_type AS coupon_type, I.discount_amount AS discount_amount, I.is_searchable AS is_searchable		" +									 
							" FROM products I LEFT JOIN 	" +				
							"     	aisles A ON A._id = I.aisle_id LEFT JOIN 	" +				
							"     	aisles A2 ON A2.parent_id = A._id AND A2.list_id = " + AISLECONFIG_PLACEHOLDER + " 	" +				
							" WHERE I.source_id IN (" + SOURCE_PLACEHOLDER + ")  " +	
							"  AND (A._id = 1 OR A2._id IS NOT NULL OR A.list_id = " + AISLECONFIG_PLACEHOLDER + ")		" +							
							
							" UNION 		" +
			
							" SELECT 0, ? AS name, null, null, 		" +
							" 		  IFNULL(A2.name, A.name) AS aisle_name, IFNULL(A2.order_idx, A.order_idx) AS aisle_order_idx,		" +			
							" 		   0, 0 AS is_checked, 		" +																		
							" 		   0, -1, 		" +																		
							" 		   null, null, null, null, null, 		" +																		
							" 		   null, null, null, 		" +																		
							" 		   null, null, 1 		" +																		
							" FROM products I LEFT JOIN 	" +				
							"     	aisles A ON I.aisle_id = A._id LEFT JOIN 	" +				
							"     	aisles A2 ON A._id = A2.parent_id AND A2.list_id = " + AISLECONFIG_PLACEHOLDER + " 	" +				
							" WHERE I.source_id IN (" + SOURCE_PLACEHOLDER + ")  " +	
							"  AND (A._id = 1 OR A2._id IS NOT NULL OR A.list_id = " + AISLECONFIG_PLACEHOLDER + ")		" +
							
							" GROUP BY aisle_name, name " +			
							" ORDER BY aisle_order_idx, aisle_name, aisle_sort, name COLLATE NOCASE, details ";

			
			// With source id 5 the WHERE clause reads "I.source_id IN (5)"; the aisle config id is
			// inlined the same way in every join and filter.
			format = format.replace(SOURCE_PLACEHOLDER, String.valueOf(_sourceId));
			format = format.replace(AISLECONFIG_PLACEHOLDER, String.valueOf(_aisleconfigId));
			
			
			// The single bound value is the name given to every separator row, so GROUP BY
			// aisle_name, name reduces them to one per aisle.
			String[] args = new String[] { 
				AbsItemModel.AISLE_FAKE_NAME 
			};

			
			Cursor c = getDB().rawQuery(format, args);
			
			// Registers the product URI on the cursor, so changes notified for products can reach
			// whoever holds it.
			DatabaseHelper.registerNotificationUri(c, new ProductModel().getUri());
			
			return c;
			
			
		}
	}	
}
