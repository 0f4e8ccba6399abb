/*
 * Plays a splash animation, tries to load a full-screen interstitial, then opens MainActivity and
 * finishes. A Handler polls every 250 ms and reveals a spinner at 2000 ms. It opens MainActivity
 * once AdManager.adLoadingInProgress is false and at least 1500 ms have passed. Otherwise it shows
 * the ad as soon as one loads, or gives up at 5500 ms. After the ad is shown, its full-screen
 * callbacks open MainActivity on dismissal or on a failed show.
 */
package com.meltedor.distancemeter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class SplashActivity extends AppCompatActivity {

    /**
     * Non-null only between a successful load and the ad appearing, so the poller shows it at most
     * once.
     */
    private InterstitialAd splashAd;
    /**
     * Grows by 250 on each tick, so it counts time from when the first tick was posted.
     */
    int elapsedMillis=0;
    boolean spinnerShown=false;

    /**
     * finish removes the splash so back from MainActivity does not return here.
     */
    void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    void loadSplashAd() {
        // Set before the request so the poller waits for the load's result.
        AdManager.adLoadingInProgress = true;
        MobileAds.initialize(this);
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "YOUR_SPLASH_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                splashAd = null;
                AdManager.adLoadingInProgress = false;
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                splashAd = ad;
                splashAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Stays true after dismissal, so MainActivity neither loads nor shows its
                        // own interstitial.
                        AdManager.adLoadingInProgress = true;
                        openMainActivity();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        AdManager.adLoadingInProgress = false;
                        openMainActivity();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Cleared once the ad is on screen so it cannot be shown again.
                        splashAd = null;
                        AdManager.adLoadingInProgress = true;
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        TextView text=findViewById(R.id.splashText);
        text.setAlpha(0.05f);
        text.animate().alpha(1f).setDuration(1700).setListener(null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ImageView logo = findViewById(R.id.splashLogo);
            AnimatorSet set = new AnimatorSet();
            set.playSequentially(ObjectAnimator.ofFloat(logo, "translationY", -8.0f), ObjectAnimator.ofFloat(logo, "translationY", 0.0f), ObjectAnimator.ofFloat(logo, "translationY", -6.0f), ObjectAnimator.ofFloat(logo, "translationY", 0.0f));
            set.setDuration(1300);
            set.start();
        }

        loadSplashAd();

        final Handler handler=new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {

                // Example: the 8th tick brings elapsedMillis to 2000 and reveals the spinner once.
                if ((elapsedMillis+=250)>=2000 && !spinnerShown){
                    spinnerShown=true;
                    findViewById(R.id.spin_kit).setVisibility(View.VISIBLE);

                }
                // After a failed load this opens MainActivity on the 6th tick at the earliest,
                // when elapsedMillis reaches 1500.
                if (!AdManager.adLoadingInProgress && elapsedMillis>=1500){
                    openMainActivity();
                }else{
                    if (splashAd!=null){
                        splashAd.show(SplashActivity.this);
                        // Polling stops here, and the ad's callbacks take over opening
                        // MainActivity.
                        return;
                    }
                    // Example: with the load still pending, ticks 1 to 21 post again and the 22nd
                    // tick reaches 5500 and gives up.
                    if (elapsedMillis<5500){
                        handler.postDelayed(this,250);
                    }else{
                        // Cleared so MainActivity loads its own interstitial.
                        AdManager.adLoadingInProgress=false;
                        openMainActivity();
                    }


                }

            }
        }, 250);

    }
}
