package com.fentavik.lib;

import android.database.ContentObserver;

/**
 * A ContentObserver without a Handler: onChange runs on the thread that delivers the change, and
 * subclasses hand the work on from there.
 */
public class SimpleContentObserver extends ContentObserver {

	public SimpleContentObserver() {
		super(null);
	}
}
