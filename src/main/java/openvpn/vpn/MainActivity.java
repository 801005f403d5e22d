/*
 * Runs the VPN app's main screen and ties the act client, ads, billing and lists together.
 * onCreate sets up the act client and its handlers before anything reads licence or VPN state,
 * then builds the helpers, views and listeners; onResume and onPause start and stop a
 * once-a-second status refresh. Connecting goes through startVPN, which holds back free users with
 * no earned minutes, records the wanted state in "fv_settings", starts the VPN and arms a
 * repeating usage-check alarm; stopVPN undoes these steps. The static instance and the static
 * flags are shared with AppHelper and the nested listener classes.
 */
package openvpn.vpn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.weltadex.analytics.ActAnalytics;
import com.weltadex.common.GeoIPController;
import com.weltadex.common.UsageCheckAlarmReceiver;
import com.weltadex.common.ads.AdNetworkManager;
import com.weltadex.common.ads.AdSwipeActivity;
import com.weltadex.common.ads.AdViewManager;
import com.weltadex.common.ads.RewardManager;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActAlertHandler;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.ActProxyService;
import com.weltadex.dash.actclient.AppConfig;
import com.weltadex.dash.actclient.DashApplication;
import com.weltadex.iap.BillingProcessor;
import com.weltadex.iap.Paywall;
import com.weltadex.iap.PaywallHandler;
import com.weltadex.iap.PurchaseHandler;
import com.weltadex.iap.SkuDetails;
import com.weltadex.regions.RegionsHelper;
import com.weltadex.services.ServiceHelper;
import com.zhpan.bannerview.BannerViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import openvpn.vpn.banner.PremiumBannerAdapter;
import openvpn.vpn.banner.PremiumBannerItem;

/**
 * The main screen: connect control, region, services and bypass-app lists, earned VPN time, go
 * premium, support, the IP page, the premium features pager and the banner ad.
 */
public class MainActivity extends AppCompatActivity implements PaywallHandler, PurchaseHandler {
    /**
     * Also the source name sent with the connect and disconnect analytics events.
     */
    public static final String TAG = "MainActivity";
    /**
     * The same store ActVpnService reads the bypass list from and AppHelper writes boolean ad
     * flags to.
     */
    private static final String SETTINGS = "fv_settings";
    /**
     * 60 × 1000 ms: the usage-check alarm repeats once a minute.
     */
    private static final long USAGE_CHECK_INTERVAL_MS = 60 * 1000;
    /**
     * What mainList shows; showList and onListItemClick branch on these.
     */
    private static final int LIST_REGIONS = 0;
    private static final int LIST_SERVICES = 1;
    private static final int LIST_APPS = 2;

    /**
     * Set by each onCreate, so it holds the most recently created main screen; AppHelper reaches
     * the screen through it.
     */
    private static MainActivity instance;
    /**
     * True from the moment a banner request is sent; BannerAdListener sets it back to false on
     * failure.
     */
    public static boolean isBannerAdLoaded;
    /**
     * 1 asks the ad screens to connect once time is earned, 0 only earns time; the preconnect
     * dialog sets 1, the earn-time button and a resumed connect set 0.
     */
    public static int shouldConnectAfterAds;

    ViewGroup bannerHolder;
    BottomSheetBehavior<View> earnTimeBottomSheetBehavior;
    /**
     * Null until the store answers the lookup iabInitialized starts, and after an empty or failed
     * answer; decides which path the preconnect premium button takes.
     */
    SkuDetails skuMonthly;

