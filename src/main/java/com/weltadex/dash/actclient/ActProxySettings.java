/*
 * Keeps one process-wide proxy port and bypass-host list and applies them by writing the standard
 * Java proxy system properties, which HTTP connections made afterwards read; resetProxy removes
 * them again. Port and hosts must be set before setProxy, since later changes only count at its
 * next call.
 */
package com.weltadex.dash.actclient;

import android.content.Context;

import java.util.ArrayList;

/**
 * Points the app's own HTTP traffic at the act client's local proxy, except for the bypass hosts.
 */
public class ActProxySettings {
    private static ActProxySettings instance;
    private int proxyPort;
    private final ArrayList<String> bypassHosts = new ArrayList<>();

    public static synchronized ActProxySettings getInstance() {
        if (instance == null) {
            instance = new ActProxySettings();
        }
        return instance;
    }

    /** ActAPI.setApplicationClass hands the name on; nothing reads it. */
    public static void setApplicationClass(String className) {
    }

    public void setProxyPort(int port) {
        proxyPort = port;
    }

    public void addBypassHost(String hostname) {
        bypassHosts.add(hostname);
    }

    public void clearBypassHosts() {
        bypassHosts.clear();
    }

    public boolean setProxy(Context context) {
        // A port never set stays 0, so nothing is applied and false is returned.
        if (proxyPort <= 0) {
            return false;
        }
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "localhost");
            System.setProperty(scheme + ".proxyPort", Integer.toString(proxyPort));
        }
        // Hosts are joined with "|", e.g. a and b give "a|b"; the standard https handler also
        // reads this property.
        System.setProperty("http.nonProxyHosts", String.join("|", bypassHosts));
        return true;
    }

    public boolean resetProxy(Context context) {
        for (String scheme : new String[]{"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
        System.clearProperty("http.nonProxyHosts");
        return true;
    }
}
