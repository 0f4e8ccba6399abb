// Plain stand-in for the Google Mobile Ads SDK (no network; not the real SDK): a blank native ad
// with no content, made by the stand-in's AdLoader.
package com.google.android.gms.ads.nativead;

public class NativeAd {
    public NativeAd() {
    }

    /** Nothing to release. */
    public void destroy() {
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
