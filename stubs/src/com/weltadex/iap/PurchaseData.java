/* Stand-in for the in-app billing library: the store's record of one purchase. */
package com.weltadex.iap;

import java.util.Date;

public class PurchaseData {
    public String orderId;
    public String purchaseToken;
    public String productId;
    public boolean autoRenewing;
    public Date purchaseTime;

    @Override
    public String toString() {
        return "PurchaseData{orderId=" + orderId + ", productId=" + productId
                + ", purchaseTime=" + purchaseTime + ", autoRenewing=" + autoRenewing
                + ", purchaseToken=" + purchaseToken + "}";
    }
}
