// STAND-IN for com.google.android.c2dm.C2DMBaseReceiver (Google's withdrawn C2DM client library, served
// by no registry): a plain Service that turns a registration intent or a message intent, handed to it by
// C2DMessaging, into the app receiver's callbacks, on the thread that hands them.
package com.google.android.c2dm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends Service {
	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";

	public C2DMBaseReceiver(String senderId) {
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public void onRegistered(Context context, String registrationId) throws IOException {
	}

	public void onUnregistered(Context context) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** A registration intent carries the registration id; a message intent the message. */
	void handleIntent(Context context, Intent intent) {
		if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
			try {
				onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
			} catch (IOException e) {
				onError(context, e.getMessage());
			}
		} else if (C2DM_INTENT.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}
}
