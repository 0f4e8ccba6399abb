// Plain stand-in for the Google Mobile Ads SDK (no network; not the real SDK): a request holds
// nothing.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        /**
         * No keywords or extras can be added, unlike the real builder.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
