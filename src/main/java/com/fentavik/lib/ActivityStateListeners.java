/*
 * Each lifecycle call is passed on to every registered listener in the order they registered, so
 * the activity must call the matching method from its own onStart, onResume, onPause and onStop.
 */
package com.fentavik.lib;

import java.util.ArrayList;

/**
 * Objects that follow an activity's start/resume/pause/stop. The activity (an
 * OnActivityStateProvider) keeps one of these and calls it from its own lifecycle methods.
 */
public class ActivityStateListeners
{
	public interface OnActivityStateListener
	{
		public void onStart();
		public void onResume();
		public void onPause();
		public void onStop();
	}

	public interface OnActivityStateProvider
	{
		public void registerStateListener(OnActivityStateListener listener);
	}

	protected ArrayList<OnActivityStateListener> _listeners = new ArrayList<OnActivityStateListener>();

	public void register(OnActivityStateListener listener)
	{
		// contains uses equals, so registering the same listener twice has no effect and it is
		// called once per event.
		if (!_listeners.contains(listener))
		{
			_listeners.add(listener);
		}
	}

	public void onStart()
	{
		// Looping over a copy lets a listener register others during a callback without a
		// ConcurrentModificationException; the new ones are called from the next event on.
		for (OnActivityStateListener l : new ArrayList<OnActivityStateListener>(_listeners))
		{
			l.onStart();
		}
	}

	public void onResume()
	{
		for (OnActivityStateListener l : new ArrayList<OnActivityStateListener>(_listeners))
		{
			l.onResume();
		}
	}

	public void onPause()
	{
		for (OnActivityStateListener l : new ArrayList<OnActivityStateListener>(_listeners))
		{
			l.onPause();
		}
	}

	public void onStop()
	{
		for (OnActivityStateListener l : new ArrayList<OnActivityStateListener>(_listeners))
		{
			l.onStop();
		}
	}
}
