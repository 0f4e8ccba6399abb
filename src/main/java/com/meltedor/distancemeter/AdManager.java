/*
 * Keeps Google Mobile Ads state in static fields, so one banner, one interstitial and one native
 * ad are shared across activities. An activity calls initializeAds first and then the load
 * methods. Those methods fill interstitialAd and nativeAd asynchronously when a load succeeds.
 * pauseBanner, resumeBanner and destroyBanner pass lifecycle events to whichever AdView loadBanner
 * last stored. showInterstitialThen is the show path: it runs the given AdCallback when the ad is
 * dismissed, fails to show, or is not loaded, setting adShown first so the callback knows whether
 * the ad was seen. The activities read or write adLoadingInProgress, adShowing and navAdPending to
 * decide when an ad may appear.
 */
package com.meltedor.distancemeter;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdManager {
    // Interstitial Ad object
    static InterstitialAd interstitialAd;
    /**
     * Set only from the SDK's completion listener, so each initializeAds call made before
     * completion calls MobileAds.initialize again.
     */
    static boolean mobileAdsInitialized=false;
    /**
     * Last banner passed to loadBanner; the lifecycle helpers act on it and do nothing while it is
     * null.
     */
    static AdView bannerAdView;
    /**
     * Written by SplashActivity and still true after the splash ad is shown or dismissed; while it
     * is true MainActivity skips loadInterstitial and switches screens without a navigation
     * interstitial.
     */
    static boolean adLoadingInProgress=false;
    /**
     * Set true just before an interstitial is shown and set false when showing fails; MainActivity
     * skips navigation ads while it is true.
     */
    public static boolean adShowing=false;
    /**
     * Set by MainActivity before it asks for a navigation interstitial, and cleared in that
     * request's callback.
     */
    public static boolean navAdPending=false;

    /**
     * Most recently loaded native ad; MainActivity shows its exit dialog on back only while this
     * is non-null.
     */
    public static NativeAd nativeAd;


    static void initializeAds(Activity context){
        if (!mobileAdsInitialized) {
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    mobileAdsInitialized=true;
                }
            });
        }
    }
    /**
     * Stores the banner so the lifecycle helpers can reach it, then requests an ad. The container
     * height is set only after a successful load, so a failed load leaves the container as
     * inflated.
     */
    static void loadBanner(Activity context, AdView bannerAdView,RelativeLayout adViewContainer){
        AdManager.bannerAdView=bannerAdView;
        AdManager.bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // fit the banner container to the ad size's height
                adViewContainer.getLayoutParams().height = AdSize.BANNER.getHeightInPixels(context);
            }
        });
        AdRequest request = new AdRequest.Builder().build();
        AdManager.bannerAdView.loadAd(request);
    }


    /**
     * Asynchronous: success replaces interstitialAd and failure nulls it, so a later
     * showInterstitialThen either shows the ad or goes straight to its callback.
     */
    static void loadInterstitial(Activity context){
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(context, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    interstitialAd = null;
                    Log.d("dmlog",adError.getMessage());
                }

                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    // The interstitialAd reference will be null until
                    // an ad is loaded.
                    interstitialAd = ad;

                }
            });
    }
    /**
     * Uses the application context for the loader. A native ad that arrives after the activity was
     * destroyed is destroyed instead of stored; the isDestroyed check runs only on API 17 and
     * later, where that method exists.
     */
    public static void loadNativeAd(Activity activity){
        AdLoader.Builder builder = new AdLoader.Builder(activity.getApplicationContext(), "YOUR_NATIVE_AD_UNIT_ID");
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd ad) {
                if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN_MR1&&activity.isDestroyed()) {
                    ad.destroy();
                    return;
                }
                nativeAd=ad;
            }
        });
            NativeAdOptions adOptions = new NativeAdOptions.Builder().build();
            builder.withNativeAdOptions(adOptions);
            AdLoader adLoader =builder.build();
            AdRequest adRequest = new AdRequest.Builder().build();
            adLoader.loadAd(adRequest);
    }

    static void destroyBanner(){
        if (AdManager.bannerAdView != null) {
            AdManager.bannerAdView.destroy();

        }
    }
    static void pauseBanner(Activity a){
        if (AdManager.bannerAdView != null) {
            AdManager.bannerAdView.pause();

        }
    }
    static void resumeBanner(Activity a){
        if (AdManager.bannerAdView != null) {
            AdManager.bannerAdView.resume();

        }
    }
    /**
     * The callback runs exactly once on each path: after dismissal with adShown true, after a
     * failed show with adShown false, or at once and synchronously with adShown false when no ad
     * is loaded.
     */
    public static void showInterstitialThen(final Activity activity,final AdCallback callBack) {
        if (interstitialAd != null) {

            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    if (callBack != null) {
                        try {
                            // adShown is set before call so the override can tell whether the user
                            // actually saw the ad.
                            callBack.adShown=true;
                            callBack.call();
                        } catch (Exception e1) {
                            // Exceptions from the callback are printed and not rethrown, so they
                            // never leave the SDK's callback.
                            e1.printStackTrace();
                        }

                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    adShowing=false;
                    if (callBack != null) {
                        try {
                            callBack.adShown=false;
                            callBack.call();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                    }
                }
            });
            // Set before show so that navigation taps made while the ad is up take the no-ad path
            // in MainActivity.
            adShowing=true;
            interstitialAd.show(activity);
        }else{
            if (callBack != null) {
                try {
                    callBack.adShown=false;
                    callBack.call();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            }
        }
    }


}
