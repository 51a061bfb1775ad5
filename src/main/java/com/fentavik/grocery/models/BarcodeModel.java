/*
 * Stores scanned barcodes with product data and shows them in list and item screens, with display
 * fallbacks for empty fields and a full name built from product name and size when none is stored.
 * findBarcode resolves a barcode string to a row id, and getExistingOrNewBarcodeId adds a remote
 * lookup and always commits a new row when the barcode is not stored yet. Field edits go through
 * onFieldChanged, which marks the row modified; clearModified resets that flag with direct SQL.
 * Two MightyRunnable subclasses wrap the remote suggest call and the lookup, and the lookup then
 * opens a screen for the resulting id.
 */
package com.fentavik.grocery.models;

import android.app.Activity;
import android.content.ContentValues;
import android.text.TextUtils;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.rpc.BarCodeLookupRemoteCall;
import com.fentavik.grocery.rpc.BarCodeSuggestRemoteCall;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.MightyRunnable;

public class BarcodeModel extends BaseModel {
    static final String TABLE_NAME = "barcodes";
    public static final String BARCODE = "barcode";
    public static final String CREATED = "created";
    public static final String FULLNAME = "fullname";
    public static final String DETAILS = "details";
    public static final String COMMENTS = "comments";
    public static final String PRODUCT_NAME = "product_name";
    public static final String PRODUCT_SIZE = "product_size";
    public static final String UPDATED = "updated";
    public static final String CALC_FULLNAME = "calc_fullname";
    public static final String CALC_IS_CHECKED_RESOURCE = "calc_is_checked_resid";
    public static final String IS_MODIFIED = "is_modified";

    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getDefaultOrderBy() {
        return PRODUCT_NAME;
    }

    /**
     * Returns the computed CALC_FULLNAME rather than a stored column, so rows without a stored
     * full name still show product name and size.
     */
    public String getNameForUI() {
        return getField(CALC_FULLNAME);
    }

    @Override
    public void onPopulateBindings(DataSetBinding map) {
        map.addBinding(PRODUCT_NAME, android.R.id.text1);
        map.addBinding(BARCODE, android.R.id.text2);
        map.addBinding(FULLNAME, R.id.text5);
        // This checkbox binding always shows the unchecked state, because onFormatValue returns
        // "0" for CALC_IS_CHECKED_RESOURCE.
        map.addBinding(CALC_IS_CHECKED_RESOURCE, R.id.ImageButtonCheckbox);

        // Item view
        map.addBinding(BARCODE, R.id.TextHeader);
        // BARCODE and PRODUCT_NAME are bound again here, once for the list row and once for the
        // item view.
        map.addBinding(PRODUCT_NAME, R.id.EditProductName);
        map.addBinding(PRODUCT_SIZE, R.id.EditProductComment);
        map.addBinding("name", R.id.EditItemName);
        map.addBinding(DETAILS, R.id.EditItemDetails);
        map.addBinding(COMMENTS, R.id.EditComments);
    }

    @Override
    public String onGetFieldValue(DataSet ds, String fieldName, String value) {
        // CALC_FULLNAME is computed on read: the stored FULLNAME if it is non-empty, otherwise the
        // concatenation of product name and size.
        if (CALC_FULLNAME.equals(fieldName)) {
            String s = ds.getField(FULLNAME);
            return !TextUtils.isEmpty(s) ? s : getFullnameFromProduct();
        }
        else return super.onGetFieldValue(ds, fieldName, value);
    }

    @Override
    public String onFormatValue(DataSet ds, String fieldName, String value) {

        // Empty product fields get placeholder text, so a barcode with no lookup result still
        // shows readable values.
        if (PRODUCT_NAME.equals(fieldName)) {
            return !TextUtils.isEmpty(value) ? value : "(Not Found)";
        }
        else if (PRODUCT_SIZE.equals(fieldName)) {
            return !TextUtils.isEmpty(value) ? value : "-";
        }
        else if ("name".equals(fieldName)) {
            // Until a full name is stored, the item name and details fields show the product name
            // and product size, which prefills the item from product data.
            return !TextUtils.isEmpty(ds.getField(FULLNAME)) ? value : ds.getField(PRODUCT_NAME);
        }
        else if (DETAILS.equals(fieldName)) {
            return !TextUtils.isEmpty(ds.getField(FULLNAME)) ? value : ds.getField(PRODUCT_SIZE);
        }
        else if (COMMENTS.equals(fieldName)) {
            return !TextUtils.isEmpty(value) ? value : "-";
        }
        else if (BARCODE.equals(fieldName)) {
            return formatBarcode(value);
        }
        else if (CALC_IS_CHECKED_RESOURCE.equalsIgnoreCase(fieldName)) {
            return "0"; // not checked
        }

        else return super.onFormatValue(ds, fieldName, value);
    }

