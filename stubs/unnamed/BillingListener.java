/* Stand-in for the billing library's listener (not the real billing service). */
package unnamed;

import java.util.List;

public interface BillingListener {
	void onBillingError(BillingConnector connector, BillingError error);

	void onProductsPurchased(List<Purchase> purchases);

	void onPurchaseAcknowledged(Purchase purchase);

	void onPurchaseConsumed(Purchase purchase);

	void onProductsFetched(List<ProductDetails> details);

	void onPurchasesRestored(PurchaseInfo info, List<Purchase> purchases, boolean areActive);
}
