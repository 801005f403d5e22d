/*
 * Keeps the list of accelerator regions, their hostnames and the selected region, saving the
 * selection in SharedPreferences and passing the chosen hostname to ActAPI. A single instance is
 * made by getInstance(Context, String), whose constructor opens the preferences and calls
 * updateRegionsArray. That method pulls labels and hostnames from ActAPI, rebuilds regionMap by
 * pairing them by index, and applies the saved region through setCurrentRegion. All data sits in
 * static fields, so every caller reads the same state, and getInstance() without arguments returns
 * null until the two-argument form has run.
 */
package com.weltadex.regions;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.weltadex.dash.actclient.ActAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class RegionsHelper {
    private static final String TAG = "RegionsHelper";
    /**
     * volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile RegionsHelper regionsHelper;
    private static ArrayList<String> accelRegionLabels = new ArrayList<>(), accelHostnames = new ArrayList<>();
    /**
     * LinkedHashMap keeps labels in the order ActAPI gave them; getRegionMap casts to this type.
     */
    private static Map<String, String> regionMap = new LinkedHashMap<>();
    private static String currentRegion;
    private static SharedPreferences appSharedPrefs;

    // default values. these will be overwritten if there are saved prefs
    private static final String PREF_SELECTED_ACCEL_NAME = "pref_sel_server_region_name";
    /**
     * The saved hostname is read only when ActAPI reports no current accelerator.
     */
    private static final String PREF_SELECTED_ACCEL_HOSTNAME = "pref_sel_server_region";
    private static final String DEFAULT_REGION_NAME = "Fastest";
    private static final String DEFAULT_ACCEL_HOSTNAME = "accel.closest.f.dft-cdn42.net";

    private RegionsHelper(Context context, String sharedPrefName) {
        super();
        appSharedPrefs = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        // Set before updateRegionsArray, which then replaces it with the saved or first region.
        currentRegion = DEFAULT_REGION_NAME;
        updateRegionsArray();
    }

    public static RegionsHelper getInstance() {
        return regionsHelper;
    }

    public static RegionsHelper getInstance(Context context, String sharedPrefName) {
        if (regionsHelper == null) {
            synchronized (RegionsHelper.class) {
                if (regionsHelper == null) {
                    regionsHelper = new RegionsHelper(context, sharedPrefName);
                }
            }
        }
        return regionsHelper;
    }

    public ArrayList<String> getAccelHostnames() {
        if (accelHostnames == null) {
            return new ArrayList<>();
        }
        return accelHostnames;
    }

    public String getCurrentRegion() {
        if (currentRegion == null) {
            return DEFAULT_REGION_NAME;
        }
        return currentRegion;
    }

    /**
     * Return a filtered list based on a key
     *
     * @param key text to match, case-insensitively
     * @return the region labels containing key
     */
    public ArrayList<String> getFilteredList(String key) {
        return getFilteredListFrom(key, accelRegionLabels);
    }

    /**
     * Return a filtered list based on a key and a source list
     *
     * @param filter text to match, case-insensitively
     * @param sourceList list to filter
     * @return the entries of sourceList containing filter
     */
    public ArrayList<String> getFilteredListFrom(String filter, ArrayList<String> sourceList) {
        ArrayList<String> filteredList = new ArrayList<>();
        if (sourceList != null) {
            for (String s : sourceList) {
                // Substring match ignoring case, e.g. filter "eu" keeps both "Europe West" and
                // "Frankfurt (EU)".
                if (s.toLowerCase().contains(filter.toLowerCase())) {
                    filteredList.add(s);
                }
            }
        }
        return filteredList;
    }

    public String getHostname(String key) {
        // Unknown labels map to the default hostname instead of null.
        return regionMap.getOrDefault(key, DEFAULT_ACCEL_HOSTNAME);
    }

    public LinkedHashMap<String, String> getRegionMap() {
        return (LinkedHashMap<String, String>) regionMap;
    }

    public int getRegionSelectedIndex(ArrayList<String> list) {
        int ret = -1;
        if (list != null && !list.isEmpty()) {
            // Gives -1 when the list is null, empty or lacks the current region.
            ret = list.indexOf(currentRegion);
        }
        return ret;
    }

    public ArrayList<String> getRegionsArray() {
        if (accelRegionLabels == null) {
            return new ArrayList<>();
        }
        return accelRegionLabels;
    }

    public boolean isInitComplete() {
        // After construction the fallback in updateRegionsArray leaves at least one label and one
        // hostname, so this is true once the instance exists.
        return ((regionsHelper != null)
                && (accelRegionLabels != null) && (accelRegionLabels.size() > 0)
                && (accelHostnames != null) && (accelHostnames.size() > 0));
    }

    public void resetRegions() {
        setCurrentRegion(DEFAULT_REGION_NAME);
    }

    public void setCurrentRegion(String key) {
        currentRegion = key;
        // A key missing from regionMap falls back to "Fastest"; if that label is also missing,
        // getHostname returns the default hostname.
        if (!regionMap.containsKey(key)) {
            currentRegion = DEFAULT_REGION_NAME;
        }
        String hostname = getHostname(currentRegion);
        // The hostname is applied to ActAPI first and then saved, so the saved pair matches what
        // was applied.
        ActAPI.changeRegion(hostname, null);
        Log.d(TAG, "Set to " + currentRegion + " : " + hostname);

        // Two separate edits, each written asynchronously by apply().
        appSharedPrefs.edit().putString(PREF_SELECTED_ACCEL_NAME, currentRegion).apply();
        appSharedPrefs.edit().putString(PREF_SELECTED_ACCEL_HOSTNAME, hostname).apply();
    }

    public void updateRegionsArray() {
        Log.d(TAG, "Updating region array...");
        // Nothing loads until the constructor has opened the preferences.
        if (appSharedPrefs == null) { return; }
        String selAccel = ActAPI.getCurAccelerator();
        if (selAccel == null) {
            selAccel = appSharedPrefs.getString(PREF_SELECTED_ACCEL_HOSTNAME, DEFAULT_ACCEL_HOSTNAME);
        }
        String regionName = appSharedPrefs.getString(PREF_SELECTED_ACCEL_NAME, DEFAULT_REGION_NAME);
        accelRegionLabels = ActAPI.getRegionLabels();
        accelHostnames = ActAPI.getRegionHostnames();
        // Labels and hostnames are paired by index, so lists of unequal length are rejected along
        // with null or empty data.
        if ((accelRegionLabels == null || accelHostnames == null)
                || (accelRegionLabels.size() != accelHostnames.size())
                || (accelRegionLabels.isEmpty())) {
            Log.e(TAG, "Invalid region or hostname data.");
            // fall back to a single default region
            accelRegionLabels = new ArrayList<>();
            accelHostnames = new ArrayList<>();
            accelRegionLabels.add(DEFAULT_REGION_NAME);
            accelHostnames.add(DEFAULT_ACCEL_HOSTNAME);
            regionName = DEFAULT_REGION_NAME;
            selAccel = DEFAULT_ACCEL_HOSTNAME;
        }
        // Cleared and refilled in place, so a map obtained from getRegionMap sees the new
        // contents; for a repeated label the later hostname wins.
        regionMap.clear();
        for (int i = 0; i < accelRegionLabels.size(); i++) {
            regionMap.put(accelRegionLabels.get(i), accelHostnames.get(i));
        }
        // When the saved name is no longer offered, the first label is chosen, e.g. labels
        // [Fastest, US East] with saved "Tokyo" picks "Fastest".
        if (!regionMap.containsKey(regionName)) {
            regionName = accelRegionLabels.get(0);
            selAccel = regionMap.get(regionName);
        }
        // setCurrentRegion saves the choice and updates ActAPI; selAccel is only logged below.
        setCurrentRegion(regionName);
        Log.d(TAG, "Region name: " + regionName);
        Log.d(TAG, "Host name: " + selAccel);
        Log.d(TAG, "accelRegions count: " + accelRegionLabels.size());
        Log.d(TAG, "accelHostnames count: " + accelHostnames.size());
    }
}
