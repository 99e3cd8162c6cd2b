// Stand-in for the billing wrapper's BillingManager: no billing service, so the user stays unpaid.
// connect() and purchase() report BILLING_UNAVAILABLE through onBillingError; no product or purchase
// is ever reported, except once after a test calls simulatePurchaseForTest. The key is ignored.
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import billingmodels.BillingResponse;
import billingmodels.PurchaseInfo;
import billingtypes.ErrorType;

public class BillingManager {

    private static final String TAG = "BillingManager";

    /** Product the next purchase() reports as bought; set only by simulatePurchaseForTest. */
    private static volatile String simulatedPurchase;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean autoAcknowledge;
    private boolean logging;
    private BillingListener listener;

    public BillingManager(Context context, String key) {
    }

    /**
     * TEST ONLY: the next purchase(activity, productId) with this product id reports it as
     * purchased (onProductsPurchased, then onPurchaseAcknowledged when autoAcknowledge is on)
     * instead of an error. null clears it. The app never calls this.
     */
    public static void simulatePurchaseForTest(String productId) {
        simulatedPurchase = productId;
    }

    /** The ids are not kept: nothing is ever fetched for them. */
    public BillingManager setNonConsumableIds(List<String> ids) {
        return this;
    }

    public BillingManager autoAcknowledge() {
        autoAcknowledge = true;
        return this;
    }

    public BillingManager enableLogging() {
        logging = true;
        return this;
    }

    /** Reports, on the main looper, that the billing service is unavailable. */
    public BillingManager connect() {
        log("connect: no billing service");
        reportError("Billing service unavailable");
        return this;
    }

    public void setBillingEventListener(BillingListener listener) {
        this.listener = listener;
    }

    /** Reports, on the main looper, an error, or the simulated purchase a test asked for. */
    public void purchase(Activity activity, String productId) {
        if (productId != null && productId.equals(simulatedPurchase)) {
            simulatedPurchase = null;
            log("purchase: simulated purchase of " + productId);
            final PurchaseInfo purchase = new PurchaseInfo(productId);
            mainHandler.post(() -> {
                if (listener == null) return;
                listener.onProductsPurchased(Collections.singletonList(purchase));
                if (autoAcknowledge) listener.onPurchaseAcknowledged(purchase);
            });
            return;
        }
        log("purchase: no billing service for " + productId);
        reportError("Billing unavailable: " + productId + " cannot be bought");
    }

    private void reportError(String message) {
        final BillingResponse response = new BillingResponse(ErrorType.BILLING_UNAVAILABLE, message);
        mainHandler.post(() -> {
            if (listener != null) listener.onBillingError(this, response);
        });
    }

    private void log(String message) {
        if (logging) Log.d(TAG, message);
    }
}
