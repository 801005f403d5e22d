/*
 * Keeps a ledger of ad-earned VPN time in the "reward_manager" SharedPreferences, with every time
 * stored as whole seconds since the epoch. Each record or add method picks a number of minutes,
 * from AppConfig when set and from built-in defaults otherwise, and pushes reward_ends_at forward.
 * Remaining time is derived from reward_ends_at against the current clock. getInstance must first
 * be called with a non-null context, because it fills the static preference handles and name maps
 * that the other methods read. recordReward also reads the ad position and an incomplete-sequence
 * flag from the "fv_settings" preferences.
 */
package com.weltadex.common.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.weltadex.dash.actclient.AppConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Reward manager - keeps track of the reward pool of standard ad views.
 *        keeps a ledger of rewards and the time they expire at.
 */

public class RewardManager {
	private static final String TAG = "RewardManager";
	private static final String REWARD_MGR_PREFS = "reward_manager";
	
	//Subsystem states
    private enum RewardConsumeType {
        /**
         * Ordinals of these constants key rewardConsumeTypesMap, which maps them to the
         * config-style names returned by getRewardConsumeType.
         */
        WALL_CLOCK_MINUTES, VPN_MINUTES, VPN_BYTES, INTERFACE_BYTES  
    };
    /**
     * Ordinals key maxRewardTypesMap; only the default's name is read, in getRewardDetailsDebug.
     */
    private enum MaxRewardsLimitType {
    	NO_LIMIT, UNTIL_MIDNIGHT_MINUTES, CUSTOM_MINUTES
    };
    private static Map<Integer, String> rewardConsumeTypesMap;
    private static Map<Integer, String> maxRewardTypesMap;
    
    // Configuration defaults
    private static final MaxRewardsLimitType DEFAULT_MAX_REWARD_LIMIT = MaxRewardsLimitType.NO_LIMIT;
    private static final RewardConsumeType DEFAULT_REWARD_CONSUME_TYPE = RewardConsumeType.WALL_CLOCK_MINUTES;
    /**
     * Fallback cycle for getNextRewardTime; recordSwipeReward uses its own twelve-entry fallback
     * instead.
     */
    private static final int[] DEFAULT_REWARD_MINUTES_CYCLE = { 5,10,15};
    private static final int DEFAULT_MAX_SINGLE_REWARD_MINUTES = 14 * 60;
    private static final int DEFAULT_MAX_SESSION_REWARD = Integer.MAX_VALUE;
    private static final int DEFAULT_REWARD_FOR_FIRST_VIEW = 10;
    private static final int DEFAULT_COMMERCIAL_REWARD_MINUTES = 20;
    
    /**
     * Created once by getInstance and reused; the preference fields below are static and written
     * by its constructor.
     */
    private static RewardManager instance = null; //singleton instance
    private static SharedPreferences rewardManagerSharedPref;
    private static SharedPreferences appSharedPref;
    
    /**
     * Both preference files are opened through the application context of whatever context is
     * passed.
     */
    private RewardManager( Context context){
    	rewardManagerSharedPref = context.getApplicationContext().getSharedPreferences(REWARD_MGR_PREFS, Context.MODE_PRIVATE);
    	appSharedPref =  context.getApplicationContext().getSharedPreferences("fv_settings", Context.MODE_PRIVATE);
    }
    
    public static RewardManager getInstance( Context context) throws Exception
    {
    	// Once created, later calls return the same instance and ignore their context, even a null
    	// one.
    	if (instance != null){
    		return instance; //should already have init'd prefs!
    	}
    	
    	if (context == null){
    		throw new Exception("Application context cannot be null");
    	}
    	
    	instance = new RewardManager(context);
    	// The maps are filled after construction; the constructor alone leaves them unset.
    	rewardConsumeTypesMap = new HashMap<Integer, String>();
    	rewardConsumeTypesMap.put(RewardConsumeType.WALL_CLOCK_MINUTES.ordinal(), "reward_wall_clock_minutes");
    	rewardConsumeTypesMap.put(RewardConsumeType.VPN_MINUTES.ordinal(), "reward_vpn_minutes");
    	rewardConsumeTypesMap.put(RewardConsumeType.VPN_BYTES.ordinal(), "reward_vpn_bytes");
    	rewardConsumeTypesMap.put(RewardConsumeType.INTERFACE_BYTES.ordinal(), "reward_interface_bytes");
    	
    	maxRewardTypesMap = new HashMap<Integer, String>();
    	maxRewardTypesMap.put(MaxRewardsLimitType.NO_LIMIT.ordinal() , "reward_no_limit");
    	maxRewardTypesMap.put(MaxRewardsLimitType.UNTIL_MIDNIGHT_MINUTES.ordinal() , "reward_until_midnight");
    	maxRewardTypesMap.put(MaxRewardsLimitType.CUSTOM_MINUTES.ordinal(), "reward_custom_minutes");
    	
    	return instance;
    }
    
