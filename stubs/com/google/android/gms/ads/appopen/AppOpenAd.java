// Plain stand-in for the Google Mobile Ads SDK app-open ad (no network; not the real SDK).
// load answers on the main looper with a blank ad (or a LoadAdError while
// MobileAds.failLoadsForTest is set). show(Activity) displays nothing: it reports
// onAdShowedFullScreenContent() at once and onAdDismissedFullScreenContent() on the next turn of
// the main looper.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class AppOpenAd {
    private FullScreenContentCallback callback;

    private AppOpenAd() {
    }

    /** orientation is accepted and ignored. */
    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            final AppOpenAdLoadCallback loadCallback) {
        // Context, ad unit id and request are ignored here; the real load fetches an ad for that
        // unit.
        final boolean fail = MobileAds.failLoadsForTest;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    loadCallback.onAdFailedToLoad(new LoadAdError("No fill (ad stand-in)"));
                } else {
                    loadCallback.onAdLoaded(new AppOpenAd());
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * The activity is unused here; the real ad shows its own full-screen screen over it.
     */
    public void show(Activity activity) {
        final FullScreenContentCallback cb = callback;
        cb.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onAdDismissedFullScreenContent();
            }
        });
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd appOpenAd) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