    @Override
    protected boolean onFieldChanged(DataSet ds, String fieldName, String oldValue, String newValue) {

        // Name-related bookkeeping shared with item models runs before this model's own rules.
        AbsItemModel.takeCareOfNameChanges(ds, fieldName, oldValue, newValue);

        if (FULLNAME.equals(fieldName) || PRODUCT_NAME.equals(fieldName) || PRODUCT_SIZE.equals(fieldName)) {
            // Typing exactly the text derived from product name and size stores an empty FULLNAME,
            // so the name stays derived when product fields later change.
            if (TextUtils.equals(newValue, getFullnameFromProduct()))
                setField(FULLNAME, ""); // keep it empty and "Fullname" would return "product (size)"
        }

        // A change to any field other than IS_MODIFIED marks the row as user-modified; a write to
        // IS_MODIFIED itself keeps the value written.
        if (!IS_MODIFIED.equals(fieldName)) {
            setField(IS_MODIFIED, 1L);
        }

        return true;
    }

    protected String getFullnameFromProduct() {
        return AbsItemModel.concatFullname(getField(PRODUCT_NAME), getField(PRODUCT_SIZE));
    }

    /**
     * With populatedNameOnly, a row whose computed full name is blank counts as missing.
     */
    public static boolean isExisting(String barcode, boolean populatedNameOnly) {
        return findBarcode(barcode, populatedNameOnly) > 0;
    }

    public boolean isEmpty() {
        // Checked with isNullField, so only full name and product name matter; a row with just a
        // barcode and size is empty.
        return isNullField(FULLNAME)
            && isNullField(PRODUCT_NAME);
    }

    /**
     * Inserts spaces for readability: input that is empty or up to 6 characters long is returned
     * unchanged.
     */
    public static String formatBarcode(String barcode) {        
        if (!TextUtils.isEmpty(barcode) && barcode.length()>6) {
            StringBuffer buf = new StringBuffer(barcode);
            // For 8 characters "12345678", inserting at 7 first gives "1234567 8", then at 1 gives
            // "1 234567 8"; inserting at the higher index first keeps the lower index valid.
            if (barcode.length() == 8) {
                buf.insert(7, " ");
                buf.insert(1, " ");
            } else {
                // Otherwise a space goes before the last six digits: "123456789012" becomes
                // "123456 789012", and 13-digit "1234567890123" becomes "1234567 890123 " with a
                // trailing space.
                buf.insert(barcode.length()-6, " ");
                if (barcode.length()>12) buf.append(" ");
            }
            barcode = buf.toString();
        }
        return barcode;
    }
    
    public void clearModified() {
        // Writes straight to the table by _id instead of through setField, so onFieldChanged does
        // not run and set the flag back to 1.
        DatabaseHelper.getDB().execSQL("UPDATE "+ TABLE_NAME +" SET "+ IS_MODIFIED +" = 0 WHERE _id = ?", new String[]{String.valueOf(getId())});        
    }
    
    public boolean isModified() {
        // Only the exact value 1 counts as modified.
        return getFieldLong(IS_MODIFIED) == 1;
    }

