/*
 * Java bridge to a native client library: the static initializer loads the libraries, most members
 * are native declarations, and a few Java methods combine them. actAPIInit runs native init, then
 * reads the native proxy port as a base and derives the admin port and, in proxy modes, the proxy
 * port from it and the app id's hash, also handing the derived port to the ActProxySettings
 * singleton. startVpn asks ActVpnService for a preparation intent and sends any permission step
 * through the caller's activity under request code ACT_VPN_PREPARED. The region helpers parse the
 * native region JSON into lists, falling back to the native accelerator arrays when that JSON is
 * null.
 */
package com.weltadex.dash.actclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static except the instance natives loggerIncrease and loggerDecrease.
 */
public class ActAPI {

	private static final String TAG = "ActAPI";

	/**
	 * In actAPIInit only PROXY and ALL lead to proxy-port setup; VPN and UNKNOWN set the admin
	 * port only.
	 */
	public enum ACT_API_MODE {
		ACT_API_MODE_UNKNOWN,
		ACT_API_MODE_PROXY,
		ACT_API_MODE_VPN,
		ACT_API_MODE_ALL
	}

	/**
	 * NUM_CLIENT_TYPES has ordinal 4, which equals the number of types declared before it.
	 */
	public enum ACT_CLIENT_TYPE {
		CLIENT_TYPE_DASHVPN,
		CLIENT_TYPE_CORP,
		CLIENT_TYPE_ACCEL_DEBUG,
		CLIENT_TYPE_FREEVPN,
		NUM_CLIENT_TYPES
	}

	/* Network connectivity status */
	public static final int NOT_REACHABLE = 0;
	/**
	 * ActProxyService.updateReachability maps the active network type to one of these codes and
	 * passes it to reachabilityChanged. CONNECTIVITY_CHANGE is not a reachability state: it is the
	 * value of the "network" int extra that makes ActProxyService.onStartCommand refresh
	 * reachability.
	 */
	public static final int WIFI_REACHABLE = 1;
	public static final int WWAN_REACHABLE = 2;
	public static final int ETH_REACHABLE = 3;
	public static final int OTHER_REACHABLE = 4;
	public static final int CONNECTIVITY_CHANGE = 5;

	/**
	 * startVpn passes this request code to startActivityForResult, so the host activity's
	 * onActivityResult sees it when the VPN permission step finishes.
	 */
	public static final int ACT_VPN_PREPARED = 101;

	// Offsets added to the SDK base port for the admin and proxy ports
	static final int SDK_ADMIN_PORT_OFFSET = 10;
	static final int SDK_PROXY_PORT_OFFSET = 50;

	static {
	    	// Runs when the class is first initialized, so the native methods here are bound only
	    	// after both libraries load; a load failure throws from class initialization and
	    	// leaves the class unusable.
	    	System.loadLibrary("native");
		System.loadLibrary("actclient");
	}
	/**
	 * actAPIInit passes the data path as the first argument.
	 */
	protected static native void actAPIInitNative(String action, String appId);

	/* Call this when a network change event is detected
	 * param connection_type is the connection type
	 * param ssid is the SSID for a wifi connection type
	 */
	public static native void reachabilityChanged(int connection_type, String ssid);
  
	public static native void updateConfig();
	public static native void actSetSDKToken(String sdkToken);
	public static native void cachePolicy(int policy);
	public static native void actSetCachePolicy(int policy);
	public static native void cacheHiatus(int fraction);
	public static native void changeAccelerator(String str);
	public static native void changeRegion(String region, String label);
	public static native void clearCache();
  	public static native void clearCodec();
  	public static native String[] getAccelerators();
  	public static native String[] getAcceleratorLabels();
	public static native String getRegionJSON();
  	public static native String getCurAccelerator();
	public static native String getCurrentUnblockMethod();
	public static native String[] getUnblockMethods();
	public static native int setUnblockMethod(String method);
	public static native void checkLicense();
	public static native boolean canLicenseConnect();
	public static native void setLicense(ActLicense aLicense);
	public static native void getLicense(ActLicense aLicense);
	public static native int daysRemaining();
	public static native void actClientEnableAnalytics();
	public static native void actPrepare(int enableOptions);
	public static native void fetchSDKProductCode(String country);
	public static native String getFetchedSDKProductCode();

