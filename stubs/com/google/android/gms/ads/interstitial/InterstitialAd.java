// Plain stand-in for the Google Mobile Ads SDK interstitial (no network; not the real SDK).
// load answers on the main looper with a blank ad (or a LoadAdError while
// MobileAds.failLoadsForTest is set). show(Activity) displays nothing: it reports
// onAdShowedFullScreenContent() at once and onAdDismissedFullScreenContent() on the next turn of
// the main looper (onAdFailedToShowFullScreenContent() while MobileAds.failShowsForTest is set).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd {
    private FullScreenContentCallback callback;

    private InterstitialAd() {
    }

    /**
     * Context, ad unit ID and request are ignored, unlike the real SDK, which fetches an ad for
     * that unit.
     */
    public static void load(Context context, String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback loadCallback) {
        // Read at call time, so a later flag change does not affect a pending load.
        final boolean fail = MobileAds.failLoadsForTest;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    loadCallback.onAdFailedToLoad(new LoadAdError("No fill (ad stand-in)"));
                } else {
                    loadCallback.onAdLoaded(new InterstitialAd());
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        final FullScreenContentCallback cb = callback;
        if (MobileAds.failShowsForTest) {
            cb.onAdFailedToShowFullScreenContent(new AdError("Not shown (ad stand-in)"));
            return;
        }
        cb.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onAdDismissedFullScreenContent();
            }
        });
    }
}
