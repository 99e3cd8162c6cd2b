// Stand-in for the billing wrapper's BillingListener: the callbacks BillingManager reports to.
package billing;

import java.util.List;

import billingmodels.BillingResponse;
import billingmodels.ProductInfo;
import billingmodels.PurchaseInfo;
import billingtypes.ProductType;

public interface BillingListener {

    void onBillingError(BillingManager base, BillingResponse result);

    void onPurchasedProductsFetched(ProductType productType, List<PurchaseInfo> purchases);

    void onProductsPurchased(List<PurchaseInfo> purchases);

    void onProductsFetched(List<ProductInfo> products);

    void onPurchaseConsumed(PurchaseInfo purchase);

    void onPurchaseAcknowledged(PurchaseInfo purchase);
}
