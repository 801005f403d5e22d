/*
 * Android service that initializes the native client and keeps its proxy running on its own
 * thread. onCreate prepares the client, sets the device id on newer Android versions, initializes
 * it with the data directory and product code, installs an empty license, reports reachability,
 * and only then starts the thread. run calls the blocking native startProxy and loops only while
 * mStart is set. onStartCommand restarts the proxy by setting mStart and then stopping the proxy,
 * and refreshes reachability when sent the connectivity-change extra.
 */
package com.weltadex.dash.actclient;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

public class ActProxyService extends Service implements Runnable {

  private static final String TAG = "ActProxyService";

  public static final String ACTION_RESTART_SERVICE =
      "ACTION_RESTART_SERVICE";

  public static String appDataPath;
    
  /**
   * Volatile because onStartCommand sets it on the main thread while the proxy thread reads it.
   */
  protected volatile boolean mStart = true;
  protected Thread mConnectionHandler;


  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * This returns "IDS", so the "IDE" branch in onCreate runs only in a subclass that overrides it.
   * The value is also the app id passed to init and the prefix of the codec id.
   */
  public String getProductCode() {
    return "IDS";
  }

    // Pads the id to 36 characters and formats it as a dashed id prefixed with the product code
    public static String getCodecId(String android_id, String aProductCode) {

        // A null android_id throws here. Example: "0123456789abcdef" is padded to 36 characters,
        // and the slices 0–7, 9–12, 13–16, 17–20 and 21–28 give
        // "IDS-01234567-9abc-def1-1111-11111111". The character at index 8 and everything from
        // index 29 on are dropped, and longer ids are not truncated, only partly used.
        String rndStr = android_id;
        while (rndStr.length() < 36) {
            rndStr = rndStr + "1";
        }
        String codecIdWithDash = aProductCode + "-" +
                String.copyValueOf(rndStr.toCharArray(), 0, 8) + "-" +
                String.copyValueOf(rndStr.toCharArray(), 9, 4) + "-" +
                String.copyValueOf(rndStr.toCharArray(), 13, 4) + "-" +
                String.copyValueOf(rndStr.toCharArray(), 17, 4) + "-" +
                String.copyValueOf(rndStr.toCharArray(), 21, 8);

        String finalRet =  android_id;
        if (aProductCode != null) {
            // With a null product code the dashed string is still built, with "null" as its
            // prefix, but the raw id is returned instead.
            finalRet = codecIdWithDash;
        }

        Log.d(TAG, "getCodecId id "+android_id+" codecID "+finalRet);
        return finalRet;
    }

    // Controller Initialization
  @Override
  public void onCreate() {
      Log.e(TAG, "onCreate");
      super.onCreate();
    
    // dataDir returns null on failure, and that null is what init receives below.
    ActProxyService.appDataPath = this.dataDir();
    if (getProductCode().equals("IDE")) {
      ActAPI.actPrepare(1);
    } else {
      ActAPI.actPrepare(0);
    }
      // LOLLIPOP_MR1 is API 22, so the device id is set only from API 23 up; older devices go to
      // init without one.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
          String android_id = Settings.Secure.getString(getContentResolver(),
                  Settings.Secure.ANDROID_ID);
          String homeBrew = getCodecId(android_id, getProductCode());
          ActAPI.actSetDeviceId(homeBrew);
      }
      ActAPI.init(ActProxyService.appDataPath, getProductCode());
     
      // A new ActLicense has every field zero: state UNKNOWN, no bytes and expiry 0.
      ActAPI.setLicense(new ActLicense());
      // Reachability is reported before the proxy thread starts.
      updateReachability();
      startProxyThread();
  }
  
  public String dataDir() {    
      PackageManager pkgMgr = getPackageManager();
      String pkgName = getPackageName();
	try {
		ApplicationInfo info = pkgMgr.getPackageInfo(pkgName, 0).applicationInfo;
		return info.dataDir;
	} catch (PackageManager.NameNotFoundException e) {
		Log.w("afoss", "Error Package name not found ", e);
	} catch (RuntimeException e) {
		Log.e(TAG, "Runtime exception:"+e.getMessage());
	}
	
	return null;
  }

  @Override
  public void onDestroy() {
    Log.i(TAG, "Shutdown the service...");
    super.onDestroy();
    // mStart is not set here, so once stopProxy makes startProxy return, the run loop ends.
    ActAPI.stopProxy();
    mConnectionHandler = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // mStart is set before stopProxy so that when the blocking startProxy returns, the run loop
    // sees true and starts the proxy again.
    if (intent != null && ACTION_RESTART_SERVICE.equals(intent.getAction())) {
        mStart = true;
        ActAPI.stopProxy();
      }

    if ((null != intent) &&
        (intent.getIntExtra("network", 0)) == ActAPI.CONNECTIVITY_CHANGE) {
    	updateReachability();
    }

    // START_STICKY lets the system recreate the service with a null intent, which both null checks
    // above allow for.
    return START_STICKY;
  }

  @Override
  public void run() {
    while (mStart) {
      Log.i(TAG, "Starting the proxy...");
      // Cleared before the blocking call so that only a restart command can make the loop run
      // again.
      mStart = false;
      Log.i(TAG, "ActProxyService.appDataPath "+this.dataDir());
      ActAPI.startProxy();
      Log.e(TAG,"We're back in the land of the living!!! Start is " + mStart);
    }
  }

  public void startProxyThread() {
    mConnectionHandler = new Thread(this);
    mConnectionHandler.setPriority(Thread.MAX_PRIORITY);
    mConnectionHandler.start();
  }

  /**
   * Reports NOT_REACHABLE when there is no active network; an unlisted network type counts as
   * OTHER only when it is connected or connecting. Any exception is logged and the native side is
   * not told anything.
   */
  public void updateReachability() {
    try {
      final ConnectivityManager conMgr = (ConnectivityManager)
              getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
      Log.e(TAG,"act_network_reachability_changed :" +
              (activeNetwork != null ? activeNetwork.toString() : "None"));
      int connection_type = ActAPI.NOT_REACHABLE;
      String ssid = null;
      if (activeNetwork != null) {
        Log.e(TAG, "Active Network Type:" + activeNetwork.getType());
        switch (activeNetwork.getType()) {
          case ConnectivityManager.TYPE_MOBILE:
            connection_type = ActAPI.WWAN_REACHABLE;
            break;
          case ConnectivityManager.TYPE_WIFI:
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifi.getConnectionInfo();
            connection_type = ActAPI.WIFI_REACHABLE;
            if(wInfo != null && wInfo.getSSID() != null) {
              // Removes one leading and one trailing double quote: "\"Home\"" becomes Home.
              ssid = wInfo.getSSID().replaceAll("^\"|\"$", "");
            }
            break;
          case ConnectivityManager.TYPE_ETHERNET:
            connection_type = ActAPI.ETH_REACHABLE;
            break;
          default:
            if (activeNetwork.isConnectedOrConnecting()){
              connection_type = ActAPI.OTHER_REACHABLE;
            }
            break;
        }
      }
      ActAPI.reachabilityChanged(connection_type, ssid);
    } catch (Exception e) {
      Log.e(TAG, "Failed to update network reachability information. Error:"
              + e.getMessage());
    }
  }
}
