/*
 * Model over the pick_sources table; only the table name is set here.
 */
package com.fentavik.grocery.models;

public class PickSourceModel extends BaseModel {
    @Override
    public String getTableName() {
        return "pick_sources";
    }
}
