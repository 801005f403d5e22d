/*
 * Exercises AdNetworkManager under Robolectric: vendor lists built from config and preferences,
 * rotation between vendors, load retries, and a click followed by a close. Each test runs in a new
 * Host process and holds the JSONObject that AppConfig.loadAppConfig returns. Tests edit that
 * object before and after launch(), and the later vendors() results change, so the manager reads
 * the config each time it is asked. vendors() reaches the private list builder through reflection,
 * and shown() rebuilds the display order from log lines.
 */
package com.weltadex.common.ads;

import android.content.Context;

import com.weltadex.common.ads.AdNetworkManager.AdType;
import com.weltadex.common.ads.AdNetworkManager.AdVentor_t;
import com.weltadex.dash.actclient.AppConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import openvpn.vpn.host.Host;

import static com.weltadex.common.ads.AdNetworkManager.AdVentor_t.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdNetworkManagerTest {
    /**
     * Set only by launch(), so vendors(), showAd and loadAd are usable only after launch() has
     * run.
     */
    private AdNetworkManager manager;
    private JSONObject config;

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
        config = AppConfig.loadAppConfig();
    }

    private void launch() throws Exception {
        // One second of idle time lets start-up work finish before the singleton is fetched.
        Host.launch();
        Host.idleFor(1000);
        manager = AdNetworkManager.getInstance();
    }

    private List<AdVentor_t> vendors(AdType adType) throws Exception {
        // getCurrentAdVendorsForAdType is private, so it is looked up by name and setAccessible is
        // required before invoke.
        Method method = AdNetworkManager.class.getDeclaredMethod("getCurrentAdVendorsForAdType", AdType.class);
        method.setAccessible(true);
        // asList keeps null entries, which the assertions use for unknown vendor names.
        return asList((AdVentor_t[]) method.invoke(manager, adType));
    }

    private static List<String> shown() {
        // The prefix "Displayed ad from:" is 18 characters, so "Displayed ad from:admob" becomes
        // "admob"; the list is in logging order.
        return ShadowLog.getLogsForTag("AdNetworkManager").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("Displayed ad from:")).map(msg -> msg.substring(18)).collect(Collectors.toList());
    }

    @Test
    public void vendorChoice() throws Exception {
        // ironsrc is disabled through preferences before launch, so the manager sees it from the
        // start.
        RuntimeEnvironment.getApplication().getSharedPreferences(AdNetworkManager.AD_MGR_PREFS, Context.MODE_PRIVATE)
                .edit().putString("disabled_ad_networks", "ironsrc").commit();
        // The override name is set, but enable_primary_vendor_override is not yet set.
        config.put("override_primary_vendor", "appodeal");
        launch();
        // As shipped (an override counts only when enabled); rewarded gets the primary only.
        assertEquals(asList(VENDOR_ADMOB, VENDOR_APPODEAL), vendors(AdType.INTERSTITIAL));
        assertEquals(asList(VENDOR_ADMOB), vendors(AdType.REWARDED));
        // An enabled override; a fallback equal to the primary becomes the default vendor.
        config.put("enable_primary_vendor_override", 1);
        assertEquals(asList(VENDOR_APPODEAL, VENDOR_ADINCUBE), vendors(AdType.INTERSTITIAL));
        // A disabled primary becomes the default vendor; no fallback means admob.
        config.put("enable_primary_vendor_override", 0).put("primary_ad_vendor", "ironsrc").remove("fallback_ad_vendor");
        // Each call starts a new list: ironsrc is primary but disabled, and with fallback removed
        // admob takes second place.
        assertEquals(asList(VENDOR_ADINCUBE, VENDOR_ADMOB), vendors(AdType.INTERSTITIAL));
        config.put("primary_ad_vendor", "adincube").put("fallback_ad_vendor", "adincube").put("additional_ad_vendors", "appodeal,nope");
        // Primary and fallback are both adincube, and admob fills the second place instead of a
        // repeat. Additional vendors follow in order, and "nope" maps to null.
        assertEquals(asList(VENDOR_ADINCUBE, VENDOR_ADMOB, VENDOR_APPODEAL, null), vendors(AdType.INTERSTITIAL));
        // JSON lists win; unknown names stay as empty places.
        config.put("interstitial_networks", "[\"appodeal\",\"nope\",\"admob\"]").put("rewarded_networks", "[\"ironsrc\"]");
        // These JSON lists replace the primary, fallback and additional keys, keeping order and
        // nulls. ironsrc is still listed for rewarded even though preferences disable it.
        assertEquals(asList(VENDOR_APPODEAL, null, VENDOR_ADMOB), vendors(AdType.INTERSTITIAL));
        assertEquals(asList(VENDOR_IRONSRC), vendors(AdType.REWARDED));
    }

    @Test
    public void rotationTakesEachVendorInTurnAndStartsAFreshCycleWhenTheRestAreNotReady() throws Exception {
        config.put("interstitial_networks", "[\"appodeal\",\"admob\"]");
        launch();
        // Each 5200 ms idle gives a showing time to finish before the next showAd call.
        for (int i = 0; i < 3; i++) {
            manager.showAd(AdType.INTERSTITIAL, true);
            Host.idleFor(5200);
        }
        assertEquals(asList("appodeal", "admob", "appodeal"), shown());
        // admob's ad was used and not loaded again: appodeal starts a fresh cycle, and only once.
        manager.showAd(AdType.INTERSTITIAL, true);
        // Twenty seconds allow any repeats, yet only one more display appears.
        Host.idleFor(20000);
        assertEquals(asList("appodeal", "admob", "appodeal", "appodeal"), shown());
    }

    @Test
    public void theDefaultVendorInPlaceOfADisabledPrimaryShowsIronSourcesAd() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(AdNetworkManager.AD_MGR_PREFS, Context.MODE_PRIVATE)
                .edit().putString("disabled_ad_networks", "admob").commit();
        // Neither primary nor additional vendors are set here, so only the fallback and the
        // defaults decide the vendor.
        config.put("fallback_ad_vendor", "ironsrc");
        launch();
        manager.showAd(AdType.INTERSTITIAL, true);
        Host.idleFor(5200);
        assertEquals(asList("adincube"), shown());
    }

    @Test
    public void retriesEveryFiveSecondsTenTimes() throws Exception {
        // An empty admob unit id makes every interstitial load fail until it is restored.
        config.put("interstitial_networks", "[\"admob\"]").put("admob_interstitial_id", "");
        launch();
        manager.showAd(AdType.INTERSTITIAL, false);
        // With retries every 5 s, 42 s covers retries at 5, 10, …, 40 s with no ad.
        Host.idleFor(42000);
        config.put("admob_interstitial_id", "ca-app-pub-0/1"); // loads on the 9th retry, shown on the 10th
        // 42 + 8.5 = 50.5 s covers the 9th retry at 45 s (load) and the 10th at 50 s (display).
        Host.idleFor(8500);
        assertEquals(asList("admob"), shown());
        // Lets the shown ad close before the second part starts.
        Host.idleFor(5200);

        // After the last retry the ad is awaited: a late one is shown when it loads.
        config.put("admob_interstitial_id", "");
        manager.showAd(AdType.INTERSTITIAL, true);
        // 52 s covers all ten retries at 5 s spacing, and nothing is shown.
        Host.idleFor(52000);
        assertEquals(asList("admob"), shown());
        config.put("admob_interstitial_id", "ca-app-pub-0/1");
        // The ad appears within 1 s of this load, so the earlier request was still waiting after
        // its retries ran out.
        manager.loadAd(AdType.INTERSTITIAL);
        Host.idleFor(1000);
        assertEquals(asList("admob", "admob"), shown());
    }

    @Test
    public void aClickedThenClosedAdCountsOnce() throws Exception {
        config.put("interstitial_networks", "[\"ironsrc\"]");
        launch();
        final int[] chainsEnded = {0};
        // The runnable counts how many times the chain reports its end.
        AdViewManager.getInstance().startAdChainWithAds(2, 2, new Runnable() {
            @Override
            public void run() {
                chainsEnded[0]++;
            }
        });
        Host.idle();
        // The user taps the ad, then closes it: the SDK reports both.
        Field listener = IronSource.class.getDeclaredField("interstitialListener");
        listener.setAccessible(true);
        ((InterstitialListener) listener.get(null)).onInterstitialAdClicked();
        Host.idleFor(5200);
        // The click and the close together add one watched ad, and with one of two ads watched the
        // chain has not ended.
        assertEquals(1, AdViewManager.getInstance().getAdsWatched());
        assertEquals(0, chainsEnded[0]);
    }
}
