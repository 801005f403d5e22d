/*
 * Tells the user of a new release, with its message and link.
 */
package com.weltadex.dash.actclient;

public interface IActNewReleaseAlertHandler {
    void alertNewRelease(String msg, String url);
}
