// Plain stand-in for the Google Mobile Ads SDK (no network; not the real SDK).
package com.google.android.gms.ads;

/**
 * The real listener also has onAdOpened, onAdClosed, onAdClicked and onAdImpression.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
