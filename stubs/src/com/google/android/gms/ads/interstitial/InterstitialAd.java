/*
 * Stand-in for the Google Mobile Ads SDK: a full-screen interstitial. Loads without network: a
 * missing ad unit id fails with code 1, anything else loads. A loaded ad can be shown once; it
 * reports shown at once and dismissed after its display time.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

/**
 * Nothing is drawn in this stub: show only posts the callbacks, and the dismissal comes from a
 * fixed DISPLAY_TIME_MS timer. The real ad opens its own full-screen activity and reports the
 * dismissal when the user closes it.
 */
public class InterstitialAd {
    /** How long the ad stays on screen before the user closes it. */
    static final long DISPLAY_TIME_MS = 5000;

    static final int ERROR_CODE_AD_REUSED = 1;
    static final int ERROR_CODE_APP_NOT_FOREGROUND = 3;

    private final ResponseInfo responseInfo = new ResponseInfo(InterstitialAd.class.getName());
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        final boolean valid = context != null && adRequest != null
                && adUnitId != null && !adUnitId.isEmpty();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loadCallback == null) {
                    return;
                }
                if (valid) {
                    // Any request with a context and a non-empty ad unit id loads here, where the
                    // real SDK fetches over the network and can fail, for example with no fill.
                    loadCallback.onAdLoaded(new InterstitialAd());
                } else {
                    loadCallback.onAdFailedToLoad(new LoadAdError(
                            LoadAdError.ERROR_CODE_INVALID_REQUEST, "Invalid request", AdError.DOMAIN));
                }
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (shown) {
            postFailure(handler, new AdError(ERROR_CODE_AD_REUSED,
                    "The ad has already been shown.", AdError.DOMAIN));
            return;
        }
        if (activity == null || activity.isFinishing()) {
            postFailure(handler, new AdError(ERROR_CODE_APP_NOT_FOREGROUND,
                    "The ad can not be shown when the app is not in the foreground.", AdError.DOMAIN));
            return;
        }
        shown = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdShowedFullScreenContent();
                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdDismissedFullScreenContent();
                }
            }
        }, DISPLAY_TIME_MS);
    }

    private void postFailure(Handler handler, AdError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdFailedToShowFullScreenContent(error);
                }
            }
        });
    }
}
