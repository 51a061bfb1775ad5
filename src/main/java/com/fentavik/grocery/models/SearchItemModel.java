/*
 * Searches item names across up to five stores (list items, favorites, pick-list products, recipe
 * items and history items) and shows the matches as one combined result set. The query text and
 * scope list are set on the model first, and then openSearch builds a SearchDataSetSelector that
 * copies both values. On each query, the selector builds one SELECT per chosen scope, fills in the
 * shared column list, and joins them with UNION. It sorts and limits the rows and runs them with
 * the positional parameters gathered in the same order. The model also watches the content URIs of
 * all five sources and adds a path column to each bound row.
 */
package com.fentavik.grocery.models;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DataSetSelector;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.UIHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Each result row carries a path (scope title plus the parent list, aisle, recipe or receipt), the
 * source model's URI, and priority and priority2 columns used for sorting.
 */
public class SearchItemModel extends AbsItemModel {

    public static final String SCOPE_LISTS = "lists";
    public static final String SCOPE_FAVORITES = "favorites";
    public static final String SCOPE_PICKLIST = "picklist";
    public static final String SCOPE_RECIPES = "recipes";
    public static final String SCOPE_HISTORY = "history";

    String _searchQuery;
    ArrayList<String> _searchScope;

    /**
     * Column name of the breadcrumb built in each union, bound to R.id.text5 in bindView.
     */
    public static final String PATH = "path";

    public void setQuery(String query) {
        _searchQuery = query;
    }

    public void setScope(ArrayList<String> scope) {
        _searchScope = scope;
    }

    /**
     * The selector copies the query and scope in its constructor, so changes made with setQuery or
     * setScope take effect only after openSearch builds a new selector. On the first call the
     * result of open is returned; on later calls the selector is replaced, the data is requeried
     * in place, and this model is returned.
     */
    public BaseModel openSearch() {
        SearchDataSetSelector selector;
        BaseModel result;
        if (_selector == null) {
            selector = new SearchDataSetSelector(this);
            result = (BaseModel)open(null, selector);
            }
        else {
            _selector = new SearchDataSetSelector(this);
            result = this;
            requery();
        }

        return result;
    }

    @Override
    protected void onRegisterContentObservers() {
        super.onRegisterContentObservers();
        // One observer per source model whose table a union can read, so a change in any searched
        // scope reaches this data set.
        this.addContentObserverFor((new ItemModel()).getUri());
        this.addContentObserverFor((new FavoriteItemModel()).getUri());
        this.addContentObserverFor((new ProductModel()).getUri());
        this.addContentObserverFor((new RecipeItemModel()).getUri());
        this.addContentObserverFor((new HistoryItemModel()).getUri());
    }

    @Override
    public void bindView(DataSetBinding bindings, View view, boolean changed) {
        super.bindView(bindings, view, changed);
        // Runs after the base binding and adds the path breadcrumb to the view.
        UIHelper.bindView(this, PATH, view, R.id.text5);
    }

    /**
     * Holds one union's SQL text and its positional parameters in the order its ? placeholders
     * appear.
     */
    static class SearchUnion {
        String _sql;
        String[] _params;

        SearchUnion(String sql, String[] params) {
            _sql = sql;
            _params = params;
        }
    }

    @Override
    public String onFormatValue(DataSet set, String fieldName, String value) {

        // Search rows always report this calculated field as "0", whatever the stored value.
        if ("calc_is_checked_resid".equalsIgnoreCase(fieldName)) {
            return "0";
        }
        else {
            return super.onFormatValue(set, fieldName, value);
        }
    }


    static class SearchDataSetSelector extends DataSetSelector {
        ArrayList<SearchUnion> unions;
        String _searchQuery;
        /**
         * Copied from the model at construction, so later changes to the model's list don't affect
         * this selector.
         */
        ArrayList<String> _searchScope = new ArrayList<String>();

        public SearchDataSetSelector(DataSet parent) {
            super(parent);
            unions = new ArrayList<SearchUnion>();
            // A trailing % turns the text into a prefix pattern, for example "mil" becomes "mil%".
            // A null query stays null here and is replaced in query().
            _searchQuery = ((SearchItemModel)parent)._searchQuery == null ? null : ((SearchItemModel)parent)._searchQuery + "%";
            _searchScope.addAll(((SearchItemModel)parent)._searchScope);
        }

        /**
         * %search_fields% has no placeholders, so replacing it doesn't shift the parameter order
         * that getParams builds.
         */
        protected String getSQL() {
            ArrayList<String> fullSQL = new ArrayList<String>();
            for (SearchUnion u : unions) {
                String sql = u._sql;
                // Only shopping/master list items carry real draft/checked flags
                sql = sql.replace("%search_fields%",
                    "\tI._id AS _id, I.name AS name, I.fullname AS fullname, I.comments AS comments, " +
                    "   I.quantity AS quantity, I.units AS units, I.details AS details, " +
                    "   I.unit_price AS unit_price, I.price AS price, " +
                    "   I.tax_amount AS tax_amount, I.tax_percent AS tax_percent, I.increment AS increment, " +
                    "   I.coupon_type AS coupon_type, I.discount_amount AS discount_amount " +

                    (u._sql.equals("SELECT %search_fields%, \t? || IFNULL(' > ' || L.name, '') AS path, \t? AS uri, \t1 AS priority, L.name AS priority2 FROM items I INNER JOIN \tlists L ON L._id = I.list_id AND L.listtype IN ('shopping', 'master') WHERE I.fullname LIKE ? OR I.fullname LIKE '% ' || ?") ?
                    ",\tI.is_draft AS is_draft, I.is_checked AS is_checked " : ",\t0 AS is_draft, 0 AS is_checked ")

                );

                // The lists branch is found by exact string equality with the SQL added for
                // SCOPE_LISTS in query(). If either text is edited alone, list rows fall back to
                // the zero draft and checked columns.
                fullSQL.add(sql);
            }
            // UNION also drops rows that are identical in every column. Rows sort by scope
            // priority 1 (lists) through 5 (history), then by name ignoring case, then by parent
            // name or creation value, then by path. LIMIT applies to the combined set, so one
            // scope can fill all 100 rows.
            return TextUtils.join(" UNION ", fullSQL) + " ORDER BY priority, fullname COLLATE NOCASE, priority2, path LIMIT 100";
        }