    private SharedPreferences appSharedPrefs;
    private AppHelper appHelper;
    private RegionsHelper regionsHelper;
    private ServiceHelper serviceHelper;
    private Paywall paywall;
    /**
     * True while the paywall's switch has the free trial off, choosing plan_skus over
     * plan_trial_skus.
     */
    private boolean freeTrialOff;
    private int listMode = LIST_REGIONS;
    private final VPNBroadcastReceiver vpnBroadcastReceiver = new VPNBroadcastReceiver();
    private final Handler statusHandler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the status and reposts itself every second; onResume starts it and onPause removes
     * it, so it runs only while the screen is in front.
     */
    private final Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            updateStatus();
            statusHandler.postDelayed(this, 1000);
        }
    };

    private TextView regionText;
    private TextView serviceText;
    private TextView vpnStateText;
    private TextView timeRemainingText;
    private TextView licenseText;
    private Button connectButton;
    private Button goPremiumButton;
    private EditText regionFilter;
    private ListView mainList;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first, before any helper that looks up the main screen can run.
        instance = this;
        setContentView(R.layout.activity_main);
        appSharedPrefs = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);

        // The act client: ports, handlers, then the service that sets it up.
        ActAPI.actAPIInit(getFilesDir().getAbsolutePath(), getPackageName(), ActAPI.ACT_API_MODE.ACT_API_MODE_VPN);
        ActAPI.setActEventHandler(ActEventHandler.getInstance(getApplicationContext()));
        ActAlertHandler alertHandler = ActAlertHandler.getInstance(this, DashApplication.getInstance());
        ActAPI.setGenericAlertHandler(alertHandler);
        ActAPI.setNewReleaseAlertHandler(alertHandler);
        startService(new Intent(this, ActProxyService.class));

        // ANDROID_ID becomes the analytics device id; init must come before the first reportEvent.
        ActAnalytics.init(this, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        ActAnalytics.reportEvent("MainScr");
        appHelper = new AppHelper(this);
        // AdViewManager must be initialized before the connect listener, onResume and onPause call
        // its getInstance.
        AdViewManager.init(appHelper);
        regionsHelper = RegionsHelper.getInstance(this, SETTINGS);
        serviceHelper = new ServiceHelper(this, SETTINGS);

        regionText = findViewById(R.id.region_text);
        serviceText = findViewById(R.id.service_text);
        vpnStateText = findViewById(R.id.vpn_state);
        timeRemainingText = findViewById(R.id.time_remaining);
        licenseText = findViewById(R.id.license_text);
        connectButton = findViewById(R.id.connect_btn);
        goPremiumButton = findViewById(R.id.go_premium_btn);
        regionFilter = findViewById(R.id.region_filter);
        mainList = findViewById(R.id.main_list);
        bannerHolder = findViewById(R.id.banner_holder);
        earnTimeBottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.earn_time_sheet));
        paywall = new Paywall(this, R.id.paywall_sheet, null);

        // Three paths: disconnect when connected; a free user outside rewarded mode sees an
        // interstitial first; anyone else goes straight to startVPN, which applies the earned-time
        // check.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActAPI.isVpnConnected()) {
                    stopVPN();
                } else if (UtilMethods.isFreeUser(ActAPI.getLicenseState()) && AppConfig.getInt("enable_rewarded_ads", 0) == 0) {
                    // Outside rewarded mode a free user's connect waits for an interstitial, so the
                    // time-out and usage limits count from this connect.
                    AdViewManager.getInstance().showAdsIfRequired(1, true, new Runnable() {
                        @Override
                        public void run() {
                            startVPN();
                        }
                    });
                } else {
                    startVPN();
                }
            }
        });
        goPremiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPremiumButton(v);
            }
        });
        findViewById(R.id.earn_time_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the sheet from here clears the connect request, so the ads watched only
                // add time.
                shouldConnectAfterAds = 0;
                earnTimeBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        findViewById(R.id.earn_time_watch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                watchAds();
            }
        });
        findViewById(R.id.support_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SupportActivity.class));
            }
        });
        findViewById(R.id.ip_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIPPage();
            }
        });
        findViewById(R.id.tab_regions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList(LIST_REGIONS);
            }
        });
        findViewById(R.id.tab_services).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList(LIST_SERVICES);
            }
        });
        findViewById(R.id.tab_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList(LIST_APPS);
            }
        });
        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(parent, view, position, id);
            }
        });
        regionFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit rebuilds the region list, filtered by the new text.
                showList(LIST_REGIONS);
            }
        });

        BannerViewPager<PremiumBannerItem> premiumBanner = findViewById(R.id.premium_banner);
        premiumBanner.setAdapter(new PremiumBannerAdapter(this));
        // Three premium feature pages, each a raw resource with its title and description.
        premiumBanner.create(Arrays.asList(
                new PremiumBannerItem(R.raw.banner_no_ads, getString(R.string.banner_no_ads_title), getString(R.string.banner_no_ads_desc)),
                new PremiumBannerItem(R.raw.banner_all_regions, getString(R.string.banner_all_regions_title), getString(R.string.banner_all_regions_desc)),
                new PremiumBannerItem(R.raw.banner_streaming, getString(R.string.banner_streaming_title), getString(R.string.banner_streaming_desc))));

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // From Android 13 the call takes an explicit exported flag; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(vpnBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(vpnBroadcastReceiver, filter);
        }

        // The banner is only requested for a licence that is free when the screen is created.
        if (UtilMethods.isFreeUser(ActAPI.getLicenseState())) {
            loadBannerAd();
        }
        showList(LIST_REGIONS);
        // Fills the labels before the first tick of the refresh loop.
        updateStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdViewManager.getInstance().onResumeCB(this);
        // Back from the ads that were watched to connect.
        if (appSharedPrefs.getBoolean("connect_after_ad_chain", false)) {
            appSharedPrefs.edit().putBoolean("connect_after_ad_chain", false).apply();
            // The flag is cleared before this check, so it acts once; a connect only follows when
            // the ads earned minutes.
            if (getRewardedMinutes() > 0) {
                shouldConnectAfterAds = 0;
                // With minutes left, startVPN passes its earned-time check, so the dialog shows
                // and the VPN starts at once.
                showRewardDialog();
                startVPN();
            }
        }
        // Runs at once, then every second.
        statusHandler.post(statusRunnable);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause so no tick runs while the screen is away.
        statusHandler.removeCallbacks(statusRunnable);
        AdViewManager.getInstance().onPauseCB(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; the purchase helper is released with the screen.
        unregisterReceiver(vpnBroadcastReceiver);
        paywall.getPurchaseHelper().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user allowed the VPN: start it now. A refused consent leaves it unwanted.
        if (requestCode == ActAPI.ACT_VPN_PREPARED && resultCode == RESULT_OK) {
            // The VPN is asked for again now that consent is given.
            ActAPI.startVpn(this, this, VPNService.class);
            updateStatus();
        } else if (requestCode == ActAPI.ACT_VPN_PREPARED) {
            // A refused consent undoes the wanted state startVPN saved.
            saveIntendedVpnState(false);
        }
    }

    /**
     * A free user with rewarded ads on and no time left is asked to watch ads or go premium first.
     */
    public void startVPN() {
        if (UtilMethods.isFreeUser(ActAPI.getLicenseState())
                && AppConfig.getInt("enable_rewarded_ads", 0) == 1 && getRewardedMinutes() <= 0) {
            showPreconnectDialog();
            return;
        }
        // The wanted state is saved before starting, so it holds while consent is pending; a
        // refusal clears it in onActivityResult.
        saveIntendedVpnState(true);
        ActAnalytics.reportActEvent("VPN_Connect", TAG);
        // Seconds since the epoch, kept in the ad library's store because AppHelper writes longs
        // there.
        appHelper.saveAppPreference("vpn_connect_start_time", System.currentTimeMillis() / 1000);
        // When the user has not allowed the VPN yet, the answer arrives in onActivityResult with
        // ACT_VPN_PREPARED.
        ActAPI.startVpn(this, this, VPNService.class);
        // The alarm first fires one minute after connecting, then every minute.
        setUsageCheckAlarm(true);
        updateStatus();
    }

    public void stopVPN() {
        // Mirrors startVPN step for step, except that no start time is recorded.
        saveIntendedVpnState(false);
        ActAnalytics.reportActEvent("VPN_Disconnect", TAG);
        ActAPI.stopVPN();
        setUsageCheckAlarm(false);
        updateStatus();
    }

    public void saveIntendedVpnState(boolean value) {
        // Same key and file as AppHelper.saveAppPreference(boolean), so the ad library and this
        // screen share one wanted-state flag.
        appSharedPrefs.edit().putBoolean("vpnShouldBeConnected", value).apply();
    }

    public boolean shouldBeConnected() {
        return appSharedPrefs.getBoolean("vpnShouldBeConnected", false);
    }

    private void setUsageCheckAlarm(boolean on) {
        // The off path builds an equal PendingIntent (same target class and request code; extras
        // are not compared), which lets alarmManager.cancel find the alarm the on path set.
        Intent intent = new Intent(this, UsageCheckAlarmReceiver.class);
        intent.putExtra("appIconResId", R.drawable.fv_notification_icon);
        // FLAG_UPDATE_CURRENT refreshes the icon extra on an existing PendingIntent;
        // FLAG_IMMUTABLE states its mutability, which newer Android versions require.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, UsageCheckAlarmReceiver.REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (on) {
            // Counted on the time since boot, so wall-clock changes do not shift it, and it wakes
            // the device.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + USAGE_CHECK_INTERVAL_MS, USAGE_CHECK_INTERVAL_MS, alarmIntent);
        } else {
            alarmManager.cancel(alarmIntent);
        }
    }

    private void showPreconnectDialog() {
        // Each button's listener gets the dialog so it can close it before acting.
        View view = getLayoutInflater().inflate(R.layout.dialog_preconnect, null);
        AlertDialog preconnectDialog = new AlertDialog.Builder(this).setView(view).create();
        view.findViewById(R.id.preconnect_watch_ads).setOnClickListener(new PreconnectWatchAdsListener(this, preconnectDialog));
        view.findViewById(R.id.preconnect_premium).setOnClickListener(new PreconnectPremiumListener(this, preconnectDialog));
        preconnectDialog.show();
    }

    private void showRewardDialog() {
        // The message shows the minutes remaining after the reward.
        android.app.AlertDialog rewardDialog = new android.app.AlertDialog.Builder(this)
                .setMessage(getString(R.string.reward_earned, getRewardedMinutes()))
                .create();
        rewardDialog.show();
        // Any touch on the dialog window closes it.
        rewardDialog.getWindow().getDecorView().setOnTouchListener(new DismissOnTouchListener(this, rewardDialog));
        // The message's scroll view takes the taps on the text before the decor view.
        ((View) rewardDialog.findViewById(android.R.id.message).getParent().getParent())
                .setOnTouchListener(new DismissOnTouchListener(this, rewardDialog));
    }

    /**
     * Earns VPN time on the swipe screen, resuming a cycle the user left early, or through the ad
     * chain when the swipe screen is off.
     */
    private void watchAds() {
        // The sheet closes before either ad path starts.
        earnTimeBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // Three ads unless the settings say otherwise.
        int adsToWatch = AppConfig.getInt("ads_to_watch", 3);
        if (!UtilMethods.isSliderEnabled()) {
            // The chain gets the reward minutes from "first_view_reward_minutes" (10 by default),
            // the ad count twice and the connect request.
            AdViewManager.getInstance().startAdChain(AppConfig.getInt("first_view_reward_minutes", 10),
                    adsToWatch, adsToWatch, shouldConnectAfterAds);
            return;
        }
        Intent intent = new Intent(this, AdSwipeActivity.class);
        intent.putExtra("layout", R.layout.activity_ad_swipe);
        intent.putExtra("ads_to_watch", adsToWatch);
        // The swipe screen gets the connect request as a boolean: true only when
        // shouldConnectAfterAds is 1.
        intent.putExtra("should_connect", shouldConnectAfterAds == 1);
        // A cycle left early resumes where it stopped: with 1 of 3 ads watched, the screen gets
        // ads_watched 1 and ads_to_watch 3, the saved total replacing the setting's value. The
        // incomplete flag is cleared and the started flag set, so one resume is offered per cycle
        // left early.
        if (appSharedPrefs.getBoolean("incomplete_ad_sequence", false)) {
            intent.putExtra("resuming_sequence", true);
            intent.putExtra("ads_watched", appSharedPrefs.getInt("incomplete_ad_sequence_watched", 0));
            intent.putExtra("ads_to_watch", appSharedPrefs.getInt("incomplete_ad_sequence_total", adsToWatch));
            appSharedPrefs.edit().putBoolean("incomplete_ad_sequence", false)
                    .putBoolean("incomplete_ad_sequence_started", true).apply();
        }
        startActivity(intent);
    }

    private void showIPPage() {
        Intent intent = new Intent(this, GeoIPController.class);
        intent.putExtra("layout", R.layout.activity_geoip);
        // The IP page is told whether the VPN is up right now.
        intent.putExtra("type", ActAPI.isVpnConnected() ? "connect" : "disconnect");
        startActivity(intent);
    }

    private void loadBannerAd() {
        AdView adView = new AdView(this);
        adView.setAdSize(AdNetworkManager.getAdSize(this));
        // The "admob_banner_id" setting overrides the ad unit from resources.
        adView.setAdUnitId(AppConfig.getString("admob_banner_id", getString(R.string.admob_banner_ad_unit_id)));
        adView.setAdListener(new BannerAdListener(this));
        bannerHolder.addView(adView);
        // Marked as loaded when the request goes out, before any answer.
        isBannerAdLoaded = true;
        adView.loadAd(new AdRequest.Builder().build());
    }

    private void showList(int mode) {
        listMode = mode;
        // The filter box only shows with the region list.
        regionFilter.setVisibility(mode == LIST_REGIONS ? View.VISIBLE : View.GONE);
        if (mode == LIST_APPS) {
            // App rows carry their own check boxes, so the list keeps no selection; the adapter
            // gets a copy of the bypass list.
            mainList.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mainList.setAdapter(new AppAdapter(new PackageInformation(this).getInstalledApps(false),
                    new ArrayList<>(appSharedPrefs.getStringSet("bypass_list", new HashSet<String>())), this));
            return;
        }
        // Regions are filtered by the current filter text; services come from the helper's array.
        ArrayList<String> items = mode == LIST_REGIONS
                ? regionsHelper.getFilteredList(regionFilter.getText().toString())
                : new ArrayList<>(Arrays.asList(serviceHelper.getServicesArray()));
        mainList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mainList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, items));
        String selected = mode == LIST_REGIONS ? regionsHelper.getCurrentRegion() : serviceHelper.getCurrentService();
        // Checks the current choice; indexOf gives -1 when it is filtered out of the list.
        mainList.setItemChecked(items.indexOf(selected), true);
    }

    /**
     * A premium region or service picked on a free licence opens the paywall instead.
     */
    private void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An app row's check box is its control.
        if (listMode == LIST_APPS) {
            return;
        }
        String item = (String) parent.getItemAtPosition(position);
        boolean freeUser = UtilMethods.isFreeUser(ActAPI.getLicenseState());
        // A region is paywalled only for free users; isServicePaywall checks the licence itself.
        if (listMode == LIST_REGIONS) {
            if (freeUser && ActAPI.isRegionPaywall(regionsHelper.getHostname(item))) {
                paywall.showPaywall(getString(R.string.paywall_region_title), getString(R.string.paywall_region_desc, item),
                        R.drawable.premium_img, getMonthlySku());
            } else {
                regionsHelper.setCurrentRegion(item);
            }
        } else if (listMode == LIST_SERVICES) {
            if (UtilMethods.isServicePaywall(item)) {
                paywall.showPaywall(getString(R.string.paywall_service_title), getString(R.string.paywall_service_desc, item),
                        R.drawable.premium_img, getMonthlySku());
            } else {
                serviceHelper.setCurrentService(item);
            }
        }
        // The list is rebuilt even when the paywall opened, so the check mark stays on the current
        // choice rather than the tapped row.
        showList(listMode);
        updateStatus();
    }

    /**
     * Keeps the apps that go around the tunnel; the VPN leaves them out when it builds the tunnel.
     * Returns whether the change was saved.
     */
    public boolean updateBypassList(String pname, boolean isChecked) {
        // Copied first, since the set SharedPreferences returns must not be changed in place.
        Set<String> bypassList = new HashSet<>(appSharedPrefs.getStringSet("bypass_list", new HashSet<String>()));
        // A checked app goes through the tunnel: checking removes it from the bypass list,
        // unchecking adds it. ActVpnService reads the list only when it builds a tunnel, so a
        // change applies from the next tunnel.
        if (isChecked) {
            bypassList.remove(pname);
        } else {
            bypassList.add(pname);
        }
        // commit writes at once and reports success, which the method returns.
        return appSharedPrefs.edit().putStringSet("bypass_list", bypassList).commit();
    }

    public void onLicenseChanged() {
        // Runs on the main thread, so callers on other threads may use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A licence that turned free leaves a paywalled region.
                if (UtilMethods.isFreeUser(ActAPI.getLicenseState())
                        && ActAPI.isRegionPaywall(regionsHelper.getHostname(regionsHelper.getCurrentRegion()))) {
                    // Resets the helper's regions and redraws the list so the check mark follows.
                    regionsHelper.resetRegions();
                    showList(listMode);
                }
                updateStatus();
            }
        });
    }

    public void updateRegionsAndServiceList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both lists are reloaded before the views are redrawn.
                regionsHelper.updateRegionsArray();
                serviceHelper.updateServiceArray();
                showList(listMode);
                updateStatus();
            }
        });
    }

    private int getRewardedMinutes() {
        // Any failure counts as no time, which for a free user in rewarded mode makes startVPN
        // show the preconnect dialog.
        try {
            return RewardManager.getInstance(this).getRewardedMinutesRemaining();
        } catch (Exception e) {
            return 0;
        }
    }

    public void updateTimeRemaining() {
        int minutes = getRewardedMinutes();
        // Hours and minutes, e.g. 125 minutes shows "02h:05m Time Remaining"; Locale.ENGLISH keeps
        // the digits the same on every device.
        timeRemainingText.setText(String.format(Locale.ENGLISH, "%02dh:%02dm Time Remaining", minutes / 60, minutes % 60));
    }

    private void updateStatus() {
        boolean connected = ActAPI.isVpnConnected();
        vpnStateText.setText(connected ? R.string.vpn_connected : R.string.vpn_disconnected);
        connectButton.setText(connected ? R.string.disconnect : R.string.connect);
        regionText.setText(getString(R.string.current_region, regionsHelper.getCurrentRegion()));
        serviceText.setText(getString(R.string.current_service, serviceHelper.getCurrentService()));
        // A fresh ActLicense is filled on each refresh, so the label and button follow licence
        // changes within a second.
        ActLicense license = new ActLicense();
        ActAPI.getLicense(license);
        licenseText.setText(getString(R.string.license_state, license.currentLicenseState()));
        // The premium button only shows for sponsored, unknown or failed licences.
        goPremiumButton.setVisibility(UtilMethods.isFreeUser(license.getLicenseState()) ? View.VISIBLE : View.GONE);
        updateTimeRemaining();
    }

    private String getMonthlySku() {
        // Index PLAN_MONTHLY (1), so plan_skus must list plans in the PLAN_ constants' order.
        return getResources().getStringArray(R.array.plan_skus)[UtilMethods.PLAN_MONTHLY];
    }

    public void goPremiumButton(View view) {
        // Also reached from the preconnect premium button with a null view.
        ActAnalytics.reportEvent("GoPremium");
        paywall.showAnimatedPaywall(getString(R.string.paywall_title), getString(R.string.paywall_description),
                "paywall_premium.json", getMonthlySku());
    }

    @Override
    public void doPaywallPurchase(int plan) {
        // The plan indexes the array freeTrialOff picks: plan 1 with the trial on buys the second
        // entry of plan_trial_skus.
        String sku = getResources().getStringArray(freeTrialOff ? R.array.plan_skus : R.array.plan_trial_skus)[plan];
        paywall.getPurchaseHelper().subscribe(sku);
    }

    /**
     * The store has no plan: pay with bitcoin in the web page instead.
     */
    @Override
    public void doPaywallNoPlan() {
        // The act user name is saved as "uuid" before the payment page opens.
        appSharedPrefs.edit().putString("uuid", ActAPI.getUserName()).apply();
        Intent intent = new Intent(this, WebviewPaymentActivity.class);
        // The price is the "bitcoin_monthly_price" setting read as a number, 9.99 when it is
        // missing.
        intent.putExtra("price", Double.parseDouble(AppConfig.getString("bitcoin_monthly_price", "9.99")));
        intent.putExtra("purchase_code", getMonthlySku());
        startActivity(intent);
    }

    /**
     * The paywall passes true when its switch turns the free trial off, false when it closes.
     */
    @Override
    public void doToggleFreeTrial(boolean off) {
        freeTrialOff = off;
    }

    @Override
    public void validPurchaseFound() {
        // A restored purchase only needs a notice and a status refresh.
        UtilMethods.showToast(this, getString(R.string.purchase_restored));
        updateStatus();
    }

    @Override
    public void purchaseSuccess() {
        // The status is refreshed before the premium transition screen opens.
        updateStatus();
        startActivity(new Intent(this, PremiumTransitionActivity.class));
    }

    @Override
    public void purchaseFail() {
        UtilMethods.showAlert(this, getString(R.string.purchase_failed));
    }

    @Override
    public void userCancelledPurchase() {
        UtilMethods.showToast(this, getString(R.string.purchase_cancelled));
    }

    /**
     * The store is ready: look up the monthly plan that the preconnect dialog offers.
     */
    @Override
    public void iabInitialized() {
        // The first detail returned is kept; an empty list or an error leaves skuMonthly null.
        paywall.getPurchaseHelper().getSKUDetail(getMonthlySku(), new BillingProcessor.ISkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(List<SkuDetails> skuDetails) {
                skuMonthly = skuDetails.isEmpty() ? null : skuDetails.get(0);
            }

            @Override
            public void onSkuDetailsError(String error) {
                skuMonthly = null;
            }
        });
    }

    /**
     * Closes the reward dialog on the first touch; one instance is set on the decor view and one
     * on the message's scroll container.
     */
    static class DismissOnTouchListener implements View.OnTouchListener {
        final MainActivity activity;
        final android.app.AlertDialog alertDialog;

        DismissOnTouchListener(MainActivity mainActivity, android.app.AlertDialog alertDialog) {
            this.activity = mainActivity;
            this.alertDialog = alertDialog;
        }

        public boolean onTouch(View v, MotionEvent event) {
            // The first touch closes the dialog and is consumed; other actions pass through.
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            this.alertDialog.dismiss();
            return true;
        }
    }

    /**
     * The preconnect dialog's watch-ads button: the earn-time sheet it opens leads to watchAds,
     * which passes the connect request on.
     */
    static class PreconnectWatchAdsListener implements View.OnClickListener {
        final MainActivity activity;
        final AlertDialog preconnectDialog;

        PreconnectWatchAdsListener(MainActivity mainActivity, AlertDialog alertDialog) {
            this.activity = mainActivity;
            this.preconnectDialog = alertDialog;
        }

        public void onClick(View v) {
            // The dialog closes first, then the earn-time sheet opens and the static flag is set.
            this.preconnectDialog.dismiss();
            this.activity.earnTimeBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            MainActivity.shouldConnectAfterAds = 1;
        }
    }

    /**
     * The preconnect dialog's premium button.
     */
    static class PreconnectPremiumListener implements View.OnClickListener {
        final MainActivity activity;
        final AlertDialog preconnectDialog;

        PreconnectPremiumListener(MainActivity mainActivity, AlertDialog alertDialog) {
            this.activity = mainActivity;
            this.preconnectDialog = alertDialog;
        }

        public void onClick(View v) {
            this.preconnectDialog.dismiss();
            // Buys with argument 1 only when skuMonthly is loaded; otherwise it falls back to
            // goPremiumButton with no view.
            if (this.activity.skuMonthly != null) {
                // 1 is UtilMethods.PLAN_MONTHLY, so this buys the monthly entry of whichever array
                // freeTrialOff picks.
                this.activity.doPaywallPurchase(1);
            } else {
                this.activity.goPremiumButton(null);
            }
        }
    }

    /**
     * Reports banner failures and clicks to analytics and hides the banner holder when loading
     * fails.
     */
    static class BannerAdListener extends AdListener {
        final MainActivity activity;

        BannerAdListener(MainActivity mainActivity) {
            this.activity = mainActivity;
        }

        /**
         * Nothing here makes the holder visible again after an earlier failure.
         */
        public void onAdLoaded() {
        }

        public void onAdFailedToLoad(LoadAdError adError) {
            Log.e(MainActivity.TAG, "banner fail code: " + adError.toString());
            ActAnalytics.reportEvent("admob_banner_ad_failed");
            // Clears the static loaded flag; the holder stays hidden but keeps its layout space.
            MainActivity.isBannerAdLoaded = false;
            this.activity.bannerHolder.setVisibility(View.INVISIBLE);
        }

        public void onAdOpened() {
            // An opened banner is counted as a click.
            ActAnalytics.reportEvent("admob_banner_ad_clicked");
        }

        public void onAdClosed() {
        }
    }
}
