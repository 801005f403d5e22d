/*
 * Chooses ad vendors for interstitial and rewarded ads from AppConfig values, then loads and shows
 * ads through the IronSource, Appodeal and Google Mobile Ads SDKs. init builds the single
 * instance. The constructor starts SDK initialization for the configured vendors, and init then
 * requests ads of both types. Callers register Runnables for loaded, opened, clicked and closed
 * events, which the SDK listeners post 100 ms after each event. showAd with VENDOR_ANY rotates
 * through the vendor list so that repeated shows spread across vendors. When no ad is ready,
 * RetryAdRunnable retries every 5 seconds and can finish with loadAndDisplayAd, which staggers
 * vendor loads and shows the first ad that loads.
 */
package com.weltadex.common.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.weltadex.analytics.ActAnalytics;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.AppConfig;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.initializing.ApdInitializationCallback;
import com.appodeal.ads.initializing.ApdInitializationError;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * SDK initialization flags, the rotation list and the retry handler are static. Loading flags and
 * event callbacks belong to the instance. init creates at most one instance.
 */
public class AdNetworkManager {
    private static final String TAG = "AdNetworkManager";
    /**
     * "any" is not put into either map, so getAdVendorFromName("any") returns null, and
     * getNameForAdVendor(VENDOR_ANY) also returns null.
     */
    private static final String NAME_ANY = "any";
    private static final String NAME_ADMOB = "admob";
    /**
     * HashMap lookups are case-sensitive, so config lists must spell this name exactly as "FB",
     * while the other names are lowercase.
     */
    private static final String NAME_FB = "FB";
    private static final String NAME_MOPUB = "mopub";
    private static final String NAME_ADINCUBE = "adincube";
    private static final String NAME_TAPDAQ = "tapdaq";
    private static final String NAME_HYPRMX = "hyprmx";
    private static final String NAME_IRONSRC = "ironsrc";
    private static final String NAME_APPODEAL = "appodeal";
    /**
     * Vendors are converted to and from their config names through the two maps filled in the
     * constructor. VENDOR_ANY has no name and means "pick from the configured list" in showAd and
     * isAdReady.
     */
    enum AdVentor_t {
        VENDOR_ANY,
        VENDOR_ADMOB,
        VENDOR_FB,
        VENDOR_MOPUB,
        VENDOR_ADINCUBE,
        VENDOR_TAPDAQ,
        VENDOR_HYPRMX,
        VENDOR_IRONSRC,
        VENDOR_APPODEAL
    }

    public enum AdType {
        INTERSTITIAL,
        REWARDED,
    }

    /**
     * Stays null until init runs with a non-null helper, so getInstance can return null.
     */
    private static AdNetworkManager staticInstanceAdNetworkManager = null;
    /**
     * Starts as REWARDED. Every interstitial close listener sets it to INTERSTITIAL before posting
     * the closed callback.
     */
    private static AdType lastAdType = AdType.REWARDED;
    /**
     * Holds the vendors already shown in the current rotation. showAd clears it once its size
     * equals the vendor list length, or when a rotation finds nothing ready after skipping used
     * vendors.
     */
    private static ArrayList<AdVentor_t> lastAdVendors = new ArrayList<>();
    /**
     * The no-argument Handler binds to the Looper of the thread that loads this class, so that
     * thread must have a Looper. RetryAdRunnable posts are run there.
     */
    private static Handler retryAdHandler = new Handler();
    /**
     * Holds the interstitial vendor list as it was at construction. It decides which SDKs
     * initAdNetworks starts.
     */
    private static ArrayList<AdVentor_t> initAdVendorsList;
    /**
     * Set before a load request and cleared by the SDK's loaded or failed listener, so
     * loadVendorAd does not send a second request while one is pending.
     */
    private boolean isAppodealLoading;
    private boolean isIronsrcLoading;
    /**
     * isIronsourceInitialized is set right after IronSource.init returns. The Appodeal and Admob
     * flags are set only inside their completion callbacks.
     */
    private static boolean isAppodealInitialized;
    private static boolean isIronsourceInitialized;
    private static boolean isAdmobInitialized;
    /**
     * Set when initialization starts so initAdNetworks does not start it twice. Only the Admob
     * flag is cleared again, in its completion callback.
     */
    private static boolean isInitializingAppodeal;
    private static boolean isInitializingIronsource;
    private static boolean isInitializingAdmob;
    private HashMap<String, AdVentor_t> vendorNameToAdVentorMap = null;
    private EnumMap<AdVentor_t, String> adVendorToNameMap = null;
    private InterstitialAd mAdmobInterstitialAd = null;
    private RewardedAd mAdmobRewardedVideoAd = null;
    /**
     * Read once in the constructor and checked with String.contains, so a name counts as disabled
     * if it appears anywhere in the string. For example, "admob,ironsrc" disables both "admob" and
     * "ironsrc".
     */
    private static String disabledAdNetworks;
    private static SharedPreferences adManagerSharedPref;
    public static final String AD_MGR_PREFS = "admanager";
    private static final String PREF_DISABLED_AD_NETWORKS = "disabled_ad_networks";

    private String admobRewardedAdUnitId = null;
    /**
     * True from a doOnPostAdmobInit request until its load callback fires. While it is true,
     * isAdReady reports Admob interstitials as not ready and loadVendorAd skips Admob.
     */
    private boolean isAdmobAdLoading = false;
    private boolean isFBAdLoading = false;
    private boolean isMopubLoading = false;
    private boolean isHyprMxLoading = false;
    private boolean isHyprMxInit = false;
    /**
     * Static. onAdOpened and the debug-mode toast set it true, and onAdClosed sets it false.
     * RetryAdRunnable stops retrying once it is true.
     */
    private static boolean isShowingAd;

    /**
     * SDK listeners post these with new Handler().postDelayed(..., 100). The loaded callbacks also
     * mark "still waiting for an ad" for the staggered loads in loadAndDisplayAd.
     */
    private Runnable onInterstitialAdLoadedCallback = null;
    private Runnable onInterstitialAdOpenedCallback = null;
    private Runnable onInterstitialAdClickedCallback = null;
    private Runnable onInterstitialAdClosedCallback = null;
    private Runnable onRewardedAdLoadedCallback = null;
    private Runnable onRewardedAdOpenedCallback = null;
    private Runnable onRewardedAdClickedCallback = null;
    private Runnable onRewardedAdCompletedCallback = null;
    private Runnable onRewardedAdClosedCallback = null;
    /**
     * Holds the staggered vendor-load runnables of loadAndDisplayAd, so they can be cancelled
     * together once an ad has loaded.
     */
    private Handler loadAndDisplayAdHandler = null;

