package com.fentavik.grocery.models;

/**
 * Links of a master list (parent_id) to the lists it shows with its own (child_id).
 */
public class ListLinkModel extends BaseModel {

	public static final String PARENT_ID = "parent_id";
	public static final String CHILD_ID = "child_id";

	@Override
	public String getTableName() {
		return "list_links";
	}

	@Override
	public String getDefaultOrderBy() {
		return ID;
	}

	/** Links the child to the parent once. */
	public void addChild(long parentId, long childId) {
		if (recordCount(PARENT_ID + " = ? AND " + CHILD_ID + " = ?",
				new String[] { String.valueOf(parentId), String.valueOf(childId) }) <= 0) {
			android.content.ContentValues v = new android.content.ContentValues();
			v.put(PARENT_ID, parentId);
			v.put(CHILD_ID, childId);
			insert(v);
		}
	}

	/** Every link of the list, as parent or as child. */
	public int deleteFor(long listId) {
		String id = String.valueOf(listId);
		return delete(PARENT_ID + " = ? OR " + CHILD_ID + " = ?", new String[] { id, id });
	}

	public int deleteFor(long parentId, long childId) {
		return delete(PARENT_ID + " = ? AND " + CHILD_ID + " = ?",
				new String[] { String.valueOf(parentId), String.valueOf(childId) });
	}
}
