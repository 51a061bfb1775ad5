/*
 * Stands in for the preferences table: every query, whatever its arguments, returns the
 * SettingsWrapper cursor instead of reading the database. On restore, each row of values is
 * written back through SettingsWrapper.saveSettings, and nothing is cleared beforehand.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.fentavik.grocery.ui.SettingsWrapper;

public class PreferencesModel extends BaseModel {
    public static final String TABLE_NAME = "preferences";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        return SettingsWrapper.asCursor();
    }

    @Override
    public Cursor queryAllRecords(SQLiteDatabase db, String orderBy) {
        return SettingsWrapper.asCursor();
    }

    @Override
    public BackupRestorer getBackupRestorer() {
        return new PreferenceBackupRestorer();
    }

    protected class PreferenceBackupRestorer extends BackupRestorer {
        protected PreferenceBackupRestorer() {
            super();
        }

        @Override
        public void beforeRestoreValues(SQLiteDatabase db) {
        }

        @Override
        public void restoreFromValues(SQLiteDatabase db, ContentValues v) {
            SettingsWrapper.saveSettings(v);
        }
    }
}
