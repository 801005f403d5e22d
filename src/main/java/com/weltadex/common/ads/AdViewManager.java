/*
 * Holds a singleton that plays ads through AdNetworkManager, either as a counted chain or one at a
 * time. init builds the instance once, creates AdNetworkManager if needed, and preloads an
 * interstitial after 500 ms. A chain stores its length and a completion callback in static fields.
 * It shows one ad, and each close goes through processAdResult, which records the view time, usage
 * bytes and reward and shows the next ad until the count reaches zero. showOneAd serves
 * AdSwipeActivity's swipes, and when no suitable ad is ready it opens DefaultAdActivity instead.
 */
package com.weltadex.common.ads;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.util.Log;

import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.AppConfig;

public class AdViewManager {
    public static final String LAST_AD_VIEW_BYTES = "last_ad_view_bytes";
    private final static String TAG = "AdViewManager";
    public static final String TS_LAST_AD_VIEW = "ts_last_ad_view";
    private static final long AD_SHOW_INTERVAL_SEC = 2 * 60;
    // Keeps track of interstitials left to be shown
    private static int _numInterstitialsToShow;
    /**
     * Chain length used in the "Starting Ad (n/total)" toasts and by getAdsWatched.
     */
    private static int totalAdsToShow;
    /**
     * Runs once when a chain's count reaches zero, then is cleared so it cannot fire twice.
     */
    private static Runnable _onAdFinishedCallback;

    /**
     * Static but set by the constructor, so static methods such as resetLastAdViewBytes need init
     * to have run with a helper.
     */
    private static IAppHelper appHelper;
    /**
     * -1 means not yet read from preferences; getUTCLastAdView loads it on first use.
     */
    private long utcLastAdView = -1;

    private static AdViewManager staticInstanceAdViewManager = null;
    private static AdNetworkManager adNetworkManager;

    private AdViewManager(IAppHelper appHelper) {
        super();
        this.appHelper = appHelper;
    }

    /**
     * Returns null until init has run with a non-null helper.
     */
    public static AdViewManager getInstance() {
        return staticInstanceAdViewManager;
    }

    public static long getUsageBytes() {
        return TrafficStats.getUidRxBytes(android.os.Process.myUid());
    }

    /**
     * Initializes the singleton instance. Idempotent.
     */
    public static void init(IAppHelper appHelper) {
        // Repeated calls, or a null helper, leave the existing state untouched.
        if (staticInstanceAdViewManager == null && appHelper != null) {
            staticInstanceAdViewManager = new AdViewManager(appHelper);
            adNetworkManager = AdNetworkManager.getInstance();
            if(adNetworkManager == null){
                AdNetworkManager.init(appHelper);
                adNetworkManager = AdNetworkManager.getInstance();
            }
            // Called after adNetworkManager is set, because the preload runnable uses it.
            staticInstanceAdViewManager.initAds();
        }
    }

    private void initAds() {
        Log.e(TAG, "Init ad");
        adPreloadHandler.postDelayed(adPreloadRunnable, 500);
    }

    /**
     * Ads are due whenever rewarded mode is off.
     */
    private boolean isAdDue() {
        if ((!isInRewardedMode())) {
            return true;
        }
        return false;
    }

    private boolean isRewardedAdEnabled() {
        // Only a config value of exactly 1 enables rewarded ads; missing or other values disable
        // them.
        int isRewardedEnabled = AppConfig.getInt("enable_rewarded_ads", 0);
        return (isRewardedEnabled == 1);
    }

    /*
     * Prefetch the ad, it will be cached and played later
     */
    private void preFetchAd() {
        Log.d(TAG, "Prefetching ad...");
        adNetworkManager.loadAd(AdNetworkManager.AdType.INTERSTITIAL);

        if (isRewardedAdEnabled()) {
            adNetworkManager.loadAd(AdNetworkManager.AdType.REWARDED);
        }
    }

