/*
 * Loads and shows one app-open ad for MainActivity, keeping the loaded ad and its load time in
 * each instance. loadAd does not request a new ad while a fresh one is held, and isAdAvailable
 * treats an ad as usable for four hours after it loads. showAdOnAppStart is called on each start
 * and skips the ad if one was shown less than a minute ago, which it checks through the
 * lastOpenAdDate default preference, or if MainActivity has set suppressed. showAdIfAvailable
 * shows the held ad and, after dismissal, clears it and loads the next one. When no ad is
 * available it starts a load for a later start instead. Loading and showing both use the stored
 * activity, which MainActivity refreshes in onResume and clears in onDestroy.
 */
package com.meltedor.distancemeter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenAdManager {
    private Activity activity;

    /**
     * Static, so every instance shares it; it is set when an ad appears and cleared when the ad is
     * dismissed.
     */
    private static boolean isShowingAd = false;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private AppOpenAd appOpenAd = null;

    AppOpenAdManager(MainActivity mainActivity) {
        /** Creates a new AppOpenAdManager. **/
        activity=mainActivity;
    }

    /** Builds an ad request. **/
    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Example: numHours 4 gives 14,400,000 ms, so an ad loaded 3 hours ago passes and one loaded 5
     * hours ago fails. When loadTime is still 0 the difference is the whole epoch time, so the
     * check fails.
     */
    private boolean wasLoadedWithin(long numHours) {
        long maxTimeMillis = numHours * 3600000;
        if (new Date().getTime() - loadTime < maxTimeMillis) {
            return true;
        }
        return false;
    }

    /**
     * Epoch milliseconds recorded in onAdLoaded; it stays 0 until the first load succeeds.
     */
    private long loadTime = 0;
    /**
     * While true, showAdOnAppStart shows nothing. MainActivity sets it after a navigation
     * interstitial was seen and clears it on menu selection and on activity results.
     */
    boolean suppressed = false;

    void loadAd(){

        // Keeps a still-fresh ad from being replaced by a new request.
        if (isAdAvailable()) {
            return;
        }

        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        // The ad and its load time are stored together, so the four-hour window
                        // starts when the ad arrives.
                        appOpenAd = ad;
                        loadTime = (new Date()).getTime();

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {

                    }
                };
            AdRequest request = createAdRequest();
            AppOpenAd.load(activity, "YOUR_APP_OPEN_AD_UNIT_ID", request, 2, loadCallback);

    }
    boolean isAdAvailable() {
        return appOpenAd != null && wasLoadedWithin(4);
    }

    /**
     * Drops the stored activity no matter which activity is passed in.
     */
    public void clearActivity(Activity a) {
        activity=null;
    }

    public void setActivity(Activity a) {
        activity=a;
    }

    /**
     * Replaces the stored activity with the caller so the ad is shown over the activity that is
     * starting.
     */
    public void showAdOnAppStart(Activity context) {
        activity=context;
        boolean recentlyShowed = false;
        SharedPreferences defSharedPreferences=PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        long savedDate=defSharedPreferences.getLong("lastOpenAdDate",0);
        if (savedDate>0) {
            Date lastShowDate = new Date(savedDate);
            Date currentDate = new Date();
            // Example: a last show 30,000 ms ago is under the 60,000 ms limit and skips the ad; a
            // last show 90,000 ms ago allows it.
            if (currentDate.getTime() - lastShowDate.getTime() < 1000 * 60) {//1 minute
                recentlyShowed=true;
            }
        }
        Log.d("dmlog", "is open ad recentlyShowed? : " + recentlyShowed);
        Log.d("dmlog", "is open ad dontShow? : " + suppressed);

        if (!recentlyShowed && !suppressed) {
            showAdIfAvailable();
        }
    }
    void showAdIfAvailable() {
        // isShowingAd stops a second show while an ad is already on screen.
        if (!isShowingAd && isAdAvailable()) {
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Nulling the shown ad makes isAdAvailable false, so the loadAd call
                            // that follows really sends a request.
                            appOpenAd = null;
                            isShowingAd = false;
                            loadAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            isShowingAd = true;
                            // Records the show time that showAdOnAppStart compares against for its
                            // one-minute gap.
                            Date now=new Date(System.currentTimeMillis());
                            SharedPreferences defSharedPreferences=PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                            SharedPreferences.Editor editor = defSharedPreferences.edit();
                            editor.putLong("lastOpenAdDate", now.getTime());
                            editor.apply();
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(activity);
        } else {
            Log.d("AppOpenManager", "Can not show open ad.");
            // loadAd returns early when a fresh ad is already held, for example while one is
            // showing.
            loadAd();
        }
    }
}
