package openvpn.vpn;

import android.util.Log;

import com.weltadex.analytics.ActAnalytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

class MainActivity$39 extends AdListener {
    final MainActivity this$0;

    MainActivity$39(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    /**
     * Nothing here makes the holder visible again after an earlier failure.
     */
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
        Log.e(MainActivity.TAG, "banner fail code: " + adError.toString());
        ActAnalytics.reportEvent("admob_banner_ad_failed");
        // Clears the static loaded flag; 4 is View.INVISIBLE, so the holder stays hidden but keeps
        // its layout space.
        MainActivity.isBannerAdLoaded = false;
        this.this$0.bannerHolder.setVisibility(4);
    }

    public void onAdOpened() {
        ActAnalytics.reportEvent("admob_banner_ad_clicked");
    }

    public void onAdClosed() {
    }
}
