/*
 * Wraps a BillingProcessor for subscription purchases. It reports each new or already-owned
 * purchase to a server task, then tells the host activity through PurchaseHandler. The constructor
 * starts billing; once it is ready, owned purchases are loaded and the first auto-renewing
 * subscription is reported as a restore if the user's license is still free. New purchases arrive
 * through onProductPurchased and are reported the same way with restore set to false. The context
 * passed in must be an Activity that implements PurchaseHandler, since both casts require it.
 */
package com.weltadex.iap;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.ActProxyService;

import java.util.List;

public class PurchaseHelper implements BillingProcessor.IBillingHandler {

    private static final String TAG = "PurchaseHelper";

    Activity activity;
    PurchaseHandler handler;
    BillingProcessor bp;
    String s_productShortCode;
    boolean isPurchasePresent;
    boolean isRestoring;
    boolean isInitialized = false;

    public PurchaseHelper(Context context, String s_licenseKey, String productShortCode) {

        this.activity = (Activity) context;
        this.bp = BillingProcessor.newBillingProcessor(context, s_licenseKey, this);
        // isInitialized turns true only in onBillingInitialized.
        this.bp.initialize();
        this.handler = (PurchaseHandler) context;
        s_productShortCode = productShortCode;
    }

    /**
     * Marks the license as pending for the product, works out a client id, then fetches the
     * subscription's price to send along with the receipt token.
     */
    private void reportPurchase(String receipt, String product, String pack_name, String data, String sign, boolean restore) {
        Log.d(TAG, "reportPurchase, product:" + product);
        ActLicense.setPendingLicenseState(product);


        String s_UUID = ActAPI.getUserName();

        // Without a logged-in user name, the id is derived from the device's ANDROID_ID and the
        // product short code.
        if (s_UUID == null) {
            String android_id = Settings.Secure.getString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            s_UUID = ActProxyService.getCodecId(android_id, s_productShortCode);
        }

        final String cId = s_UUID;

        // The report task starts only when the price lookup answers, with currency and amount
        // taken from the first listed detail. If the lookup errors, nothing is reported.
        getSKUDetail(product, new BillingProcessor.ISkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(List<SkuDetails> skuDetails) {
                SkuDetails freeSku = skuDetails.get(0);
                String cur = freeSku.currency;
                String amt = String.valueOf(freeSku.priceValue);

                try {
                    ReportPurchaseTask reportPurchase = new ReportPurchaseTask(activity.getApplicationContext(), receipt, product, cur, amt, cId, pack_name);
                    reportPurchase.execute();
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
            }

            @Override
            public void onSkuDetailsError(String error) {
            }
        });
        // The handler is told at once, before the background price lookup and report finish. A
        // restore calls validPurchaseFound; otherwise purchaseSuccess is called.
        Log.d(TAG, String.valueOf(restore));
        if (restore) {
            Log.d(TAG, "calling purchase found");
            handler.validPurchaseFound();
        } else {
            Log.d(TAG,"Calling purchase success");
            handler.purchaseSuccess();
        }
        isRestoring = false;

    }

    public void getSKUDetail(String SKU, BillingProcessor.ISkuDetailsResponseListener ISkuDetailsResponseListener) {
        this.bp.getSubscriptionListingDetailsAsync(SKU, ISkuDetailsResponseListener);
    }

    public boolean isBillingInitialized() {
        return isInitialized;
    }

    public boolean isPurchasePresent() {
        return isPurchasePresent;
    }

    @Override
    public void onBillingError(final int errorCode, final Throwable error) {
        Log.d(TAG,"billing error called");
        Log.d(TAG,"error code: " + errorCode);

        // One specific error code is passed on as a user cancellation; any other code becomes
        // purchaseFail.
        if (errorCode == 10000000) {
            this.handler.userCancelledPurchase();
        } else if (this.handler != null) {
            this.handler.purchaseFail();
        }
    }

    @Override
    public void onBillingInitialized() {
        Log.d(TAG,"billing initialized");
        isInitialized = true;
        this.handler.iabInitialized();

        // Owned purchases are fetched only after billing is ready, and pending ones are checked
        // only when that fetch succeeds.
        bp.loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener() {
            @Override
            public void onPurchasesSuccess() {
                reportPendingPurchasesIfAny();
            }

            @Override
            public void onPurchasesError() {
            }
        });
    }

    /*
     * Call this from onDestroy() to clear any resources.
     */
    public void onDestroy() {
        if (bp != null)
            bp.release();
    }

    @Override
    public void onProductPurchased(String s, PurchaseInfo purchaseInfo) {
        try {
            Log.d(TAG, purchaseInfo.toString());
            // Only orders whose id contains "GPA." are reported; all others go to purchaseFail.
            // Any exception here, such as from missing purchase data, is logged and not rethrown.
            if (purchaseInfo.purchaseData.orderId.contains("GPA.")) {

                reportPurchase(purchaseInfo.purchaseData.purchaseToken, purchaseInfo.purchaseData.productId, this.activity.getPackageName(), "", "", false);

            } else {
                this.handler.purchaseFail();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.d(TAG,"history restored called");
    }

    /**
     * Scans owned subscriptions in listed order and acts only on the first auto-renewing one, then
     * stops; non-renewing entries are skipped. isPurchasePresent is set even when the license is
     * not free, but the report runs only for a free user.
     */
    public void reportPendingPurchasesIfAny() {
        Log.d(TAG, "Checking pending purchases");
        if (bp != null && bp.listOwnedSubscriptions().size() > 0) {

            for (String groupName : bp.listOwnedSubscriptions()) {

                PurchaseInfo purchaseInfo = this.bp.getSubscriptionPurchaseInfo(groupName);

                if (purchaseInfo != null && purchaseInfo.purchaseData != null && purchaseInfo.purchaseData.autoRenewing) {
                    this.isPurchasePresent = true;

                    if (UtilMethods.isFreeUser(ActAPI.getLicenseState())) {
                        Log.d(TAG, "found existing purchase");
                        reportPurchase(purchaseInfo.purchaseData.purchaseToken, purchaseInfo.purchaseData.productId, this.activity.getPackageName(), "", "", true);

                    }
                    break;
                }
            }
        }
    }

    /**
     * Starts the purchase flow; the result comes back through onProductPurchased or
     * onBillingError.
     */
    public boolean subscribe(String sku) {
        Log.d(TAG,"start subscription " + sku);
        return this.bp.subscribe(this.activity, sku);
    }
}
