/*
 * Keeps the table of measurement units: each row has a short name, a display full name,
 * comma-separated synonyms, an optional base unit with a conversion ratio, a quantity increment
 * and visibility and system flags. Instance methods fill defaults on insert, pass a rename on to
 * the rows that reference the old name, bind and format fields for list and edit views, keep base
 * unit and ratio consistent while editing, and import rows from a CSV resource. Static methods
 * share one open DataSet of all units and a map from upper-cased names and synonyms to the
 * canonical name. units() builds both lazily, and clearUnitsCache() drops them after every change
 * or undo. Lookups normalize a word through the map, then find its row in the shared DataSet.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.MightyDB;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.SimpleCSVParser;

import java.util.HashMap;

public class UnitsModel extends BaseModelSortable
{
    public final static String TABLE_NAME = "units";
    public final static String IS_VISIBLE = "is_visible";
    public final static String IS_SYSTEM = "is_system";
    public final static String NAME = "name";
    public final static String FULLNAME = "fullname";
    public final static String SYNONYMS = "synonyms";
    
    public final static String INCREMENT = "increment";
    public final static String BASE_UNITS = "base_units";
    public final static String BASE_RATIO = "base_ratio";
    public final static String ORDER_IDX = "order_idx";
    
    /**
     * The CALC_ names are bound to views and resolved in onFormatValue; CALC_BASE_UNITS and
     * CALC_BASE_RATIO read the BASE_UNITS and BASE_RATIO columns.
     */
    public final static String CALC_SYSTEM_DEFAULT = "calc_system_default";
    public final static String CALC_BASE_UNITS = "calc_base_units";
    public final static String CALC_BASE_RATIO = "calc_base_ratio";
    public final static String CALC_IS_VISIBLE_RESOURCE = "calc_is_visible_resid";

    /**
     * Shared DataSet of all units, opened by units() and closed by clearUnitsCache(); every static
     * lookup moves its current row.
     */
    private static UnitsModel _units = null;
    /**
     * Keys are upper-cased trimmed names and synonyms, values are the trimmed name; ensureCache
     * treats an empty map as not yet built.
     */
    protected static HashMap<String, String> _mapping = new HashMap<String, String>();
    /**
     * Starts as "ea" and is replaced by the system row's name each time units() scans the table;
     * clearing the cache leaves the last value in place.
     */
    private static String EACH = "ea";

    public UnitsModel()
    {
        super();
        setFieldFormatting(INCREMENT, "float");
        setFieldFormatting(BASE_RATIO, "float");
    }
    
    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }
    
    @Override
    public String getDefaultOrderBy() {
        // _id breaks ties between rows with equal order_idx, so the order stays stable.
        return ORDER_IDX + ", " + "_id";
    }
    
    @Override
    protected String[] getRequiredUndoFields() {
        // onAfterChange and onAfterUndo read NAME from the step's saved values to detect a rename.
        return new String[] { "_id", NAME };
    }

    @Override
    protected void onBeforeInsert(ContentValues values)
    {
        super.onBeforeInsert(values);
        ensureFieldValue(values, NAME, getString(R.string.title_new_units));
        // Read after the default is applied. For example, inserting only name "Box" stores name
        // "box", fullname "Box" and synonyms "box"; when a full name is supplied, the short name
        // keeps its casing.
        String name = values.getAsString(NAME);
        if(!values.containsKey(FULLNAME))
            values.put(NAME, name.toLowerCase());
        ensureFieldValue(values, FULLNAME, name);
        ensureFieldValue(values, SYNONYMS, name.toLowerCase());
    }
    
    @Override
    protected void onAfterChange(UndoStep step, Uri uri, ContentValues values) {
        super.onAfterChange(step, uri, values);
        // Dropped first so the next static lookup rebuilds from the changed table.
        clearUnitsCache();
        if(step instanceof UndoUpdateStep && values != null && values.containsKey(NAME))
        {
            // check if the units were renamed and propagate the new name
            for (ContentValues saved : step.getSavedValues().values()) {
                String newName = values.getAsString(NAME);
                if(saved.containsKey(NAME))
                {
                    String oldName = saved.getAsString(NAME);
                    onAfterRename(oldName, newName);
                    
                    ContentValues cv = new ContentValues();
                    cv.put(BASE_UNITS, newName);
                    // Units whose base unit was the old name are repointed too. For example,
                    // renaming "lb" to "pound" rewrites units = 'lb' in the four tables and
                    // base_units = 'lb' here. This nested update carries no NAME, so it does not
                    // start another rename pass.
                    update(this.getUri(), cv, BASE_UNITS + " = ?", new String[] { oldName });
                }
            }
        }
    }
    
    @Override
    public void onAfterUndo(UndoStep step, ContentValues values) {
        super.onAfterUndo(step, values);
        clearUnitsCache();
        if(step instanceof UndoUpdateStep && values != null && values.containsKey(NAME))
        {
            // check if the units were renamed and revert the name in the referencing tables
            for (ContentValues saved : step.getSavedValues().values()) {
                String newName = values.getAsString(NAME);
                if(saved.containsKey(NAME))
                {
                    String oldName = saved.getAsString(NAME);
                    // Arguments are swapped relative to onAfterChange, so references are rewritten
                    // from the name in values back to the saved name.
                    onAfterRename(newName, oldName);
                }
            }
        }
    }
    
    private void onAfterRename(String oldUnits, String newUnits) {
        // ItemModel, ProductModel, RecipeItemModel, HistoryItemModel
        String[] tables = new String[] { new ItemModel().getTableName(), new ProductModel().getTableName(), new RecipeItemModel().getTableName(), new HistoryItemModel().getTableName() };
        for (String table : tables) {
            // Table names come from the models; both names are bound as arguments, the new one for
            // SET and the old one for WHERE.
            String q = String.format("UPDATE %s SET units = ? WHERE units = ?", table);
            getDB().execSQL(q, new String[] { newUnits, oldUnits });
        }
    }

    @Override
    public void onPopulateBindings(DataSetBinding bindings) {
        super.onPopulateBindings(bindings);
        // The inherited NAME binding is removed before NAME is bound to text3 and EditName below.
        bindings.removeBinding(NAME);
        bindings.addBinding(FULLNAME, android.R.id.text1);
        bindings.addBinding(CALC_SYSTEM_DEFAULT, android.R.id.text2);
        
        bindings.addBinding(NAME, R.id.text3);
        bindings.addBinding("calc_empty", R.id.text4);
        bindings.addBinding(CALC_IS_VISIBLE_RESOURCE, R.id.ImageButtonCheckbox);
        
        bindings.addBinding(NAME, R.id.EditName);
        bindings.addBinding(FULLNAME, R.id.EditFullname);
        bindings.addBinding(SYNONYMS, R.id.EditSynonyms);
        bindings.addBinding(INCREMENT, R.id.EditTextIncrement);
        bindings.addBinding(CALC_BASE_UNITS, R.id.EditBaseUnits);
        bindings.addBinding(CALC_BASE_RATIO, R.id.EditTextBaseRatio);
        bindings.addBinding(CALC_IS_VISIBLE_RESOURCE, R.id.VisibleImage);
    }

    @Override
    public String onFormatValue(DataSet ds, String fieldName, String value)
    {
        // For CALC_BASE_UNITS and CALC_BASE_RATIO, value is swapped for the stored column and "-"
        // is returned when it is empty. Otherwise control falls to the final else, so super
        // formats the raw column under the calc name, for example super.onFormatValue(ds,
        // "calc_base_ratio", "1000").
        if(CALC_BASE_UNITS.equalsIgnoreCase(fieldName))
        {
            value = ds.getField(BASE_UNITS);
            if(TextUtils.isEmpty(value))
                return "-";
        }
        if(CALC_BASE_RATIO.equalsIgnoreCase(fieldName))
        {
            value = ds.getField(BASE_RATIO);
            if(TextUtils.isEmpty(ds.getField(BASE_RATIO)))
                return "-";
        }
        if(CALC_IS_VISIBLE_RESOURCE.equalsIgnoreCase(fieldName))
        {
            // The drawable resource id is returned as a string for the image binding; only
            // IS_VISIBLE == 1 shows check_yes.
            value = ds.getFieldLong(IS_VISIBLE) == 1 ? String.valueOf(R.drawable.check_yes) : String.valueOf(R.drawable.check_no);
        }
        else if(CALC_SYSTEM_DEFAULT.equalsIgnoreCase(fieldName))
        {
            value = isSystem() ? getString(R.string.title_system_default) : "";
        }
        else
            value = super.onFormatValue(ds, fieldName, value);
        return value;
    }
    
    @Override
    protected boolean onFieldChanged(DataSet ds, String fieldName, String oldValue, String newValue) {
        if(BASE_UNITS.equalsIgnoreCase(fieldName))
        {
            String baseUnits = ds.getField(BASE_UNITS);
            String units = ds.getField(NAME);
            // Order matters: a new base unit gets ratio 1 when the ratio is empty or the base is
            // the unit itself, and the next check then nulls the ratio if the base was cleared.
            // For example, giving "g" the base "kg" with no ratio sets ratio 1; clearing the base
            // leaves the ratio null.
            if(TextUtils.equals(units, baseUnits) || TextUtils.isEmpty(ds.getField(BASE_RATIO)))
                ds.setField(BASE_RATIO, 1L);
            if(TextUtils.isEmpty(newValue))
                ds.setField(BASE_RATIO, null);
        }
        if(BASE_RATIO.equalsIgnoreCase(fieldName))
        {
            String baseRatio = ds.getField(BASE_RATIO);
            // Clearing the ratio also clears the base unit, so neither field stays set without the
            // other.
            if(TextUtils.isEmpty(baseRatio))
                ds.setField(BASE_UNITS, null);
        }
        
        return super.onFieldChanged(ds, fieldName, oldValue, newValue);
    }

    public DataSet openAllVisible()
    {
        return open(this.getUri(), IS_VISIBLE + " = 1", null);
    }
    
    public static String getEach()
    {
        // ensureCache runs first so EACH holds the system row's name once the table has been
        // scanned.
        ensureCache();
        return EACH;
    }
    
    public static DataSet units()
    {
        if (_units == null)
        {
            // Built only while _units is null; the cast relies on openAll returning this model as
            // the DataSet.
            _units = (UnitsModel) new UnitsModel().openAll();
            
            _mapping.clear();
            while (_units.moveToNext())
            {
                String name = _units.getName();
                name = name.trim(); // Trims leading and trailing spaces
                String synonyms = _units.getField(SYNONYMS);
                // For example, name " kg " with synonyms "Kilo, kilogram," maps KG, KILO and
                // KILOGRAM to "kg". Blank pieces are skipped, and a key used by two rows maps to
                // the later row.
                _mapping.put(name.toUpperCase(), name);
                String[] synonymList = synonyms.split(",");
                for (String synonym : synonymList) {
                    if(synonym == null)
                        continue;
                    synonym = synonym.trim().toUpperCase();
                    if(TextUtils.isEmpty(synonym))
                        continue;
                    _mapping.put(synonym, name);
                }
                if(_units.isSystem())
                    EACH = _units.getName();
            }
        }
        return _units;
    }
    
    public static Cursor cursor() {
        return units().getCursor();
    }
    
    protected static void ensureCache() {
        // units() refills only when _units is null. If the set is open but the map is empty, for
        // example because the table has no rows, it returns without rebuilding.
        if(_mapping.size() <= 0)
            units();
    }
    
    private static HashMap<String, String> mapping() {
        ensureCache();
        return _mapping;
    }
    
    public static void clearUnitsCache() {
        // Clearing the map and nulling _units together makes the next lookup reopen the table.
        _mapping.clear();
        if(_units != null) {
            _units.close();
            _units = null;
        }
    }
    
    public static boolean isUnits(String word)
    {
        return word != null && mapping().containsKey(word.toUpperCase());
    }
    
    public static String getNormalized(String word)
    {
        // Returns the canonical name for a known word, for example "KILO" gives "kg"; an unknown
        // word such as "box" comes back unchanged.
        return isUnits(word) ? mapping().get(word.toUpperCase()) : word;
    }
    
    public static boolean hasBaseUnits(String word)
    {
        boolean result = false;
        // find moves the shared DataSet onto the matching row, and the following getField reads
        // that row, so nothing may move the set between the two calls.
        if(units().find(UnitsModel.NAME, getNormalized(word)))
        {
            String baseUnits = units().getField(BASE_UNITS);
            result = !TextUtils.isEmpty(baseUnits);
        }
        return result;
    }
    
    public static String getBaseUnits(String word)
    {
        String result = word;
        if(units().find(UnitsModel.NAME, getNormalized(word)))
        {
            String baseUnits = units().getField(BASE_UNITS);
            // A unit with no base unit is its own base, returned in normalized form.
            result = TextUtils.isEmpty(baseUnits) ? getNormalized(word) : baseUnits;
        }
        return result;
        
    }

    public static float getBaseUnitsRatio(String word)
    {
        float result = 1;
        if(units().find(UnitsModel.NAME, getNormalized(word)))
        {
            float baseRatio = units().getFieldFloat(BASE_RATIO);
            // A ratio that is not positive, or a word that matches no unit, gives 1. For example,
            // "g" with base "kg" and ratio 0.001 returns 0.001.
            result = baseRatio > 0 ? baseRatio : 1;
        }
        return result;
    }
    
    public static float getIncrementFor(String word)
    {
        float result = 1;
        if(units().find(UnitsModel.NAME, getNormalized(word)))
        {
            float inc = units().getFieldFloat(INCREMENT);
            // Falls back to 1 the same way when the increment is not positive or the word is
            // unknown.
            result = inc > 0 ? inc : 1;
        }
        return result;
    }
    
    public static int getMappingSize()
    {
        // force cache refresh if size == 0
        return mapping().size();
    }

    public boolean isVisible()
    {
        // Only exactly 1 counts as visible.
        return getFieldLong(IS_VISIBLE) == 1;
    }
    
    public void setVisible(boolean visible)
    {
        setField(IS_VISIBLE, visible ? 1 : 0);
    }

    public void toggleVisibility()
    {
        // System rows keep their visibility.
        if(!isSystem())
            setVisible(!isVisible());
    }
    
    public boolean isSystem()
    {
        return getFieldLong(IS_SYSTEM) == 1;
    }
    
    @Override
    public boolean canDelete()
    {
        return !isSystem(); // default units cannot be deleted
    }
    
    public void importUnits(int resourceId, boolean systemRecordOnly)
    {
        SimpleCSVParser csv = new SimpleCSVParser();
        // The CSV is read from a raw resource through the application context held by
        // DatabaseHelper.
        csv.parse(DatabaseHelper.getContext().getResources(), resourceId);
        importCSV(csv, systemRecordOnly);

    }
    
    private void importCSV(SimpleCSVParser csv, boolean systemRecordOnly)
    {
        // All deletes and inserts form one undo batch, and the finally block closes it even if a
        // row fails.
        UndoManager.startUndoBatch();
        try
        {
            // replace all existing units
            if(!systemRecordOnly)
                deleteAll();
            boolean isSystem = false;
            // Counts every CSV row, skipped ones included, so the "Name" header check applies only
            // to the first row.
            int line = -1;
            for (String[] cols : csv.lines)
            {
                UnitsModel u = new UnitsModel();
                line++;
                // Rows without both a name and a full name are ignored.
                if(cols.length < 2 || TextUtils.isEmpty(cols[0]) || TextUtils.isEmpty(cols[1]))
                    continue;
                
                String name = csv.getColumn(cols, 0);
                String fullName = csv.getColumn(cols, 1);
                String synonyms = csv.getColumn(cols, 2);
                String baseUnits = csv.getColumn(cols, 3);
                String baseRatio = csv.getColumn(cols, 4);
                String increment = csv.getColumn(cols, 5);
                
                if(line == 0 && TextUtils.equals(name, "Name")) // skip the header line
                    continue;
                
                if(!TextUtils.isEmpty(synonyms))
                    synonyms = synonyms.replace(";", ",");
                u.setField(NAME, name);
                u.setField(FULLNAME, fullName);
                u.setField(SYNONYMS, synonyms);
                u.setField(BASE_UNITS, baseUnits);
                if(!TextUtils.isEmpty(baseRatio))
                    u.setField(BASE_RATIO, FormatHelper.parseFloat(baseRatio));
                if(!TextUtils.isEmpty(increment))
                    u.setField(INCREMENT, FormatHelper.parseFloat(increment));
                // the first imported record becomes the system record
                if(!isSystem)
                {
                    u.setField(IS_SYSTEM, 1L);
                    isSystem = true;
                }
                u.commit();
                MightyLog.d("debug", "New Units ID = " + u.getId());
                u.close();
                // In system-only mode the loop stops after committing that first row, and the
                // existing rows are left as they are.
                if(isSystem && systemRecordOnly)
                    break;
            }
            // A single change notification is sent after the whole import.
            notifyDataChanges(new UnitsModel().getUri());
        }
        finally
        {
            UndoManager.endUndoBatch();
        }
    }
    
    public void sanityCheck()
    {
        // restore the system record if it is missing
        if(recordCount(IS_SYSTEM + " = 1", null) <= 0)
        {
            // Passing true re-imports only the resource's first row as the system record and keeps
            // all user units.
            importUnits(MightyDB.getUnitsResId(), true);
        }
    }
}
