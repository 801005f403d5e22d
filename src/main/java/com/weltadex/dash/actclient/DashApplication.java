package com.weltadex.dash.actclient;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

/**
 * The app's Application: knows whether one of its screens is in front and which one, keeps the
 * update-notice settings and creates the notification channel the app posts on.
 */
public class DashApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static DashApplication instance;
    private static boolean notifyUpdatePostponed;
    private Activity currentActivity;
    private SharedPreferences settings;

    public static DashApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        settings = getSharedPreferences("fv_settings", Context.MODE_PRIVATE);
        registerActivityLifecycleCallbacks(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("notification_channel",
                    getString(getApplicationInfo().labelRes), NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public boolean isActivityVisible() {
        return currentActivity != null;
    }

    /** The screen in front, or null while the app is in the background. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Release notices show unless postponed for this run of the app, or turned off for good. */
    public boolean isNotifyUpdateEnabled() {
        return !notifyUpdatePostponed && settings.getBoolean("check_update_enabled", true);
    }

    public void setNotifyUpdateEnabled(boolean enabled) {
        notifyUpdatePostponed = !enabled;
    }

    public void setCheckUpdateEnabled(boolean enabled) {
        settings.edit().putBoolean("check_update_enabled", enabled).apply();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