    private static IAppHelper appHelper = null;
    private static final String HYPRMX_TAG = "HyprMX Ad";
    private static boolean isAdincubeInitialized;

    /**
     * Replaces a configured primary vendor that is disabled. getFallbackAdVendor also uses it as
     * the fallback when the fallback equals the primary.
     */
    private static AdVentor_t defaultPrimaryAdVendor = AdVentor_t.VENDOR_ADINCUBE;


    /**
     * The order matters. appHelper must be stored before the prefs lookup needs its context. The
     * disabled list and both maps must be filled before initAdNetworks, because vendor selection
     * checks disabledAdNetworks and resolves names through the maps.
     */
    private AdNetworkManager(IAppHelper appHelperRuntime) {
        appHelper = appHelperRuntime;
        adManagerSharedPref = appHelper.getAppContext().getSharedPreferences(AD_MGR_PREFS, Context.MODE_PRIVATE);
        disabledAdNetworks = adManagerSharedPref.getString(PREF_DISABLED_AD_NETWORKS, "");

        vendorNameToAdVentorMap = new HashMap<>();
        vendorNameToAdVentorMap.put(NAME_ADMOB, AdVentor_t.VENDOR_ADMOB);
        vendorNameToAdVentorMap.put(NAME_FB, AdVentor_t.VENDOR_FB);
        vendorNameToAdVentorMap.put(NAME_MOPUB, AdVentor_t.VENDOR_MOPUB);
        vendorNameToAdVentorMap.put(NAME_ADINCUBE, AdVentor_t.VENDOR_ADINCUBE);
        vendorNameToAdVentorMap.put(NAME_TAPDAQ, AdVentor_t.VENDOR_TAPDAQ);
        vendorNameToAdVentorMap.put(NAME_HYPRMX, AdVentor_t.VENDOR_HYPRMX);
        vendorNameToAdVentorMap.put(NAME_IRONSRC, AdVentor_t.VENDOR_IRONSRC);
        vendorNameToAdVentorMap.put(NAME_APPODEAL, AdVentor_t.VENDOR_APPODEAL);

        adVendorToNameMap = new EnumMap<>(AdVentor_t.class);
        adVendorToNameMap.put(AdVentor_t.VENDOR_ADMOB, NAME_ADMOB);
        adVendorToNameMap.put(AdVentor_t.VENDOR_FB, NAME_FB);
        adVendorToNameMap.put(AdVentor_t.VENDOR_MOPUB, NAME_MOPUB);
        adVendorToNameMap.put(AdVentor_t.VENDOR_ADINCUBE, NAME_ADINCUBE);
        adVendorToNameMap.put(AdVentor_t.VENDOR_TAPDAQ, NAME_TAPDAQ);
        adVendorToNameMap.put(AdVentor_t.VENDOR_HYPRMX, NAME_HYPRMX);
        adVendorToNameMap.put(AdVentor_t.VENDOR_IRONSRC, NAME_IRONSRC);
        adVendorToNameMap.put(AdVentor_t.VENDOR_APPODEAL, NAME_APPODEAL);

        Log.d(TAG, "Created AdNetworkManager object");

        initAdNetworks();
    }

    private void initAdNetworks() {
        Log.i(TAG, "Initializing ad networks");

        // Only the interstitial list is consulted, so a vendor named only in the rewarded config
        // is not initialized here.
        AdVentor_t[] adVendorsList = getCurrentAdVendorsForAdType(AdType.INTERSTITIAL);

        initAdVendorsList = new ArrayList<>();
        Collections.addAll(initAdVendorsList, adVendorsList);
        Log.d(TAG, "AdVendorsList: " + initAdVendorsList.toString());

        if (initAdVendorsList.contains(AdVentor_t.VENDOR_APPODEAL) && !isAppodealInitialized && !isInitializingAppodeal) {
            Log.d(TAG, "Found appodeal, calling init");
            initAppodeal();
        }

        if (initAdVendorsList.contains(AdVentor_t.VENDOR_IRONSRC) && !isIronsourceInitialized && !isInitializingIronsource) {
            Log.d(TAG, "Found ironsource, calling init");
            initIronsource();
        }

        // Admob is initialized whatever the list holds. getFallbackAdVendor uses it as the default
        // fallback.
        if (!isAdmobInitialized && !isInitializingAdmob) {
            Log.d(TAG,"Calling init admob");
            initAdmob();
        }

    }


