// Stand-in for the billing wrapper's ProductInfo: a product offered for sale (the stand-in never offers one).
package billingmodels;

import com.android.billingclient.api.ProductDetails;

public class ProductInfo {

    private final ProductDetails productDetails;

    public ProductInfo(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    /** "inapp" or "subs", as Play Billing names the product types. */
    public String getProductType() {
        return productDetails.getProductType();
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }
}
