/*
 * Lists four outcomes a purchase can end in: success, cancellation, refund and expired
 * subscription.
 */
package com.weltadex.iap;

public enum PurchaseState {
    PurchasedSuccessfully,
    Canceled,
    Refunded,
    SubscriptionExpired
}
