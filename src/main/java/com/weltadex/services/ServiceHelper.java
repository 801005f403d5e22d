/*
 * Tracks the selected streaming service, holding a static list of service names from ActAPI and
 * the current choice saved in SharedPreferences. The constructor registers itself for getInstance,
 * opens the prefs and calls updateServiceArray, which loads the list, restores the saved choice
 * and re-applies it through setCurrentService. All fields are static, so constructing again
 * replaces the prefs and the instance for every caller. "General", "Off" and the "Streaming Off"
 * label all count as the default, which is shown as the label and stored as "Off".
 */
package com.weltadex.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;

import java.util.Arrays;
import java.util.List;

public class ServiceHelper {

    private static final String TAG = "ServicesHelper";

    private static final String PREF_SELECTED_SERVICE = "pref_selected_service";
    private static final String DEFAULT_SERVICE_NAME = "General";
    private static final String DEFAULT_SERVICE_NAME_ALT = "Off";
    private static final String DEFAULT_SERVICE_LABEL = "Streaming Off";
    static ServiceHelper serviceHlper;
    private static String[] servicesList;
    private static String currentService;
    private static SharedPreferences appSharedPrefs;

    public ServiceHelper(Context context, String sharedPrefsName) {
        ServiceHelper.serviceHlper = this;
        // The prefs must be opened before updateServiceArray, which reads the saved service from
        // them.
        ServiceHelper.appSharedPrefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);

        updateServiceArray();
    }


    /**
     * Returns null until the constructor has run once.
     */
    public static ServiceHelper getInstance() {
        return ServiceHelper.serviceHlper;
    }

    /*
    Get the selected service name
     */
    public String getCurrentService() {
        // Any default name maps to the label, so a stored "Off" is returned as "Streaming Off".
        if(isDefaultService(ServiceHelper.currentService)){
            return DEFAULT_SERVICE_LABEL;
        }
        return ServiceHelper.currentService;
    }

    /*
       Get the list of available services
     */
    public String[] getServicesArray() {
        if (servicesList == null) {
            // The empty array is kept in the field, so later calls return that same array.
            servicesList = new String[]{};
        }
        return servicesList;
    }


    /*
        Default services - GENERAL, OFF and the "Streaming Off" label
     */
    public boolean isDefaultService(String service) {
        // A null service throws here, because equalsIgnoreCase is called on it.
        return (service.equalsIgnoreCase(DEFAULT_SERVICE_NAME)) || (service.equalsIgnoreCase(DEFAULT_SERVICE_LABEL) || service.equalsIgnoreCase(DEFAULT_SERVICE_NAME_ALT));
    }

    /*
        Set the current service in ACT API and sharedPreferences
     */
    public void setCurrentService(String inService) {
        ServiceHelper.currentService = inService;

        // The label and "General" are both normalized to "Off", so ActAPI and the prefs only ever
        // receive "Off" for the default.
        if (ServiceHelper.currentService.equalsIgnoreCase(DEFAULT_SERVICE_LABEL)) {
            ServiceHelper.currentService = DEFAULT_SERVICE_NAME_ALT;
        }
        if (ServiceHelper.currentService.equalsIgnoreCase(DEFAULT_SERVICE_NAME)) {
            ServiceHelper.currentService = DEFAULT_SERVICE_NAME_ALT;
        }
        /*
            Fall back to Off for services that are not in the list
         */
        List<String> servicesList = Arrays.asList(ServiceHelper.servicesList);
        // This check uses the raw input and is case-sensitive: with list ["Streaming Off",
        // "News"], "News" is kept but "news" falls back to "Off".
        if (!servicesList.contains(inService)) {
            ServiceHelper.currentService = DEFAULT_SERVICE_NAME_ALT;
        }
        boolean success = ActAPI.setService(ServiceHelper.currentService);
        if (success) {
            Log.e(TAG, "Set to " + ServiceHelper.currentService);
        }
        /*
            Update SharedPreferences
         */
        ServiceHelper.appSharedPrefs.edit().putString(PREF_SELECTED_SERVICE, ServiceHelper.currentService).apply();
    }

    /*
        Reload the services list and restore the saved service
     */

    public void updateServiceArray() {
        Log.e(TAG, "updating service array");
        ServiceHelper.servicesList = ActAPI.getServices();
        ServiceHelper.currentService = appSharedPrefs.getString(PREF_SELECTED_SERVICE, DEFAULT_SERVICE_NAME_ALT);

        Log.d(TAG, "Saved service: " + ServiceHelper.currentService);
        /*
            No services available yet
         */
        if (ServiceHelper.servicesList.length == 0)
            return;
        /*
            Fall back to Off when the saved service is not available
         */
        List<String> servicesList = Arrays.asList(ServiceHelper.servicesList);
        // A saved name that is missing from the list, or differs in case, becomes "Off".
        if (!servicesList.contains(currentService)) {
            ServiceHelper.currentService = DEFAULT_SERVICE_NAME_ALT;
        }

        /*
            Reset to Off before setting the saved service again
         */
        if (!currentService.equalsIgnoreCase(DEFAULT_SERVICE_NAME_ALT)) {

            // For a paywalled service, only the in-memory value becomes "Off", and the prefs keep
            // the old saved name.
            ActAPI.setService(DEFAULT_SERVICE_NAME_ALT);

            if (UtilMethods.isServicePaywall(currentService)) {
                ServiceHelper.currentService = DEFAULT_SERVICE_NAME_ALT;
            } else {
                setCurrentService(ServiceHelper.currentService);
            }
        }
        // The relabel runs after setCurrentService has checked the list, so at that point
        // "General" could still be matched.
        if (ServiceHelper.servicesList[0].equalsIgnoreCase(DEFAULT_SERVICE_NAME)) {
            ServiceHelper.servicesList[0] = DEFAULT_SERVICE_LABEL;
        }
        Log.e(TAG, "current set service name: " + ActAPI.getSelectedService());
        Log.e(TAG, "service name: " + ServiceHelper.currentService);
        Log.e(TAG, "services count: " + ServiceHelper.servicesList.length);
    }
}