	public static native boolean isLicenseUnknown();
	public static native boolean isRegionPaywall(String region);
	public static native int secondsRemaining();
	public static native boolean isSponsored();
	public static native void actTryAlternateServer();

	public static native void actSetMaxAccelsToShotgun(int max);
	public static native void actSetUseControllerAccelIps(int useControllerAccelIps);

	public static native int getTestAdFreeSeconds();
  
	public static native void actSetControlPlane(String controlPlane);
	public static native String actGetControlPlane();

	public static native String actGetSdkProductCode(String sdkToken);
	public static native String actGetProductCodeFromSDKToken(String sdkToken);

	public static native String actGetAdBlockStats();
	public static native int actSetAdBlockArray(String[] adBlockList, int size, int doPrepend);

	public static native void actSetAdBlockJson(String adBlockJson, int size, int doPrepend);

	public static native void actSetAdBlockFromURL(String adBlockJson, int doPrepend);

	public static native void actSetAdBlock(boolean adBlock);
	public static native void actSetAVScanPolicy(int avScanPolicy);
	public static native void actSetDeviceId(String aDeviceId);

	public static native void getActConfig(ActConfig config);
	public static native void setActConfig(ActConfig config);
	public static native void setEncrypt(boolean setEncrypt);
	public static native void setCompress(boolean setCompress);
	public static native void setNewReleaseAlertHandler(IActNewReleaseAlertHandler handler);

	public static native boolean isVpnConnected();
	public static native void updateLicenseNow();
	public static native void updateLicenseAndRegionsNow();
  
	/**
	 * actAPIInit calls this with the derived appPort plus SDK_PROXY_PORT_OFFSET.
	 */
	public static native void setProxyPort(int port);
	public static native void actSetProxyPort(int port);
	public static native void updateRegions();
  
	public static native void actSetEncryptPolicy(int policy);
	public static native void actSetDisableACAO(boolean disable_acao);

	public static native void setUserName(String username);
	public static native void actSetUserName(String username);
	public static native String getUserName();
	public static native void actSetProductCode(String productCode);

	public static native void setRegistered();
	public static native boolean isRegistered();
	public static native String actCreateDeviceId(String os, String hwid);
	public static native String actGetRegisterUrl();

	public static native void setGenericAlertHandler(IActGenericAlertHandler alertHandler);
	public static native void actDomainPolicyListInit(String domainPolicyJson);

	public static native String getSelectedService();
	public static native boolean setService(String host);
	public static native String[] getServices();


	public static native void setAcceleration(boolean acc);
	public static native boolean getAcceleration();

	/** Stats update handler */
	public static native void setStatsUpdateHandler(IActStatsUpdateHandler handler);
	public static native void setActEventHandler(IActEventHandler handler);

	public static native int getDiagnosePercentComplete();
	public static native int getMaxTimeToDiagnose();

	public static native int getTimeRemainingForShotgunConnect();
	public static native void actSetAccelerator(int type, String name);
	public static native void setSSLAcceleration(boolean val);
	public static native void actSetSslAcceleration(boolean val);

	public static native void actStart();
	public static native void actStartAddr(String addr);
	public static native void actStop();