    private int getNextRewardMinutes(){
    	// Falls back in order: stored next_reward_minutes, then config first_view_reward_minutes,
    	// then 10, skipping any value of 0 or less. With nothing set the result is 10 minutes, so
    	// getNextRewardSeconds gives 600.
    	int nextRewardMinutes = rewardManagerSharedPref.getInt("next_reward_minutes", 0);
    	if (nextRewardMinutes <= 0){
    		nextRewardMinutes = AppConfig.getInt("first_view_reward_minutes", 0);
    		if (nextRewardMinutes <= 0){
    			nextRewardMinutes = DEFAULT_REWARD_FOR_FIRST_VIEW;
    		}
    	}
    	return nextRewardMinutes;
    }
    
    private int getNextRewardSeconds(){
    	return getNextRewardMinutes() * 60;
    }
    
    private long getRewardEndsAt(){
    	return rewardManagerSharedPref.getLong("reward_ends_at", 0);
    }
    
    private void resetRewardCycle(int[] pRewCycle, long pWallClockRefTime){
    	// Starts a new cycle at its first entry and needs at least two entries, since the second
    	// becomes next_reward_minutes. With {5,10,15} and reference time T, reward_ends_at becomes
    	// T + 300 and next_reward_minutes becomes 10.
    	rewardManagerSharedPref.edit()
		.putInt("session_reward_count", 1)
		.putInt("session_reward_minutes", pRewCycle[0]) // first reward in the new cycle 
		.putInt("last_reward_minutes", pRewCycle[0])
		.putLong("reward_started_at", pWallClockRefTime)
		.putLong("reward_ends_at", pWallClockRefTime + (pRewCycle[0] * 60))
		.putInt("next_reward_minutes", pRewCycle[1])
		.apply();
    }
    public void addRewardedMinutes(int minutes){
    	 int sessionRewardMinutes = rewardManagerSharedPref.getInt("session_reward_minutes", 0);
    	 // When reward_ends_at is unset the minutes count from now; when it is set they are added
    	 // to the stored end even if it has passed, so adding 5 to an end 100 seconds ago leaves
    	 // 200 seconds remaining.
    	 long reward_ends_at = rewardManagerSharedPref.getLong("reward_ends_at", System.currentTimeMillis()/1000);
    	 rewardManagerSharedPref.edit()
         .putInt("session_reward_minutes", sessionRewardMinutes + minutes)
     	 .putLong("reward_ends_at", reward_ends_at + (minutes * 60))
         .apply();
    }
    
    public int getLastRewardMinutes(){
    	return rewardManagerSharedPref.getInt("last_reward_minutes", 0);
    }
    
    public int getLastRewardSeconds(){
    	return getLastRewardMinutes() * 60;
    }

    /**
     * Indexes the cycle by session_reward_count, wrapping around, so after resetRewardCount this
     * returns the first entry.
     */
    public int getNextRewardTime(){
    	// If we have no reward cycle, fall back to the interstitial ad reward cycle from AppConfig
    	int[] rewMinCycle = AppConfig.getIntArray("reward_minutes_cycle", null);
    	if (rewMinCycle == null || rewMinCycle.length == 0){
    		rewMinCycle = AppConfig.getIntArray("interstitial_ad_reward_minutes_cycle", null);
    	}
    	if (rewMinCycle == null || rewMinCycle.length == 0){
    		rewMinCycle = DEFAULT_REWARD_MINUTES_CYCLE;
    	}
    	// With session_reward_count 4 and the default three-entry cycle, the index is 1, so the
    	// result is 10 minutes.
    	int mCurIdx = rewardManagerSharedPref.getInt("session_reward_count",0);
    	return rewMinCycle[mCurIdx % rewMinCycle.length];
    }
    
    public String getRewardConsumeType(){
    	String consType = AppConfig.getString("reward_consume_type", null);
    	// An unset or empty config value yields "reward_wall_clock_minutes".
    	if (consType == null || consType.isEmpty()){
    		consType = rewardConsumeTypesMap.get(DEFAULT_REWARD_CONSUME_TYPE.ordinal());
    	}
    	return consType;
    }
    
