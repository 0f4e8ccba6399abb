/*
 * Shows the splash screen and decides where the app goes next. onCreate inflates the layout and
 * requests a consent information update, whose result arrives through the two listeners passed
 * there. runSplashSequence plays the text and logo animations, starts the ads SDK once per process
 * and loads an interstitial. It then reads the "introPassed" flag that IntroActivity.onDonePressed
 * writes, and chooses one of two delayed continuations.
 */
package com.meltedor.distancemeter.splash;

import flow.FlowNavigator;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.k_2;
import androidx.fragment.app.f_2;

import com.bumptech.glide.e_2;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.meltedor.distancemeter.R;
import com.meltedor.distancemeter.common.MyApplication;
import com.meltedor.distancemeter.home.HomeActivity;

import base.BaseActivity;

import preference.PreferenceNames;

import startup.AppInitializer;

import ads.AdInitListener;
import ads.AdState;
import ads.InterstitialLoadListener;

import consent.ConsentFailureListener;

import navigation.DelayedNavigation;

/**
 *
 * Creates the splash screen and manages the flow logic to analyze what the app must do next according to
 * the status of the app flow and triggers the appropriate actions
 * 
 */

public class SplashActivity extends BaseActivity {

    public static final int INITIAL_STATE = 0;
    /**
     * Public stage marker; runSplashSequence resets it to INITIAL_STATE on every run.
     */
    public int state = INITIAL_STATE;

    /**
     *
     * Starts all stages from the beginning
     * 
     */
    public final void runSplashSequence() {

        // Initialize process state
        state = INITIAL_STATE;

        // Trigger splash label fade in animation
        TextView splashText = this.findViewById(R.id.splashText);
        splashText.setAlpha(0.05f);  // otherwise it creates a flash at the beginning
        // Fades from 0.05 to full opacity over 1900 ms. animate() reuses the view's animator, so
        // setListener(null) clears any listener left from an earlier run.
        splashText.animate().alpha(1f).setDuration(1900).setListener(null);

        // Trigger logo animation
        ImageView splashLogo = this.findViewById(R.id.splashLogo);
        AnimatorSet bouncySetAnimator = new AnimatorSet();

        // Offsets are in pixels: up 8, back to rest, up 6, back to rest, a bounce that dies down.
        ObjectAnimator bounce1 = ObjectAnimator.ofFloat(splashLogo, "translationY", -8f);
        ObjectAnimator bounce2 = ObjectAnimator.ofFloat(splashLogo, "translationY", 0f);
        ObjectAnimator bounce3 = ObjectAnimator.ofFloat(splashLogo, "translationY", -6f);
        ObjectAnimator bounce4 = ObjectAnimator.ofFloat(splashLogo, "translationY", 0f);

        bouncySetAnimator.playSequentially(bounce1, bounce2, bounce3, bounce4);
        // AnimatorSet.setDuration applies to each child, so each of the four steps takes 1300 ms
        // and the whole bounce takes 5200 ms.
        bouncySetAnimator.setDuration(1300);
        bouncySetAnimator.start();

        // Initializes the flow state
        AdState.loadState = 5;

        // Initialize the Mobile Ads SDK
        Context appContext = getApplicationContext();
        // The flag is set before initialize is called, so calling runSplashSequence again does not
        // initialize the SDK a second time.
        if (!AdState.sdkInitialized) {
            Log.v("dmlog", "MobileAds.initialize");
            AdState.sdkInitialized = true;
            MobileAds.initialize(appContext, new AdInitListener());
        }

        // Load an interstitial ad on this activity
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new InterstitialLoadListener());

        // Initialize modules or start intro
        Context ctxt = this.getApplicationContext();
        SharedPreferences sharedPref = ctxt.getSharedPreferences(PreferenceNames.getDefaultName(ctxt), Context.MODE_PRIVATE);
        // The default of false covers a first launch and also a skipped intro, because
        // onSkipPressed never writes this key.
        boolean introPassed = sharedPref.getBoolean("introPassed", false);
        if(!introPassed) {
            Handler handler = new Handler();
            // The posted task runs 250 ms later, after the initialization below has already been
            // called on this thread.
            handler.postDelayed(new k_2(this, handler, 15), 250);
            Application app = getApplication();
            // In this branch a non-MyApplication instance just skips initialization. The other
            // branch logs it and falls back to HomeActivity.
            if(app instanceof MyApplication) {
                MyApplication myApp = (MyApplication) app;
                Context initContext = getApplicationContext();
                AppInitializer.initialize(myApp.component, initContext);
            }
        } else {
            // The refresh runs before the cast check, so it happens even when the fallback path is
            // taken.
            FlowNavigator.refresh(this);
            Application app = getApplication();
            if(!(app instanceof MyApplication)) {
                Log.e("dmlog", "Failed to cast application to MyApplication. " + app.toString());
                Intent mainIntent = new Intent(this, HomeActivity.class);
                startActivity(mainIntent);
                finish();
                // Returning here keeps the cast below from throwing ClassCastException.
                return;
            }
            MyApplication myApp = (MyApplication) app;
            Context initContext = getApplicationContext();
            AppInitializer.initialize(myApp.component, initContext);
            Handler handler = new Handler();
            // Delayed by 250 ms like the intro branch, so navigation starts only after
            // AppInitializer.initialize has returned.
            handler.postDelayed(new DelayedNavigation(this, 9, app, handler), 250);
        }
    }  // end of runSplashSequence


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        e_2.G(this);
        // Must come before runSplashSequence, whose findViewById calls need this layout to be
        // inflated.
        setContentView(R.layout.activity_splash);

        // Get consent information
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(this, params, new f_2(this, consentInformation, 5), new ConsentFailureListener(this, 24));
    }


    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are applied again each time focus returns, since the system can reset
        // them while another window held focus.
        if(hasFocus) {
            int immersiveFlags =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(immersiveFlags);
        }
    }  // end of onWindowFocusChanged



}