	/* Initialize the act client and derive the admin and proxy ports from the app id.
	 *
	 * @param actDataPath The path to directory to store act internal data
	 * @param appId A unique ID for this application.
	 */
	public static void actAPIInit(String actDataPath, String appId, ActAPI.ACT_API_MODE mode) {
		Log.e(TAG, "actAPIInit, data path:" + actDataPath
				+ ", start mode:" + mode);

		// Native init runs first because getProxyPort, read next as the base port, comes from the
		// native side.
		actAPIInitNative(actDataPath, appId);

		// If Act client started without proxy support, then do not need to update proxy port.
		int basePort = ActAPI.getProxyPort();
		// Java's % keeps the sign of the dividend, so the hash term is in -999..999 and the
		// derived ports can fall below the base. Example: base 8000 and hashCode % 1000 = -123
		// give appPort 7877, admin port 7887 and proxy port 7927. A null appId throws here, after
		// native init has already run.
		int appPort = basePort + (appId.hashCode() % 1000);
		// The admin port is set in every mode, including UNKNOWN.
		ActAPI.setAdminPort(appPort + SDK_ADMIN_PORT_OFFSET);
		if (mode == ActAPI.ACT_API_MODE.ACT_API_MODE_PROXY ||
				mode == ActAPI.ACT_API_MODE.ACT_API_MODE_ALL) {
			// The native proxy port gets the +50 offset, while ActProxySettings below receives
			// appPort itself.
			ActAPI.setProxyPort(appPort + SDK_PROXY_PORT_OFFSET);
			// we need proxy settings class only if proxy is used.
			ActProxySettings.getInstance().setProxyPort(appPort);
		}
	}

	/**
	 * Like clearBypassHosts, setProxy and resetProxy below, this only delegates to the shared
	 * ActProxySettings instance, which actAPIInit also configures in proxy modes.
	 */
	public static void addBypassHostForProxy(String hostname) {
		ActProxySettings.getInstance().addBypassHost(hostname);
	}

	public static void clearBypassHosts() {
		ActProxySettings.getInstance().clearBypassHosts();
	}

	public static boolean setProxy(Context context) {
		return ActProxySettings.getInstance().setProxy(context);
	}

	public static boolean resetProxy(Context context) {
		return ActProxySettings.getInstance().resetProxy(context);
	}

