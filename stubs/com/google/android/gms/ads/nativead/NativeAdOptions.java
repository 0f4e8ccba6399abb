// Plain stand-in for the Google Mobile Ads SDK (no network; not the real SDK): options hold
// nothing.
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {
    private NativeAdOptions() {
    }

    /**
     * Unlike the SDK's builder, this one has no option setters.
     */
    public static class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
