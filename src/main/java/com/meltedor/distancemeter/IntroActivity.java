/*
 * Runs the first-launch walkthrough as a series of slides, each given an Action whose execute
 * method drives the next step. The two opening slides advance the pager; a camera permission slide
 * is added only when the permission is missing at creation; the final slide, Done and Skip all
 * show an interstitial that then launches the main screen through MainLauncher. Done and the final
 * slide's action also store introPassed_ as true in the default shared preferences, while Skip
 * does not.
 */
package com.meltedor.distancemeter;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.github.appintro.AppIntro;

import h5.Action;
import h5.MainLauncher;

import j5.IntroSlideFinal;
import j5.IntroSlideOne;
import j5.IntroSlidePermission;
import j5.IntroSlideTwo;

public class IntroActivity extends AppIntro {
    public static final int PERMISSION_SLIDE_MODE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A result of 0 is PackageManager.PERMISSION_GRANTED.
        boolean cameraPermissionGranted = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA) == 0;

        IntroSlideOne slideOne = new IntroSlideOne();
        slideOne.action = new Action() {
            @Override
            public void execute() {
                goToNextSlide();
            }

            // call only runs execute and returns null; the same holds for every Action below.
            @Override
            public Object call() {
                execute();
                return null;
            }
        };
        addSlide(slideOne);

        IntroSlideTwo slideTwo = new IntroSlideTwo();
        slideTwo.action = new Action() {
            @Override
            public void execute() {
                goToNextSlide();
            }

            @Override
            public Object call() {
                execute();
                return null;
            }
        };
        addSlide(slideTwo);

        if (!cameraPermissionGranted) {
            IntroSlidePermission slidePermission = new IntroSlidePermission();
            slidePermission.action = new Action() {
                @Override
                public void execute() {
                    // Rechecks at tap time because the permission may have been granted since
                    // onCreate ran; if it already is, nothing happens and the slide does not
                    // advance.
                    if (!(ContextCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.CAMERA) == 0))
                        ActivityCompat.requestPermissions(IntroActivity.this, new String[]{Manifest.permission.CAMERA}, 0);
                }

                @Override
                public Object call() {
                    execute();
                    return null;
                }
            };
            addSlide(slidePermission);
            // Ties the camera request to slide 3, which is this permission slide behind the two
            // fixed ones; false lets the user move on without granting it.
            askForPermissions(new String[]{Manifest.permission.CAMERA}, 3, false);
        }

        IntroSlideFinal slideFinal = new IntroSlideFinal();
        slideFinal.action = new Action() {
            @Override
            public void execute() {
                Context c = getApplicationContext();
                // Writes to the same preferences file and key as onDonePressed, so either path
                // marks the intro as passed.
                SharedPreferences.Editor ed = c.getSharedPreferences(PreferenceManager.a(c), MODE_PRIVATE).edit();
                ed.putBoolean("introPassed_", true);
                ed.apply();
                h5.AdManager.showInterstitial(IntroActivity.this, new MainLauncher(IntroActivity.this));
            }

            @Override
            public Object call() {
                execute();
                return null;
            }
        };
        addSlide(slideFinal);

        // OPTIONAL METHODS
        // Override bar/separator color.
        setIndicatorColor(
                getResources().getColor(R.color.colorPrimaryDark),
                getResources().getColor(R.color.gray2));
        setColorDoneText(getResources().getColor(R.color.colorPrimaryDark));
        setColorSkipButton(getResources().getColor(R.color.gray));
        setNextArrowColor(getResources().getColor(R.color.colorPrimaryDark));

        showStatusBar(true);
        setScrollDurationFactor(2);
        setSystemBackButtonLocked(true);
        setWizardMode(false);
        setButtonsEnabled(false);
        setSkipButtonEnabled(true);
        setImmersiveMode();
        setIndicatorEnabled(true);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        Context c = this.getApplicationContext();
        SharedPreferences.Editor ed = c.getSharedPreferences(PreferenceManager.a(c), MODE_PRIVATE).edit();
        ed.putBoolean("introPassed_", true);
        ed.apply();
        h5.AdManager.showInterstitial(IntroActivity.this, new MainLauncher(IntroActivity.this));

    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Skip leaves introPassed_ unset, so it stores nothing about finishing the intro.
        h5.AdManager.showInterstitial(IntroActivity.this, new MainLauncher(IntroActivity.this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Advances whatever the request code or outcome, so both a grant and a denial move past
        // the permission slide.
        goToNextSlide();
    }
}
