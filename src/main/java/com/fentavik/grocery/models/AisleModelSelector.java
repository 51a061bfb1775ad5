package com.fentavik.grocery.models;

import android.database.Cursor;
import android.net.Uri;

import com.fentavik.grocery.db.DataSetSelector;
import com.fentavik.grocery.db.DatabaseHelper;

/**
 * Aisles of a list's aisle configuration (its own aisles when customized, else those of list 1)
 * in their order.
 */
public abstract class AisleModelSelector extends DataSetSelector {

	protected Uri _uri;
	protected String[] _projection;
	protected long _listId;

	public AisleModelSelector(AisleModel model, Uri uri, String[] projection, long listId) {
		super(model);
		_uri = uri;
		_projection = projection;
		_listId = listId;
	}

	protected long aislesConfigId() {
		return DatabaseHelper.queryLong("SELECT aislesconfig_id FROM lists WHERE _id = ?",
				new String[] { String.valueOf(_listId) }, AisleModel.OTHER_ID);
	}

	protected Cursor query(String where) {
		Cursor c = getDB().query(_dataset.getTableName(), _projection,
				AisleModel.LIST_ID + " = ?" + where, new String[] { String.valueOf(aislesConfigId()) },
				null, null, BaseModelSortable.ORDER_IDX);
		DatabaseHelper.registerNotificationUri(c, _uri);
		return c;
	}

	/** The aisles an item of the list can be put in. */
	public static class AisleModelforAisleFieldSelector extends AisleModelSelector {
		public AisleModelforAisleFieldSelector(AisleModel model, Uri uri, String[] projection, long listId) {
			super(model, uri, projection, listId);
		}

		@Override
		public Cursor query() {
			return query("");
		}
	}

	/** The visible aisles, as the pick list shows them. */
	public static class PickListAislesVisibleSelector extends AisleModelSelector {
		public PickListAislesVisibleSelector(AisleModel model, Uri uri, String[] projection, long listId) {
			super(model, uri, projection, listId);
		}

		@Override
		public Cursor query() {
			return query(" AND " + AisleModel.IS_VISIBLE + " = 1");
		}
	}

	/** Every aisle, hidden ones too, while the pick list is edited. */
	public static class PickListAislesEditingSelector extends AisleModelSelector {
		public PickListAislesEditingSelector(AisleModel model, Uri uri, String[] projection, long listId) {
			super(model, uri, projection, listId);
		}

		@Override
		public Cursor query() {
			return query("");
		}
	}
}
