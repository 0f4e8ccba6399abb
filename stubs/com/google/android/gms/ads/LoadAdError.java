// Plain stand-in for the Google Mobile Ads SDK (no network; not the real SDK): the error every
// load reports while MobileAds.failLoadsForTest is set.
package com.google.android.gms.ads;

/**
 * No response info here, unlike the real LoadAdError.
 */
public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
