/*
 * Stand-in for the in-app billing library: talks to a local store with no network. The store
 * sells subscriptions whose SKU ends in "days_7", "days_30" or "days_365" (weekly $2.99, monthly
 * $9.99, annual $49.99). It answers unpaid: nothing is owned, and subscribe() starts a purchase
 * that ends with onBillingError(3, billing unavailable). Only setPaidForTesting(true), from a
 * test, makes purchases complete. Results are posted to the main looper; the store's state is
 * static, per process.
 */
package com.weltadex.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillingProcessor {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private static final String CURRENCY = "USD";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static boolean paid;
    private static final Map<String, PurchaseInfo> ownedSubscriptions = new LinkedHashMap<>();

    private final IBillingHandler handler;
    private boolean initialized;
    private boolean released;

    public interface IBillingHandler {
        void onProductPurchased(String productId, PurchaseInfo details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    public interface ISkuDetailsResponseListener {
        void onSkuDetailsResponse(List<SkuDetails> products);

        void onSkuDetailsError(String error);
    }

    public interface IPurchasesResponseListener {
        void onPurchasesSuccess();

        void onPurchasesError();
    }

    private BillingProcessor(IBillingHandler handler) {
        this.handler = handler;
    }

    public static BillingProcessor newBillingProcessor(Context context, String licenseKey,
                                                       IBillingHandler handler) {
        // The context and licenseKey are ignored in this stub, whereas the library itself uses the
        // license key to verify purchase signatures.
        return new BillingProcessor(handler);
    }

    /**
     * For tests only: makes the store complete purchases (true) or answer unpaid again (false,
     * the default). Setting false also forgets every owned subscription.
     */
    public static void setPaidForTesting(boolean paidForTesting) {
        synchronized (ownedSubscriptions) {
            paid = paidForTesting;
            if (!paidForTesting) {
                ownedSubscriptions.clear();
            }
        }
    }

    public void initialize() {
        post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                initialized = true;
                if (handler != null) {
                    handler.onBillingInitialized();
                }
            }
        });
    }

    public void getSubscriptionListingDetailsAsync(String sku, ISkuDetailsResponseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!isConnected()) {
                    listener.onSkuDetailsError("Billing service is not connected");
                    return;
                }
                List<SkuDetails> listing = new ArrayList<>();
                SkuDetails details = findListing(sku);
                if (details != null) {
                    listing.add(details);
                }
                listener.onSkuDetailsResponse(listing);
            }
        });
    }

    public void loadOwnedPurchasesFromGoogleAsync(IPurchasesResponseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (isConnected()) {
                    listener.onPurchasesSuccess();
                } else {
                    listener.onPurchasesError();
                }
            }
        });
    }

    public List<String> listOwnedSubscriptions() {
        synchronized (ownedSubscriptions) {
            return new ArrayList<>(ownedSubscriptions.keySet());
        }
    }

    public PurchaseInfo getSubscriptionPurchaseInfo(String sku) {
        synchronized (ownedSubscriptions) {
            return ownedSubscriptions.get(sku);
        }
    }

    /**
     * Starts the purchase flow; returns false when it cannot start (not connected, no activity or
     * no SKU). The outcome arrives later through the IBillingHandler.
     */
    public boolean subscribe(Activity activity, String sku) {
        if (!isConnected() || activity == null || sku == null || sku.isEmpty()) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (released || handler == null) {
                    return;
                }
                if (findListing(sku) == null) {
                    handler.onBillingError(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                            new IllegalStateException("Item unavailable: " + sku));
                    return;
                }
                PurchaseInfo purchase;
                synchronized (ownedSubscriptions) {
                    if (!paid) {
                        purchase = null;
                    } else if (ownedSubscriptions.containsKey(sku)) {
                        handler.onBillingError(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED,
                                new IllegalStateException("Item already owned: " + sku));
                        return;
                    } else {
                        purchase = newPurchase(sku);
                        ownedSubscriptions.put(sku, purchase);
                    }
                }
                if (purchase == null) {
                    handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            new IllegalStateException("Billing unavailable"));
                } else {
                    handler.onProductPurchased(sku, purchase);
                }
            }
        });
        return true;
    }

    public void release() {
        released = true;
        initialized = false;
    }

    private boolean isConnected() {
        return initialized && !released;
    }

    /** The store's catalogue: the listing for a SKU, or null when the store does not sell it. */
    private static SkuDetails findListing(String sku) {
        if (sku == null) {
            return null;
        }
        double price;
        if (sku.endsWith("days_7")) {
            price = 2.99;
        } else if (sku.endsWith("days_30")) {
            price = 9.99;
        } else if (sku.endsWith("days_365")) {
            price = 49.99;
        } else {
            return null;
        }
        return new SkuDetails(sku, String.format(Locale.US, "$%.2f", price), CURRENCY, price);
    }

    private static PurchaseInfo newPurchase(String sku) {
        PurchaseData data = new PurchaseData();
        data.orderId = String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d",
                RANDOM.nextInt(10000), RANDOM.nextInt(10000), RANDOM.nextInt(10000),
                RANDOM.nextInt(100000));
        data.purchaseToken = randomToken();
        data.productId = sku;
        data.autoRenewing = true;
        return new PurchaseInfo(data);
    }

    private static String randomToken() {
        String alphabet = "abcdefghijklmnopqrstuvwxyz";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 48; i++) {
            if (i > 0 && i % 12 == 0) {
                token.append('.');
            }
            token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return token.toString();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
