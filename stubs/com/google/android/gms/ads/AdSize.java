// Plain stand-in for the Google Mobile Ads SDK (no network; not the real SDK).
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /** 320 x 50 dp. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int widthDp;
    private final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public int getHeightInPixels(Context context) {
        return dpToPx(context, heightDp);
    }

    /**
     * Package-private here but public in the real AdSize, which also has many more sizes than
     * BANNER.
     */
    int getWidthInPixels(Context context) {
        return dpToPx(context, widthDp);
    }

    private static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
