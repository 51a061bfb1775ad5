/*
 * Builds the shopping-list cursor as one UNION query. Besides the real item rows, it adds
 * synthetic rows: aisle header rows, a go-to-cart row, and a return-to-draft row, each named with
 * one of AbsItemModel's fake-name constants. The settings and the list's state decide which blocks
 * are switched on by swapping in 1=1 or 1=0, the aisle name expression, and the sort keys.
 * String.format then adds the done-separator parts.
 */
package com.fentavik.grocery.models;

import android.database.Cursor;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetSelector;
import com.fentavik.grocery.ui.SettingsWrapper;

public class ItemModelShoppingListSelector extends DataSetSelector {

    private long _listId;

    public ItemModelShoppingListSelector(AbsItemModel dataset, long listId) {
        super(dataset);
        _listId = listId;
    }

    protected AbsItemModel model() {
        return (AbsItemModel) _dataset;
    }

    /**
     * Stats are reread first, so the master-list and separator flags reflect the list's current
     * state.
     */
    @SuppressWarnings("PointlessBooleanExpression")
    @Override
    public Cursor query() {
        boolean isMasterList = false;
        boolean isDoneSeparator = false;
        if (_dataset instanceof AbsItemModel) {
            AbsItemModel model = (AbsItemModel) _dataset;
            model.rereadListStats();
            isMasterList = model.isMasterList();
            // A done separator needs the cart-separator setting and a model that does not force it
            // off.
            isDoneSeparator = !model.isForceNoSeparator() && SettingsWrapper.isCartSeparator();
        }

        long favoritesListId = ListModel.getFavoritesListId();
        // The list whose aisles override the item's own aisle. A2 is that list's aisle whose
        // parent_id is the item's aisle.
        final String parentAisleListId = String.valueOf(ListModel.getAislesListIdForShoppingList(_listId));

        // Prefers the overriding aisle's name and falls back to the item's own aisle.
        String aisleFieldName = "IFNULL(" + "A2" + ".name, " + "A" + ".name)";
        String sortby = "";
        boolean isGroupByAisles = false;
        if (SettingsWrapper.isAisleGrouping()) {
            isGroupByAisles = true;
            sortby = "aisle_order_idx, " +
                     "aisle_name, " +
                     "aisle_sort,";
        }
        // A master list always groups by list name instead of aisle name, and its sort leaves out
        // aisle_order_idx.
        if (isMasterList) {
            isGroupByAisles = true;
            aisleFieldName = "L.name";
            sortby = "aisle_name, " +
                     "aisle_sort, ";
        }

        String listsEnum = ListModel.getInvolvedListsEnum(_listId);

        boolean isCartSeparator = false;
        // The go-to-cart row is enabled only when the cart-separator setting is on and this is not
        // the favorites list.
        if (SettingsWrapper.isCartSeparator() && favoritesListId != _listId) {
            isCartSeparator = true;
        }

        // The ? markers bind in this order: A2.list_id, the aisle header name, A2.list_id, the
        // checkout name, the approve name. Header rows use aisle_sort -1, so they come before the
        // items of their aisle, which use 0. The cart and draft rows use separator_sort 1. With
        // the done separator, the cart row (is_checked 0) sorts after the unchecked items and the
        // draft row (is_checked 1) after the checked ones. Without it, both come after all items.
        String sql =
            "SELECT I._id AS _id, I.name AS name, I.fullname AS fullname, I.comments AS comments, \t\t " +
            AISLE_FIELD_NAME_PLACEHOLDER + " AS aisle_name, " +
            "IFNULL(" + "A2" + ".order_idx, " + "A" + ".order_idx) AS aisle_order_idx, " +
            "      I.is_draft AS is_draft, I.is_checked AS is_checked, " +
            "      0 AS separator_sort, 0 AS aisle_sort, " +
            "      I.quantity AS quantity, I.units AS units, I.details AS details, " +
            "      I.unit_price AS unit_price, I.price AS price, " +
            "      I.tax_amount AS tax_amount, I.tax_percent AS tax_percent, I.increment AS increment, " +
            "      I.coupon_type AS coupon_type, I.discount_amount AS discount_amount, I.coupon_value AS coupon_value " +
            "FROM items I " +
            "INNER JOIN " +
            "     lists L ON L._id = I.list_id " +
            "LEFT JOIN " +
            "     aisles A ON A._id = I.aisle_id " +
            "LEFT JOIN " +
            "     aisles A2 ON A2.parent_id = A._id " +
            "AND A2.list_id = ? " +
            "WHERE I.list_id IN (" + LISTS_PLACEHOLDER + ") AND (L.total_draft = 0 OR I.is_draft = 1) " +

            // ------------- Group by aisles -----------
            "UNION " +
            "SELECT 0, ? AS name, null, null, " +
            "\t\t  " + AISLE_FIELD_NAME_PLACEHOLDER + " AS aisle_name, " +
            "IFNULL(" + "A2" + ".order_idx, " + "A" + ".order_idx) AS aisle_order_idx, " +
            "       0, %s AS is_checked, " +  // %s - is_checked when done separator, 0 otherwise
            "       0, -1, " +
            "       null, null, null, null, null, " +
            "       null, null, null, " +
            "       null, null, null " +
            "FROM Items I " +
            "INNER JOIN " +
            "     lists L ON L._id = I.list_id " +
            "LEFT JOIN " +
            "     aisles A ON I.aisle_id = A._id " +
            "LEFT JOIN " +
            "     aisles A2 ON A._id = A2.parent_id " +
            "AND A2.list_id = ? " +
            "WHERE " + IS_GROUP_BY_AISLES_PLACEHOLDER + " AND  I.list_id IN (" + LISTS_PLACEHOLDER + ") AND (L.total_draft = 0 OR I.is_draft = 1) " +
            "GROUP BY is_checked, aisle_name " +

            // ------------- Goto cart row ----------------
            "UNION " +
            "SELECT 0, ?, null, null, null, null, " +
            "       0, 0, " +
            "       1, 0, " +
            "       null, null, null, null, null, " +
            "       null, null, null, " +
            "       null, null, null " +
            "FROM lists " +
            "WHERE " + IS_SHOW_CART_PLACEHOLDER + " " +
            "\t\tAND EXISTS(SELECT * FROM lists WHERE _id IN (" + LISTS_PLACEHOLDER + ") AND total_checked > 0 AND total_draft = 0) > 0  " +

            // ------------- Return to Draft ----------------
            "UNION " +
            "SELECT 0, ?, null, null, null, null, " +
            "       1, 1, " +  // is_draft = 1, is_checked = 1
            "       1, 0, " +  // separator_sort = 1
            "       null, null, null, null, null, " +
            "       null, null, null, " +
            "       null, null, null " +
            "FROM dual " +
            "WHERE EXISTS(SELECT * FROM lists WHERE _id IN (" + LISTS_PLACEHOLDER + ") AND total_draft > 0) > 0 " +

            "ORDER BY %s separator_sort, %sort_by_aisles% name COLLATE NOCASE, details";
        // Placeholders must be replaced before String.format. %sort_by_aisles% begins with %s, so
        // format would otherwise treat it as an argument.
        sql = sql.replace(LISTS_PLACEHOLDER, listsEnum);
        sql = sql.replace(AISLE_FIELD_NAME_PLACEHOLDER, aisleFieldName);
        sql = sql.replace(IS_SHOW_CART_PLACEHOLDER, isCartSeparator ? "1=1" : "1=0");
        sql = sql.replace(IS_GROUP_BY_AISLES_PLACEHOLDER, isGroupByAisles ? "1=1" : "1=0");
        sql = sql.replace(SORT_BY_AISLES_PLACEHOLDER, sortby);
        // The first %s sets is_checked on header rows, so each aisle can get a header in both
        // checked groups. The second puts is_checked first in the sort.
        sql = String.format(sql,
                                isDoneSeparator ? "I.is_checked" : "0",
                                isDoneSeparator ? "is_checked,"  : "");

        // The arguments follow the order of the ? markers in the query text.
        return DataSet.getDB().rawQuery(sql, new String[]{parentAisleListId, AbsItemModel.AISLE_FAKE_NAME, parentAisleListId, AbsItemModel.CHECKOUT_FAKE_NAME, AbsItemModel.APPROVE_FAKE_NAME});
    }

    /**
     * Tokens in the SQL template, replaced by plain string substitution in query().
     */
    protected static final String SORT_BY_AISLES_PLACEHOLDER = "%sort_by_aisles%";
    protected static final String IS_GROUP_BY_AISLES_PLACEHOLDER = "%is_group_by_aisles%";
    protected static final String IS_SHOW_CART_PLACEHOLDER = "%show_cart_separator%";
    protected static final String AISLE_FIELD_NAME_PLACEHOLDER = "%aisle_field_name%";
    protected static final String LISTS_PLACEHOLDER = "%listenum%";
}
