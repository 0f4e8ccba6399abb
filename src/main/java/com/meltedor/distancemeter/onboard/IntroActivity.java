package com.meltedor.distancemeter.onboard;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.e_2;
import com.github.appintro.AppIntro;
import com.meltedor.distancemeter.R;

import preference.PreferenceNames;

import intro.CameraPermissionSlide;
import intro.FinalSlide;
import intro.InfoSlide;
import intro.SlideCallback;
import intro.WelcomeSlide;

import ads.AdState;

import flow.FlowNavigator;

/**
 *
 * An {@link AppIntro} for the initial walkthrough of the app introduction
 * @see AppIntro
 * 
 */

public class IntroActivity extends AppIntro {

    // Constants
    public static final int DEFAULT_INDEX = 0;

    /**
     * Slides appear in the order added: welcome, info, the camera permission slide when needed,
     * then final.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Check permissions
        boolean isCameraPermissionAllowed = e_2.g(
                getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        // Welcome slide
        SlideCallback welcomeCallback = new SlideCallback(this, 0);
        WelcomeSlide welcomeSlide = new WelcomeSlide();
        welcomeSlide.callback = welcomeCallback;
        addSlide(welcomeSlide);

        // Info slide
        SlideCallback infoCallback = new SlideCallback(this, 1);
        InfoSlide infoSlide = new InfoSlide();
        infoSlide.callback = infoCallback;
        addSlide(infoSlide);

        // When camera access is already granted, the intro has only three slides and the final
        // slide follows the info slide directly. The permission request is made only in the other
        // case.
        if(!isCameraPermissionAllowed) {
            // Permission slide
            SlideCallback permissionCallback = new SlideCallback(this, 2);
            CameraPermissionSlide permissionSlide = new CameraPermissionSlide();
            permissionSlide.callback = permissionCallback;
            addSlide(permissionSlide);
            // Request permissions
            askForPermissions(new String[]{android.Manifest.permission.CAMERA}, 3, false);
        }

        // Final slide
        SlideCallback finalCallback = new SlideCallback(this, 3);
        FinalSlide finalSlide = new FinalSlide();
        finalSlide.callback = finalCallback;
        addSlide(finalSlide);

        // Indicator dot color
        setIndicatorColor(getResources().getColor(R.color.primary), getResources().getColor(R.color.gray2));

        // Color of text in Done button
        setColorDoneText(getResources().getColor(R.color.primary));

        // Color of text in Skip button
        setColorSkipButton(getResources().getColor(R.color.gray));

        // Color of arrow in Next button
        setNextArrowColor(getResources().getColor(R.color.primary));

        // Status bar
        showStatusBar(true);

        // Scrolling speed (2 times slower than default)
        setScrollDurationFactor(2);

        // Prevent system back button
        setSystemBackButtonLocked(true);

        // Configure buttons behavior
        setWizardMode(false);
        setButtonsEnabled(false);
        setSkipButtonEnabled(true);

        // Set immersive mode
        setImmersiveMode();

        // Enable indicator dots
        setIndicatorEnabled(true);

    }  // end of onCreate


    /**
     * The "introPassed" key must match the one SplashActivity reads. Once it is true, later
     * launches skip the intro. apply() updates memory at once and writes to disk in the
     * background.
     */
    @Override
    public final void onDonePressed(Fragment currentFragment) {

        super.onDonePressed(currentFragment);

        // Mark app intro passed
        Context appContext = this.getApplicationContext();
        SharedPreferences sharedPref = appContext.getSharedPreferences(PreferenceNames.getDefaultName(appContext), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("introPassed", true);
        editor.apply();

        // Continue to the next screen
        AdState.proceed(this, new SlideCallback(this, 4));

    }


    /**
     * Skip never writes "introPassed", so a skipped intro is shown again on the next launch.
     */
    @Override
    public final void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Continue to the next screen
        AdState.proceed(this, new SlideCallback(this, 4));
    }


    /**
     * The result is handled the same whether or not access was granted. It moves on one slide and
     * then re-evaluates the app flow.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        goToNextSlide();
        FlowNavigator.refresh(this);

    }   // end of onRequestPermissionsResult
}
