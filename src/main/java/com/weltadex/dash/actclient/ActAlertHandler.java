/*
 * Shows messages raised by the native client as Android dialogs. The two dialog fields are static
 * and reused while non-null; every button, and every failed show, clears its dialog so the next
 * alert builds a new one from the current activity. alertNewRelease posts to the main looper and
 * shows only while the app is visible and update notifications are on; its buttons change
 * DashApplication's check and notify flags or open the release URL. showAlert runs on the
 * activity's UI thread and shows a dialog when the app is visible, otherwise a toast.
 */
package com.weltadex.dash.actclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Process-wide singleton. getInstance keeps the application of its first caller; the activity is the
 * latest caller's, so a re-created screen replaces the destroyed one. Creation is not synchronized.
 */
public class ActAlertHandler implements IActNewReleaseAlertHandler, IActGenericAlertHandler {

  private static final String TAG = "ActAlertHandler";

  private static ActAlertHandler instance = null;
  /**
   * A dialog still held here is reused even if mActivity has since been replaced, so it keeps the
   * context it was built with.
   */
  private static AlertDialog alertNewReleaseDlg;
  private Activity mActivity;
  private DashApplication mApplication;
  private static AlertDialog alert;
  // Use the below function to get the instance
  private ActAlertHandler(Activity act, DashApplication application) {
    mActivity = act;
    mApplication = application;
  }
  public static ActAlertHandler getInstance(Activity act, DashApplication application) {
    if (instance == null) {
      instance = new ActAlertHandler(act, application);
    }
    instance.mActivity = act;
    return instance;
  }

  @Override
  public void alertNewRelease(final String msg, final String url) {
    Log.e(TAG, "got new release: "+msg);
    // Posting to the main looper lets this be called from any thread; the visibility checks happen
    // at run time, not at call time.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      public void run() {
        if (mApplication.isActivityVisible()
            && mApplication.isNotifyUpdateEnabled()) {
          if (alertNewReleaseDlg == null) {
            alertNewReleaseDlg = new AlertDialog.Builder(mActivity).create();
          }
          // setMessage and setButton replace earlier values, so a second release alert updates the
          // dialog already held.
          alertNewReleaseDlg.setMessage(msg);
          alertNewReleaseDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Never",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  alertNewReleaseDlg = null;
                  Toast.makeText(mApplication.getInstance(), "Will never check for updates.", Toast.LENGTH_SHORT).show();
                  // "Never" turns off both checking and notifying; "Later" below turns notifying
                  // off but leaves checking on.
                  mApplication.setCheckUpdateEnabled(false);
                  mApplication.setNotifyUpdateEnabled(false);
                }
              });
          alertNewReleaseDlg.setButton(DialogInterface.BUTTON_NEUTRAL, "Later",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  alertNewReleaseDlg = null;
                  Toast.makeText(mApplication.getInstance(), "Will check for update later.", Toast.LENGTH_SHORT).show();
                  mApplication.setNotifyUpdateEnabled(false);
                  mApplication.setCheckUpdateEnabled(true);
                }
              });
          alertNewReleaseDlg.setButton(DialogInterface.BUTTON_POSITIVE, "Download",
              new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {
                    alertNewReleaseDlg = null;
                    Toast.makeText(mApplication.getInstance(), "Launching download for new release update.", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                  	mActivity.startActivity(intent);
                	}
              });
          try {
            // show can throw if the activity's window is no longer valid; the reference is then
            // dropped so the next alert rebuilds the dialog.
            alertNewReleaseDlg.show();
          } catch (Exception exp) {
            alertNewReleaseDlg = null;
            Log.e(TAG, "alertNewReleaseDlg.show() Exception " + exp.getMessage());
          }
        }
      }
    });
  }

  @Override
  public void showAlert(final String msg) {
    // Unlike alertNewRelease, this goes through mActivity, so an activity must have been passed to
    // getInstance before the first call.
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
	  	  if (mApplication.isActivityVisible()) {
	  	  	try {
	      	  		  if (alert == null) {
	      	  			  alert = new AlertDialog.Builder(mActivity).create();
	      	  		  }
	      	  		  alert.setTitle("ActClient Message");
	      	  		  alert.setMessage(msg);
	      	  		  alert.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
	    	    		  	public void onClick(DialogInterface dialog, int which) {
	    	    		  		alert = null;
	    	    		  	}
	      	  		  });
	      	  		  alert.show();
        		  } catch (Exception exp) {
        			  alert = null;
        			  Log.e(TAG, "alert.show() Exception " + exp.getMessage());
        		  } catch (IncompatibleClassChangeError err) {
        			  alert = null;
        			  Log.e(TAG, "WTF!! Error while alert.show():" + err.getMessage());
        		  }
	  	  }
	  	  else {
	  		// When no activity is visible the message appears as a toast on the application
	  		// context.
	  		Toast.makeText(mApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
	  	  }
      }
    });
  }
}
