/*
 * Holds the license fields that the native getLicense fills and setLicense reads, which is why
 * they are public and have no setters. The static helpers follow a read or build, change, write
 * pattern: getExpiryTime only reads, resetLicenseToSpon rewrites the expiry of the current license
 * and asks the native side to update, and setPendingLicenseState writes a new report-pending
 * license whose length comes from the product code.
 */
package com.weltadex.dash.actclient;

import android.util.Log;

import java.util.Date;

public class ActLicense {
  public static final int LICENSE_STATE_UNKNOWN = 0;
  public static final int LICENSE_STATE_ERROR = 1;
  public static final int LICENSE_STATE_TRIAL = 2;
  public static final int LICENSE_STATE_SUBSCRIPTION = 3;
  public static final int LICENSE_STATE_RECURRING = 4;
  public static final int LICENSE_STATE_PAYG = 5;
  public static final int LICENSE_STATE_PENDING = 6;
  public static final int LICENSE_STATE_REPORT_PENDING = 7;
  public static final int LICENSE_STATE_SPONSOR = 8;

  public int licenseState;
  public long bytesRemaining;
  public long expiryTimeStamp;

  public static long getExpiryTime() {
      ActLicense actLicense = new ActLicense();
      ActAPI.getLicense(actLicense);
      long expiryTimeStamp = actLicense.getExpiryTimeStamp();
      return expiryTimeStamp;
  }

  /**
   * Reads the current license, sets its expiry three days in the past, writes it back, then
   * requests an immediate update. For example, now = 1,000,000 s gives expiry 1,000,000 − 259,200
   * = 740,800. The other fields keep the values getLicense put there.
   */
  public static void resetLicenseToSpon() {
      ActLicense actLicense = new ActLicense();
      ActAPI.getLicense(actLicense);

      // 86,400 × 3 = 259,200 still fits in int, so the subtraction cannot overflow.
      int oneDayInSec = 1* 24 * 60 * 60;
      long currentTimeInSec = ((long)(System.currentTimeMillis() / 1000L));       // in sec
      actLicense.expiryTimeStamp = (currentTimeInSec - (oneDayInSec * 3)); //Expired.

      ActAPI.setLicense(actLicense);
      ActAPI.updateLicenseNow();
      return;
  }

  /**
   * A null pc throws at the first contains call. Codes are checked in order and only the first
   * match counts: "x.d_7.y" gives 7 days, while a code ending in "d_30" with no trailing dot
   * matches nothing and gets 3 days.
   */
  public static void setPendingLicenseState(String pc) {
        ActLicense actLicense = new ActLicense();
        final int PAYG_100MB = 100000;

        // Derive the expiry period from the product code
        int expiryDays=365;

        if (pc.contains("days_30"))
            expiryDays=30;
        else if (pc.contains("days_7"))
            expiryDays=7;
        else if (pc.contains("days_365"))
            expiryDays=365;
        else if (pc.contains(".d_30."))
            expiryDays=30;
        else if (pc.contains(".d_7."))
            expiryDays=7;
        else if (pc.contains(".d_365."))
            expiryDays=365;
        else
            expiryDays=3;

        //calculate expire time
        Date currentDate = new Date();
        long currentTimeInSec = currentDate.getTime()/1000;       // in sec
        long timeInSecToAdd = 24 * 60 * 60;                                 // 24 hrs
        // With 7 days: now + 86,400 × 7 = now + 604,800 s.
        long timeLicenseExpire = currentTimeInSec + ( timeInSecToAdd * expiryDays );

        Log.e("ACT LICENSE", "Setting pending purchase state");
        // The object is new, so unlike resetLicenseToSpon nothing is kept from the current native
        // license.
        actLicense.licenseState = ActLicense.LICENSE_STATE_REPORT_PENDING;
        actLicense.bytesRemaining = PAYG_100MB;
        actLicense.expiryTimeStamp = timeLicenseExpire;
        ActAPI.setLicense(actLicense);
        return;
  }

  /**
   * LICENSE_STATE_SPONSOR and any value outside 0–7 both map to "Spon".
   */
  public String currentLicenseState() {
    switch (licenseState) {
      case LICENSE_STATE_UNKNOWN:  return "Unknown";
      case LICENSE_STATE_ERROR:  return "Error";
      case LICENSE_STATE_TRIAL:  return "Trial";
      case LICENSE_STATE_SUBSCRIPTION:  return "Subs";
      case LICENSE_STATE_RECURRING:  return "Recurring";
      case LICENSE_STATE_PAYG:  return "PayG";
      case LICENSE_STATE_PENDING:  return "Purchase Pending";
      case LICENSE_STATE_REPORT_PENDING:  return "Report Pending";
      case LICENSE_STATE_SPONSOR:
      default:  return "Spon";
    }
  }

  public long  getBytesRemaining() {
    return bytesRemaining;
  }

  public long  getExpiryTimeStamp() {
    return expiryTimeStamp;
  }

  public int getLicenseState() {
    return licenseState;
  }

  @Override
  public String toString() {
    // Returns the numeric state, not the label from currentLicenseState.
    return Integer.toString(licenseState);
  }
}
