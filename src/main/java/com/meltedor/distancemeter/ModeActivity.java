/*
 * Shows the measurement mode menu, with a banner ad, and opens the activity chosen through
 * NavigationHolder.target. launchWithTarget stores the target and then opens it directly or after
 * an interstitial. A rewarded path polls for a loaded ad through waitForAdThenShow, and
 * onRewardEarned records rewardedPm before opening the stored target. onResume hides the reward
 * icon once that flag is set and hides the banner while the application's app open ad is showing.
 */
package com.meltedor.distancemeter;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;

import d.NavigationHolder;

import h5.NavigationTarget;
import h5.Ripple1Listener;
import h5.Ripple3Listener;
import h5.Ripple4Listener;
import h5.Ripple5Listener;
import h5.SettingsListener;

import l5.RewardDialog;
import l5.RewardedCallback;

public class ModeActivity extends AppCompatActivity implements RewardedCallback {
    public AdView adView;
    public static final int INITIAL_FLAG = 0;
    public RewardDialog pmListener;
    public int elapsedMillis = 0;

    @Override
    public void onRewardEarned() {
        // Depends on NavigationHolder.target having been set earlier, as launchWithTarget does,
        // because openNextActivity reads it.
        Context con = this.getApplicationContext();
        SharedPreferences.Editor ed = con.getSharedPreferences(PreferenceManager.a(con), MODE_PRIVATE).edit();
        ed.putBoolean("rewardedPm", true);
        ed.apply();
        openNextActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode);
        // Any exception from the action bar call is swallowed so the rest of setup still runs.
        try {
            ActionBar ab = getSupportActionBar();
            if (ab != null) ab.f();
        } catch (Exception ex) {/* outta luck! */ }

        findViewById(R.id.ripple1).setOnClickListener(new Ripple1Listener(this));
        findViewById(R.id.ripple3).setOnClickListener(new Ripple3Listener(this));
        findViewById(R.id.ripple4).setOnClickListener(new Ripple4Listener(this));
        findViewById(R.id.ripple5).setOnClickListener(new Ripple5Listener(this));
        findViewById(R.id.ripple6).setOnClickListener(new c5.Ripple6Listener(1, this));
        findViewById(R.id.settings).setOnClickListener(new SettingsListener(this));

        adView = findViewById(R.id.ad_view_mode);
        h2.e_2.a_2 adRequBuilder = new h2.e_2.a_2();
        h2.e_2 adRequ = new h2.e_2(adRequBuilder);
        adView.b(adRequ);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.getSharedPreferences(PreferenceManager.a(this), MODE_PRIVATE).getBoolean("rewardedPm", false)) {
            ImageView imView = (ImageView) findViewById(R.id.drawerVideoIcon);
            if (imView != null) imView.setVisibility(View.INVISIBLE);
        }
        Application app = getApplication();
        if (app instanceof MyApplication) {
            MyApplication myApp = (MyApplication) app;
            // The banner hidden here is made visible again by the dismiss callback in
            // MyApplication.onMoveToForeground.
            if (myApp.adManager.isShowing) {
                if (adView != null) adView.setVisibility(View.INVISIBLE);
            }
        }
        if (adView != null) adView.resume();
    }

    public void openNextActivity() {
        // A null NavigationHolder.target throws a NullPointerException here.
        Intent intent = new Intent(this, NavigationHolder.target.activityClass);
        startActivity(intent);
    }

    @Override
    public void waitForAdThenShow() {
        // Polls every 250 ms on the thread that created the Handler. Each run adds 250 before
        // checking, so the 20th run reaches 5000 and reports the timeout, about five seconds after
        // the call.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                elapsedMillis += 250;
                if (h5.AdManager.loadedAd != null) {
                    if (pmListener != null) pmListener.c(false, false);
                    // Both end paths reset elapsedMillis so the next wait starts from zero.
                    elapsedMillis = 0;
                    h5.AdManager.showRewarded(com.meltedor.distancemeter.ModeActivity.this, com.meltedor.distancemeter.ModeActivity.this);
                } else if (elapsedMillis < 5000) {
                    handler.postDelayed(this, 250);
                } else {
                    // a taimaout message to show...
                    if (pmListener != null) pmListener.c(false, false);
                    elapsedMillis = 0;
                    Toast.makeText(getApplicationContext(), "something went wrong!", Toast.LENGTH_SHORT).show();
                }
            }
        }, 250);
    }

    @Override
    public void onDestroy() {
        // Ad view lifecycle calls run before super, while the activity is still alive.
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    public void launchWithTarget(NavigationTarget target) {
        // Raises the shared counter by 3 on every launch, whether or not an ad is shown.
        h5.AdManager.adCounter += 3;
        NavigationHolder.target = target;
        // When no interstitial is ready the target opens at once; otherwise it opens from the ad's
        // Action.
        if (h5.AdManager.isAdReady())
            h5.AdManager.showInterstitial(com.meltedor.distancemeter.ModeActivity.this, new h5.Action() {
                @Override
                public Object call() {
                    execute();
                    return null;
                }

                @Override
                public void execute() {
                    openNextActivity();
                }
            });
        else openNextActivity();
    }
}
