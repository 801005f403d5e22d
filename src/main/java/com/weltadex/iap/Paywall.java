/*
 * Runs a bottom-sheet paywall inside the host activity. showPaywall and showAnimatedPaywall fill
 * in the title, description and image or animation, store the plan id, ask the purchase helper for
 * that subscription's price in the background and expand the sheet. The price response writes the
 * plan banner and the trial texts, and sets the flag the buy button checks to choose between a
 * plan purchase and the no-plan path. Button presses, the trial switch and closing are passed to
 * the activity, which must implement PaywallHandler and, for the helper, PurchaseHandler. Closing
 * collapses the sheet and sets the trial switch back to checked.
 */
package com.weltadex.iap;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltadex.common.util.UtilMethods;
import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

public class Paywall implements PurchaseHandler {

    private static final String TAG = "ActPaywall";

    private Activity mainActivity;
    private LinearLayout paywallSheet;
    private BottomSheetBehavior paywallSheetBehavior;

    private TextView paywallTitle;
    private TextView paywallDescription;
    private TextView paywallPlan;
    private Button paywallButton;
    private CheckBox paywallSwitch;
    private TextView paywallTrialHeader;
    private TextView paywallTrialDescription;

    private ImageView closeButton;
    /**
     * Subscription id of the plan on show. The buy button reads it, and the trial switch uses it
     * to fetch the price again, so a show method must have set it before either is used.
     */
    private String planID;

    PaywallHandler handler;
    PurchaseHelper iapHelper;

    /**
     * Set only by the price response in setPlanText: true when details came back with a non-null
     * first entry, false otherwise. It stays false until the first response arrives.
     */
    boolean isIAPInitialized;

    private String packageName;

