// Stand-in for the billing wrapper's BillingResponse: the error a BillingManager reports.
package billingmodels;

import billingtypes.ErrorType;

public class BillingResponse {

    private final ErrorType errorType;
    private final String message;

    public BillingResponse(ErrorType errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return errorType + ": " + message;
    }
}
