/*
 * opened and closed keep a map from each cursor to its owner's name, and showStatusInLog counts
 * the cursors that are still open for each owner.
 */
package com.fentavik.grocery.db;

import android.database.Cursor;

import com.fentavik.lib.MightyLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps which class opened each cursor that is still open, to find cursors left open.
 */
public class ResourceAllocationTracker {

	/**
	 * Weak keys let a cursor that has been garbage collected drop out of the map without any call
	 * to closed. The synchronized wrapper serializes put and remove.
	 */
	private static final Map<Cursor, String> _open = Collections.synchronizedMap(new WeakHashMap<Cursor, String>());

	public static void opened(String owner, Cursor c) {
		_open.put(c, owner);
	}

	public static void closed(Cursor c) {
		_open.remove(c);
	}

	public static void showStatusInLog() {
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		// Iterating needs the lock on the map itself. Closed cursors are skipped, so two open
		// cursors from one owner log as {owner=2}.
		synchronized (_open) {
			for (Map.Entry<Cursor, String> e : _open.entrySet()) {
				if (e.getKey() != null && !e.getKey().isClosed()) {
					Integer n = counts.get(e.getValue());
					counts.put(e.getValue(), n == null ? 1 : n + 1);
				}
			}
		}
		MightyLog.d("debug", "Open cursors: " + counts);
	}
}
