// Stand-in for the billing wrapper's ProductType: in-app product or subscription.
package billingtypes;

public enum ProductType {
    INAPP,
    SUBS
}
