/*
 * Implementers receive lookup results, either as raw JSON or as country code and IP strings.
 */
package com.weltadex.common;

import org.json.JSONObject;

public interface ActIPResponse {
    // geo response
    void onIPResponse(JSONObject response);
    void didUpdateGeoIP(String countryCode, String IP);
}
