/* Stand-in for the Google Mobile Ads SDK: the rewarded ad type (never loaded by the app). */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAd {
    protected RewardedAd() {
    }
}
