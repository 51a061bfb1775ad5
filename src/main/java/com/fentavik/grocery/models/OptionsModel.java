package com.fentavik.grocery.models;

/**
 * The one row of application options: the current, favorites and history lists, the system
 * receipts and whether the catalog must be built again.
 */
public class OptionsModel extends BaseModel {

	@Override
	public String getTableName() {
		return "options";
	}

	@Override
	public String getDefaultOrderBy() {
		return ID;
	}
}