    //for debugging only
    String getRewardDetailsDebug(){
    	int life_time_reward_count = rewardManagerSharedPref.getInt("lifetime_reward_count", 0);
    	int session_reward_count = rewardManagerSharedPref.getInt("session_reward_count", 0);
    	int session_reward_minutes = rewardManagerSharedPref.getInt("session_reward_minutes", 0);
    	String rewardConsType = getRewardConsumeType();
    	
    	
    	String rewardLimCfgType = AppConfig.getString("reward_limit_type", null);
    	if (rewardLimCfgType == null || rewardLimCfgType.isEmpty()){
    		rewardLimCfgType = maxRewardTypesMap.get(DEFAULT_MAX_REWARD_LIMIT.ordinal());
    	}
    	
    	long reward_ends_at = rewardManagerSharedPref.getLong("reward_ends_at", 0);
    	// reward_ends_at is in seconds, while Date takes milliseconds.
    	Date validUntil = new Date(reward_ends_at*1000);
    	
    	String reward_details_debug = "Rewards minutes remaining:" + getRewardedMinutesRemaining() + ", ";
    	reward_details_debug += "Valid until:" + validUntil + ", ";
    	reward_details_debug += "Rewards earned("+ session_reward_count +"):" + session_reward_minutes +", ";
    	reward_details_debug += "Life time views:" + life_time_reward_count +", ";
    	reward_details_debug += "Consume type:" +  rewardConsType + ", ";
    	reward_details_debug += "Limit Type:" + rewardLimCfgType + ", ";
    	reward_details_debug += "Last reward minutes:" + getLastRewardMinutes() + ", ";
    	reward_details_debug += "Next reward minutes:" + getNextRewardMinutes();
    	
    	return reward_details_debug;
    }
    
    public Map<String, Integer> getRewardInfo(){
		Map<String, Integer> rewardInfoMap = new HashMap<String, Integer>();
		// The seconds values here come from whole minutes times 60, so they are always multiples
		// of 60.
		rewardInfoMap.put("reward_remaining_seconds", getRewardedSecondsRemaining());
		rewardInfoMap.put("reward_next_seconds", getNextRewardSeconds());
		rewardInfoMap.put("reward_last_seconds", getLastRewardSeconds());
		rewardInfoMap.put("reward_lifetime_count", rewardManagerSharedPref.getInt("lifetime_reward_count", 0));
		rewardInfoMap.put("reward_session_count", rewardManagerSharedPref.getInt("session_reward_count", 0));
		rewardInfoMap.put("reward_session_minutes", rewardManagerSharedPref.getInt("session_reward_minutes", 0));
		rewardInfoMap.put("reward_ends_at", (int)getRewardEndsAt());
		rewardInfoMap.put("enable_commercial_break", AppConfig.getInt("enable_commercial_break_connect", 0));
		return rewardInfoMap;
	}
    
    public int getRewardedMinutesRemaining() {
    	long reward_ends_at = getRewardEndsAt();
    	// Zero or less means no reward end has been stored.
    	if ( reward_ends_at <= 0){
    		return 0;
    	}
    	// Integer division truncates: an end 150 seconds ahead gives 2 minutes, one 59 seconds
    	// ahead gives 0, and a past end is clamped to 0 below.
    	int minutesRemaining = (int)((reward_ends_at - (System.currentTimeMillis()/1000))/60);
    	if (minutesRemaining < 0){
    		return 0;
    	}
    	return minutesRemaining;
    }
    
    public int getRewardedSecondsRemaining() {
    	
    	return getRewardedMinutesRemaining() * 60;
    }
    
    public boolean recordReward(){
    	// The ad position comes from current_ad_cycle_count in fv_settings; it is 0 when unset,
    	// which recordSwipeReward treats as the first position.
    	return recordSwipeReward(appSharedPref.getInt("current_ad_cycle_count", 0));
    }
    
