/*
 * Stands in for Android's side of the phone, the host's part: it starts the app from its manifest's
 * launcher entry, runs the services the app asked Android to start, answers the VPN consent as a
 * user tapping OK, and starts a new app process (the app's static state cleared) for a restart.
 */
package openvpn.vpn.host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private static int startId;
    private static final Map<String, Service> running = new HashMap<>();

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

    /**
     * Starts every service the app asked for since the last call. As on Android, a running service
     * gets the intent in onStartCommand; one that is not running, or stopped itself (it is
     * destroyed then), is created first.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String className = intent.getComponent().getClassName();
            Service service = running.get(className);
            if (service != null && shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
                service = null;
            }
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className), intent).create().get();
                running.put(className, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Fires the app's alarm that is due first, as AlarmManager would: its PendingIntent is sent.
     * A broadcast to one of the app's manifest receivers, which Robolectric does not deliver, goes
     * to a new instance of that receiver. Returns false when no alarm is set.
     */
    public static boolean fireNextAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        if (alarm == null) {
            return false;
        }
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        if (shadowOf(alarm.operation).isBroadcast() && intent.getComponent() != null) {
            String receiver = app.getPackageManager().getReceiverInfo(intent.getComponent(), 0).name;
            ((BroadcastReceiver) Class.forName(receiver).getConstructor().newInstance()).onReceive(app, intent);
        } else {
            alarm.operation.send();
        }
        idle();
        return true;
    }

    /**
     * Runs the work the app enqueued for its JobIntentServices (on API 26+ JobIntentService hands
     * it to JobScheduler), as the job would: each work item's intent goes to a new instance of its
     * service through onHandleWork, and the service is destroyed after.
     */
    @SuppressWarnings("unchecked")
    public static void runEnqueuedWork() throws Exception {
        for (Object[] jobAndWork : HostJobScheduler.takeEnqueued()) {
            Class<? extends Service> serviceClass = (Class<? extends Service>)
                    Class.forName(((JobInfo) jobAndWork[0]).getService().getClassName());
            ServiceController<? extends Service> service = Robolectric.buildService(serviceClass).create();
            Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(service.get(), ((JobWorkItem) jobAndWork[1]).getIntent());
            service.destroy();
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

    /**
     * Answers the activity's last startActivityForResult as the user tapping OK would. OK on the VPN
     * consent allows the app's VPN: from then on VpnService.prepare returns null, as on the phone.
     */
    public static void answerOk(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (request == VpnService.prepare(activity)) {
            ShadowVpnService.setPrepareResult(null);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        idle();
    }

    /**
     * A new app process: the static state the app and its libraries keep is gone, the stored
     * settings stay.
     */
    public static void newProcess() throws Exception {
        running.clear();
        clear("openvpn.vpn.MainActivity", "instance", "shouldConnectAfterAds", "isBannerAdLoaded");
        clear("com.weltadex.dash.actclient.ActAlertHandler", "instance", "alertNewReleaseDlg", "alert");
        clear("com.weltadex.dash.actclient.AppConfig", "config");
        clear("com.weltadex.dash.actclient.DashApplication", "notifyUpdatePostponed");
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
