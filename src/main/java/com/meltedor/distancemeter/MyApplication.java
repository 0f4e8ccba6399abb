package com.meltedor.distancemeter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import h2.e_2;

import i5.BaseActivity;

import java.util.Date;

/**
 * Tracks the started activity and shows an app-open ad when the process returns to the foreground.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    public AppOpenAdManager adManager;
    public Activity currentActivity;
    public boolean hasStarted = false;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    /**
     * ActivityLifecycleCallback methods.
     */
    public void onActivityStarted(Activity activity) {
        Log.d("dmlog", "app onActivityStarted " + activity.getLocalClassName());
        // Left unchanged while an app-open ad shows, so an activity started during the ad does not
        // replace the one to restore.
        if (!adManager.isShowing)
            currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) { /* intentionally left empty */ }

    @Override
    public void onActivityStopped(Activity activity) { /* intentionally left empty */ }

    @Override
    public void onActivityPaused(Activity activity) { /* intentionally left empty */ }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { /* intentionally left empty */ }

    @Override
    public void onActivityDestroyed(Activity activity) { /* intentionally left empty */ }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("dmlog", "app oncreate");
        registerActivityLifecycleCallbacks(this);
        MobileAds.a(this, new com.meltedor.distancemeter.AdInitListener());

        // Registers this class as a lifecycle observer of the process so that we can tell
        // when the app comes to the foreground
        ProcessLifecycleOwner.q.n.a(this);
        // Must exist before any activity starts; activities start only after Application.onCreate
        // returns.
        adManager = new AppOpenAdManager();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        // The first ON_START (cold launch) is skipped, so the ad appears only on returning to the
        // app.
        if (hasStarted) {
            Log.d("dmlog", "app onMoveToForeground " + currentActivity.getLocalClassName());
            // Makes banners visible again after the ad. It also runs right away when no ad is
            // available.
            adManager.showIfAvailable(currentActivity, (AdDismissListener) () -> {
                if (currentActivity instanceof BaseActivity) {
                    RelativeLayout banner = ((BaseActivity) currentActivity).findViewById(R.id.layoutBanner);
                    // BaseActivity layouts must contain layoutBanner, since the result is not
                    // null-checked.
                    banner.setVisibility(View.VISIBLE);
                }
                if (currentActivity instanceof com.meltedor.distancemeter.ModeActivity) {
                    AdView adv = ((ModeActivity) currentActivity).adView;
                    if (adv != null) adv.setVisibility(View.VISIBLE);
                }
            });
        }
        hasStarted = true;
    }
    /** Interface definition for a callback to be invoked when an app open ad is complete. */
    public interface AdDismissListener {
        void onDismissed();
    }

    /** Inner class that loads and shows app open ads. */
    public final class AppOpenAdManager {
        private static final String LOG_TAG = "dmlog";
        private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
        // Maximum duration allowed between loading ads and showing the ad.
        private static final long FOUR_HOURS_IN_MILLISECONDS = 4 * 3600000L;
        public j2.a_2 appOpenAd = null;
        public boolean isLoading = false;
        public boolean isShowing = false;

        // Keep track of the time an app open ad is loaded to ensure you don't show an expired ad.
        public long loadTime = 0;

        /**
         * Constructor.
         */
        public AppOpenAdManager() {
        }

        /**
         * Request an ad.
         */
        public void loadAd(Context context) {
            // Do not load ad if there is an unused ad or one is already loading.
            if (isLoading || isAdAvailable()) {
                return;
            }
            isLoading = true;
            e_2 request = new e_2(new e_2.a_2());
            j2.a_2.b(
                    context,
                    AD_UNIT_ID,
                    request,
                    new OpenAdLoadHandler(this));
        }

        public boolean isAdAvailable() {
            // False until an ad has been loaded, because appOpenAd is null and loadTime is 0 at
            // first.
            boolean loadedRecently = (new Date()).getTime() - this.loadTime < FOUR_HOURS_IN_MILLISECONDS;
            return appOpenAd != null && loadedRecently;
        }

        /**
         * Shows the ad if one isn't already showing.
         *
         * @param activity                 The activity that shows the app open ad.
         * @param onShowAdCompleteListener The listener to be notified when an app open ad is complete.
         */
        public void showIfAvailable(final Activity activity, AdDismissListener onShowAdCompleteListener) {
            // If the app open ad is already showing, do not show the ad again.
            if (isShowing) {
                Log.d(LOG_TAG, "The app open ad is already showing.");
                return;
            }
            // If the app open ad is not available yet, invoke the callback.
            if (!isAdAvailable()) {
                Log.d(LOG_TAG, "The app open ad is not ready yet.");
                onShowAdCompleteListener.onDismissed();
                return;
            }

            appOpenAd.c(new OpenAdShowHandler(activity, this, onShowAdCompleteListener));
            // Set before the ad is shown, so activities started by the ad do not replace
            // currentActivity.
            isShowing = true;
            appOpenAd.d(activity);
        }
    }


}
