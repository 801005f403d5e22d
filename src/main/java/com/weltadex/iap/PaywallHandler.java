/*
 * Callbacks the host activity implements for the paywall's purchase, no-plan and free-trial toggle
 * actions.
 */
package com.weltadex.iap;

public interface PaywallHandler {
    void doPaywallPurchase(int planRes);
    void doPaywallNoPlan();
    void doToggleFreeTrial(boolean on);
}
