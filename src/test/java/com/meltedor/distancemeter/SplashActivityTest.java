/*
 * Builds SplashActivity as the launcher would and moves the main looper's clock in fixed steps to
 * check when it hands over to MainActivity. The outcome depends on whether the interstitial loads,
 * fails to show, fails to load, or stays pending. Each test picks its case with the MobileAds
 * failure switches and the AdManager loading flag. tearDown turns these back, along with the
 * animator duration scale, because they are static and would carry into other test classes. The
 * started intent is read from the shadow activity, since Robolectric records it but does not
 * launch it.
 */
package com.meltedor.distancemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.meltedor.distancemeter.area.MeasureFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Start from the launcher: the splash waits for its interstitial, then MainActivity opens on
 * the measure screen with drawer and banner (and the banner's size); without an ad it leaves at
 * 1.5 s; while the load is still pending it shows the spinner at 2 s and gives up at 5.5 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        // Animations off, as with the system's "remove animations": Robolectric's frames would
        // otherwise move the clock on through the 5.2 s logo animation.
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        // Reset so a flag left by an earlier test does not make the splash wait for an ad or skip
        // one.
        AdManager.adLoadingInProgress = false;
        AdManager.adShowing = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() throws Exception {
        MobileAds.failLoadsForTest = false;
        MobileAds.failShowsForTest = false;
        AdManager.adLoadingInProgress = false;
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 1f);
    }

    private static void idle(long ms) {
        // idleFor advances the clock by exactly ms and runs everything due by then, so two calls
        // can bracket a deadline, such as 1400 and then 100 around 1.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void assertOpensMain(Intent next) {
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void showsTheLoadedAdThenMainOpensOnTheMeasureScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing starts in the first 200 ms, even with the ad loaded.
        idle(200);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(50); // first poll: the ad shows; its dismissal opens MainActivity
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertOpensMain(next);
        assertTrue(splash.isFinishing());
        assertTrue(AdManager.adLoadingInProgress); // MainActivity skips its own interstitial

        // The splash's intent is passed on so MainActivity starts as it would after the handover.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof MeasureFragment);
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals(R.id.nav_dm, nav.getCheckedItem().getItemId());
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        // The banner container's height is the standard BANNER height in pixels at this xhdpi
        // density.
        assertEquals(AdSize.BANNER.getHeightInPixels(main),
                main.findViewById(R.id.layoutBanner).getLayoutParams().height);
    }

    @Test
    public void anAdThatFailsToShowStillOpensMain() {
        // The ad loads but showing it fails; the splash must still move on.
        MobileAds.failShowsForTest = true;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(250); // first poll: the loaded ad fails to show
        assertOpensMain(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
        // The flag is cleared after the failed show, so MainActivity will load its own
        // interstitial.
        assertFalse(AdManager.adLoadingInProgress);
    }

    @Test
    public void withoutAnAdLeavesAtOneAndAHalfSecondsNotBefore() {
        MobileAds.failLoadsForTest = true;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1400 and then 100 bracket the 1.5 s deadline.
        idle(1400);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        idle(100);
        assertOpensMain(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
        assertFalse(AdManager.adLoadingInProgress); // MainActivity preloads its interstitial
        // The spinner is only for a pending load, which this case never has.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.spin_kit).getVisibility());
    }

    @Test
    public void pendingLoadShowsTheSpinnerAtTwoSecondsAndIsGivenUpAtFiveAndAHalf() {
        MobileAds.failLoadsForTest = true;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // the load is still pending: the stand-in's failure answer is taken back
        AdManager.adLoadingInProgress = true;
        View spinner = splash.findViewById(R.id.spin_kit);
        // 1950 and then 50 bracket the 2 s point where the spinner shows; the clock is then at
        // 2000 ms, so 3450 and then 50 bracket 5.5 s.
        idle(1950);
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        idle(50);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        idle(3450);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(50);
        assertOpensMain(shadowOf(splash).getNextStartedActivity());
        // Giving up on the load also clears the loading flag.
        assertFalse(AdManager.adLoadingInProgress);
    }
}
