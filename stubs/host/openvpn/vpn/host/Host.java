/*
 * Stands in for Android's side of the phone, the host's part: it starts the app from its manifest's
 * launcher entry, runs the services the app asked Android to start, answers the VPN consent as a
 * user tapping OK, and starts a new app process (the app's static state cleared) for a restart.
 */
package openvpn.vpn.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private static int startId;

    private Host() {
    }

    /** Starts the launcher activity named by the manifest, as the home screen would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every phone has an ANDROID_ID (64 bits in hex); Robolectric's starts empty.
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                    UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> activityClass = (Class<T>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, launcher).setup();
        runStartedServices();
        idle();
        return controller;
    }

    /** Creates and starts every service the app asked for since the last call. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> serviceClass =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(serviceClass, intent).create().startCommand(0, ++startId);
        }
    }

    /** Runs what is due on the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper. */
    public static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Answers the activity's last startActivityForResult as the user tapping OK would. */
    public static void answerOk(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        idle();
    }

    /**
     * A new app process: the static state the app and its libraries keep is gone, the stored
     * settings stay.
     */
    public static void newProcess() throws Exception {
        clear("openvpn.vpn.MainActivity", "instance", "shouldConnectAfterAds", "isBannerAdLoaded");
        clear("com.weltadex.dash.actclient.ActAlertHandler", "instance", "alertNewReleaseDlg", "alert");
        clear("com.weltadex.dash.actclient.AppConfig", "config");
        clear("com.weltadex.dash.actclient.ActVpnService", "runningService");
        clear("com.weltadex.dash.actclient.ActProxySettings", "instance");
        clear("com.weltadex.regions.RegionsHelper", "regionsHelper");
        clear("com.weltadex.common.ads.RewardManager", "instance");
        clear("com.weltadex.common.ads.AdViewManager", "staticInstanceAdViewManager", "_numInterstitialsToShow",
                "totalAdsToShow", "_onAdFinishedCallback");
        clear("com.weltadex.common.ads.AdNetworkManager", "staticInstanceAdNetworkManager", "isShowingAd",
                "isAppodealInitialized", "isInitializingAppodeal", "isIronsourceInitialized",
                "isInitializingIronsource", "isAdmobInitialized", "isInitializingAdmob");
        Field lastAdVendors = Class.forName("com.weltadex.common.ads.AdNetworkManager").getDeclaredField("lastAdVendors");
        lastAdVendors.setAccessible(true);
        ((java.util.List<?>) lastAdVendors.get(null)).clear();
        clear("com.weltadex.analytics.ActAnalytics", "analyticsManager", "ctx", "sharedPreferences");
        clear("com.weltadex.iap.ReportPurchaseTask", "reportPurchaseAttempt");
        clear("com.appodeal.ads.Appodeal", "initialized", "interstitialCallbacks", "interstitialLoaded",
                "interstitialShowing");
        clear("com.ironsource.mediationsdk.IronSource", "interstitialListener", "initialized",
                "interstitialReady", "interstitialShowing");
    }

    private static void clear(String className, String... fieldNames) throws Exception {
        Class<?> cls = Class.forName(className);
        for (String name : fieldNames) {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            Class<?> type = field.getType();
            field.set(null, type == boolean.class ? false : type == int.class ? 0 : null);
        }
    }
}
