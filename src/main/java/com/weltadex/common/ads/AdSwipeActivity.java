/*
 * Gates a chain of interstitial ads behind a left swipe on a full-screen screen whose layout,
 * target ad count and flags come from intent extras. onResume starts two self-rescheduling handler
 * loops: one polls the ad network for a ready interstitial, and the other refreshes the rewarded
 * minutes shown. onResume also loads a rotating in-house HTML ad into the web view. When an ad is
 * ready the swipe animation plays, and a left swipe on the root view or web view counts one ad and
 * hands display to AdViewManager.showOneAd. Counters live in static fields; leaving early through
 * back or the close button stores the partial count in the "fv_settings" preferences, and
 * onDestroy stops both loops.
 */
package com.weltadex.common.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltadex.common.util.NoResizeActivity;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;
import com.eyalbira.loadingdots.LoadingDots;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import spencerstudios.com.ezdialoglib.EZDialog;

public class AdSwipeActivity extends NoResizeActivity {

    private static final String TAG = "AdSwipeActivity";
    //Members
    LinearLayout rootView;
    TextView vpnTimeRemaining;
    TextView adsWatched;
    LoadingDots loadingDots;
    RelativeLayout fillerView;
    ImageView swipeIcon;
    TextView swipeInstruction;
    ProgressBar progressBar;
    /**
     * Static and loaded in onCreate, so hideAnimationIcon and adsAreReady rely on onCreate having
     * run first.
     */
    private static Animation anim;
    /**
     * Each no-argument Handler binds to the looper of the thread that constructs the activity, so
     * all three posted runnables run on that same thread.
     */
    private Handler vpnTimeLeftHandler = new Handler();
    private Handler adCheckHandler = new Handler();
    private Handler closeBtnHandler = new Handler();
    private static SharedPreferences appSharedPrefs;
    ImageView closeBtn;
    WebView webView;
    /**
     * Read from the "should_connect" extra; when true, back or close sets "connect_after_ad_chain"
     * in preferences before leaving.
     */
    private static boolean should_connect;
    private static final String adsWatchedExtraFormat = "%d Ads Watched";
    private static final String adsWatchedFormat = "%d/%d Ads Watched";
    /**
     * Target count from the "ads_to_watch" extra; it is also the progress bar maximum.
     */
    private static int total_ads;
    /**
     * Incremented on each accepted swipe with no upper bound, so it can exceed total_ads, which
     * setAdsWatched displays differently.
     */
    private static int ads_watched;
    /**
     * Follows ads_watched but stops at total_ads, keeping the progress bar within its maximum.
     */
    private static int currentProgress;
    /**
     * Number of polls that found no ad ready; at 10 or more, together with zero reward minutes,
     * back and close show the failure dialog instead of saving progress.
     */
    private static int ad_load_count;
    private boolean shouldReturnFlag = false;


