package com.weltadex.dash.actclient;

/**
 * Handed to ActAPI.setStatsUpdateHandler; the act client reports its traffic statistics to it.
 */
public interface IActStatsUpdateHandler {
}
