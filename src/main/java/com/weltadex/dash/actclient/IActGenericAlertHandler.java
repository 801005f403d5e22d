/*
 * Shows a plain alert message from the act client.
 */
package com.weltadex.dash.actclient;

public interface IActGenericAlertHandler {
    void showAlert(String msg);
}
