/*
 * Ties the ActVpnService base to this app by returning its context and service class, and keeps
 * the user's intended VPN state either through MainActivity or directly in preferences.
 */
package openvpn.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.weltadex.dash.actclient.ActVpnService;

public class VPNService extends ActVpnService {

    private static String TAG = "FreeVPNService";

    @Override
    public Context getAppContext()
    {
        return getApplicationContext();
    }

    @Override
    public Class<?> getVpnServiceClass()
    {
        return VPNService.class;
    }

    @Override
    public void onDestroy() {

        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Goes through MainActivity while an instance exists; otherwise it writes vpnShouldBeConnected
     * in fv_settings directly.
     */
    @Override
    public void saveIntendedVpnState(boolean value) {
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().saveIntendedVpnState(value);
        } else {
            SharedPreferences settings = this.getApplicationContext().getSharedPreferences("fv_settings", Context.MODE_PRIVATE);
            settings.edit().putBoolean("vpnShouldBeConnected", value).apply();
        }
    }

    /**
     * Mirrors saveIntendedVpnState. With no activity and no stored value, it returns false.
     */
    @Override
    public boolean shouldBeConnected() {
        if (MainActivity.getInstance() != null) {
            return MainActivity.getInstance().shouldBeConnected();
        } else {
            SharedPreferences settings = this.getApplicationContext().getSharedPreferences("fv_settings", Context.MODE_PRIVATE);
            return settings.getBoolean("vpnShouldBeConnected", false);
        }
    }
}
