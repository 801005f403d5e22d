/*
 * Shows a contact-support screen of seven options, each of which opens a pre-filled email draft
 * through an ACTION_SEND intent. Two of the options first fetch a diagnostics report with Volley
 * over HTTP from a local admin port, showing a progress dialog that is polled once a second. The
 * report is then saved to app storage and attached through a FileProvider URI; if saving or
 * sending fails, the report goes into the body as rendered text instead. Static fields hold the
 * report path and a flag, so onResume can delete the file once the user comes back. onCreate must
 * run first, because it builds the request queue and the handler that the diagnostics path uses.
 */
package openvpn.vpn;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.weltadex.analytics.ActAnalytics;
import com.weltadex.common.util.NoResizeActivity;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActConfig;
import com.weltadex.dash.actclient.ActLicense;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

public class SupportActivity extends NoResizeActivity {
    private final static String TAG = "SupportActivity";

    LinearLayout troubleConnectingVPN;
    LinearLayout slowVPN;
    LinearLayout troubleSites;
    LinearLayout purchaseProblem;
    LinearLayout featureRequest;
    LinearLayout otherIssue;
    LinearLayout requestRegion;

    private RequestQueue queue;
    private StringRequest stringRequest;
    private ProgressDialog mProgressDialog;

    /**
     * Path of the last diagnostics report written. It is static, so every instance shares it, and
     * onResume reads it to delete the file.
     */
    private static String filePath;
    /**
     * Set only after a report file is written and attached. onResume clears it and deletes the
     * file at filePath.
     */
    private static boolean isDiagnosticsSupport;
    private static SharedPreferences appSharedPrefs;
    /**
     * True from the start of a diagnostics request until its response, its error or Cancel. The
     * progress Runnable stops reposting itself once this is false.
     */
    private static boolean generatingDiagnostics;

    private Handler diagnosticProgressHandler;

    /**
     * Reads the diagnostics percentage and reposts itself one second later, which forms a polling
     * loop that ends once generatingDiagnostics is false. Pending callbacks are removed before
     * each post, so at most one copy is queued.
     */
    private Runnable refreshDiagnosticProgress = new Runnable() {
        @Override
        public void run() {
            if (generatingDiagnostics) {
                // refresh the diagnostic percent progress
                Log.d("Progress:", ActAPI.getDiagnosePercentComplete() + "");
                mProgressDialog.setProgress(ActAPI.getDiagnosePercentComplete());

                if (diagnosticProgressHandler != null) {
                    diagnosticProgressHandler.removeCallbacks(refreshDiagnosticProgress);
                    diagnosticProgressHandler.postDelayed(refreshDiagnosticProgress, 1000);
                }
            }
        }
    };

