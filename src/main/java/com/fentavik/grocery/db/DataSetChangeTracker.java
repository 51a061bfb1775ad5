package com.fentavik.grocery.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Collects the requeries that content changes ask of datasets. Between start() and end() each
 * dataset (tag) is requeried once, at end(); outside of it a requery runs at once under tests and
 * otherwise on the main thread.
 */
public class DataSetChangeTracker {

	private static int _depth = 0;
	private static final LinkedHashMap<Long, Runnable> _pending = new LinkedHashMap<Long, Runnable>();

	public static synchronized void start() {
		_depth++;
	}

	public static void add(Long tag, Runnable requery) {
		synchronized (DataSetChangeTracker.class) {
			if (_depth > 0) {
				_pending.put(tag, requery);
				return;
			}
		}
		if (DatabaseHelper.isInTests()) {
			requery.run();
		} else {
			DatabaseHelper.handlerPost(requery);
		}
	}

	public static void end() {
		ArrayList<Runnable> run;
		synchronized (DataSetChangeTracker.class) {
			_depth = Math.max(0, _depth - 1);
			if (_depth > 0) {
				return;
			}
			run = new ArrayList<Runnable>(_pending.values());
			_pending.clear();
		}
		for (Runnable r : run) {
			r.run();
		}
	}
}
