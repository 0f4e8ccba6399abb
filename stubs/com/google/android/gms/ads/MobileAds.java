// Plain stand-in for the Google Mobile Ads SDK (no network; not the real SDK). Every load made
// through these classes is answered on the main looper with a blank ad, or with a LoadAdError
// while failLoadsForTest is set.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /**
     * When true, every load started afterwards (banner, interstitial, app-open, native) fails with
     * a LoadAdError instead of giving an ad. Default false; only tests set it.
     */
    public static boolean failLoadsForTest = false;
    /** When true, an interstitial's show fails (onAdFailedToShowFullScreenContent). Only tests set it. */
    public static boolean failShowsForTest = false;

    private MobileAds() {
    }

    /**
     * Does nothing here; the real call starts SDK initialization.
     */
    public static void initialize(Context context) {
    }

    /** The listener is called on the main looper with a blank status. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus() {
                });
            }
        });
    }
}
