/* Stand-in for the Google Mobile Ads SDK: an (always empty) ad request built with AdRequest.Builder. */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
