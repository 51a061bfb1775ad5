package com.fentavik.grocery;

import android.app.Application;

import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.MightyDB;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.sync.InstantSyncThread;

/**
 * Opens the database when the application starts (created from res/raw/schema.sql on first open,
 * upgraded through MightyDB.onUpgrade), repairs it (MightyDB.sanityChecks), fills the catalog,
 * default favorites and store lists on a new install (MightyDB.doInitialization) and names the
 * built-in records in the current language. None of this start-up work can be undone.
 */
public class GroceryApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		DatabaseHelper.init(this);
		MightyDB.sanityChecks(DatabaseHelper.getDB());
		if (MightyDB.isPendingInitialization()) {
			MightyDB.doInitialization();
		}
		MightyDB.ensureLocaleSpecificDatabaseRecords();
		MightyDB.ensureSpeechRecognitionSettings();
		UndoManager.clearUndo();

		// once a process: a host that creates the Application again keeps the running thread
		InstantSyncThread thread = InstantSyncThread.getInstance();
		if (!DatabaseHelper.isInTests() && thread.getState() == Thread.State.NEW) thread.start();
	}
}
