/* Stand-in for the Google Mobile Ads SDK: the anchored adaptive banner size, in dp. */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The anchored banner keeps the given width; its height grows with the width, from 50 dp on
     * phones to 90 dp on wide screens.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        int height;
        if (width < 468) {
            height = 50;
        } else if (width < 728) {
            height = 60;
        } else {
            height = 90;
        }
        return new AdSize(width, height);
    }

    public int getWidthInPixels(Context context) {
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
