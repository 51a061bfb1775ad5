// STAND-IN for the app store, whose purchase service can't be had here: the app asks it for the
// upgrade and it answers at once. Nothing can be bought through it, so every answer is "not paid".
package stub.store;

import android.app.Activity;

public class AppStore {
	public interface OnPurchaseListener {
		void onPurchaseResult(String productId, boolean paid);
	}

	/** Offers the product for sale; the listener hears whether it is paid. */
	public static void purchase(Activity activity, String productId, OnPurchaseListener listener) {
		listener.onPurchaseResult(productId, false);
	}
}