    /**
     * Shows a non-cancelable 0–100 progress dialog, starts the polling loop and queues a tagged
     * GET for the diagnostics page. The response handler builds and sends the email, and the error
     * handler tears down the dialog and the loop. The reason becomes the first part of the email
     * subject.
     */
    private void generateDiagnosticInfo(final String reason) {
        mProgressDialog = new ProgressDialog(this);

        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(0);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        // Cancel is the only way out of the dialog. It drops every queued request tagged
        // Diagnostics, so Volley delivers neither handler for it, and it stops the polling loop.
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.cancel();
                    queue.cancelAll("Diagnostics");
                    diagnosticProgressHandler.removeCallbacks(refreshDiagnosticProgress);
                    generatingDiagnostics = false;
                }
            }
        });
        mProgressDialog.show();

        generatingDiagnostics = true;
        diagnosticProgressHandler.removeCallbacks(refreshDiagnosticProgress);
        diagnosticProgressHandler.postDelayed(refreshDiagnosticProgress, 1000);

        // The port is read from ActAPI at call time, so the request goes to whichever local port
        // it reports.
        String url = "http://localhost:" + ActAPI.getAdminPort() + "/html/accel_mgr_test?diagnose";

        // Request a string response from the provided URL.
        stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        // stop refreshing progress
                        diagnosticProgressHandler.removeCallbacks(refreshDiagnosticProgress);
                        // Polling has already stopped, so the last percentage it read may be below
                        // 100; the bar is set to full here.
                        mProgressDialog.setProgress(100);
                        generatingDiagnostics = false;

                        // Prepare email
                        String appVersionName = "Unknown";
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            appVersionName = pInfo.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        // The subject is the reason, the upper-cased product code and the version.
                        // For example, reason Slow VPN, code xy and version 2.1 give "Slow VPN -
                        // (XY)(2.1)". The version stays Unknown if the package lookup fails.
                        String emailSubject = reason + " - (" + getString(R.string.product_short_code).toUpperCase() + ")("
                                + appVersionName + ")";
                        String emailBody = "(Diagnostic info is attached)\n\n";
                        emailBody += getGenericEmailBody(appVersionName);

                        try {
                            File email_dir = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/diagnostics/");
                            if (!email_dir.exists()) {
                                email_dir.mkdir();
                            }
                            File reportFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/diagnostics/diagnostics.html");
                            // The report always reuses one fixed path, so each new run overwrites
                            // the previous report.
                            if (reportFile.exists()) {
                                // truncate the old file
                                try (RandomAccessFile oldReport = new RandomAccessFile(reportFile, "rw")) {
                                    oldReport.setLength(0);
                                }
                            }

                            try (FileWriter writer = new FileWriter(reportFile)) {
                                writer.write(response);
                            }

                            // Set only after the write succeeds, so onResume deletes a file that
                            // actually exists.
                            filePath = reportFile.getAbsolutePath();
                            isDiagnosticsSupport = true;
                            // getUriForFile throws if the file lies outside the provider's
                            // configured paths. That exception, like any write failure, lands in
                            // the catch below, which sends the report as rendered body text
                            // instead.
                            sendEmail(emailSubject, emailBody, response, FileProvider.getUriForFile(getApplicationContext(),
                                                                                                    "openvpn.vpn.fileprovider", reportFile), false);
                        }
                        catch (Exception e) {
                            // try to attach as body in case of error
                            Log.e(TAG,
                                  "Failed to write diagnostic info to disk, will attach as body");
                            sendEmail(emailSubject, emailBody, response, null, true);
                        }

                        // Closes the dialog once the mail intent has been started or the send has
                        // failed.
                        mProgressDialog.cancel();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this on an HTTP error or after the retry policy's attempts run out.
                // It resets the dialog, the loop and the flag, so a new attempt starts clean.
                Log.e(TAG, "Error while trying to retrieve diagnostic information: " + error);
                mProgressDialog.cancel();
                diagnosticProgressHandler.removeCallbacks(refreshDiagnosticProgress);
                mProgressDialog.setProgress(0);
                generatingDiagnostics = false;
                Toast.makeText(getApplicationContext(), "Failed to generate diagnostic info. Error:" + error, Toast.LENGTH_LONG).show();
            }
        });
        // The first timeout is the diagnose limit plus 60 seconds, in milliseconds; for example, a
        // limit of 120 gives 180000 ms. With 2 retries, up to three attempts are made.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy((ActAPI.getMaxTimeToDiagnose() + 60) * 1000,
                                                            2,
                                                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets Cancel and onPause drop this request with cancelAll.
        stringRequest.setTag("Diagnostics");

        queue.add(stringRequest);

        Log.e(TAG, "Kicked off diagnostics generation.");
    }

    /**
     * Returns the release string plus the name and level of the first VERSION_CODES constant found
     * that equals SDK_INT, for example "13 TIRAMISU sdk-33". If no constant matches, it returns
     * the release string alone.
     */
    private String getAndroidVersion() {
        String androidVersion = Build.VERSION.RELEASE;

        {
            for (Field field : Build.VERSION_CODES.class.getFields()) {
                String fieldName = field.getName();

                int fieldValue = -1;

                try {
                    // The fields are static, so the object passed here is ignored. A failed read
                    // keeps -1, which matches no SDK level.
                    fieldValue = field.getInt(new Object());
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                if (fieldValue == Build.VERSION.SDK_INT) {
                    return androidVersion + " " + fieldName + " sdk-" + fieldValue;
                }
            }
        }

        return androidVersion;
    }

    /**
     * Builds the footer shared by every draft: app version, device ID from the config, maker and
     * model, Android version and license state, then a prompt line. ActAPI fills both holder
     * objects in place.
     */
    private String getGenericEmailBody(final String appVersionName) {

        ActConfig appConfig = new ActConfig();
        ActAPI.getActConfig(appConfig);

        ActLicense license = new ActLicense();
        ActAPI.getLicense(license);

        String device = Build.MANUFACTURER + " " + Build.MODEL;
        String emailBody = "----------------------------------";
        emailBody += "\nApp Version: " + appVersionName;
        emailBody += "\nDevice ID: " + appConfig.codecID;
        emailBody += "\nDevice: " + device;
        emailBody += "\nAndroid: " + getAndroidVersion();
        emailBody += "\nLicense: " + license.currentLicenseState();
        emailBody += "\n----------------------------------\n\n";
        emailBody += "Enter Your Message Here:\n\n";

        return emailBody;
    }

    /**
     * When noDiagnosticsIfFail is true, the body is the HTML report rendered to text and emailBody
     * is dropped; otherwise emailBody is the body. A non-null uri is attached with read and write
     * grants.
     */
    private void sendEmail(final String emailSubject, final String emailBody, final String htmlDiagnostics, final Uri uri,
                           boolean noDiagnosticsIfFail) {

        try {

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setData(Uri.parse("mailto:" + "help@mailbox.example"));
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@mailbox.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            emailIntent.putExtra(Intent.EXTRA_CC, "");
            if (noDiagnosticsIfFail == true) {
                //render the html into text as the attachment failed
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The fromHtml overload that takes a mode flag exists from API 24; older
                    // levels use the one-argument form.
                    emailIntent.putExtra(Intent.EXTRA_TEXT,
                                         Html.fromHtml(htmlDiagnostics, Html.FROM_HTML_MODE_LEGACY));
                }
                else {
                    emailIntent.putExtra(Intent.EXTRA_TEXT,
                                         Html.fromHtml(htmlDiagnostics));
                }


            }
            else {
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            }
            if (uri != null) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                emailIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // Throws, for example, ActivityNotFoundException when no app handles the intent, which
            // sends control to the catch.
            startActivity(emailIntent);
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to send email. Exception:" + e.getMessage());
            // retry without the attachment, with the diagnostics as the body
            if (uri != null && htmlDiagnostics != null) {
                // The retry passes a null uri, so a second failure reaches the toast branch
                // instead of recursing again.
                sendEmail(emailSubject, emailBody, htmlDiagnostics, null, true);
            }
            else {
                Toast.makeText(getApplicationContext(), "Failed to send email. Error:" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Entry point for every option. Diagnostics options hand off to generateDiagnosticInfo. The
     * rest log two analytics events, the second carrying the option number (option 4 gives
     * ContactUsScr_SendEmail_Option_4), and open a plain draft with no attachment.
     */
    public void onBtnEmailClick(final String subject, final boolean sendDiagnosticInfo, final int relatedOption) {

        if (sendDiagnosticInfo == true) {
            ActAnalytics.reportEvent("ContactUsScr_GenDiagnostics", "Contact", "Contact");
            generateDiagnosticInfo(subject);
        }
        else {
            ActAnalytics.reportEvent("ContactUsScr_SendEmail", "Contact", "Contact");
            ActAnalytics.reportEvent("ContactUsScr_SendEmail_Option_" + relatedOption, "Contact", "Contact");

            // Prepare email
            String appVersionName = "Unknown";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {}

            String emailSubject = subject + " - (" + getString(R.string.product_short_code).toUpperCase() + ")(" + appVersionName + ")";
            String emailBody = getGenericEmailBody(appVersionName);

            sendEmail(emailSubject, emailBody, null, null, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_support);
        ActAnalytics.reportEvent("ContactUsScr");

        appSharedPrefs = this.getApplicationContext().getSharedPreferences("fv_settings", Context.MODE_PRIVATE);

        troubleConnectingVPN = findViewById(R.id.troubleConnectingVPN);
        slowVPN = findViewById(R.id.slowVPN);
        troubleSites = findViewById(R.id.troubleAccessingVPN);
        purchaseProblem = findViewById(R.id.purchaseProblem);
        featureRequest = findViewById(R.id.featureRequest);
        otherIssue = findViewById(R.id.otherIssue);
        requestRegion = findViewById(R.id.requestRegion);

        // Created once per onCreate. onPause stops it and onResume starts it again.
        queue = Volley.newRequestQueue(getApplicationContext());

        troubleConnectingVPN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this option and Slow VPN pass true and so collect diagnostics.
                onBtnEmailClick("Trouble Connecting VPN", true, 1);

            }
        });

        slowVPN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnEmailClick("Slow VPN", true, 2);
            }
        });

        troubleSites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnEmailClick("Trouble Accessing Sites", false, 3);
            }
        });

        purchaseProblem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnEmailClick("Problem with Purchasing", false, 4);
            }
        });

        featureRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnEmailClick("Feature Request", false, 5);
            }
        });

        otherIssue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnEmailClick("Other Issue or Feedback", false, 6);
            }
        });

        requestRegion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnEmailClick("Request a Region", false, 7);
            }
        });

        // Created on the thread running onCreate, so the progress Runnable runs on the UI thread
        // and can touch the dialog.
        diagnosticProgressHandler = new Handler();

        // The flag is static and may still hold a value from an earlier instance, so it is cleared
        // here before any request starts.
        generatingDiagnostics = false;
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
        // if pause is called, no need to continue request
        if (queue != null) {
            // Stops request dispatch and then drops any diagnostics request still pending or in
            // flight while the activity is in the background.
            queue.stop();
            queue.cancelAll("Diagnostics");
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause stopped the queue: start it again for the next diagnostics request.
        queue.start();

        //delete the diagnostic file that was created
        if (isDiagnosticsSupport == true) {
            // Cleared before the delete, so a failed delete is not attempted again on the next
            // resume.
            isDiagnosticsSupport = false;
            try {
                if (filePath != null && filePath.length() > 0) {
                    File fdelete = new File(filePath);
                    // delete returns false rather than throwing when the file is already gone.
                    fdelete.delete();
                }
            }
            catch (Exception e) {
                Log.e("Diagnostics error", "exception in deleting file");
            }

        }
    }
}
