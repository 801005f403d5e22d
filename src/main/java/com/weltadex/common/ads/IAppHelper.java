package com.weltadex.common.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageButton;

/**
 * The app's side of the ad library: its context and activity, its preferences (the
 * AdNetworkManager.AD_MGR_PREFS store), its in-house ad view and the ad unit ids and keys from its
 * resources.
 */
public interface IAppHelper {
    Context getAppContext();
    Activity getCurrentActivity();

    long getAppPreference(String key, long defValue);
    void saveAppPreference(String key, boolean value);
    void saveAppPreference(String key, long value);

    void rewardRecorded();
    /** Shows the in-house ad in the activity and returns its close button. */
    ImageButton setDefaultAdView(Activity activity, boolean partOfAdChain);
    void connectAfterAdChain();

    String getResource_adincube_interstitial_ad_unit_id();
    String getResource_admob_interstitial_ad_unit_id();
    String getResource_admob_rewarded_ad_unit_id();
    String getResource_appodeal_asset_key();
    String getResource_fb_interstitial_ad_unit_id();
    String getResource_hyprmx_interstitial_ad_unit_id();
    String getResource_hyprmx_rewarded_ad_unit_id();
    String getResource_ironsource_app_key();
    String getResource_mopub_interstitial_ad_unit_id();
    String getResource_mopub_rewarded_ad_unit_id();
    String getResource_ogury_asset_key();
    String getResource_tapdaq_application_id();
    String getResource_tapdaq_client_key();
    String getResource_tapdaq_interstitial_static_ad_unit_id();
    String getResource_tapdaq_interstitial_video_ad_unit_id();
    String get_Resource_tapdaq_rewarded_ad_unit_id();
}