    /**
     * Used when no suitable network ad is ready. The application context is not an activity, so
     * the intent needs FLAG_ACTIVITY_NEW_TASK.
     */
    private void resetAndShowInHouseAd() {
        AdNetworkManager.init(appHelper);
        Intent intent = new Intent(appHelper.getAppContext(), DefaultAdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appHelper.getAppContext().startActivity(intent);
    }

    public static void resetLastAdViewBytes(Context context, long bytes) {
        appHelper.saveAppPreference(AdViewManager.LAST_AD_VIEW_BYTES, bytes);
    }

    private void setLastAdViewBytes() {
        appHelper.saveAppPreference(AdViewManager.LAST_AD_VIEW_BYTES, getUsageBytes());
    }

    private void setUTCLastAdView(long utcLastAdView) {
        this.utcLastAdView = utcLastAdView;
        appHelper.saveAppPreference(TS_LAST_AD_VIEW, utcLastAdView);
    }

    public int getAdsWatched() {
        // Example: a chain of 5 with 2 still to show gives 3 watched.
        return (totalAdsToShow - _numInterstitialsToShow);
    }

    public int getTotalNumberOfAds() {
        return totalAdsToShow;
    }

    /**
     * A stored 0 means no view was ever recorded; it is replaced with the current time, so callers
     * never get 0 back.
     */
    public long getUTCLastAdView() {
        if(utcLastAdView < 0) {
            utcLastAdView = appHelper.getAppPreference(TS_LAST_AD_VIEW, 0L);
        }

        if (utcLastAdView == 0) {
            setAdViewedNow();
        }

        return utcLastAdView;
    }

    public boolean isInRewardedMode() {
        int minutesRemaining = 0;
        try {
            minutesRemaining = RewardManager.getInstance(appHelper.getAppContext()).getRewardedMinutesRemaining();
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Needs both the config flag and positive minutes; if RewardManager throws, minutes stay 0
        // and this returns false.
        return (isRewardedAdEnabled() && (minutesRemaining > 0));
    }

    public void onPauseCB(Context context) {
        adNetworkManager.onPauseCB(context);
    }

    public void onResumeCB(Context context) {
        adNetworkManager.onResumeCB(context);
    }

    private Handler adPreloadHandler = new Handler();
    private Runnable adPreloadRunnable = new Runnable() {
        @Override
        public void run() {
            adNetworkManager.loadAd(AdNetworkManager.AdType.INTERSTITIAL);
        }
    };

    // Called once the current ad has been processed; shows the next ad of the chain if any remain
    public void processAdResult(AdNetworkManager.AdType adType, boolean adClickedOrClosed) {
        // View time and bytes are recorded and the count lowered before the next ad is chosen.
        setAdViewedNow();
        _numInterstitialsToShow--;
        if (adClickedOrClosed)
            recordReward();
        if (_numInterstitialsToShow > 0) {
            // The next ad is posted rather than shown inside the close callback. The toast number
            // is its position; for a chain of 3 with 2 left it shows "Starting Ad (2/3)".
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (adNetworkManager.isAdReady(AdNetworkManager.AdType.REWARDED)) {
                        if (UtilMethods.isSliderEnabled())
                            UtilMethods.showToast(appHelper.getAppContext(), "Starting Ad (" + (totalAdsToShow - (_numInterstitialsToShow - 1)) + "/" + totalAdsToShow + ")");
                        showAd(AdNetworkManager.AdType.REWARDED, true);
                    } else {
                        if (UtilMethods.isSliderEnabled())
                            UtilMethods.showToast(appHelper.getAppContext(), "Starting Ad (" + (totalAdsToShow - (_numInterstitialsToShow - 1)) + "/" + totalAdsToShow + ")");
                        showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
                    }
                }
            });
        } else {
            // At the end of the chain the next ads are prefetched, and the callback runs and is
            // then dropped.
            preFetchAd();

            if (_onAdFinishedCallback != null) {
                _onAdFinishedCallback.run();
                _onAdFinishedCallback = null;
            }
        }
    }


    public void recordReward() {
        // If RewardManager throws, the helper's rewardRecorded is skipped and the error is only
        // logged.
        try {
            RewardManager.getInstance(appHelper.getAppContext()).recordReward();
            appHelper.rewardRecorded();
        }catch(Exception e) {
            Log.e(TAG, "Exception while recording the reward:"+e.getLocalizedMessage());
        }
    }

    public void setAdViewedNow() {
        // Stores seconds since the epoch, not milliseconds.
        setUTCLastAdView(System.currentTimeMillis() / 1000L);
        setLastAdViewBytes();
    }


    public void showAd(final AdNetworkManager.AdType adType, boolean showInProgressDialog) {
        // The ad is processed once, when it closes, clicked or not (an SDK reports a click before
        // the close), and the chain goes on.
        adNetworkManager.onAdClosed(adType, new Runnable() {
            @Override
            public void run() {
                processAdResult(adType, true);
            }
        });
        adNetworkManager.showAd(adType, true);
    }


    /**
     * When rewarded mode is active no ads are shown and the callback runs at once; otherwise a
     * chain of the requested length starts.
     */
    public void showAdsIfRequired(int numInterstitialsRequired, Boolean forStartOfSurf, Runnable callOnAdFinished) {
        if (isAdDue()) {
            startAdChainWithAds(numInterstitialsRequired, numInterstitialsRequired, callOnAdFinished);
        } else if (callOnAdFinished != null) {
            callOnAdFinished.run();
        }
    }


    //One ad should be shown to the users
    //This method is used by AdSwipeActivity to show the ads.
    public void showOneAd(){
        // With rewarded ads on and normal ads forced, an interstitial is shown. With rewarded ads
        // on otherwise, a rewarded ad is shown, or an interstitial only if the fallback flag is 1.
        // With rewarded ads off, an interstitial is shown. Whatever is not ready falls back to the
        // in-house screen.
        if (isRewardedAdEnabled()) {
            int forceReward = AppConfig.getInt("force_reward_normal_ads", 0);
            if (forceReward == 1) {
                if (adNetworkManager.isAdReady(AdNetworkManager.AdType.INTERSTITIAL)) {
                    // A count of 1 makes processAdResult end the chain after this single ad.
                    _numInterstitialsToShow = 1;
                    showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
                } else {
                    resetAndShowInHouseAd();
                }
            } else {
                if (adNetworkManager.isAdReady(AdNetworkManager.AdType.REWARDED)) {
                    //if there is a reward ad and we are enabled to show reward ads
                    showAd(AdNetworkManager.AdType.REWARDED, true);
                } else { //we show normal ads only if the reward fallback is enabled
                    int rewardFallback = AppConfig.getInt("enable_rewarded_fallback", 0);
                    if (rewardFallback == 1 && adNetworkManager.isAdReady(AdNetworkManager.AdType.INTERSTITIAL)) {
                        _numInterstitialsToShow = 1;
                        showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
                    }
                    else {
                        resetAndShowInHouseAd();
                    }
                }
            }
        }
        else {
            if (adNetworkManager.isAdReady(AdNetworkManager.AdType.INTERSTITIAL)) {
                showAd(AdNetworkManager.AdType.INTERSTITIAL, true);
            }
            else {
                resetAndShowInHouseAd();
            }

        }
    }

    /**
     * Passes the chain settings to DefaultAdActivity as extras; shouldConnect travels as an int,
     * not a boolean.
     */
    public void startAdChain(int minutesToReward, int adsToShow, int totalAds, int shouldConnect) {
        Intent intent = new Intent(appHelper.getAppContext(), DefaultAdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("partOfAdChain", true);
        intent.putExtra("minutesToReward", minutesToReward);
        intent.putExtra("adsToShow", adsToShow);
        intent.putExtra("totalAds", totalAds);
        intent.putExtra("shouldConnect", shouldConnect);
        appHelper.getAppContext().startActivity(intent);
    }

    public void startAdChainWithAds(int numInterstitialsRequired, int ads_to_show, Runnable callOnAdFinished) {
        // totalAdsToShow is set even on the early return below, so getAdsWatched reflects the
        // requested total.
        totalAdsToShow = ads_to_show;
        // If no interstitials requested
        if (numInterstitialsRequired < 1) {
            // A request for fewer than 1 ad runs the callback immediately and clears any stored
            // callback.
            if (callOnAdFinished != null) {
                callOnAdFinished.run();
                _onAdFinishedCallback = null;
            }
            return;
        }
        _onAdFinishedCallback = callOnAdFinished;
        _numInterstitialsToShow = numInterstitialsRequired;

        // The first ad is rewarded if one is ready and otherwise an interstitial, the same choice
        // processAdResult makes for later ads.
        if (adNetworkManager.isAdReady(AdNetworkManager.AdType.REWARDED)) {
            showAd(AdNetworkManager.AdType.REWARDED, true /* showInProgressDialog */);
        } else {
            showAd(AdNetworkManager.AdType.INTERSTITIAL, true /* showInProgressDialog */);
        }

    }

}
