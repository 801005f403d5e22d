/*
 * Stand-in for the ironSource SDK: checks that the app's manifest grants the permissions the SDK
 * needs and logs the result.
 */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IntegrationHelper {
    private static final String TAG = "IntegrationHelper";
    private static final String[] REQUIRED_PERMISSIONS = {
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE"
    };

    private IntegrationHelper() {
    }

    public static void validateIntegration(Activity activity) {
        Log.i(TAG, "Verifying Integration:");
        if (activity == null) {
            Log.e(TAG, "validateIntegration: activity is null");
            return;
        }
        List<String> granted = Collections.emptyList();
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                granted = Arrays.asList(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "validateIntegration: package not found: " + activity.getPackageName());
        }
        boolean verified = true;
        for (String permission : REQUIRED_PERMISSIONS) {
            if (granted.contains(permission)) {
                Log.i(TAG, permission + " - VERIFIED");
            } else {
                Log.w(TAG, permission + " - MISSING");
                verified = false;
            }
        }
        Log.i(TAG, "Permissions - " + (verified ? "VERIFIED" : "NOT VERIFIED"));
    }
}