    public boolean recordRewardForCommercialBreak(){
    	long mWallClockRefTime = System.currentTimeMillis()/1000;
		int mRewardMinutes = AppConfig.getInt("commercial_break_reward_minutes", 0);
		if (mRewardMinutes <= 0){
			mRewardMinutes = DEFAULT_COMMERCIAL_REWARD_MINUTES;
		}
		int sessionRewardMinutes = rewardManagerSharedPref.getInt("session_reward_minutes", 0);
		long reward_ends_at = rewardManagerSharedPref.getLong("reward_ends_at", 0);
		// Time stacks on an unexpired reward and otherwise starts now: with 300 seconds left and
		// the default 20 minutes, the new end is now + 300 + 1200.
		reward_ends_at = reward_ends_at > 0 && reward_ends_at >= mWallClockRefTime ? reward_ends_at : mWallClockRefTime; 
		rewardManagerSharedPref.edit()
		.putInt("session_reward_minutes", sessionRewardMinutes + mRewardMinutes)
		.putInt("last_reward_minutes", mRewardMinutes)
		.putLong("reward_ends_at", reward_ends_at + (mRewardMinutes * 60))
		.apply();
		return true;
    }
    //record one standard ad view through the ad-chain
    public boolean recordSwipeReward(int totalAdCount){
		long mWallClockRefTime = System.currentTimeMillis()/1000;
		// Stamps when this view was rewarded, in seconds.
		rewardManagerSharedPref.edit()
		.putLong("reward_view_timestamp", mWallClockRefTime)
		.apply();
		//if an incomplete ad sequence was started for a previous reward, flip the flag off
		if (appSharedPref.getBoolean("incomplete_ad_sequence_started", false)){
			appSharedPref.edit().putBoolean("incomplete_ad_sequence_started", false).apply();
		}
		
		int life_time_reward_count = rewardManagerSharedPref.getInt("lifetime_reward_count", 0);
		life_time_reward_count++;
		rewardManagerSharedPref.edit()
		.putInt("lifetime_reward_count", life_time_reward_count) // Increment life time view count
		.apply();
		
		// Same config lookup as getNextRewardTime, but with a different hard-coded fallback.
		int[] rewMinCycle = AppConfig.getIntArray("reward_minutes_cycle", null);
    	if (rewMinCycle == null || rewMinCycle.length == 0){
    		rewMinCycle = AppConfig.getIntArray("interstitial_ad_reward_minutes_cycle", null);	
    	}
    	if (rewMinCycle == null || rewMinCycle.length == 0){
    		int[] hardcodedRewMinCycle = { 5, 5, 10, 10, 20, 20, 20, 30, 200, 300, 300, 520 };
    		rewMinCycle = hardcodedRewMinCycle;
    	}
		
		// totalAdCount is 1-based and wraps around the cycle. With 12 entries, 1 maps to index 0
		// and 13 maps to index 0 again. An unset or reset position (0) counts as the first.
		int rewardMinutes = rewMinCycle[(Math.max(totalAdCount, 1) - 1) % rewMinCycle.length];
		long reward_ends_at = rewardManagerSharedPref.getLong("reward_ends_at", 0);
		// An expired or unset end is replaced by now before adding, so a 10-minute reward after
		// expiry ends 600 seconds from now.
		reward_ends_at = reward_ends_at >= mWallClockRefTime ? reward_ends_at : mWallClockRefTime; 
		// Only last_reward_minutes and reward_ends_at change here; session_reward_minutes and
		// session_reward_count stay as they were.
		rewardManagerSharedPref.edit().putInt("last_reward_minutes", rewardMinutes).apply();
		rewardManagerSharedPref.edit().putLong("reward_ends_at", reward_ends_at + (rewardMinutes * 60)).apply();
		return true;
    }
    
    public void resetRewardCount() {
		// Only the session counter is cleared; earned time in reward_ends_at is kept.
		rewardManagerSharedPref.edit().putInt("session_reward_count", 0).apply();
	}
    
    public void setMinimumVPNSecondsRemaining(){
    	Log.d(TAG, "Setting rewarded seconds to minimum VPN Time");
    	int mMinSeconds = AppConfig.getInt("vpn_min_session_seconds", 60);
    	// Replaces rather than extends the end, which becomes now plus the configured minimum
    	// (default 60 seconds). Session minutes become that minimum in whole minutes, so 90
    	// seconds stores 1.
    	rewardManagerSharedPref.edit().putInt("session_reward_minutes", mMinSeconds/60)
		.putLong("reward_ends_at", System.currentTimeMillis()/1000 + AppConfig.getLong("vpn_min_session_seconds", 60))
		.apply();
    }

    public void setRewardedSecondsRemainingForTesting(long pSeconds) {
    		Log.d(TAG, "setting rewarded seconds to " + pSeconds + " for testing");
    		long mWallClockRefTime = System.currentTimeMillis()/1000;
    		// Overwrites the end so that exactly pSeconds remain from now; 0 or a negative value
    		// leaves no remaining time.
    		rewardManagerSharedPref.edit().putLong("reward_ends_at", mWallClockRefTime + pSeconds).apply();
    }

}
