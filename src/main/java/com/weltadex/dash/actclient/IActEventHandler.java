package com.weltadex.dash.actclient;

/**
 * Receives the act client's events. actBlockingEvent answers a request the client waits on.
 */
public interface IActEventHandler {
    void actEvent(int eventID);

    String actBlockingEvent(int eventID);
}
