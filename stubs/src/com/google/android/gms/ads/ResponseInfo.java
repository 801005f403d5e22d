/* Stand-in for the Google Mobile Ads SDK: information about the response that served an ad. */
package com.google.android.gms.ads;

import java.util.UUID;

public final class ResponseInfo {
    private final String responseId;
    private final String adapterClassName;

    public ResponseInfo(String adapterClassName) {
        this.responseId = UUID.randomUUID().toString();
        this.adapterClassName = adapterClassName;
    }

    @Override
    public String toString() {
        return "{ \"Response ID\": \"" + responseId + "\", \"Mediation Adapter Class Name\": \""
                + adapterClassName + "\" }";
    }
}