    /**
     * Registers the listener before IronSource.init, so events from the first load requested below
     * reach it. There is no completion callback, so the initialized flag is set as soon as init
     * returns.
     */
    private void initIronsource() {
        isInitializingIronsource = true;

        InterstitialListener ironSourceAdListener = new InterstitialListener() {
            @Override
            public void onInterstitialAdClicked() {
                Log.d(TAG, "Ironsource interstitial clicked");

                if (onInterstitialAdClickedCallback != null) {
                    // The no-argument Handler binds to the calling thread's Looper. The callback
                    // runs 100 ms later on that thread, outside the SDK listener call.
                    new Handler().postDelayed(onInterstitialAdClickedCallback, 100);
                }
            }

            @Override
            public void onInterstitialAdClosed() {
                Log.d(TAG, "Ironsource interstitial closed");
                // Prime the last ad type
                setLastAdType(AdType.INTERSTITIAL);

                ActAnalytics.reportEvent("Ad_InterstitialCompleted_IRONSRC", "Ads", "Ads");

                if (onInterstitialAdClosedCallback != null) {
                    new Handler().postDelayed(onInterstitialAdClosedCallback, 100);
                }
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError tmpIronError) {
                Log.e(TAG, "Error loading ironsource : " + tmpIronError.getErrorMessage());
                ActAnalytics.reportEvent("Ad_LoadInterstitialFailed_IRONSRC", "Ads", "Ads");
                // Clearing the flag lets the next loadVendorAd call issue a fresh
                // IronSource.loadInterstitial.
                isIronsrcLoading = false;
            }

            @Override
            public void onInterstitialAdOpened() {
                Log.d(TAG, "Ironsource interstitial opened");

                ActAnalytics.reportEvent("Ad_InterstitialDisplayed_IRONSRC", "Ads", "Ads");
            }

            @Override
            public void onInterstitialAdReady() {
                Log.d(TAG, "Ironsource interstitial ready");
                isIronsrcLoading = false;

                ActAnalytics.reportEvent("Ad_LoadInterstitialSucceeded_IRONSRC", "Ads", "Ads");

                // When loadAndDisplayAd is waiting, this callback is its Runnable, which shows the
                // ad and cancels the remaining staged loads.
                if (onInterstitialAdLoadedCallback != null) {
                    new Handler().postDelayed(onInterstitialAdLoadedCallback, 100);
                }
            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError tmpIronError) {
                Log.e(TAG, "Error showing ironsource : " + tmpIronError.getErrorMessage());
            }

            @Override
            public void onInterstitialAdShowSucceeded() {
                Log.d(TAG, "Ironsource interstitial show succeeded");

                if (onInterstitialAdOpenedCallback != null) {
                    new Handler().postDelayed(onInterstitialAdOpenedCallback, 100);
                }
            }
        };

        IronSource.setInterstitialListener(ironSourceAdListener);
        IronSource.init(appHelper.getCurrentActivity(), getIronsourceAppKey());
        isIronsourceInitialized = true;
        IntegrationHelper.validateIntegration(appHelper.getCurrentActivity());
        IronSource.loadInterstitial();

    }

