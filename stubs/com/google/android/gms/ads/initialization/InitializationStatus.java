// Plain stand-in for the Google Mobile Ads SDK (no network; not the real SDK): the status handed
// to OnInitializationCompleteListener. It carries nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
