/*
 * Base for one recorded database change that can be reversed. The constructor snapshots the
 * affected rows' current column values, keyed by _id, before the change is written. Subclasses
 * restore the data in internalApply. apply then passes the step and its new values to the owning
 * model's onAfterUndo.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fentavik.lib.MightyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class UndoStep extends DatabaseGuest {

    /**
     * Step cap that UndoManager applies when an outermost batch starts.
     */
    public static final int MAX_STEPS = 500;

    protected Uri _uri;
    protected String _tableName;
    protected ContentValues _values;

    protected String _selection;
    protected String[] _selectionArgs;
    /**
     * Pre-change values keyed by row _id; all values are stored as strings from Cursor.getString.
     */
    protected HashMap<Long, ContentValues> _savedValues = new HashMap<Long, ContentValues>();
    protected BaseModel _model = null;
    /**
     * Set by UndoManager.addUndo after construction.
     */
    protected int _batchId;

    public UndoStep(BaseModel model, Uri uri, String tableName, ContentValues values, String selection, String[] selectionArgs) {
        _uri = uri;
        _tableName = tableName;
        _values = values;
        _selection = selection;
        _selectionArgs = selectionArgs;

        _model = model;
        // The snapshot reads the current rows, so it reflects the data only if the step is created
        // before the write.
        savePreviousValues();

        MightyLog.d("undo", "Create undo step: " + tableName + ", " + this.getClass().getName());
    }

    public ContentValues getValues() {
        return _values;
    }


    public HashMap<Long, ContentValues> getSavedValues() {
        return _savedValues;
    }


    protected void savePreviousValues() {
        ArrayList<String> columns = new ArrayList<String>();

        if (_values != null) {

            // With values present, only the model's required undo fields plus the changed keys are
            // read, without duplicates. If neither list includes _id, no row gets an id and
            // nothing is saved.
            if (_model != null) {
                for (String fieldName : _model.getRequiredUndoFields()) {
                    columns.add(fieldName);
                }
            }

            for (Map.Entry<String, Object> value : _values.valueSet()) {
                if (!columns.contains(value.getKey())) columns.add(value.getKey());
            }
        }
        else {
            // With no values, as for a delete, every column is read so the whole row can be
            // restored.
            columns.add("*");
        }
        String[] columnsArray = new String[columns.size()];
        int j = 0;
        for (String col : columns) {
            columnsArray[j] = col;
            j++;
        }
        Cursor c = getDB().query(_tableName, columnsArray, _selection, _selectionArgs,
                    null, null, null);
        while (c.moveToNext()) {
            Long id = null;
            ContentValues row = new ContentValues();
            for (int i = 0; i < c.getColumnCount(); i++) {
                if (!"_id".equals(c.getColumnName(i))) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
                else {
                    id = c.getLong(i);
                }
            }
            // Rows with no _id column in the result are skipped.
            if (id != null) {
                _savedValues.put(id, row);
            }
        }
        c.close();
    }


    public void apply() {
        internalApply();

        // The model gets the forward values that were recorded, not the restored ones.
        _model.onAfterUndo(this, _values);


    }

    protected abstract void internalApply();

}
