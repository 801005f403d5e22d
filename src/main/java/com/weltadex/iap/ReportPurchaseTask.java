/*
 * Reports an in-app purchase receipt to the control-plane server with a GET request and acts on
 * the JSON status it returns. onPreExecute builds a Volley request queue from the context, and
 * doInBackground then queues the request through reportPurchase. A reply with status "ok"
 * refreshes the license and "invalid" resets it, while any other status or a network error goes to
 * retryReportPurchase, which schedules reportPurchase again on a Timer. The attempt counter is
 * static, so every instance of the task shares it.
 */
package com.weltadex.iap;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportPurchaseTask extends AsyncTask {
    /**
     * Held weakly so the task does not keep the context alive; it is read only in onPreExecute to
     * build the queue.
     */
    WeakReference<Context> mContext;
    RequestQueue queue;
    String URL;

    String receipt, productId, currency, price, packageName, uuid;
    private static final String TAG = "ReportPurchase";
    /**
     * Shared by all instances; it counts scheduled retries and goes back to zero on an "ok" or
     * "invalid" reply.
     */
    private static int reportPurchaseAttempt;
    private static final int MAX_RETRY_ATTEMPTS = 5;
    private static final long REPORT_PURCHASE_INTERVAL_SEC = 10;

    public ReportPurchaseTask(Context context, String receipt, String productId, String currency, String price, String uuid, String packageName) {
        this.receipt = receipt;
        this.productId = productId;
        this.packageName = packageName;
        this.currency = currency;
        this.price = price;
        this.uuid = uuid;
        mContext = new WeakReference<>(context);
        // The query string is built once here from the constructor arguments; currency and price
        // are stored but are not part of the URL.
        URL = ActAPI.actGetControlPlane() +
                "/api/device/purchase?" +
                "id=" + uuid + "&" +
                "receipt=" + receipt + "&" +
                "productId=" + productId + "&" +
                "packageName=" + packageName;
    }

    private void reportPurchase() {
        Log.d(TAG, "Attempt " + reportPurchaseAttempt);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    // getString throws JSONException when "status" is absent; that case is only
                    // logged below and schedules no further attempt.
                    String status = response.getString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        reportPurchaseAttempt  = 0; // reset retry counter
                        Log.d(TAG, "Successfully recorded the purchase on server.");
                        ActAPI.updateLicenseNow();
                    } else if (status.equalsIgnoreCase("invalid")) {
                        reportPurchaseAttempt = 0; // reset retry counter
                        Log.d(TAG, "Invalid receipt found on server.");
                        ActLicense.resetLicenseToSpon();
                    } else {
                        Log.e(TAG, "Failed to record the purchase on server. Result:" + response);
                        // Any status other than ok or invalid counts as a failure and may schedule
                        // another attempt.
                        retryReportPurchase();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Exception while trying parse purchase response from sever:" + e.getMessage() );
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error while trying to report the purchase to server: " + error);
                retryReportPurchase();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String creds = String.format("%s:%s", ActAPI.getUserName(), "pass");
                // NO_WRAP keeps Base64 from appending a line break, which would end up inside the
                // header value.
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Authorization", auth);
                params.put("ProxyURLCache", "NoCheck");
                return params;
            }
        };
        // The queue is created in onPreExecute, so reportPurchase must not run before the task has
        // been executed.
        queue.add(stringRequest);
    }

    private void retryReportPurchase() {
        // At most MAX_RETRY_ATTEMPTS retries; once the counter reaches 5, later failures are only
        // logged.
        if (reportPurchaseAttempt < MAX_RETRY_ATTEMPTS) {
            reportPurchaseAttempt++;
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    reportPurchase();
                }
            };
            // back off linearly with each attempt
            long delay = reportPurchaseAttempt * REPORT_PURCHASE_INTERVAL_SEC * 1000L;
            // The task runs on the Timer's own thread and adds the new request to the same queue
            // created for this task.
            timer.schedule(timerTask, delay);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {

        // Only enqueues the request and returns at once; results arrive later through the
        // listeners, so onPostExecute does not wait for the server reply.
        reportPurchase();
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs before doInBackground, so the queue exists when reportPurchase first needs it.
        queue = Volley.newRequestQueue(mContext.get());
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        super.onProgressUpdate(values);
    }
}
