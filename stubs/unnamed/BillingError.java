/* Stand-in for the billing library's error (not the real billing service). */
package unnamed;

public class BillingError {
	private final BillingResponse responseCode;

	public BillingError(BillingResponse responseCode) {
		this.responseCode = responseCode;
	}

	public BillingResponse getResponseCode() {
		return responseCode;
	}
}
