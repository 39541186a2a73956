/* Stand-in for the billing library's product details (not the real billing service). */
package unnamed;

public class ProductDetails {
	private final String sku;

	public ProductDetails(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