        protected String[] getParams() {
            ArrayList<String> params = new ArrayList<String>();
            for (SearchUnion u : unions) {
                // Parameters are added union by union in list order, matching the order in which
                // getSQL joins the SQL texts.
                params.addAll(Arrays.asList(u._params));
            }
            return params.toArray(new String[0]);
        }

        @Override
        public Cursor query() {
            // Cleared on every query so that requeries don't pile up duplicate unions.
            unions.clear();
            if (_searchQuery == null) {
                // Gives every LIKE placeholder a non-null string. This literal gets no trailing %.
                _searchQuery = "badqueryqwertyuiosdfghjkxcvb";
            }

            if (_searchScope.contains(SCOPE_LISTS)) {
                // Parameters are the scope title, the source URI, and the pattern twice. The first
                // LIKE matches names that start with the text, and the second matches a word after
                // a space. For example, "mil%" matches "milk" and also "Whole milk" through '%
                // mil%'. If L.name is null, the IFNULL leaves the path as just the title.
                unions.add(new SearchUnion("SELECT %search_fields%, \t? || IFNULL(' > ' || L.name, '') AS path, \t? AS uri, \t1 AS priority, L.name AS priority2 FROM items I INNER JOIN \tlists L ON L._id = I.list_id AND L.listtype IN ('shopping', 'master') WHERE I.fullname LIKE ? OR I.fullname LIKE '% ' || ?",
                        new String[] {
                            SearchItemModel.getString(R.string.title_list),
                            (new ItemModel()).getUri().toString(),
                            _searchQuery,
                            _searchQuery
                        }));
            }
            if (_searchScope.contains(SCOPE_FAVORITES)) {
                unions.add(new SearchUnion("SELECT %search_fields%, \t? || IFNULL(' > ' || L.name, '') AS path, \t? AS uri, \t2 AS priority, L.name AS priority2 FROM items I INNER JOIN \tlists L ON L._id = I.list_id AND L.listtype = 'favorites' WHERE I.fullname LIKE ? OR I.fullname LIKE '% ' || ?",
                        new String[] {
                            SearchItemModel.getString(R.string.title_favorites),
                            (new FavoriteItemModel()).getUri().toString(),
                            _searchQuery,
                            _searchQuery
                        }));
            }
            if (_searchScope.contains(SCOPE_PICKLIST)) {
                unions.add(new SearchUnion("SELECT %search_fields%, \t? || IFNULL(' > ' || A.name, '') AS path,\t? AS uri, \t3 AS priority, A.name AS priority2 FROM products I INNER JOIN \taisles A ON A._id = I.aisle_id WHERE I.fullname LIKE ? OR I.fullname LIKE '% ' || ?",
                        new String[] {
                            SearchItemModel.getString(R.string.title_pick_list),
                            (new ProductModel()).getUri().toString(),
                            _searchQuery,
                            _searchQuery
                        }));
            }
            if (_searchScope.contains(SCOPE_RECIPES)) {
                unions.add(new SearchUnion("SELECT %search_fields%, \t? || IFNULL(' > ' || R.name, '') AS path,\t? AS uri, \t4 AS priority, R.created AS priority2 FROM recipe_items I INNER JOIN \trecipes R ON R._id = I.recipe_id WHERE I.fullname LIKE ? OR I.fullname LIKE '% ' || ?",
                        new String[] {
                            SearchItemModel.getString(R.string.title_recipe),
                            (new RecipeItemModel()).getUri().toString(),
                            _searchQuery,
                            _searchQuery
                        }));
            }
            if (_searchScope.contains(SCOPE_HISTORY)) {
                // In SQLite, if either the receipt name or its created value is null, the whole
                // concatenation is null, and the path is just the history title.
                unions.add(new SearchUnion("SELECT %search_fields%, \t? || IFNULL(' > ' || R.name || ' > ' || R.created, '') AS path,\t? AS uri, \t5 AS priority, R.created AS priority2 FROM history_items I INNER JOIN \treceipts R ON R._id = I.receipt_id WHERE I.fullname LIKE ? OR I.fullname LIKE '% ' || ?",
                new String[] {
                    SearchItemModel.getString(R.string.title_history),
                    (new HistoryItemModel()).getUri().toString(),
                    _searchQuery,
                    _searchQuery
                }));
            }

            // Scopes with no matching constant add no union. If the scope list is empty, the SQL
            // starts directly with " ORDER BY".
            return getDB().rawQuery(getSQL(), getParams());
        }
    }
}