	/**
	 * Returns true when the VPN is already prepared or when the permission activity has been
	 * launched. Returns false when there is no activity to launch it from, or when that activity
	 * does not declare onActivityResult.
	 */
	public static boolean startVpn(Context context, final Activity activity, Class<?> targetClassToResult) {
		Log.i(TAG, "startVPN");
		// Prepare the VPN. This is only for VPN start case.
		boolean doConnect = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Intent checkVPN = ActVpnService.startVPN(context, targetClassToResult);
			if (checkVPN != null) {
				// This is the case if VPN was not prepared. We need to prepare the VPN and start
				// from onActivityResult.
				if (activity == null) {
					Log.e(TAG, "No activity to show VPN permission dialog, cannot start VPN");
					return false;
				}

				// Check if we have onActivityResult overwritten, if not, popup alertdialog to
				// inform user
				boolean overwritten = false;
				Class<?> activityClass = activity.getClass();
				// getDeclaredMethods lists only methods declared by the activity's own class, not
				// inherited ones, so an onActivityResult defined only in a superclass is not
				// found; any method with that name, of any signature, counts.
				Method[] methods = activityClass.getDeclaredMethods();
				for (Method method : methods) {
					if (method.getName().equals("onActivityResult")) {
						overwritten = true;
						break;
					}
				}
				if (overwritten) {
					Log.e(TAG, "Found onActivityResult method in activity, " +
							"starting the activity");
					// The result arrives later in the activity's onActivityResult, so true is
					// returned here before the user has granted the permission.
					activity.startActivityForResult(checkVPN,
							ACT_VPN_PREPARED);
				} else {
					Log.e(TAG, "Could not find onActivityResult method in activity. " +
							"Notifying user to implement it.");
					doConnect = false;
					// The dialog is built inside runOnUiThread because it must be shown on the UI
					// thread; it cannot be cancelled and its only button just dismisses it.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog deviceDlg =
									new AlertDialog.Builder(activity).create();
							deviceDlg.setMessage(
									"Failed to start VPN. You need to implement " +
											"'onActivityResult' in your activity class to " +
											"handle VPN prepare callback. Refer Documentation.");
							deviceDlg.setCancelable(false);
							deviceDlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Do nothing
										}
									});
							deviceDlg.show();
						}
					});
				}
			}
		} else {
			Toast.makeText(context,
					"Sorry, VPN Service is not available on this Android version",
					Toast.LENGTH_LONG).show();
		}
		return doConnect;
	}

	public static void stopVPN() {
		ActVpnService.stopVPN();
	}

	/**
	 * Proxy interfaces
	 */

	protected static native void startProxy();

	protected static native void stopProxy();

	public static native String proxyURLCacheGet(String url, int timoutMillis);

	public static native void proxyURLCachePut(String url, String content);

	/**
	 * General interfaces
	 */

	public static native void actAPIPrepare();

	public static native void setDeviceInfo(String deviceName, String manufacturerName,
											   String osname);



	public static native void clearPending();
	protected native void loggerIncrease();
	protected native void loggerDecrease();
	protected static native void initializeActClient(String appDataPath, String appId);

	public static native boolean actIsInited();

	public static native void setAppId(String appId);
	public static native void setAltPortCounter(int portOffset);
	public static native int getAltPortCounter();
	// Use this to return the max value of altPortCounter to go through the numerous ALT ports
	public static native int getMaxAltPortCounter();
	public static native void setAltIPCounter(int ipOffset);
	public static native int getAltIPCounter();
	// Use this to return the max value of altIPCounter to go through the numerous ALT IPs
	public static native int getMaxAltIPCounter();
	// Initializes the act client with the given data path and app id.
	public static void init(String actDataPath, String appId) {
		Log.e(TAG, "init, data path:" + actDataPath + ", appId:" + appId);
		// Unlike actAPIInit, this calls the other native initializer and sets no ports.
		initializeActClient(actDataPath, appId);
	}

	public static native long bytesRemaining();
	public static native long aveMST();
	public static native void setAdId(String adId);
	public static native void actSetVideoReducePolicy(int videoReducePolicy);
	public static native int getLicenseState();
	public static native void setAdminPort(int adminPort);
	public static native int getAdminPort();
	/**
	 * actAPIInit reads this as the base for the derived admin and proxy ports.
	 */
	public static native int getProxyPort();
	public static void setApplicationClass(String className) {
		ActProxySettings.setApplicationClass(className);
	}

	/**
	 * With JSON {"region_names":["us","eu"]} this returns [us, eu]. If the JSON is null it copies
	 * getAccelerators instead. Any exception is logged and the list as built so far is returned:
	 * empty on a parse error or missing key, and also empty if getAccelerators returns null, since
	 * Arrays.asList then throws.
	 */
	public static ArrayList<String> getRegionHostnames() {
		ArrayList<String> accelerators = new ArrayList<String>();

		try {
			String jsonString = getRegionJSON();
			if (jsonString == null) {
				accelerators = new ArrayList<String>(Arrays.asList(getAccelerators()));
				return accelerators;
			}

			JSONObject dataObj = new JSONObject(jsonString);
			JSONArray regionArr = dataObj.getJSONArray("region_names");

			for (int i = 0; i < regionArr.length(); i++) {
				String regionName = regionArr.getString(i);
				accelerators.add(regionName);
			}
		} catch (Exception exp) {
			Log.e(TAG, exp.toString());
		}

		return accelerators;
	}

	/**
	 * Mirrors getRegionHostnames but reads "region_labels" and falls back to getAcceleratorLabels.
	 * getJSONArray throws when the key is missing, so that case ends in the catch and yields an
	 * empty list.
	 */
	public static ArrayList<String> getRegionLabels() {
		ArrayList<String> accelLabels = new ArrayList<String>();

		try {
			String jsonString = getRegionJSON();
			if (jsonString == null) {
				accelLabels = new ArrayList<String>(Arrays.asList(getAcceleratorLabels()));
				return accelLabels;
			}

			JSONObject dataObj = new JSONObject(jsonString);
			JSONArray regionArr = dataObj.getJSONArray("region_labels");

			if (regionArr != null) {
				for (int i = 0; i < regionArr.length(); i++) {
					String regionName = regionArr.getString(i);
					accelLabels.add(regionName);
				}
			}
		} catch (Exception exp) {
			Log.e(TAG, exp.toString());
		}

		return accelLabels;
	}
}
