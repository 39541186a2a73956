/* Stand-in for the billing library's purchase summary (not the real billing service). */
package unnamed;

public class PurchaseInfo {
}
