/*
 * Stand-in for the app store's billing library (not the real billing service): it connects at
 * once, finds no purchase, and answers every purchase request as unpaid. Answers are posted to
 * the main thread, as the store's are.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingConnector {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<String> skus = new ArrayList<String>();
	private BillingListener listener;

	public BillingConnector(Context context, String licenseKey) {
	}

	public BillingConnector setVerifier(Object verifier) {
		return this;
	}

	public BillingConnector setSkus(List<String> skus) {
		if (skus != null) {
			this.skus.addAll(skus);
		}
		return this;
	}

	public BillingConnector setSubscriptionSkus(List<String> skus) {
		return this;
	}

	public BillingConnector enableAutoRefresh() {
		return this;
	}

	public BillingConnector enablePendingPurchases() {
		return this;
	}

	public BillingConnector enableAutoAcknowledge() {
		return this;
	}

	/** Connects, then reports the products and the purchases found: none. */
	public BillingConnector build() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				List<ProductDetails> details = new ArrayList<ProductDetails>();
				for (String sku : skus) {
					details.add(new ProductDetails(sku));
				}
				listener.onProductsFetched(details);
				listener.onPurchasesRestored(new PurchaseInfo(), new ArrayList<Purchase>(), false);
			}
		});
		return this;
	}

	public void setListener(BillingListener listener) {
		this.listener = listener;
	}

	/** No payment can be made here: the request is answered as not paid. */
	public void purchase(Activity activity, final String sku) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onBillingError(BillingConnector.this, new BillingError(BillingResponse.BILLING_UNAVAILABLE));
				}
			}
		});
	}
}
