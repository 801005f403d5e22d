/*
 * Stand-in for the ironSource SDK: static entry point. Without network: after init with an app
 * key, loadInterstitial reports ready; without it the load fails. Showing a ready interstitial
 * reports opened and show-succeeded, then closed after the display time; showing when none is
 * ready reports a show failure. State is static, per process.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class IronSource {
    private static final String TAG = "IronSource";
    /** How long an interstitial stays on screen before the user closes it. */
    static final long DISPLAY_TIME_MS = 5000;

    private static InterstitialListener interstitialListener;
    private static boolean initialized;
    private static boolean interstitialReady;
    private static boolean interstitialShowing;

    private IronSource() {
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void init(Activity activity, String appKey) {
        if (appKey == null || appKey.isEmpty()) {
            Log.e(TAG, "init failed: appKey is missing");
            return;
        }
        initialized = true;
        Log.i(TAG, "init: appKey=" + appKey);
    }

    /** The host activity's lifecycle: nothing to pause without a network. */
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void loadInterstitial() {
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    if (interstitialListener != null) {
                        interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(
                                IronSourceError.ERROR_CODE_NOT_INITIALIZED,
                                "Interstitial was not loaded: init failed or was not called"));
                    }
                    return;
                }
                interstitialReady = true;
                if (interstitialListener != null) {
                    interstitialListener.onInterstitialAdReady();
                }
            }
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showInterstitial() {
        Handler handler = mainHandler();
        if (!interstitialReady || interstitialShowing) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (interstitialListener != null) {
                        interstitialListener.onInterstitialAdShowFailed(new IronSourceError(
                                IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"));
                    }
                }
            });
            return;
        }
        interstitialReady = false;
        interstitialShowing = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (interstitialListener != null) {
                    interstitialListener.onInterstitialAdOpened();
                    interstitialListener.onInterstitialAdShowSucceeded();
                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitialShowing = false;
                if (interstitialListener != null) {
                    interstitialListener.onInterstitialAdClosed();
                }
            }
        }, DISPLAY_TIME_MS);
    }

    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