    /**
     * Checks to see if any ad is ready and if so notifies the users
     */
    private Runnable checkForAdRunnable = new Runnable() {
        @Override
        public void run() {
            // If an interstitial is ready, reset the poll counter and switch to the swipe prompt
            // on the UI thread. Otherwise request a load and poll again in 3 seconds. Polling
            // keeps going until an ad is ready or the activity is destroyed.
            if (isAnyAdReady()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared here so a screen that has found an ad is not treated as failing
                        // when the user leaves.
                        ad_load_count = 0;
                        AdSwipeActivity.this.adsAreReady();
                    }
                });
            } else {
                try {
                    // Load failures are swallowed so the poll still reschedules below.
                    getAdNetworkManager().loadAd(AdNetworkManager.AdType.INTERSTITIAL);
                } catch (Exception e) {
                    //do nothing
                }
                //Check back in few seconds
                ad_load_count++;
                // Polls start immediately in onResume, so the tenth miss, which reaches the
                // failure threshold, comes roughly 27 seconds later.
                adCheckHandler.postDelayed(checkForAdRunnable, 3000);
            }
        }
    };
    /**
     * Posted from onResume, with a delay that depends on whether any ad has been watched.
     */
    private Runnable closeButtonShow = new Runnable() {
        @Override
        public void run() {
            closeBtn.setVisibility(View.VISIBLE);
        }
    };

    /**
     * update the time left runnable
     */
    private Runnable vpnTimeLeftRunnable = new Runnable() {

        /**
         * On run, show the time left
         */
        @Override
        public void run() {
            int vpn_time_reamining = 0;
            try {
                vpn_time_reamining = RewardManager.getInstance(getApplicationContext()).getRewardedMinutesRemaining();
            }catch(Exception e) {
                Log.e(TAG, "Exception while getting reward remaining:" + e.getLocalizedMessage());
            }
            // Splits minutes into hours and minutes; for example 135 gives 2 and 15, shown as
            // "02h:15m Time Remaining", and 6000 gives 100 hours, which takes the three-digit
            // format. If RewardManager throws, 0 is shown as "00h:00m".
            int hr_portion = vpn_time_reamining/60;
            int mins_portion = vpn_time_reamining - (hr_portion*60);
            String time_to_show;
            if (hr_portion<=99)
                time_to_show = String.format(Locale.ENGLISH, "%02dh:%02dm Time Remaining", hr_portion, mins_portion);
            else
                time_to_show = String.format(Locale.ENGLISH, "%03dh:%02dm Time Remaining", hr_portion, mins_portion);
            vpnTimeRemaining.setText(time_to_show);
            // Reschedules itself every 3 seconds. onResume removes any pending run before posting,
            // so only one loop runs, and onDestroy ends it.
            vpnTimeLeftHandler.postDelayed(vpnTimeLeftRunnable, 3000);
        }
    };

    /**
     * Hide the loading dots and show the swipe instruction and animation
     */
    private void adsAreReady() {
        loadingDots.setVisibility(View.GONE);
        swipeInstruction.setVisibility(View.VISIBLE);
        try {
            swipeIcon.startAnimation(anim);
            // On each end the icon hides and the same animation restarts after 500 ms, so it loops
            // until hideAnimationIcon cancels it and removes this listener.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {
                    swipeIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    swipeIcon.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipeIcon.startAnimation(animation);
                        }
                    }, 500);

                }
            });
        }catch (Exception e) {
            //do nothing
        }

    }

    /**
     * Set the ads watched text
     * Handles a cool edge case
     */
    private void setAdsWatched() {
        // With total 3, watching 2 gives "2/3 Ads Watched", while watching 4 gives "4 Ads
        // Watched", so the text never shows a count above its total.
        String text_to_set = ((ads_watched>total_ads)? String.format(Locale.ENGLISH, adsWatchedExtraFormat, ads_watched) :
                String.format(Locale.ENGLISH, adsWatchedFormat, ads_watched, total_ads));
        adsWatched.setText(text_to_set);
        progressBar.setProgress(currentProgress);
    }

    /**
     * Touching outside cannot dismiss it, and OK finishes the activity through
     * FinishActivityOnClickListener without calling recordIncompleteCycle, so no partial progress
     * is saved on this path.
     */
    private void showAdsFailedDialog() {
        new EZDialog.Builder(this)
                .setTitle("Ads Failed to Load")
                .setMessage("No ads are available right now. Please try again later.")
                .setPositiveBtnText("OK")
                .setCancelableOnTouchOutside(false)
                .OnPositiveClicked(new FinishActivityOnClickListener(this))
                .build();
    }


    @Override
    public void onBackPressed() {
        // Back is ignored while the close button is hidden, which is for 10 seconds after a fresh
        // start and from each swipe until the next onResume.
        if (closeBtn.getVisibility() == View.INVISIBLE)
            return;
        // Written before the branch, so the connect request is kept whether the chain finishes, is
        // saved or fails.
        if (should_connect)
            appSharedPrefs.edit().putBoolean("connect_after_ad_chain", true).apply();
        //we allow the back button only if the minimum no of ads are watched or no need to connect at all
        if (ads_watched < total_ads) {
            // Fails only when the user has no reward minutes left and about 10 polls found
            // nothing; otherwise an unfinished chain is saved for later.
            if ((getCurrentMinutesRemaining() == 0) && (ad_load_count >= 10)) {
                showAdsFailedDialog();
            } else
            //if the user presses back we record the current incomplete ad watching age and come back.
            recordIncompleteCycle();
        } else
            super.onBackPressed();
    }

    /**
     * Saves watched and total counts with the current time, then finishes; for example leaving
     * after 2 of 5 stores 2 and 5 so a later start can pass "resuming_sequence" and continue.
     */
    private void recordIncompleteCycle() {
        appSharedPrefs.edit().putBoolean("incomplete_ad_sequence", true).apply();
        appSharedPrefs.edit().putInt("incomplete_ad_sequence_watched", ads_watched).apply();
        appSharedPrefs.edit().putInt("incomplete_ad_sequence_total", total_ads).apply();
        appSharedPrefs.edit().putLong("incomplete_cycle_time", UtilMethods.getCurrentTime()).apply();
        finish();
    }

    /**
     * Returns 0 when RewardManager throws, which the failure check then treats as no minutes left.
     */
    private int getCurrentMinutesRemaining() {
        int vpn_time_reamining = 0;
        try {
            vpn_time_reamining = RewardManager.getInstance(getApplicationContext()).getRewardedMinutesRemaining();
        }catch(Exception e) {
            Log.e(TAG, "Exception while getting reward remaining:" + e.getLocalizedMessage());
        }
        return vpn_time_reamining;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops both polling loops so they do not run against a destroyed activity.
        vpnTimeLeftHandler.removeCallbacks(vpnTimeLeftRunnable);
        adCheckHandler.removeCallbacks(checkForAdRunnable);
        // Clears the per-swipe counter that onSwipeLeft writes, so it describes only a chain still
        // on screen.
        appSharedPrefs.edit().putInt("current_ad_cycle_count", 0).apply();
    }

    /**
     * On create
     *
     * @param savedInstanceState saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity must be started with extras holding "layout"; without extras this throws
        // before anything else is set up.
        int layoutId = getIntent().getExtras().getInt("layout");
        setContentView(layoutId);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        // Views are found by resource name at run time, so the passed layout must define views
        // with each of these names.
        rootView = findViewById(UtilMethods.getResId(getApplicationContext(), "rootview", getApplicationContext().getPackageName()));
        vpnTimeRemaining = findViewById(UtilMethods.getResId(getApplicationContext(), "vpn_time_remaining", getApplicationContext().getPackageName()));
        adsWatched = findViewById(UtilMethods.getResId(getApplicationContext(), "ads_watched", getApplicationContext().getPackageName()));
        swipeInstruction = findViewById(UtilMethods.getResId(getApplicationContext(), "swipe_instruction", getApplicationContext().getPackageName()));
        progressBar = findViewById(UtilMethods.getResId(getApplicationContext(), "ads_progress", getApplicationContext().getPackageName()));
        fillerView = findViewById(UtilMethods.getResId(getApplicationContext(), "filler_view", getApplicationContext().getPackageName()));
        loadingDots = findViewById(UtilMethods.getResId(getApplicationContext(), "loadingDots", getApplicationContext().getPackageName()));
        closeBtn = findViewById(UtilMethods.getResId(getApplicationContext(), "close_btn", getApplicationContext().getPackageName()));
        swipeIcon = findViewById(UtilMethods.getResId(getApplicationContext(), "swipe_icon", getApplicationContext().getPackageName()));
        webView = findViewById(UtilMethods.getResId(getApplicationContext(), "web_view", getApplicationContext().getPackageName()));
        anim = AnimationUtils.loadAnimation(getApplicationContext(), UtilMethods.getAnimResource(getApplicationContext(), "right_to_left", getApplicationContext().getPackageName()));
        anim.setRepeatMode(Animation.INFINITE);
        Bundle extras = getIntent().getExtras();
        appSharedPrefs = getApplicationContext().getSharedPreferences("fv_settings", Context.MODE_PRIVATE);
        //tell the number of ads required to watch by the user to qualify for reward
        total_ads = extras.getInt("ads_to_watch");
        //tell if the VPN should connect after the ad chain
        should_connect = extras.getBoolean("should_connect", false);
        //tell if the sequence was resumed after a break
        boolean sequence_resumed = extras.getBoolean("resuming_sequence", false);
        // A resumed chain restarts both counters at the "ads_watched" extra and keeps the reward
        // count; a fresh chain starts at 0 and resets the reward count.
        currentProgress = 0;
        ads_watched = 0;
        if (sequence_resumed) {
            //continue from the ads already watched
            currentProgress = ads_watched = extras.getInt("ads_watched");

        }
        else {
            try {
                RewardManager.getInstance(getApplicationContext()).resetRewardCount();
            }
            catch (Exception e) {
                // A failed reset is only logged, and the screen still opens.
                Log.e(TAG, "exception in creating reward manager instance");
            }
        }
        setAdsWatched();
        // Progress therefore runs from 0 to total_ads, matching the cap on currentProgress.
        progressBar.setMax(total_ads);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(currentProgress);
        // The same swipe handling is set on the web view as well, so swipes over the in-house ad
        // also count.
        rootView.setOnTouchListener(getOnTouchListener());
        webView.setOnTouchListener(getOnTouchListener());
        /*
          on close button click we close activity
         */
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rules as onBackPressed, except that a completed chain calls finish
                // directly.
                if (should_connect)
                    appSharedPrefs.edit().putBoolean("connect_after_ad_chain", true).apply();
                if (ads_watched < total_ads) {
                    if ((getCurrentMinutesRemaining() == 0) && (ad_load_count >= 10))
                        showAdsFailedDialog();
                    else
                        recordIncompleteCycle();
                }
                else finish();
            }
        });
    }

    /**
     * On resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and on each return from a shown ad, giving every visit a fresh
        // failure count.
        ad_load_count = 0;
        // The swipe prompt is hidden until the poll below finds an ad, so a swipe cannot be
        // invited before one is ready.
        hideAnimationIcon();
        closeBtn.setVisibility(View.INVISIBLE);
        swipeInstruction.setVisibility(View.GONE);
        loadingDots.setVisibility(View.VISIBLE);
        //post the checkForAdRunnable, dropping a poll still pending so only one loop runs
        adCheckHandler.removeCallbacks(checkForAdRunnable);
        adCheckHandler.post(checkForAdRunnable);
        vpnTimeLeftHandler.removeCallbacks(vpnTimeLeftRunnable);
        vpnTimeLeftHandler.post(vpnTimeLeftRunnable);
        // On a fresh chain (no ads watched) close and back stay disabled for 10 seconds; after any
        // ad they are available immediately.
        int cb_delay = 0;
        if (ads_watched <= 0)
            cb_delay = 10000;
        closeBtnHandler.postDelayed(closeButtonShow, cb_delay);
        setAdsWatched();
        // Each resume loads the next in-house page in the rotation.
        loadInHouseAd();
    }

    private static AdViewManager getAdViewManager() {
        return AdViewManager.getInstance();
    }

    private static AdNetworkManager getAdNetworkManager() {
        return AdNetworkManager.getInstance();
    }

    private OnSwipeTouchListener getOnTouchListener() {
        return new OnSwipeTouchListener(AdSwipeActivity.this) {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return super.onTouch(v, event);
                }

                /*
                  if the user swipes left, in the main layout, we start with showing the ad
                 */
                @Override
                public void onSwipeLeft() {
                    super.onSwipeLeft();
                    // Swipes while no interstitial is ready are ignored and count nothing.
                    if (isAnyAdReady()) {
                        hideAnimationIcon();
                        // The count is incremented and saved before the ad is shown, so the ad
                        // counts as watched even if it is closed at once.
                        ads_watched++;
                        appSharedPrefs.edit().putInt("current_ad_cycle_count", ads_watched).apply();
                        getAdViewManager().showOneAd();
                        if (currentProgress < total_ads)
                            ++currentProgress;
                        // Hidden until onResume runs after the ad, which also disables back
                        // through onBackPressed.
                        closeBtn.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onClick() {
                    super.onClick();
                }
            };
    }

    /**
     * Cancels the animation and removes its listener so the restart loop set up in adsAreReady
     * stops.
     */
    private void hideAnimationIcon() {
        if (swipeIcon!=null) {
            anim.cancel();
            anim.setAnimationListener(null);
            swipeIcon.clearAnimation();
            swipeIcon.setAnimation(null);
            swipeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Checks to see if any ad is ready
     *
     * @return boolean value ads ready or not
     */
    private boolean isAnyAdReady() {
        // Any exception from the network manager counts as not ready, so callers never need their
        // own handling.
        try {
            return getAdNetworkManager().isAdReady(AdNetworkManager.AdType.INTERSTITIAL);
        }
        catch (Exception e) {
            return false;
        }
    }

    private void loadInHouseAd() {
        // The base URL and the page count come from remote config; the page number to use next is
        // kept in preferences.
        String defaultUrl = AppConfig.getString("inhouse_ad_url", "http://content.example/inhouse/AFV/");
        int inhouse_ad_url_number = AppConfig.getInt("inhouse_ad_url_number", 1);
        int nextAdUrl = appSharedPrefs.getInt("nextInhouseAdNumber", 1);
        // Uses the stored number and then advances it with wrap-around; with 3 pages and stored 3,
        // page 3 loads now and 1 is stored for next time.
        String adUrlWithPage = (defaultUrl + nextAdUrl + "/");
        nextAdUrl++;
        if (nextAdUrl > inhouse_ad_url_number)
            nextAdUrl = 1;
        appSharedPrefs.edit().putInt("nextInhouseAdNumber", nextAdUrl).apply();
        try {
            String defaultAd = getDefaultAdMarkup(adUrlWithPage);
            // Falls back to markup cached for the base URL when the page URL yields none.
            if (defaultAd == null) {
                defaultAd = getDefaultAdMarkup(defaultUrl);
            }
            // The base URL is given so relative links in the markup resolve against it.
            webView.loadDataWithBaseURL(defaultUrl, defaultAd, "text/html", "utf-8", "");
        }
        catch(Exception e) {
            // If reading the markup fails, the base URL is loaded directly instead.
            webView.loadUrl(defaultUrl);
        }
    }

    /**
     * Returns markup cached for the URL; on a miss it reads the bundled "default_ad" raw resource
     * and caches it under that URL, so later calls for the URL return that copy.
     */
    private String getDefaultAdMarkup(String url) throws Exception {
        String markup = null;
        if (ActAPI.proxyURLCacheGet(url, 2) != null) {
            markup = ActAPI.proxyURLCacheGet(url, 2);
        }
        else {
            InputStream is = getResources().openRawResource(
                    UtilMethods.getRawID(getApplicationContext(),
                            "default_ad",
                            getApplicationContext().getPackageName()));
            markup = streamToString(is);
            ActAPI.proxyURLCachePut(url, markup);
        }
        return markup;
    }

    /**
     * readLine drops line terminators, so lines are joined with no newlines between them; the
     * reader uses the platform default charset.
     */
    private String streamToString(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        reader.close();

        return sb.toString();
    }
}
