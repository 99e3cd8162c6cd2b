// Stand-in for the billing wrapper's PurchaseInfo: a purchased product (only ever a test's simulated one).
package billingmodels;

public class PurchaseInfo {

    private final String productId;

    public PurchaseInfo(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
