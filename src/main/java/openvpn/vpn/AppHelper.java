/*
 * Adapts this app to the ad library's IAppHelper: it supplies the application context, the screen
 * in front, preference storage, the in-house ad screen and the ad keys held in string resources.
 * Long values go to the ad library's store and boolean flags to "fv_settings", so each kind is
 * read back from a different file. The reward and after-chain callbacks act through the static
 * main screen and do nothing until one has been created.
 */
package openvpn.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.common.ads.IAppHelper;
import com.weltadex.dash.actclient.DashApplication;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's side of the ad library. Its preferences are the ad library's own store
 * (AdNetworkManager.AD_MGR_PREFS), where VPNBroadcastReceiver and UsageCheckService read the last
 * ad view.
 */
public class AppHelper implements IAppHelper {
    private final Context context;

    /**
     * Keeps the application context, not the one passed in, so a helper built from an activity
     * does not hold that activity.
     */
    public AppHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(AdNetworkManager.AD_MGR_PREFS, Context.MODE_PRIVATE);
    }

    private String res(int resId) {
        return context.getString(resId);
    }

    @Override
    public Context getAppContext() {
        return context;
    }

    @Override
    public Activity getCurrentActivity() {
        // While DashApplication sees no resumed screen the main screen stands in; before any main
        // screen is created this is still null.
        Activity current = DashApplication.getInstance().getCurrentActivity();
        return current != null ? current : MainActivity.getInstance();
    }

    @Override
    public long getAppPreference(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    /**
     * The only flag the ad library saves is vpnShouldBeConnected, which the app keeps with the
     * wanted VPN state in "fv_settings".
     */
    @Override
    public void saveAppPreference(String key, boolean value) {
        context.getSharedPreferences("fv_settings", Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    @Override
    public void saveAppPreference(String key, long value) {
        // MainActivity.startVPN records vpn_connect_start_time here, in seconds since the epoch.
        prefs().edit().putLong(key, value).apply();
    }

    @Override
    public void rewardRecorded() {
        // Only refreshes the main screen's remaining-time label; with no main screen nothing
        // happens here.
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().updateTimeRemaining();
        }
    }

    @Override
    public ImageButton setDefaultAdView(Activity activity, boolean partOfAdChain) {
        // Replaces the activity's whole content with the in-house ad layout.
        activity.setContentView(R.layout.activity_default_ad);
        WebView webView = activity.findViewById(R.id.default_ad_web);
        InputStream is = activity.getResources().openRawResource(R.raw.default_ad);
        // The \A delimiter makes the scanner return the whole raw file as one token, which is
        // loaded as HTML with no base URL.
        webView.loadDataWithBaseURL(null, new Scanner(is, "UTF-8").useDelimiter("\\A").next(), "text/html", "utf-8", null);
        ImageButton closeButton = activity.findViewById(R.id.default_ad_close);
        // In a chain the button shows once the chain has ended.
        closeButton.setVisibility(partOfAdChain ? View.INVISIBLE : View.VISIBLE);
        // The caller wires the close action to the returned button.
        return closeButton;
    }

    @Override
    public void connectAfterAdChain() {
        // startVPN still applies its earned-time check, so a free user with no minutes sees the
        // preconnect dialog instead.
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().startVPN();
        }
    }

    /**
     * Each resource getter returns the app's string for that key; the appodeal key lives in
     * appodeal_app_key.
     */
    @Override
    public String getResource_adincube_interstitial_ad_unit_id() {
        return res(R.string.adincube_interstitial_ad_unit_id);
    }

    @Override
    public String getResource_admob_interstitial_ad_unit_id() {
        return res(R.string.admob_interstitial_ad_unit_id);
    }

    @Override
    public String getResource_admob_rewarded_ad_unit_id() {
        return res(R.string.admob_rewarded_ad_unit_id);
    }

    @Override
    public String getResource_appodeal_asset_key() {
        return res(R.string.appodeal_app_key);
    }

    @Override
    public String getResource_fb_interstitial_ad_unit_id() {
        return res(R.string.fb_interstitial_ad_unit_id);
    }

    @Override
    public String getResource_hyprmx_interstitial_ad_unit_id() {
        return res(R.string.hyprmx_interstitial_ad_unit_id);
    }

    @Override
    public String getResource_hyprmx_rewarded_ad_unit_id() {
        return res(R.string.hyprmx_rewarded_ad_unit_id);
    }

    @Override
    public String getResource_ironsource_app_key() {
        return res(R.string.ironsource_app_key);
    }

    @Override
    public String getResource_mopub_interstitial_ad_unit_id() {
        return res(R.string.mopub_interstitial_ad_unit_id);
    }

    @Override
    public String getResource_mopub_rewarded_ad_unit_id() {
        return res(R.string.mopub_rewarded_ad_unit_id);
    }

    @Override
    public String getResource_ogury_asset_key() {
        return res(R.string.ogury_asset_key);
    }

    @Override
    public String getResource_tapdaq_application_id() {
        return res(R.string.tapdaq_application_id);
    }

    @Override
    public String getResource_tapdaq_client_key() {
        return res(R.string.tapdaq_client_key);
    }

    @Override
    public String getResource_tapdaq_interstitial_static_ad_unit_id() {
        return res(R.string.tapdaq_interstitial_static_ad_unit_id);
    }

    @Override
    public String getResource_tapdaq_interstitial_video_ad_unit_id() {
        return res(R.string.tapdaq_interstitial_video_ad_unit_id);
    }

    @Override
    public String get_Resource_tapdaq_rewarded_ad_unit_id() {
        return res(R.string.tapdaq_rewarded_ad_unit_id);
    }
}
