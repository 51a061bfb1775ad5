// STAND-IN for com.google.android.c2dm.C2DMessaging (Google's withdrawn C2DM client library, served by no
// registry), together with the push service it talked to, for one process: register() makes a registration
// id and hands it to the app's receiver (the C2DMBaseReceiver service named in its manifest); send() is the
// service side, used by the sync server stand-in, and hands a message to the receiver holding that id.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class C2DMessaging {
	private static final Map<String, Context> _registrations = new HashMap<String, Context>();

	public static void register(Context context, String senderId) {
		String registrationId = "c2dm-" + senderId + "-" + UUID.randomUUID();
		synchronized (_registrations) {
			_registrations.put(registrationId, context.getApplicationContext());
		}
		deliver(context, new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT)
				.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, registrationId));
	}

	/** Hands message to the receiver registered with registrationId, when that id is known here. */
	public static void send(String registrationId, String message) {
		Context context;
		synchronized (_registrations) {
			context = _registrations.get(registrationId);
		}
		if (context == null) return;
		deliver(context, new Intent(C2DMBaseReceiver.C2DM_INTENT).putExtra("message", message));
	}

	private static void deliver(Context context, Intent intent) {
		try {
			ServiceInfo[] services = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
			for (ServiceInfo s : services == null ? new ServiceInfo[0] : services) {
				Class<?> c = Class.forName(s.name, true, context.getClassLoader());
				if (C2DMBaseReceiver.class.isAssignableFrom(c)) {
					((C2DMBaseReceiver) c.getDeclaredConstructor().newInstance()).handleIntent(context, intent);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("No C2DM receiver", e);
		}
	}
}