    /**
     * Appodeal is initialized for the INTERSTITIAL type only. The callbacks are registered right
     * after the initialize call.
     */
    private void initAppodeal() {
        isInitializingAppodeal = true;

        Appodeal.initialize(appHelper.getCurrentActivity(), getAppodealAppKey(), Appodeal.INTERSTITIAL, new ApdInitializationCallback() {
            @Override
            public void onInitializationFinished(List<ApdInitializationError> errors) {
                // The errors list is not examined, so the flag becomes true even when
                // initialization reports errors.
                isAppodealInitialized = true;

            }
        });

        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
            @Override
            public void onInterstitialClicked() {
                Log.d(TAG, "Appodeal interstitial clicked");

                if (onInterstitialAdClickedCallback != null) {
                    new Handler().postDelayed(onInterstitialAdClickedCallback, 100);
                }
            }

            @Override
            public void onInterstitialClosed() {
                Log.d(TAG, "Appodeal interstitial closed");
                // Prime the last ad type
                setLastAdType(AdType.INTERSTITIAL);

                ActAnalytics.reportEvent("Ad_InterstitialCompleted_APPODEAL", "Ads", "Ads");

                if (onInterstitialAdClosedCallback != null) {
                    new Handler().postDelayed(onInterstitialAdClosedCallback, 100);
                }
            }

            @Override
            public void onInterstitialExpired() {
                Log.d(TAG, "Appodeal intersitial expired");
            }

            @Override
            public void onInterstitialFailedToLoad() {
                Log.d(TAG, "Appodeal failed to load");
                ActAnalytics.reportEvent("Ad_LoadInterstitialFailed_APPODEAL", "Ads", "Ads");
                isAppodealLoading = false;
            }

            @Override
            public void onInterstitialLoaded(boolean isPrecache) {
                Log.d(TAG, "Appodeal interstitial loaded");
                // Clearing the flag lets loadVendorAd consider Appodeal again. Readiness itself is
                // read from Appodeal.isLoaded.
                isAppodealLoading = false;

                if (onInterstitialAdLoadedCallback != null) {
                    new Handler().postDelayed(onInterstitialAdLoadedCallback, 100);
                }
            }

            @Override
            public void onInterstitialShowFailed() {
                Log.d(TAG, "Appodeal show failed");
            }

            @Override
            public void onInterstitialShown() {
                Log.d(TAG, "Appodeal interstitial shown");
                ActAnalytics.reportEvent("Ad_InterstitialDisplayed_APPODEAL", "Ads", "Ads");
            }
        });

    }

    private void initAdincube() {
    }

    /**
     * Does nothing when appHelper is null. Otherwise it marks initialization as started, and the
     * completion listener later flips the flags and requests the first interstitial.
     */
    private void initAdmob() {
        Log.d(TAG,"Initializing Admob");
        if (appHelper != null) {
            isInitializingAdmob = true;
            MobileAds.initialize(appHelper.getAppContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    // Logs each mediation adapter's description, latency and state as reported by
                    // the SDK.
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                    for (String adapterClass : statusMap.keySet()) {
                        AdapterStatus status = statusMap.get(adapterClass);
                        Log.d(TAG, String.format(
                                "Adapter name: %s, Description: %s, Latency: %d, State: %s",
                                adapterClass, status.getDescription(), status.getLatency(),
                                status.getInitializationState()));
                    }

                    isInitializingAdmob = false;
                    isAdmobInitialized = true;
                    Log.d(TAG,"admob init complete");
                    // The first Admob interstitial is requested only after MobileAds
                    // initialization completes.
                    doOnPostAdmobInit();
                }
            });
        }
    }

    /**
     * Builds a fresh AdRequest for each call and loads the interstitial unit from
     * getAdMobAdUnitId. loadVendorAd also calls this method to reload Admob after an ad has been
     * used.
     */
    private void doOnPostAdmobInit() {
        AdRequest adRequest = new AdRequest.Builder().build();
        isAdmobAdLoading = true;

        InterstitialAd.load(appHelper.getCurrentActivity(), getAdMobAdUnitId(AdType.INTERSTITIAL), adRequest, new InterstitialAdLoadCallback(){
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // Clearing the ad keeps isAdReady false for Admob until a later load succeeds.
                mAdmobInterstitialAd = null;
                Log.e(TAG, "Admob interstitial Failed to load. Error code:" + loadAdError.getCode());
                ActAnalytics.reportEvent("Ad_LoadInterstitialFailed_ADMOB", "Ads", "Ads");
                isAdmobAdLoading = false;
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                isAdmobAdLoading = false;
                // The ad is stored and its full-screen callbacks are attached before the loaded
                // callback is posted, so a show triggered by that callback finds a ready ad with
                // listeners in place.
                if (interstitialAd != null) {
                    mAdmobInterstitialAd = interstitialAd;
                    setAdmobInterstitialCallbacks();
                    if (onInterstitialAdLoadedCallback != null) {
                        new Handler().postDelayed(onInterstitialAdLoadedCallback, 100);
                    }
                }
            }
        });
    }

    /**
     * Requires mAdmobInterstitialAd to be non-null. It is called only from onAdLoaded after the
     * field is assigned.
     */
    private void setAdmobInterstitialCallbacks() {
        mAdmobInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                Log.d(TAG, "Admob interstitial dismissed");
                // Prime the last ad type
                setLastAdType(AdType.INTERSTITIAL);

                ActAnalytics.reportEvent("Ad_InterstitialCompleted_ADMOB", "Ads", "Ads");

                if (onInterstitialAdClosedCallback != null) {
                    new Handler().postDelayed(onInterstitialAdClosedCallback, 100);
                }
                // Each loaded interstitial is shown once. After the field is cleared,
                // isAdReady(VENDOR_ADMOB) is false until loadVendorAd triggers doOnPostAdmobInit
                // again.
                mAdmobInterstitialAd = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                Log.e(TAG, "Admob interstitial Failed to load. Error code:" + adError.getCode());
                ActAnalytics.reportEvent("Ad_LoadInterstitialFailed_ADMOB", "Ads", "Ads");
                mAdmobInterstitialAd = null;
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                // Reads the response info before the field is cleared a few lines below.
                Log.d(TAG, "AdMob Ad Impression: " + mAdmobInterstitialAd.getResponseInfo().toString());

                if (onInterstitialAdOpenedCallback != null) {
                    new Handler().postDelayed(onInterstitialAdOpenedCallback, 100);
                }
                // Cleared as soon as the ad is on screen, so rotation and readiness checks stop
                // offering this Admob ad while it is shown.
                mAdmobInterstitialAd = null;
            }
        });
    }

    /**
     * The ad width is converted from pixels to density-independent units and truncated. For
     * example, 1080 px at density 2.625 gives 411.43, which becomes 411.
     */
    public static AdSize getAdSize(Activity activity) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Returns null for names that are not in the map, including "any" and case mismatches. The
     * vendor-list builders add such nulls, and loadVendorAd and isAdReady treat them as not
     * loadable and not ready.
     */
    public AdVentor_t getAdVendorFromName(String name) {
        return vendorNameToAdVentorMap.get(name);
    }

    public String getNameForAdVendor(AdVentor_t adVendor) {
        return adVendorToNameMap.get(adVendor);
    }

    static AdType getLastAdType() {
        return lastAdType;
    }

    static void setLastAdType(AdType adType) {
        lastAdType = adType;
    }

    /**
     * Precedence is the override name (only when the override is enabled and the name is
     * non-null), then primary_ad_vendor, then null. For example, with the override enabled,
     * override name "ironsrc" and a disabled string containing "ironsrc", the result is
     * VENDOR_ADINCUBE. When no name is found, HashMap.get(null) gives null.
     */
    private AdVentor_t getPrimaryAdVendor() {
        String primaryAdVendorName = null;

        // If override is enabled
        if (AppConfig.getInt("enable_primary_vendor_override", 0) == 1) {
            // Load it from override config
            primaryAdVendorName = AppConfig.getString("override_primary_vendor", null);
        }

        // If there's no override
        if (primaryAdVendorName == null) {
            // Use the non-override string
            if (AppConfig.getString("primary_ad_vendor", null) != null) {
                // Reads the same key a second time to take its value, which the check above has
                // shown to be non-null.
                primaryAdVendorName = AppConfig.getString("primary_ad_vendor", null);
            }
        }

        // A disabled network is replaced by the default primary vendor
        if (primaryAdVendorName != null && disabledAdNetworks.contains(primaryAdVendorName)) {
            return defaultPrimaryAdVendor;
        }

        return getAdVendorFromName(primaryAdVendorName);
    }

    /**
     * Picks the fallback name with the same override precedence as the primary and defaults to
     * "admob", then keeps it distinct from the primary. For example, with primary ADMOB and no
     * fallback configured, "admob" equals the primary, the primary is not the default, so the
     * result is VENDOR_ADINCUBE.
     */
    private AdVentor_t getFallbackAdVendor() {
        String fallbackAdVendor = null;

        if (AppConfig.getInt("enable_fallback_vendor_override", 0) == 1) {
            // Load it from override config
            fallbackAdVendor = AppConfig.getString("override_fallback_vendor", null);
        }

        // If there's no override
        if (fallbackAdVendor == null) {
            // Use the non-override string
            if (AppConfig.getString("fallback_ad_vendor", null) != null) {
                fallbackAdVendor = AppConfig.getString("fallback_ad_vendor", null);
            }
        }

        // Use admob if no fallback is set or it is disabled
        if (fallbackAdVendor == null || disabledAdNetworks.contains(fallbackAdVendor)) {
            // The same substring check as for the primary applies, so any disabled string
            // containing the fallback name sends it to admob.
            fallbackAdVendor = NAME_ADMOB;
        }

        AdVentor_t fallbackAdVendorEnum = getAdVendorFromName(fallbackAdVendor);

        // Get the primary AdVendor
        AdVentor_t primaryAdVendor = getPrimaryAdVendor();

        // If the fallback == primary vendor
        if (fallbackAdVendorEnum == primaryAdVendor) {
            // Calling equals on the non-null default keeps this safe when the primary is null.
            // With primary ADINCUBE and fallback "adincube", the branch below picks ADMOB instead.
            if (!defaultPrimaryAdVendor.equals(primaryAdVendor)) {
                fallbackAdVendorEnum = defaultPrimaryAdVendor;
            } else if (getAdVendorFromName(NAME_ADMOB) != primaryAdVendor) {
                // Use admob
                fallbackAdVendorEnum = getAdVendorFromName(NAME_ADMOB);
            }
        }

        // A null return becomes a null entry in getCurrentAdVendorsForAdType's list.
        if (fallbackAdVendorEnum == primaryAdVendor) {
            // No fallback available
            return null;
        }

        // Return the fallback vendor
        return fallbackAdVendorEnum;
    }

    /**
     * Splits the value on commas without trimming. For example, "appodeal, ironsrc" yields
     * VENDOR_APPODEAL and null, because " ironsrc" keeps its leading space and is not in the map.
     */
    private AdVentor_t[] getAdditionalAdVendors() {
        String additionalAdVendorStr = null;
        List<AdVentor_t> vendorList = new ArrayList<AdVentor_t>();

        // Read in list of additional vendors
        additionalAdVendorStr = AppConfig.getString("additional_ad_vendors", null);

        // If additional ad vendors
        if (null != additionalAdVendorStr) {
            String[] additionalAdVendorsListStr = additionalAdVendorStr.split(",");

            for (String additionalAdVendorStrIter : additionalAdVendorsListStr) {
                vendorList.add(getAdVendorFromName(additionalAdVendorStrIter));
            }
        }

        AdVentor_t[] adVendorsArray = new AdVentor_t[vendorList.size()];
        return vendorList.toArray(adVendorsArray);
    }

    /**
     * A JSON list in interstitial_networks or rewarded_networks takes precedence, and its names
     * are not checked against disabledAdNetworks. Otherwise an interstitial list is primary, then
     * fallback, then the additional vendors, and a rewarded list is the primary alone. For
     * example, with primary admob, no fallback and additional "appodeal", the interstitial list is
     * [ADMOB, ADINCUBE, APPODEAL].
     */
    private AdVentor_t[] getCurrentAdVendorsForAdType(AdType adType) {
        List<AdVentor_t> adVendorsList = new ArrayList<AdVentor_t>();

        String networkStr = null;

        // Read the configured network list for this ad type
        if (adType == AdType.INTERSTITIAL) {
            networkStr = AppConfig.getString("interstitial_networks", null);
        } else if (adType == AdType.REWARDED) {
            networkStr = AppConfig.getString("rewarded_networks", null);
        }

        // If not null
        if (null != networkStr) {
            // Read in list of vendors
            try {
                JSONArray networksJSONArray = new JSONArray(networkStr);

                for (int i = 0; i < networksJSONArray.length(); i++) {
                    adVendorsList.add(getAdVendorFromName((String) networksJSONArray.get(i)));
                }
            } catch (JSONException e) {
                // If the string is not valid JSON, the JSONArray constructor throws before any
                // element is added, so the method returns an empty array.
                Log.d(TAG, e.toString());
            }
        } else {
            // Load the primary ad vendor
            adVendorsList.add(getPrimaryAdVendor());

            if (adType == AdType.INTERSTITIAL) {
                // Load the fallback ad vendor
                adVendorsList.add(getFallbackAdVendor());

                for (AdVentor_t adVendorIter : getAdditionalAdVendors()) {
                    adVendorsList.add(adVendorIter);
                }
            }
        }

        AdVentor_t[] adVendorsArray = new AdVentor_t[adVendorsList.size()];
        return adVendorsList.toArray(adVendorsArray);
    }

    /**
     * Registers a one-shot loaded callback and then queues a load for each vendor. The first
     * vendor is queued at 0 ms. Every later vendor is queued at 3000 ms, because delay is set to
     * 3000 rather than increased. For example, [A, B, C] loads A at once, then B and C together at
     * 3 s.
     */
    private void loadAndDisplayAd(final AdType adType) {
        onAdLoaded(adType, new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "loadAndDisplayAd");

                if (adType == AdType.INTERSTITIAL) {
                    // Clearing the loaded callback makes it fire only once. It also makes the
                    // still-queued load runnables skip their loads, since they check that
                    // callback.
                    onInterstitialAdLoadedCallback = null;
                } else if (adType == AdType.REWARDED) {
                    onRewardedAdLoadedCallback = null;
                }

                // Cancel the pending vendor loads
                if (loadAndDisplayAdHandler != null) {
                    // Removing all callbacks and messages drops any staged vendor loads that have
                    // not run yet.
                    loadAndDisplayAdHandler.removeCallbacksAndMessages(null);
                    loadAndDisplayAdHandler = null;
                }

                // Shows through the rotation, so the ad shown may come from any ready vendor, not
                // only the one whose load fired this callback.
                showAd(AdVentor_t.VENDOR_ANY, adType);
            }
        });

        loadAndDisplayAdHandler = new Handler();

        // The first vendor loads at once, the others after a delay
        int delay = 0;
        for (final AdVentor_t adVendorIter : getCurrentAdVendorsForAdType(adType)) {
            loadAndDisplayAdHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only load while still waiting for an ad
                    if ((adType == AdType.INTERSTITIAL && onInterstitialAdLoadedCallback != null)
                            || (adType == AdType.REWARDED && onRewardedAdLoadedCallback != null)) {
                        // loadVendorAd itself skips vendors that are null, already ready or
                        // already loading.
                        loadVendorAd(adVendorIter, adType);
                    }
                }
            }, delay);
            delay = 3000;
        }
    }

    /**
     * Analytics record each real request attempt after the null and ready checks. For REWARDED, no
     * case below issues a load. Vendors without a case, such as VENDOR_FB or VENDOR_ADINCUBE, fall
     * through to the default.
     */
    private void loadVendorAd(AdVentor_t adVendor, AdType adType) {
        if (adVendor == null) {
            return;
        }

        if (isAdReady(adVendor, adType)) {
            return;
        }

        if (adType == AdType.INTERSTITIAL) {
            ActAnalytics.reportEvent("Ad_LoadInterstitial", "Ads", "Ads");
        } else {
            ActAnalytics.reportEvent("Ad_LoadRewarded", "Ads", "Ads");
        }

        switch (adVendor) {
            case VENDOR_IRONSRC:
                // Three conditions are checked before loading: the ad type is interstitial,
                // IronSource's own readiness is false and no request is pending. Only then is a
                // new interstitial requested.
                if (adType == AdType.INTERSTITIAL && !IronSource.isInterstitialReady() && !isIronsrcLoading) {
                    Log.d(TAG, "Loading Ironsrc Interstitial");
                    isIronsrcLoading = true;
                    IronSource.loadInterstitial();
                }
                break;

            case VENDOR_APPODEAL:
                if (adType == AdType.INTERSTITIAL && !isAppodealLoading && !Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                    Log.d(TAG, "Loading Appodeal Interstitial");
                    isAppodealLoading = true;
                }
                break;

            case VENDOR_ADMOB:
                if (adType == AdType.INTERSTITIAL && mAdmobInterstitialAd == null && !isAdmobAdLoading) {
                    Log.d(TAG, "Loading Admob Ad, type:" + adType);
                    // If doOnPostAdmobInit throws after setting isAdmobAdLoading, the flag is
                    // reset here so later attempts are not blocked.
                    try {
                        doOnPostAdmobInit();
                    } catch (Exception e) {
                        isAdmobAdLoading = false;
                        Log.e(TAG, "Exception loading Admob ad: " + e.getMessage());
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each call reports analytics under the requested vendor's enum name. A VENDOR_ANY call
     * therefore reports "..._VENDOR_ANY" first, then again under the concrete vendor in the
     * recursive call. With VENDOR_ANY, it shows the first ready vendor not yet used in this
     * rotation and records it in lastAdVendors.
     */
    private boolean showAd(AdVentor_t adVendor, AdType adType) {
        if (adType == AdType.INTERSTITIAL) {
            ActAnalytics.reportEvent("Ad_ShowInterstitial", "Ads", "Ads");
            ActAnalytics.reportEvent("Ad_ShowInterstitial_" + adVendor.name().toUpperCase(), "Ads", "Ads");
        } else {
            ActAnalytics.reportEvent("Ad_RequestShowRewarded", "Ads", "Ads");
            ActAnalytics.reportEvent("Ad_RequestShowRewarded_" + adVendor.name().toUpperCase(), "Ads", "Ads");
        }

        boolean retryRotation = false;

        // Rotation trace: with list [ADMOB, IRONSRC] and lastAdVendors [ADMOB], ADMOB is skipped
        // and a ready IRONSRC is shown, making lastAdVendors [ADMOB, IRONSRC]. On the next call
        // the size equals the length, so the list is cleared on the first iteration and ADMOB is
        // considered again.
        if (AdVentor_t.VENDOR_ANY == adVendor) {
            AdVentor_t[] adVendorsArray = getCurrentAdVendorsForAdType(adType);

            for (AdVentor_t adVendorIter : adVendorsArray) {
                // If some vendors were already used
                if (lastAdVendors.size() > 0) {
                    // If at the end of list
                    if (lastAdVendors.size() == adVendorsArray.length) {
                        // Clear the list
                        lastAdVendors.clear();
                    }
                    // Else skip vendors already used in this rotation
                    else if (lastAdVendors.indexOf(adVendorIter) != -1) {
                        // Continue in list
                        continue;
                    }
                }

                // If ad is ready for vendor
                if (isAdReady(adVendorIter, adType)) {
                    // Show the ad
                    showAd(adVendorIter, adType);

                    // Add to vendors list
                    lastAdVendors.add(adVendorIter);

                    return true;
                }
            }

            // An empty vendor list never sets retryRotation, so it goes straight to the readiness
            // check and returns false.
            if (0 < adVendorsArray.length) {
                retryRotation = true;
            }
        }

        // Retry with a fresh rotation
        if ((0 < lastAdVendors.size()) && retryRotation) {
            // Clear the list
            lastAdVendors.clear();
            return showAd(adVendor, adType);
        }

        // if the desired ad isn't ready, don't show anything
        // i.e. no crossover for fallback
        if (!isAdReady(adVendor, adType)) {
            // For VENDOR_ANY, reaching this point means the rotation found no ready vendor, and
            // this check re-tests the same list.
            Log.d(TAG, "showAd:" + getNameForAdVendor(adVendor) + " ad not ready");
            // Ad not ready
            return false;
        }

        // Display the ad from the ad vendor
        switch (adVendor) {
            case VENDOR_IRONSRC:
            // ADINCUBE shows IronSource's interstitial, whose readiness isAdReady reports for it.
            case VENDOR_ADINCUBE:
                if (adType == AdType.INTERSTITIAL) {
                    IronSource.showInterstitial();
                }
                break;

            case VENDOR_APPODEAL:
                if (adType == AdType.INTERSTITIAL) {
                  Appodeal.show(appHelper.getCurrentActivity(), Appodeal.INTERSTITIAL);
                }
                break;

            case VENDOR_ADMOB: {
                if (adType == AdType.INTERSTITIAL) {
                    // The field is cleared in onAdShowedFullScreenContent, so the same Admob ad is
                    // never shown twice.
                    mAdmobInterstitialAd.show(appHelper.getCurrentActivity());
                    break;
                }
                Log.e(TAG, "showAd: ad type(" + adType + ") is not supported on this network (" + getNameForAdVendor(adVendor) + ")");
                // Admob rewarded ads are not shown here, and the call reports failure.
                return false;
            }
            default:
                Log.e(TAG, "showAd: Unknown ad vendor:" + getNameForAdVendor(adVendor));
                return false;
        }

        Log.d(TAG, "Displayed ad from:" + getNameForAdVendor(adVendor));

        // The toast is posted only in debug ad mode. In that mode isShowingAd is also set true
        // when the toast runs.
        if (AppConfig.isInDebugAdMode()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    UtilMethods.showToast(appHelper.getAppContext(),"Displayed: " + getNameForAdVendor(adVendor) + ": " + adType);
                    isShowingAd = true;
                }
            });
        }

        return true;
    }

    /**
     * Returns false for null. VENDOR_ANY is true if any listed vendor is ready. VENDOR_ADINCUBE
     * reports IronSource's interstitial readiness. For rewarded ads, only Admob is checked,
     * through mAdmobRewardedVideoAd.
     */
    private boolean isAdReady(AdVentor_t adVendor, AdType adType) {
        if (adVendor == null) {
            return false;
        }

        // For any
        if (adVendor == AdVentor_t.VENDOR_ANY) {
            // Each element is checked recursively. Null entries return false at the top, and if
            // none is ready, VENDOR_ANY falls through the switch to false.
            AdVentor_t[] adVendorsArray = getCurrentAdVendorsForAdType(adType);

            // Loop over ad vendors
            for (AdVentor_t adVendorIter : adVendorsArray) {
                if (isAdReady(adVendorIter, adType)) {
                    return true;
                }
            }
        }

        switch (adVendor) {
            case VENDOR_APPODEAL:
                if (adType == AdType.INTERSTITIAL) {
                    return Appodeal.isLoaded(Appodeal.INTERSTITIAL);
                }
                break;

            case VENDOR_IRONSRC:
            case VENDOR_ADINCUBE:
                if (adType == AdType.INTERSTITIAL) {
                    return IronSource.isInterstitialReady();
                }
                break;

            case VENDOR_ADMOB:
                if (adType == AdType.INTERSTITIAL) {
                    // An Admob ad counts as ready only while no new load is pending, even if an
                    // older ad object is still held.
                    return mAdmobInterstitialAd != null && !isAdmobAdLoading;
                } else if (adType == AdType.REWARDED) {
                    return mAdmobRewardedVideoAd != null;
                }
                break;
        }

        return false;
    }

    /**
     * Gives the same result as isAdReady(VENDOR_ANY, adType). It checks each configured vendor for
     * the type and returns on the first ready one.
     */
    public boolean isAdReady(AdType adType) {
        // Get list of vendors
        AdVentor_t[] adVendorsArray = getCurrentAdVendorsForAdType(adType);

        // If > 0 vendors
        if (0 < adVendorsArray.length) {
            // Loop over ad vendors
            for (AdVentor_t adVendorIter : adVendorsArray) {
                // If ad is ready for vendor
                if (isAdReady(adVendorIter, adType)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The config value comes first, then the appHelper resource. adType is not consulted, so both
     * types get the interstitial id.
     */
    public String getAdinCubeAdUnitId(AdType adType) {
        String adUnitId = null;

        if (adUnitId == null) {
                adUnitId = AppConfig.getString("adincube_interstitial_id",null);
        }
        if (adUnitId == null) {
            adUnitId = appHelper.getResource_adincube_interstitial_ad_unit_id();
        }

        return adUnitId;
    }

    public String getFacebookAdUnitId(AdType adType) {
        String adUnitId = null;

        if (adType == AdType.INTERSTITIAL) {
            if (adUnitId == null) {
                adUnitId = AppConfig.getString("facebook_interstitial_id",null);
            }
            if (adUnitId == null) {
                adUnitId = appHelper.getResource_fb_interstitial_ad_unit_id();
            }
        }

        return adUnitId;
    }

    /**
     * Both branches read the same "hyprmx_app_id" key. Only the resource used when the key is
     * absent depends on the ad type.
     */
    public String getHyprMXAdUnitId(AdType adType) {
        String adUnitId = null;

        if (adType == AdType.REWARDED) {
            adUnitId = AppConfig.getString("hyprmx_app_id", null);
            if (adUnitId == null) {
                adUnitId = appHelper.getResource_hyprmx_rewarded_ad_unit_id();
            }
        } else {
            adUnitId = AppConfig.getString("hyprmx_app_id",null);
            if (adUnitId == null) {
                adUnitId = appHelper.getResource_hyprmx_interstitial_ad_unit_id();
            }
        }

        return adUnitId;
    }

    /**
     * The config id comes first, then the appHelper resource for the type. doOnPostAdmobInit
     * passes INTERSTITIAL, so any type other than REWARDED takes the interstitial branch.
     */
    public String getAdMobAdUnitId(AdType adType) {
        String adUnitId = null;

        if (adType == AdType.REWARDED) {
            adUnitId = AppConfig.getString("admob_rewarded_id",null);
            if (adUnitId == null) {
                adUnitId = appHelper.getResource_admob_rewarded_ad_unit_id();
            }
        } else {
            adUnitId = AppConfig.getString("admob_interstitial_id",null);
            if (adUnitId == null) {
                adUnitId = appHelper.getResource_admob_interstitial_ad_unit_id();
            }
        }

        return adUnitId;
    }


    public String getMoPubAdUnitId(AdType adType) {
        String adUnitId = null;

        if (adType == AdType.REWARDED) {
            adUnitId = AppConfig.getString("mopub_rewarded_id",null);
            if (adUnitId == null) {
                adUnitId = appHelper.getResource_mopub_rewarded_ad_unit_id();
            }
        } else {
            adUnitId = AppConfig.getString("mopub_interstitial_id",null);
            if (adUnitId == null) {
                adUnitId = appHelper.getResource_mopub_interstitial_ad_unit_id();
            }
        }

        return adUnitId;
    }

    public String getTapdaqApplicationId() {
        String appId = null;

        if (appId == null) {
            appId = AppConfig.getString("tapdaq_application_id",null);
        }
        if (appId == null) {
            appId = appHelper.getResource_tapdaq_application_id();
        }

        return appId;
    }

    public String getTapdaqClientKey() {
        String clientKey = null;

        if (clientKey == null) {
            clientKey = AppConfig.getString("tapdaq_client_key",null);
        }
        if (clientKey == null) {
            clientKey = appHelper.getResource_tapdaq_client_key();
        }

        return clientKey;
    }

    /**
     * videoAd chooses between the video and static config keys, each with its own resource
     * fallback.
     */
    public String getTapdaqInterstitialAdUnitId(boolean videoAd) {
        String adUnitId = null;

        if (!videoAd) {
            adUnitId = AppConfig.getString("tapdaq_interstitial_static_id", null);
            if (adUnitId == null) {
                adUnitId = appHelper.getResource_tapdaq_interstitial_static_ad_unit_id();
            }
        } else {
            adUnitId = AppConfig.getString("tapdaq_interstitial_video_id", null);
            if (adUnitId == null) {
                adUnitId = appHelper.getResource_tapdaq_interstitial_video_ad_unit_id();
            }
        }

        return adUnitId;
    }

    public String getTapdaqRewardedAdUnitId() {
        String adUnitId = null;

        if (adUnitId == null) {
            adUnitId = AppConfig.getString("tapdaq_rewarded_id",null);
        }
        if (adUnitId == null) {
            adUnitId = appHelper.get_Resource_tapdaq_rewarded_ad_unit_id();
        }

        return adUnitId;
    }

    /**
     * initIronsource passes the result to IronSource.init.
     */
    public String getIronsourceAppKey() {
        String appKey = null;

        if (appKey == null) {
            appKey = AppConfig.getString("ironsrc_app_key",null);
        }
        if (appKey == null) {
            appKey = appHelper.getResource_ironsource_app_key();
        }

        return appKey;
    }

    /**
     * initAppodeal passes the result to Appodeal.initialize. When the config key is absent, the
     * helper's asset key is used.
     */
    public String getAppodealAppKey() {
        String appKey = null;

        if (appKey == null) {
            appKey = AppConfig.getString("appodeal_app_key",null);
        }
        if (appKey == null) {
            appKey = appHelper.getResource_appodeal_asset_key();
        }

        return appKey;
    }

    public String getOguryAssetKey() {
        String appKey = null;

        if (appKey == null) {
            appKey = AppConfig.getString("ogury_asset_key",null);
        }
        if (appKey == null) {
            appKey = appHelper.getResource_ogury_asset_key();
        }

        return appKey;
    }

    /**
     * Returns null until init has created the instance.
     */
    public static AdNetworkManager getInstance() {
        return staticInstanceAdNetworkManager;
    }

    public static IAppHelper getAppHelper() {
        return appHelper;
    }

    /**
     * Only the first call with a non-null helper creates the instance, and later calls are ignored
     * even with a different helper. Construction starts SDK initialization, then both ad types are
     * loaded. Any exception from those loads is logged and swallowed, and the instance stays set.
     */
    public static void init(IAppHelper appHelper) {
        if(staticInstanceAdNetworkManager == null && appHelper != null) {
            staticInstanceAdNetworkManager = new AdNetworkManager(appHelper);

            try {
                staticInstanceAdNetworkManager.loadAd(AdType.INTERSTITIAL);
                staticInstanceAdNetworkManager.loadAd(AdType.REWARDED);
            } catch (Exception e) {
                Log.e(TAG,"Error in loading ads");
                return;
            }
        }
    }

    /**
     * Requests every configured vendor at once, unlike the 3-second staging in loadAndDisplayAd.
     * loadVendorAd skips null, ready and already-loading vendors.
     */
    public void loadAd(AdType adType) {
        for (AdVentor_t adVendorIter : getCurrentAdVendorsForAdType(adType)) {
            loadVendorAd(adVendorIter, adType);
        }
    }

    /**
     * adType is not consulted. The same Runnable becomes both the interstitial and the rewarded
     * clicked callback.
     */
    void onAdClicked(AdType adType, Runnable callback) {
        onInterstitialAdClickedCallback = callback;
        onRewardedAdClickedCallback = callback;
    }

    /**
     * Both closed callbacks are replaced, and isShowingAd is reset to false at registration time.
     */
    void onAdClosed(AdType adType, Runnable callback) {
        onInterstitialAdClosedCallback = callback;
        onRewardedAdClosedCallback = callback;
        isShowingAd = false;
    }

    /**
     * This is the only registration kept per type. loadAndDisplayAd also overwrites these slots
     * with its own Runnable.
     */
    void onAdLoaded(AdType adType, Runnable callback) {
        if (adType == AdType.INTERSTITIAL) {
            onInterstitialAdLoadedCallback = callback;
        } else if (adType == AdType.REWARDED) {
            onRewardedAdLoadedCallback = callback;
        }
    }

    /**
     * Both opened callbacks are replaced, and isShowingAd is set true at registration time, which
     * stops later RetryAdRunnable retries.
     */
    void onAdOpened(AdType adType, Runnable callback) {
        onInterstitialAdOpenedCallback = callback;
        onRewardedAdOpenedCallback = callback;
        isShowingAd = true;
    }

    void onRewardCompleted(Runnable callback) {
        onRewardedAdCompletedCallback = callback;
    }

    /**
     * Tries the rotation at once. If nothing is shown, the first retry runs 5 s later with
     * retryCount 0.
     */
    void showAd(AdType adType, boolean loadIfNotReady) {
        if (!showAd(AdVentor_t.VENDOR_ANY, adType)) {
            retryAdHandler.postDelayed(new RetryAdRunnable(adType, loadIfNotReady, 0), 5000);
        }
    }

    /**
     * context must be an Activity, since it is cast before being passed to IronSource. Nothing is
     * done until IronSource has been initialized.
     */
    public void onResumeCB(Context context) {
        if (isIronsourceInitialized) {
            IronSource.onResume((Activity) context);
        }
    }

    public void onPauseCB(Context context) {
        if (isIronsourceInitialized) {
            IronSource.onPause((Activity) context);
        }
    }

    /**
     * An inner class, so each retry calls back into the owning instance's showAd, loadAd and
     * loadAndDisplayAd.
     */
    public class RetryAdRunnable implements Runnable {
        AdType adType;
        boolean loadIfNotReady;
        int retryCount;

        RetryAdRunnable(AdType adType, boolean loadIfNotReady, int retryCount) {
            this.adType = adType;
            this.loadIfNotReady = loadIfNotReady;
            this.retryCount = retryCount;
        }

        @Override
        public void run() {
            // A successful show ends the chain here, with no reschedule and no loadAndDisplayAd,
            // because retryCount stays non-negative.
            if(!showAd(AdVentor_t.VENDOR_ANY,adType)) {
                Log.d(TAG,"Retying " + retryCount + " load ad");
                // retryCount doubles as a stop marker. A failed attempt with count 9 becomes 10,
                // then -1. So the runnables scheduled with counts 0 to 9 make ten attempts, about
                // 50 s after the first failure. Later runnables always use INTERSTITIAL, whatever
                // adType the first one had.
                retryCount++;
                // Stop retrying after 10 attempts or once an ad is showing
                if(retryCount == 10 || isShowingAd) retryCount = -1;
                // Each failed attempt requests interstitials from every vendor, so a later attempt
                // may find one ready.
                loadAd(AdType.INTERSTITIAL);
                try{
                    if (retryCount != -1) {
                        retryAdHandler.postDelayed(new RetryAdRunnable(AdType.INTERSTITIAL,loadIfNotReady,retryCount), 5000);
                    }
                } catch (Exception e) {
                    Log.e("Error while","waiting for ad");
                }
            }

            // Runs only after retries have stopped without a shown ad. It hands over to
            // loadAndDisplayAd, which shows an interstitial as soon as one loads.
            if(loadIfNotReady && retryCount == -1 && !isShowingAd) {
                loadAndDisplayAd(AdType.INTERSTITIAL);
            }

        }
    }
}
