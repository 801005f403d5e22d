package com.weltadex.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.AppConfig;

import org.json.JSONArray;

/**
 * Helpers shared by the library's screens: resources looked up by name, alerts, and the plan and
 * licence rules.
 */
public class UtilMethods {
    public static final int PLAN_WEEKLY = 0;
    public static final int PLAN_MONTHLY = 1;
    public static final int PLAN_ANNUAL = 2;

    public static int getResId(Context context, String name, String packageName) {
        return context.getResources().getIdentifier(name, "id", packageName);
    }

    public static int getImageResource(Context context, String name, String packageName) {
        return context.getResources().getIdentifier(name, "drawable", packageName);
    }

    public static int getStringId(Context context, String name, String packageName) {
        return context.getResources().getIdentifier(name, "string", packageName);
    }

    public static int getAnimResource(Context context, String name, String packageName) {
        return context.getResources().getIdentifier(name, "anim", packageName);
    }

    public static int getRawID(Context context, String name, String packageName) {
        return context.getResources().getIdentifier(name, "raw", packageName);
    }

    public static void showAlert(Activity activity, String msg) {
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** Seconds since the epoch. */
    public static long getCurrentTime() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Ads are earned on the swipe screen unless the settings turn it off. */
    public static boolean isSliderEnabled() {
        return AppConfig.getInt("enable_ad_slider", 1) == 1;
    }

    /**
     * The plan is read from the SKU as WebviewPaymentActivity reads it: days_30 is monthly,
     * days_365 annual, anything else weekly.
     */
    public static int getWhichPlan(String sku) {
        if (sku.contains("days_30")) {
            return PLAN_MONTHLY;
        } else if (sku.contains("days_365")) {
            return PLAN_ANNUAL;
        }
        return PLAN_WEEKLY;
    }

    public static String getPlanDuration(String sku) {
        switch (getWhichPlan(sku)) {
            case PLAN_MONTHLY: return "Month";
            case PLAN_ANNUAL: return "Year";
            default: return "Week";
        }
    }

    /** Sponsored (ad-supported), unknown and failed licences are free. */
    public static boolean isFreeUser(int licenseState) {
        return licenseState == ActLicense.LICENSE_STATE_SPONSOR
                || licenseState == ActLicense.LICENSE_STATE_UNKNOWN
                || licenseState == ActLicense.LICENSE_STATE_ERROR;
    }

    /**
     * A service named in the "paywall_services" settings list is for premium users only.
     */
    public static boolean isServicePaywall(String service) {
        if (!isFreeUser(ActAPI.getLicenseState())) {
            return false;
        }
        try {
            JSONArray paywallServices = new JSONArray(AppConfig.getString("paywall_services", "[]"));
            for (int i = 0; i < paywallServices.length(); i++) {
                if (paywallServices.getString(i).equalsIgnoreCase(service)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
