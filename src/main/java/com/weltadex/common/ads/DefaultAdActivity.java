/*
 * Shows a fallback ad page whose layout and close button come from the app helper, and on close
 * either records a reward or tops up VPN time. When launched with partOfAdChain true, it resets
 * the session reward count and starts an ad chain through AdViewManager. In that case the close
 * button appears only when the chain's callback runs or the start fails; outside a chain it shows
 * at once. closeActivity relies on the isPartOfAdChain value set in onCreate.
 */
package com.weltadex.common.ads;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.weltadex.analytics.ActAnalytics;
import com.weltadex.common.util.NoResizeActivity;
import com.weltadex.common.util.UtilMethods;
import com.weltadex.dash.actclient.AppConfig;

/*
 * This activity should be displayed when the app is unable to load an ad from
 * the network.
 */
public class DefaultAdActivity extends NoResizeActivity {
	/**
	 * Returned by setDefaultAdView; inside a chain it is made visible only once the chain finishes
	 * or fails to start.
	 */
	ImageButton closeButton;
	boolean isPartOfAdChain;
	/**
	 * Read later by the chain-completion callback: 1 connects before the alert, and any other
	 * value only tells the user they can connect.
	 */
	int shouldConnect;
	public void closeActivity(View v) {
		//if this wasn't launched by another activity in a chain of launches, reward user
		if(!isPartOfAdChain){
			try{
				AdNetworkManager.setLastAdType(AdNetworkManager.AdType.INTERSTITIAL);
				RewardManager.getInstance(AdNetworkManager.getAppHelper().getAppContext()).recordReward();
				
			}
			catch(Exception e){
				Log.d("DefaultAdAcitivity", "RewardManager threw exception: " + e.getLocalizedMessage());
			}
			// Runs even when recording the reward threw, because that exception is only logged.
			AdNetworkManager.getAppHelper().rewardRecorded();
		}
		else{
			try{
				int rewardedSecondsRemaining = RewardManager.getInstance(AdNetworkManager.getAppHelper().getAppContext()).getRewardedSecondsRemaining();
				// Seconds come from whole minutes, so 119 seconds left reads as 60 and is kept,
				// while 59 reads as 0 and is raised to the configured minimum (default 60
				// seconds).
				if (rewardedSecondsRemaining < Integer.parseInt(AppConfig.getString("vpn_min_session_seconds","60"))){
					RewardManager.getInstance(AdNetworkManager.getAppHelper().getAppContext()).setMinimumVPNSecondsRemaining();
				}
			}
			catch (Exception e){
				Log.e("AVV error", "logging default vpn time");
			}
		}
		ActAnalytics.reportEvent("InhouseAdScr_Close");
		finish();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			// A launch without extras is outside a chain: the page and its close button show, and
			// no chain starts.
			isPartOfAdChain = getIntent().getBooleanExtra("partOfAdChain",false);
			closeButton = AdNetworkManager.getAppHelper().setDefaultAdView(this,isPartOfAdChain);
			if (!isPartOfAdChain) return;
		}
		catch(Exception e){
			UtilMethods.showAlert(this, "Congratulations, you can now connect to the worlds most reliable, secure, and safe VPN network!");
			return;
		}
		try{
			// getExtras() returns null when the intent has no extras; the resulting exception
			// lands in the outer catch, which shows the close button and the inventory alert.
			int adsToShow =  getIntent().getExtras().getInt("adsToShow", 1);
			int totalAds =  getIntent().getExtras().getInt("totalAds",1);
			shouldConnect = getIntent().getExtras().getInt("shouldConnect", 0);
			try{
				// Sets session_reward_count to 0 before the chain starts, so getNextRewardTime
				// begins at the first cycle entry.
				RewardManager.getInstance(AdNetworkManager.getAppHelper().getAppContext()).resetRewardCount();
				AdViewManager.getInstance().startAdChainWithAds(adsToShow, totalAds, new Runnable() {
					
					@Override
					public void run() {
						if (shouldConnect == 1){
							// Connecting happens before the close button appears and before the
							// alert.
							AdNetworkManager.getAppHelper().connectAfterAdChain();
						}
						closeButton.setVisibility(View.VISIBLE);
						if (shouldConnect == 1){
							UtilMethods.showAlert(DefaultAdActivity.this, "Congratulations, you are now connected to the worlds most reliable, secure, and safe VPN network!");
						}
						else{
							UtilMethods.showAlert(DefaultAdActivity.this, "Congratulations, you can now connect to the worlds most reliable, secure, and safe VPN network!");
						}
					}
				});
			}
		
			catch(Exception e){
				closeButton.setVisibility(View.VISIBLE);
				UtilMethods.showAlert(this, "Oops, we're running low on Ad-inventory, please try again");
			}
		}
		catch(Exception e){
			try{
				closeButton.setVisibility(View.VISIBLE);
				UtilMethods.showAlert(this, "Oops, we're running low on Ad-inventory, please try again");
			}
			catch(Exception alertError){
				// Reached if showing the button or the first alert throws, for example when
				// closeButton is null, so the user still gets a message.
				UtilMethods.showAlert(this, "Congratulations, you can now connect to the worlds most reliable, secure, and safe VPN network!");
			}
		}
	}

	protected void onDestroy() {
		Log.e("DEFAULTAD", "DESTROYED");
		super.onDestroy();
	}

	protected void onResume() {
		// Logs every frame of the current call stack at debug level each time the activity
		// resumes.
		StackTraceElement[] traces = Thread.currentThread().getStackTrace();
		for (StackTraceElement stackTraceElement : traces) {
			Log.d("DEFAULTAD", "StackTrace:" + stackTraceElement);
		}
		super.onResume();
	}

}
