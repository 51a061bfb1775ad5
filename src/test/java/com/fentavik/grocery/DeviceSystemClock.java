package com.fentavik.grocery;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock as on a device: a thread other than the main one really sleeps in
 * SystemClock.sleep (InstantSyncThread polls with it), and the clock moves on by as much.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class DeviceSystemClock extends ShadowPausedSystemClock
{
	@Implementation
	protected static void sleep(long millis)
	{
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			try
			{
				Thread.sleep(millis);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		ShadowPausedSystemClock.sleep(millis);
	}
}
