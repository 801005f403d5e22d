/*
 * Loads a payment page in a WebView. Its address comes from remote config, plus query parameters
 * built from the intent's price and purchase_code extras and the stored uuid. Links starting with
 * bitcoin:? are handed to an external app, and reaching the success page shows a confirmation
 * alert. Each time the activity pauses, and again on destroy, it requests a license update and a
 * forced config refresh.
 */
package openvpn.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltadex.common.util.NoResizeActivity;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;

public class WebviewPaymentActivity extends NoResizeActivity {
    WebView webView;
    private static SharedPreferences appSharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_payment);
        this.appSharedPrefs = this.getApplicationContext().getSharedPreferences("fv_settings", Context.MODE_PRIVATE);

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            // This overload is called from API 24 on; the String overload below covers older
            // levels, and both route the same prefix to an external app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if(url.startsWith("bitcoin:?"))
                {
                    // launch Intent.ACTION_VIEW with the URI
                    launchInExternal(request.getUrl());
                    return true; // consume the event from our side
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("bitcoin:?")) {
                    launchInExternal(Uri.parse(url));
                    return true; // consume the event from our side
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            private void launchInExternal(Uri uri)
            {
                Intent btcintent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(btcintent);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Both substrings must appear, so only the success page on the expected checkout
                // host shows the alert.
                if (url.contains("success.html") && url.contains("checkout.example"))
                {
                    UtilMethods.showAlert(WebviewPaymentActivity.this, "Congratulations, your premium account should be active shortly!");
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("WEBVIEW_LOAD", url);
                super.onPageStarted(view, url, favicon);
            }
        });

        String bitcoinPurchaseUrl =  AppConfig.getString("bitcoin_purchase_url", "");

        // A missing or empty URL ends the activity before anything loads; the return skips the
        // rest of onCreate after finish.
        if (bitcoinPurchaseUrl == null || bitcoinPurchaseUrl.equalsIgnoreCase("")) {
            UtilMethods.showToast(getApplicationContext(), "Error, contact support");
            finish();
            return;
        }

        // The extras Bundle must be present. A missing price reads as 0.0, and purchase_code must
        // not be null for the contains checks below.
        Double price = getIntent().getExtras().getDouble("price");

        String appId = getResources().getString(R.string.product_short_code).toLowerCase();

        String uuid = appSharedPrefs.getString("uuid", null);

        String plan_id = getIntent().getExtras().getString("purchase_code");

        // Weekly is the fallback for any code without days_30 or days_365. The + stands for a
        // space in the query string.
        String plan_name = "Weekly+Subscription";
        if (plan_id.contains("days_30")) {
            plan_name = "Monthly+Subscription";
        } else if (plan_id.contains("days_365")) {
            plan_name = "Annual+Subscription";
        }

        // For example, purchase_code pro_days_30 and price 9.99 give
        // "…&plan_id=pro_days_30&price_usd=9.99&plan_name=Monthly+Subscription&plan_desc=7Day&device_id="
        // followed by the uuid, or "null" if none is stored.
        String bitcoinPurchaseFormatUrl = bitcoinPurchaseUrl +
                "?appId=" + appId +
                "&platform=android" +
                "&plan_id=" + plan_id +
                "&price_usd=" + price +
                "&plan_name=" + plan_name +
                "&plan_desc=7Day" +
                "&device_id=" + uuid;

        webView.loadUrl(bitcoinPurchaseFormatUrl);
    }

    @Override
    protected void onDestroy() {
        // Repeats the refresh done in onPause, so the license and config are asked for again when
        // the activity is torn down.
        ActAPI.updateLicenseNow();
        AppConfig.refreshAppConfig(this.getApplicationContext(), true);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActAPI.updateLicenseNow();
        AppConfig.refreshAppConfig(this.getApplicationContext(), true);
        super.onPause();
    }
}