    /**
     * Returns the _id of the first row whose barcode matches exactly, or 0 when the barcode is
     * empty or not stored.
     */
    public static long findBarcode(String barcode, boolean populatedNameOnly) {
        long barcodeId = 0;
        if (!TextUtils.isEmpty(barcode)) {
            BarcodeModel b = new BarcodeModel();
            b.open(BARCODE +" = ?", new String[]{barcode});
            if (b.moveToFirst()) {
                barcodeId = b.getId();
            }

            // The data set stays open until the computed name has been read, which is why close
            // comes after this check.
            if (barcodeId > 0 && populatedNameOnly) {
                String name = b.getField(CALC_FULLNAME);
                name = name.trim();
                if (TextUtils.isEmpty(name)) {
                    barcodeId = 0;
                }
            }

            b.close();
        }
        return barcodeId;
    }
    
    /**
     * The remote lookup runs only when no local row exists, and a new row is committed even if the
     * lookup fails or finds nothing, then holding only the barcode.
     */
    public static long getExistingOrNewBarcodeId(String barcode) {

        long existingBarcodeId = findBarcode(barcode, false);
        if (existingBarcodeId <= 0) { // not found by barcode

            BarCodeLookupRemoteCall codeLookup = new BarCodeLookupRemoteCall(barcode);
            boolean result = codeLookup.run();

            BarcodeModel b = new BarcodeModel();
            b.setField(BARCODE, barcode); // set barcode first
            // Both the call's success and its found flag are needed before the remote values are
            // copied.
            if (result && codeLookup.isFound()) {

                b.setField(PRODUCT_NAME, codeLookup.getValue(PRODUCT_NAME));
                b.setField(PRODUCT_SIZE, codeLookup.getValue(PRODUCT_SIZE));
                b.setField("name", codeLookup.getValue("name"));
                b.setField(DETAILS, codeLookup.getValue(DETAILS));
                b.setField(FULLNAME, codeLookup.getValue(FULLNAME));
                b.setField(COMMENTS, codeLookup.getValue(COMMENTS));
            }
            // commit assigns the id; clearModified then resets the flag that the setField calls
            // above raised, so lookup-filled rows do not count as edited by the user.
            b.commit();
            existingBarcodeId = b.getId();
            b.clearModified();

            b.close();
        }
        return existingBarcodeId;
    }

    /**
     * Opens the stored barcode row by id and hands it to the remote suggest call; that call's
     * outcome becomes the runnable's _result.
     */
    public static class BarcodeSuggestRunnable extends MightyRunnable {
        private long _barcodeId;

        public BarcodeSuggestRunnable(long originalBarcodeId) {
            _titleResId = R.string.msg_barcode_suggest;
            _barcodeId = originalBarcodeId;
        }

        protected void execute() {
            BarcodeModel b = new BarcodeModel();
            b.open(_barcodeId);

            BarCodeSuggestRemoteCall suggest = new BarCodeSuggestRemoteCall(b);
            _result = suggest.run();

            b.close();
        }
    }

    /**
     * execute resolves the barcode to a stored or newly created id, and postExecute navigates with
     * that id.
     */
    public static class BarcodeLookupRunnable extends MightyRunnable {
        private Activity _activity;
        private String _barcode;
        protected long _barcodeId; // result
        private boolean _startForResult;
        private ContentValues _values;

        public BarcodeLookupRunnable(Activity activity, String barcode, ContentValues values, boolean startForResult) {
            _activity = activity;
            _barcode = barcode;
            _startForResult = startForResult;
            _values = values;
        }

        protected void execute() {
            _barcodeId = getExistingOrNewBarcodeId(_barcode);
        }

        @Override
        protected void postExecute() {
            // With startForResult, the id and the caller's ContentValues go to the barcode result
            // screen; otherwise the barcode's own screen opens.
            if (_startForResult) {
                MightyGroceryCommands.startActivityForBarcodeResult(_activity, _barcodeId, _values);
            } else {
                MightyGroceryCommands._movingForward = true;
                MightyGroceryCommands.startActivityForModelAndId(_activity, new BarcodeModel(), _barcodeId);
            }
        }

        @Override
        protected int getTitleResId() {
            return R.string.msg_barcode_lookup;
        }

        /**
         * Builds the runnable and starts it through runInUI on the given activity.
         */
        public static void lookupBarcode(Activity activity, String barcode, ContentValues values, boolean startForResult) {
            BarcodeLookupRunnable r = new BarcodeLookupRunnable(activity, barcode, values, startForResult);
            r.runInUI(activity);
        }
    }
}
