package com.weltadex.dash.actclient;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the app's VPN service. It builds the tunnel, leaving out the apps in the "bypass_list"
 * the app keeps in "fv_settings", and runs the act client over it.
 */
public abstract class ActVpnService extends VpnService {
    private static final String TAG = "ActVpnService";

    private static ActVpnService runningService;
    private ParcelFileDescriptor tunnel;

    public abstract Context getAppContext();

    public abstract Class<?> getVpnServiceClass();

    public abstract void saveIntendedVpnState(boolean value);

    public abstract boolean shouldBeConnected();

    /**
     * Returns the permission intent when the user has not allowed the VPN yet; otherwise starts
     * the service and returns null.
     */
    public static Intent startVPN(Context context, Class<?> serviceClass) {
        Intent prepareIntent = VpnService.prepare(context);
        if (prepareIntent != null) {
            return prepareIntent;
        }
        context.startService(new Intent(context, serviceClass));
        return null;
    }

    public static void stopVPN() {
        ActAPI.actStop();
        if (runningService != null) {
            runningService.closeTunnel();
            runningService.stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart by the system (null intent) only reconnects when the user wants the VPN on.
        if (intent == null && !shouldBeConnected()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        runningService = this;
        if (tunnel == null) {
            tunnel = buildTunnel();
        }
        ActAPI.actStart();
        Log.i(TAG, "VPN started, connected: " + ActAPI.isVpnConnected());
        return START_STICKY;
    }

    private ParcelFileDescriptor buildTunnel() {
        Builder builder = new Builder()
                .setSession(getVpnServiceClass().getSimpleName())
                .addAddress("10.111.0.2", 32)
                .addRoute("0.0.0.0", 0);
        Set<String> bypassList = getAppContext().getSharedPreferences("fv_settings", Context.MODE_PRIVATE)
                .getStringSet("bypass_list", new HashSet<String>());
        for (String packageName : bypassList) {
            try {
                builder.addDisallowedApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Bypass app not installed: " + packageName);
            }
        }
        try {
            return builder.establish();
        } catch (Exception e) {
            Log.e(TAG, "Failed to establish the tunnel: " + e);
            return null;
        }
    }

    private void closeTunnel() {
        try {
            if (tunnel != null) {
                tunnel.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to close the tunnel: " + e);
        }
        tunnel = null;
    }

    @Override
    public void onRevoke() {
        // The user turned the VPN off from the system settings.
        saveIntendedVpnState(false);
        stopVPN();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        closeTunnel();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }
}
