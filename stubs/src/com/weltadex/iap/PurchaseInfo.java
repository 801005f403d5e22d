/* Stand-in for the in-app billing library: a purchase as returned by the store. */
package com.weltadex.iap;

public class PurchaseInfo {
    public final PurchaseData purchaseData;

    public PurchaseInfo(PurchaseData purchaseData) {
        this.purchaseData = purchaseData;
    }
}
