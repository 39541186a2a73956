/* Stand-in for the billing library's purchase (not the real billing service). */
package unnamed;

public class Purchase {
	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
