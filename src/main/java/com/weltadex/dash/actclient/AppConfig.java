package com.weltadex.dash.actclient;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's remote settings: one JSON object, loaded from the settings file the app ships
 * (res/raw/app_config.json). Every getter returns the caller's default when the key is missing.
 */
public class AppConfig {
    private static final String TAG = "AppConfig";
    private static JSONObject config;

    /**
     * Returns the settings object itself, loading it on first use. The act client asks for it
     * with event 121.
     */
    public static synchronized JSONObject loadAppConfig() {
        if (config == null) {
            refreshAppConfig(DashApplication.getInstance(), true);
        }
        return config;
    }

    /**
     * Reads the settings file again when forced or when nothing is loaded yet. A file that can't
     * be read keeps the settings already loaded, or leaves them empty.
     */
    public static synchronized void refreshAppConfig(Context context, boolean force) {
        if (config != null && !force) {
            return;
        }
        try {
            int resId = context.getResources().getIdentifier("app_config", "raw", context.getPackageName());
            InputStream is = context.getResources().openRawResource(resId);
            Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
            config = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            is.close();
        } catch (Exception e) {
            Log.e(TAG, "Failed to load app config: " + e);
            if (config == null) {
                config = new JSONObject();
            }
        }
    }

    public static String getString(String key, String defValue) {
        JSONObject cfg = loadAppConfig();
        return cfg.has(key) && !cfg.isNull(key) ? cfg.optString(key, defValue) : defValue;
    }

    public static int getInt(String key, int defValue) {
        return loadAppConfig().optInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return loadAppConfig().optLong(key, defValue);
    }

    /**
     * The value is a JSON array of numbers. Anything else gives the default.
     */
    public static int[] getIntArray(String key, int[] defValue) {
        JSONArray array = loadAppConfig().optJSONArray(key);
        if (array == null) {
            return defValue;
        }
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optInt(i);
        }
        return values;
    }

    public static boolean isInDebugAdMode() {
        return getInt("debug_ad_mode", 0) == 1;
    }
}
