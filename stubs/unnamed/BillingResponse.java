/* Stand-in for the billing library's response codes (not the real billing service). */
package unnamed;

public enum BillingResponse {
	BILLING_UNAVAILABLE, ITEM_ALREADY_OWNED
}
