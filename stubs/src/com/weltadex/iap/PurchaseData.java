/* Stand-in for the in-app billing library: the store's record of one purchase. */
package com.weltadex.iap;

public class PurchaseData {
    public String orderId;
    public String purchaseToken;
    public String productId;
    public boolean autoRenewing;
}
