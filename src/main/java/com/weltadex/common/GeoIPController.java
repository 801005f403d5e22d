/*
 * Shows a web page reporting the device's IP address, inside an activity whose layout id is passed
 * in as an intent extra. Views are found by resource name at runtime through UtilMethods. The
 * progress bar follows the page's start, progress and finish callbacks. The page URL comes from
 * config, with a built-in fallback that carries the app's product short code, and the "type" extra
 * decides whether the not-secure icon and message are shown.
 */
package com.weltadex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltadex.common.util.NoResizeActivity;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.AppConfig;

public class GeoIPController extends NoResizeActivity {
    private Context appContext;
    private ProgressBar progressBar;
    private WebView webView;
    private ImageView connectionIcon;
    private TextView connectionMsg;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplication().getApplicationContext();

        // The layout comes from the caller's "layout" extra rather than being fixed in this class.
        // The same extras bundle is read again below for "type".
        Bundle b = getIntent().getExtras();
        int layoutId = b.getInt("layout");

        final String packageName = appContext.getPackageName();
        setContentView(layoutId);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Your IP Address");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Ids are resolved by name within the app's own package, so the supplied layout must
        // contain views with these names.
        webView = findViewById(UtilMethods.getResId(appContext, "webView", packageName));
        connectionIcon = findViewById(UtilMethods.getResId(appContext, "connectionIcon", packageName));
        connectionMsg = findViewById(UtilMethods.getResId(appContext, "connectionText", packageName));

        progressBar = findViewById(UtilMethods.getResId(appContext, "webViewProgress", packageName));

        //Implement web view client functions onPageStarted && onPageFinished.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // When a page finishes, the bar is hidden and left at 100. onPageStarted makes it
                // visible again from 0, so each load restarts the bar.
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(100);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                super.onPageStarted(view, url, favicon);
            }

        });

        //Set the webview to check the progress using the onProgressChanged webchromeclient. The newProgress will be progress 0 - 100 percent.
        webView.setWebChromeClient(new WebChromeClient() {

            // Progress values from 0 to 100 arrive between the start and finish callbacks, so the
            // bar fills while it is visible.
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });


        webView.getSettings().setJavaScriptEnabled(true);

        // A missing "type" defaults to "disconnect", so the not-secure state is shown unless the
        // caller passes another value. Any other value keeps the icon and text from the inflated
        // layout.
        String type = getIntent().getExtras().getString("type", "disconnect");
        if (type.equalsIgnoreCase("disconnect")) {
            connectionIcon.setImageResource(UtilMethods.getImageResource(appContext, "ic_conn_unsecure", packageName));
            connectionMsg.setText("Your Connection is Not Secure");
        }

        Log.d("GEOIP", type);
        String geoipUrl = AppConfig.getString("geoip_url_after_connect", "");
        // An empty or missing config value switches to the fallback URL, which has the product
        // short code string resource appended as the app parameter.
        if (geoipUrl.equalsIgnoreCase("")) {
            geoipUrl = "http://geoip.example?app=" + appContext.getString(UtilMethods.getStringId(appContext, "product_short_code", packageName));
        }

        Log.d("GEOIP", geoipUrl);
        webView.loadUrl(geoipUrl);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes this screen before returning the superclass result, so Up behaves like Back.
        finish(); // Simulate "Back" press
        return super.onSupportNavigateUp();
    }

}
