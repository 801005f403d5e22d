/* Stand-in for the Google Mobile Ads SDK: SDK start-up; completion is posted to the main looper. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;
import java.util.Map;

/**
 * This stub always reports one READY entry, the SDK itself, with an empty description; the real
 * SDK also lists every installed mediation adapter and can report NOT_READY.
 */
public class MobileAds {
    static final String ADAPTER_NAME = "com.google.android.gms.ads.MobileAds";

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        final long start = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, AdapterStatus> statusMap = new HashMap<>();
                int latency = (int) (System.currentTimeMillis() - start);
                statusMap.put(ADAPTER_NAME, new AdapterStatus(AdapterStatus.State.READY, "", latency));
                if (listener != null) {
                    listener.onInitializationComplete(new InitializationStatus(statusMap));
                }
            }
        });
    }
}
