package com.weltadex.iap;

/**
 * Told by PurchaseHelper how a purchase went. The activity that owns the Paywall implements it.
 */
public interface PurchaseHandler {
    void validPurchaseFound();
    void purchaseSuccess();
    void purchaseFail();
    void userCancelledPurchase();
    void iabInitialized();
}