    public Paywall(final Activity parentActivity, int paywallResId, String s_licenseKey) {
        mainActivity = parentActivity;
        packageName = parentActivity.getPackageName();
        handler = (PaywallHandler) parentActivity;
        // The product short code is looked up as a string resource by name in the app's package
        // and passed to the billing helper.
        String productShortCode = mainActivity.getString(UtilMethods.getStringId(parentActivity, "product_short_code", packageName));
        // The helper casts this same activity to PurchaseHandler, so billing callbacks go to the
        // activity, not to this Paywall.
        iapHelper = new PurchaseHelper(parentActivity, s_licenseKey, productShortCode);
        paywallSheet = parentActivity.findViewById(paywallResId);
        paywallSheetBehavior = BottomSheetBehavior.from(paywallSheet);

        paywallTitle = parentActivity.findViewById(UtilMethods.getResId(parentActivity, "paywall_title", packageName));
        paywallDescription = parentActivity.findViewById(UtilMethods.getResId(parentActivity, "paywall_description", packageName));
        paywallPlan = parentActivity.findViewById(UtilMethods.getResId(parentActivity, "paywall_plan", packageName));
        paywallButton = parentActivity.findViewById(UtilMethods.getResId(parentActivity, "paywall_btn", packageName));
        // The three free-trial views are optional in the layout. When the switch is absent,
        // paywallSwitch is null and the trial steps below are skipped.
        try {
            paywallSwitch = parentActivity.findViewById(UtilMethods.getResId(parentActivity, "freetrial_switch", packageName));
            paywallTrialHeader = parentActivity.findViewById(UtilMethods.getResId(parentActivity, "freetrial_header", packageName));
            paywallTrialDescription = parentActivity.findViewById(UtilMethods.getResId(parentActivity, "freetrial_text", packageName));
        } catch (Exception err) {

        }
        closeButton = parentActivity.findViewById(UtilMethods.getResId(parentActivity, "close_btn", packageName));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePaywall();
            }
        });

        paywallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before a price response has arrived, or when it came back empty, a press takes
                // the no-plan path. Otherwise the stored plan id is mapped to a plan number for
                // the purchase.
                if (!isIAPInitialized) {
                    handler.doPaywallNoPlan();
                } else {
                    int plan = UtilMethods.getWhichPlan(planID);
                    handler.doPaywallPurchase(plan);
                }
                // The sheet closes after either path, which also resets the trial switch.
                closePaywall();
            }
        });

        if (paywallSwitch != null) {
            paywallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The handler gets the inverse of the checked state: checking the box calls
                    // doToggleFreeTrial(false). The price is then fetched again so the banner
                    // matches the new state.
                    handler.doToggleFreeTrial(!b);
                    setPlanText(planID);
                }
            });
        }

    }

    private String returnText(String resName) {
        return mainActivity.getString(UtilMethods.getStringId(mainActivity, resName, packageName));
    }

    /**
     * Fetches the subscription listing in the background and fills the plan banner from the first
     * returned detail. On the error callback nothing changes, so the banner and isIAPInitialized
     * keep their previous values.
     */
    private void setPlanText(String SKU) {
        Log.d(TAG, "SKU: " + SKU);
        if (iapHelper != null) {
            iapHelper.getSKUDetail(SKU, new BillingProcessor.ISkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(List<SkuDetails> skuDetails) {
                    // Fallback banner, kept when no detail is returned.
                    String bannerTxt = "Go Premium Now!";
                    if (skuDetails.size() > 0) {
                        SkuDetails item = skuDetails.get(0);
                        if (item != null) {
                            // With no switch in the layout, the trial wording is always used. The
                            // else branch is reached only when the switch exists but is unchecked.
                            if(paywallSwitch == null || paywallSwitch.isChecked()) {
                                // Example: with a priceText of "$4.99" the banner reads "7 Days
                                // Free, then $4.99 / " followed by the duration text
                                // getPlanDuration gives for this SKU.
                                bannerTxt = "7 Days Free, then " + item.priceText + " / " + UtilMethods.getPlanDuration(SKU);
                                if(paywallSwitch != null) {
                                    paywallTrialHeader.setText(returnText("paywall_trialtext_header_on"));
                                    paywallTrialDescription.setVisibility(View.GONE);
                                }
                            } else {
                                bannerTxt = item.priceText + " / " + UtilMethods.getPlanDuration(SKU);
                                paywallTrialHeader.setText(returnText("paywall_trialtext_header"));
                                paywallTrialDescription.setVisibility(View.VISIBLE);
                            }
                            isIAPInitialized = true;
                        } else {
                            isIAPInitialized = false;
                        }
                    } else {
                        isIAPInitialized = false;
                    }
                    paywallPlan.setText(bannerTxt);
                }

                @Override
                public void onSkuDetailsError(String error) {
                }
            });
        }

    }

    public PurchaseHelper getPurchaseHelper() {
        return iapHelper;
    }

    /**
     * Collapses rather than hides the sheet. isPaywallShowing then reports false, because it
     * checks only for the expanded state.
     */
    public void closePaywall() {
        paywallSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // The switch goes back to the free trial, as the handler does below.
        if (paywallSwitch != null) {
            // If the switch was unchecked, setChecked fires the listener, which also calls
            // doToggleFreeTrial(false) and fetches the price again, so the handler can get that
            // call twice.
            paywallSwitch.setChecked(true);
        }
        handler.doToggleFreeTrial(false);
    }

    public boolean isPaywallShowing() {
        return paywallSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /**
     * The animation view is looked up by resource name for each of the three calls. The running
     * animation is cancelled before the new file is set and played.
     */
    public void showAnimatedPaywall(String title, String description, String animatedFileName, String plan) {
        paywallTitle.setText(title);
        paywallDescription.setText(description);

        ((LottieAnimationView) mainActivity.findViewById(UtilMethods.getResId(mainActivity, "paywall_animation", packageName))).cancelAnimation();
        ((LottieAnimationView) mainActivity.findViewById(UtilMethods.getResId(mainActivity, "paywall_animation", packageName))).setAnimation(animatedFileName);
        ((LottieAnimationView) mainActivity.findViewById(UtilMethods.getResId(mainActivity, "paywall_animation", packageName))).playAnimation();

        // The plan id is stored before the price request, so the button and the switch act on this
        // plan. The sheet expands at once, while the price is still loading.
        this.planID = plan;
        setPlanText(plan);

        paywallSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Works like the animated version but shows a static drawable in the paywall image view.
     */
    public void showPaywall(String title, String description, int photoRes, String plan){
        paywallTitle.setText(title);
        paywallDescription.setText(description);
        ((ImageView) mainActivity.findViewById(UtilMethods.getResId(mainActivity, "paywall_img", packageName))).setImageResource(photoRes);

        this.planID = plan;
        setPlanText(plan);

        paywallSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * These purchase callbacks do nothing here, since the billing helper reports to the activity
     * instead.
     */
    @Override
    public void validPurchaseFound() {

    }

    @Override
    public void purchaseSuccess() {

    }

    @Override
    public void purchaseFail() {

    }

    @Override
    public void userCancelledPurchase() {

    }

    @Override
    public void iabInitialized() {

    }
}
