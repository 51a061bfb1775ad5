/*
 * Copies every model table from the Lite edition's provider into this database and reports
 * progress along the way. It also probes the Lite and Full editions' stored preferences.
 * migrateAllTables walks _models and reads each table through the Lite URI that getModelUri
 * supplies. It replays each table's rows with writeTable inside one transaction per table, then
 * rebuilds the full-text index. writeAllTables does the same for cursors already held in _cursors.
 * Status strings go to the optional listener set with setMigrateStatusListener.
 */
package com.fentavik.grocery.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.PreferencesModel;

import java.util.Map;

public class MigrateData extends AbsMigrator
{
    
    /**
     * Receives progress text; while it is null, status messages are dropped.
     */
    protected OnMigrateStatusListener _listener;

    
    
    /**
     * Does nothing, and reports nothing, unless this is the full version.
     */
    public void migrateAllTables()
    {
        if (!GroceryProvider.isFullVersion())
            return;
            
        setStatus(R.string.msg_copy_starting);
        
        int stage = 0;
        // Each model counts as two stages, a read and a write, so with 3 models stageCount is 6.
        int stageCount = _models.size() * 2;
        
        for (BaseModel m : _models)
        {
            // Percent done plus one: at stage 0 this gives 1, and after the first read of 3 models
            // it gives round(1/6*100 + 1) = round(17.67) = 18.
            long progress = Math.round((float)stage / (float)stageCount * 100 + 1);
            setStatus(R.string.msg_copy_progress_status, progress);
            
            Cursor c = readTable(m);
            stage++;
            // A table that cannot be read also skips its write stage, so later percentages stay
            // aligned with stageCount.
            if (c == null)
            {
                stage++;
                continue;
            }
            
            progress = Math.round((float)stage / (float)stageCount * 100 + 1);
            setStatus(R.string.msg_copy_progress_status, progress);
            
            writeTable(m, c);
            c.close();
            stage++;
        }
        
        setStatus(R.string.msg_copy_finalizing);
        recreateFullTextIndex();
    }
    

    /**
     * Resolves a string resource and pauses outside tests. Only the start and finalizing messages
     * pause, because progress updates go through the two-argument overload, which does not sleep.
     */
    private void setStatus(int resId)
    {
        String status = DatabaseHelper.getContext().getString(resId);
        setStatus(status);
        
        if (!DatabaseHelper.isInTests()) 
            SystemClock.sleep(500); // Allow users to see messages
    }
    
    private void setStatus(int resId, long param)
    {
        String statusFormat = DatabaseHelper.getContext().getString(resId);
        // The resource string must hold one format specifier that accepts the long progress value.
        String status = String.format(statusFormat, param);
        setStatus(status);
    }
    
    private void setStatus(final String status)
    {
        if (_listener != null)
        {
            _listener.onMigrateStatusChanged(status);
        }
    }
    
    public void setMigrateStatusListener(OnMigrateStatusListener listener)
    {
        _listener = listener;
    }



    /**
     * Writes every cursor already stored in _cursors to the destination, then rebuilds the
     * full-text index once all tables are in.
     */
    public void writeAllTables()
    {
        for (Map.Entry<BaseModel, Cursor> e : _cursors.entrySet())
        {
            BaseModel m = e.getKey();
            Cursor c = e.getValue();

            writeTable(m, c);
        }
        
        recreateFullTextIndex();
    }

    /**
     * Points model-based reads at the Lite edition's provider rather than this one.
     */
    @Override
    protected Uri getModelUri(BaseModel model)
    {
        return model.getUriLite();
    }


    /**
     * Runs beforeRestoreValues, then replays every row as ContentValues through the model's
     * restorer, all inside one transaction on the destination database.
     */
    protected void writeTable(BaseModel m, Cursor c)
    {
        getDestinationDB().beginTransaction();
        
        m.getBackupRestorer().beforeRestoreValues(getDestinationDB());
        // Rewinds to before the first row, so a cursor that was already moved is still read from
        // the start.
        c.moveToPosition(-1);
        while (c.moveToNext())
        {
            ContentValues v = DataSet.getCursorContentValues(c);

            m.getBackupRestorer().restoreFromValues(getDestinationDB(), v);
        }

        getDestinationDB().setTransactionSuccessful();
        getDestinationDB().endTransaction();
    }

    
    /**
     * Reads the Lite preferences row; a missing provider or an empty table leaves the version at 0
     * and so returns false.
     */
    public boolean isLiteInstalled()
    {
        Uri liteUri = (new PreferencesModel()).getUriLite();
        Cursor c = readTable(liteUri);
        
        if (c == null)
            return false;
        
        long liteVersion = 0;
        if (c.moveToFirst())
        {
            liteVersion = DataSet.getFieldLong(c, "versionCode");
        }
        
        c.close();
        
        // Only Lite version codes from 18 on are accepted
        return liteVersion >= 18;
    }
    
    /**
     * Returns false when no usable Lite edition exists; otherwise compares its stored versionCode
     * with this app's manifest version code.
     */
    public boolean isLiteObsolete()
    {
        if (!isLiteInstalled())
            return false;

        long liteVersion = 0;
        Cursor c = readTable(new PreferencesModel());
        if (c.moveToFirst())
        {
            liteVersion = DataSet.getFieldLong(c, "versionCode");
        }
        
        c.close();
        
        // obsolete if version is different as installed
        return liteVersion != DatabaseHelper.getManifestVersionCode();
    }

    /**
     * Falls back to "Lite" when the provider cannot be read or has no rows.
     */
    public String getLiteVersionName()
    {
        String versionName = "Lite";
        
        Uri liteUri = (new PreferencesModel()).getUriLite();
        Cursor c = readTable(liteUri);
        if (c != null)
        {
            if (c.moveToFirst())
            {
                versionName = DataSet.getField(c, "versionName");
            }
            
            c.close();
        }
        
        return versionName;
    }

    /**
     * Same lookup against the Full edition's preferences URI, falling back to "Full".
     */
    public String getFullVersionName()
    {
        String versionName = "Full";
        
        Uri fullUri = (new PreferencesModel()).getUriFull();
        Cursor c = readTable(fullUri);
        if (c != null)
        {
            if (c.moveToFirst())
            {
                versionName = DataSet.getField(c, "versionName");
            }
            
            c.close();
        }
        
        return versionName;
    }


    /**
     * Callback that receives human-readable migration status text.
     */
    public interface OnMigrateStatusListener
    {
        public void onMigrateStatusChanged(String status);
    }


}
