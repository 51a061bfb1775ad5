/*
 * Receives cloud push events. Incoming messages trigger a sync runnable, and registration changes
 * are stored in settings and queued for the sync thread. Handlers that touch settings or sync
 * first check that DatabaseHelper has an instance; without one they only log.
 */
package com.fentavik.grocery.full;

import android.content.Context;
import android.content.Intent;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.sync.InstantSyncThread;

import java.io.IOException;

public class C2DMReceiver extends C2DMBaseReceiver
{
	public C2DMReceiver()
	{
		super("push-sender@mail.example");
	}

	/**
	 * The default action schedules an instant sync with argument 0. setMessageReceiver can replace
	 * it, and setting null reduces message handling to logging.
	 */
	protected static Runnable _onMessageReceived = new Runnable()
	{
		@Override
		public void run() { InstantSyncThread.scheduleNextInstantSync(0); }
	};
	
    public static void setMessageReceiver(Runnable onMessageReceived) 
    { 
    	_onMessageReceived = onMessageReceived; 
    }
    
	@Override
	protected void onMessage(Context context, Intent intent)
	{
		String message = intent.getExtras().getString("message");
		MightyLog.d("debug", "BOOM! Message received: " + message);
		
		// The runnable is posted through DatabaseHelper's handler rather than run directly in this
		// receiver.
		if (canContinue() && _onMessageReceived != null)
			DatabaseHelper.handlerPost(_onMessageReceived);
	}

	private boolean canContinue()
	{
		boolean canContinue = (DatabaseHelper.getInstance() != null);
		if (!canContinue)
			MightyLog.d("debug", "Quitting because DatabaseHelper is not initialized.");
		
		return canContinue; 
	}

	@Override
	public void onError(Context context, String errorId)
	{
		String message = "Messaging registration error: " + errorId;
		MightyLog.d("debug", message);
	}

	@Override
	public void onRegistered(Context context, String registrationId) throws IOException
	{
		super.onRegistered(context, registrationId);
		
		// DatabaseHelper may not be initialized at this point.
		if (canContinue())
		{
			SettingsWrapper.setCloudRegistrationId(registrationId);
			MightyLog.d("debug", "Registered on cloud with ID = " + registrationId);
			InstantSyncThread.scheduleNextRegistrationFor(registrationId);
		}
	}

	@Override
	public void onUnregistered(Context context)
	{
		super.onUnregistered(context);
		
		// DatabaseHelper may not be initialized at this point.
		if (canContinue())
		{
			// The stored ID is queued for unregistration before it is cleared; swapping these two
			// lines would queue an empty ID.
			InstantSyncThread.scheduleNextUnregistrationFor(SettingsWrapper.getCloudRegistrationId());
			SettingsWrapper.setCloudRegistrationId("");
			MightyLog.d("debug", "UnRegistered from cloud");
		}
	}
}
