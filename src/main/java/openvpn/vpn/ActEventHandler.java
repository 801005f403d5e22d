/*
 * Answers events from the ActAPI client SDK through a single shared handler. Blocking events
 * return a string at once: reward info as JSON, the loaded app config, or a failure message.
 * Non-blocking events start side effects instead: license and region updates, MainActivity
 * refreshes, forced app-config reloads and test reward seconds. The Context these work with is
 * whichever one was passed to getInstance most recently.
 */
package openvpn.vpn;

import android.content.Context;
import android.util.Log;

import com.weltadex.common.ads.RewardManager;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.AppConfig;
import com.weltadex.dash.actclient.IActEventHandler;

import org.json.JSONObject;

public class ActEventHandler implements IActEventHandler {

    private static ActEventHandler instance = null;
    private Context appContext = null;
    private static final String TAG = "ActEventHandler";
    private Boolean license_fetched_after_launch=false;

    /**
     * The instance is created once, but appContext is overwritten on every call. Later events
     * therefore use the Context from the latest caller, not the first one.
     */
    public static synchronized ActEventHandler getInstance(Context appContext) {
        if (instance == null)
            instance = new ActEventHandler();
        instance.appContext = appContext;
        return instance;

    }

    // Answers a blocking request from the SDK synchronously with a JSON-encoded response.
    public String actBlockingEvent(int eventID) {
        // Unlisted IDs get a JSON failure; for example, eventID 5 yields {"status":"fail",
        // "reason":"Unknown event:5"}.
        switch (eventID) {
            // reward info request
            case 118:
                return getRewardInfoJSON();

            // app config request
            case 121:
                // Any exception from loading the config returns the bare string "error", so this
                // reply is not always JSON.
                try{
                    return AppConfig.loadAppConfig().toString();
                }catch(Exception e)
                {   return  "error"; }

            default:
                return String.format("{\"status\":\"fail\", \"reason\":\"Unknown event:%d\"}", eventID);
        }
    }

    // Handles a non-blocking event sent by the SDK.
    public void actEvent(int eventID) {
        Log.i(TAG, "Received Act Event:" + eventID);
        // IDs with no case here are logged above and otherwise ignored.
        switch (eventID) {
            case 116:
                ActAPI.updateLicenseAndRegionsNow();
                break;

            case 117: {
                MainActivity.getInstance().onLicenseChanged();
            }
            break;

            case 111: {
                Log.e(TAG, "ACT_EVENT_REGIONS FIRED");
                MainActivity.getInstance().updateRegionsAndServiceList();
            }
            break;
            // Events 122 and 124 do the same thing: both reload the app config with the flag set
            // to true.
            case 122:
                AppConfig.refreshAppConfig(appContext,true);
                break;

            case 123:
                // Exceptions from the reward manager are printed and swallowed, so the event
                // sender never sees a failure.
                try {
                    RewardManager rewardManager = RewardManager.getInstance(appContext);
                    rewardManager.setRewardedSecondsRemainingForTesting(ActAPI.getTestAdFreeSeconds());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 124:
            {
                AppConfig.refreshAppConfig(appContext,true);
            }
            break;
        }
    }

    // Builds the reward info as JSON with an "ok" status.
    private String getRewardInfoJSON() {
        // Starts empty so a failure still returns valid JSON. If RewardManager or parsing throws,
        // the result is "{}" with no status; "ok" appears only when both steps succeed.
        JSONObject jsonObject = new JSONObject();
        try {
            RewardManager manager = RewardManager.getInstance(appContext);

            jsonObject = new JSONObject(manager.getRewardInfo());
            jsonObject.put("status", "ok");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return  jsonObject.toString();
    }
}
