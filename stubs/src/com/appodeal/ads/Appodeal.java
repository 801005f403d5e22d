/*
 * Stand-in for the Appodeal SDK: static entry point. Without network: initializing with an app
 * key auto-caches an interstitial (onInterstitialLoaded(false)); an empty key finishes init with
 * one error and loads nothing. Showing reports shown, then closed after the display time, and
 * then caches the next interstitial. State is static, per process.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appodeal.ads.initializing.ApdInitializationCallback;
import com.appodeal.ads.initializing.ApdInitializationError;

import java.util.ArrayList;
import java.util.List;

public class Appodeal {
    public static final int INTERSTITIAL = 1;

    private static final String TAG = "Appodeal";
    /** How long an interstitial stays on screen before the user closes it. */
    static final long DISPLAY_TIME_MS = 5000;

    private static boolean initialized;
    private static int initializedAdTypes;
    private static InterstitialCallbacks interstitialCallbacks;
    private static boolean interstitialLoaded;
    private static boolean interstitialShowing;

    private Appodeal() {
    }

    public static void initialize(Activity activity, String appKey, int adTypes,
                                  ApdInitializationCallback callback) {
        final boolean validKey = appKey != null && !appKey.isEmpty();
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                List<ApdInitializationError> errors = new ArrayList<>();
                if (validKey) {
                    initialized = true;
                    initializedAdTypes |= adTypes;
                } else {
                    errors.add(new ApdInitializationError("App key is empty"));
                    Log.e(TAG, "Initialization failed: app key is empty");
                }
                if (callback != null) {
                    callback.onInitializationFinished(errors);
                }
                if (validKey && (adTypes & INTERSTITIAL) == INTERSTITIAL) {
                    cacheInterstitial();
                }
            }
        });
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static boolean isLoaded(int adTypes) {
        if ((adTypes & INTERSTITIAL) == INTERSTITIAL) {
            return interstitialLoaded;
        }
        return false;
    }

    public static boolean show(Activity activity, int adTypes) {
        if ((adTypes & INTERSTITIAL) != INTERSTITIAL) {
            return false;
        }
        if (!interstitialLoaded || interstitialShowing || activity == null) {
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (interstitialCallbacks != null) {
                        interstitialCallbacks.onInterstitialShowFailed();
                    }
                }
            });
            return false;
        }
        interstitialLoaded = false;
        interstitialShowing = true;
        Handler handler = mainHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (interstitialCallbacks != null) {
                    interstitialCallbacks.onInterstitialShown();
                }
            }
        });
        // The stub closes the interstitial on its own after a fixed DISPLAY_TIME_MS on the main
        // looper, unlike Appodeal's SDK, where the ad stays until the user dismisses it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitialShowing = false;
                if (interstitialCallbacks != null) {
                    interstitialCallbacks.onInterstitialClosed();
                }
                cacheInterstitial();
            }
        }, DISPLAY_TIME_MS);
        return true;
    }

    /** Auto-cache: fetches the next interstitial unless one is ready or on screen. */
    private static void cacheInterstitial() {
        if (!initialized || (initializedAdTypes & INTERSTITIAL) != INTERSTITIAL) {
            return;
        }
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (interstitialLoaded || interstitialShowing) {
                    return;
                }
                // Caching here always succeeds on the next main-looper turn with no network. In
                // Appodeal's SDK, the ad is fetched over the network and may fail to load.
                interstitialLoaded = true;
                if (interstitialCallbacks != null) {
                    interstitialCallbacks.onInterstitialLoaded(false);
                }
            }
        });
    }

    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
