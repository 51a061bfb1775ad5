package com.fentavik.grocery.models;

import java.util.HashSet;

/**
 * A set of item ids the screens treat alike.
 */
public abstract class AbsItemsHub {

	protected final HashSet<Long> _items = new HashSet<Long>();

	/**
	 * The items added since the catalog was built; emptied once the initial data is in place.
	 */
	public static class NewItemsHub extends AbsItemsHub {

		private static NewItemsHub _instance;

		public static synchronized NewItemsHub getInstance() {
			if (_instance == null) {
				_instance = new NewItemsHub();
			}
			return _instance;
		}

		public synchronized void cleanNewItems() {
			_items.clear();
		}
	}
}
