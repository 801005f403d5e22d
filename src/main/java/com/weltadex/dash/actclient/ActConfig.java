package com.weltadex.dash.actclient;

/**
 * Mutable holder filled by ActAPI.getActConfig. codecID is the device id the act client registered.
 */
public class ActConfig {
    public String codecID;
}
