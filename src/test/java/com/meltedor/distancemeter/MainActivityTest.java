/*
 * Drives MainActivity under Robolectric with an ActivityController and checks what the user sees.
 * It covers the camera permission request and its denial dialog, the unit chosen in
 * SettingsActivity, drawer navigation held back by an interstitial, the back-press sequence, and
 * when the app-open ad stamps its date. The static flags of AdManager, AppRater and
 * MeasureFragment outlive each test in the same process, so setUp resets them before every test
 * and tearDown puts back the ad-failure switch and ImageUtils.unit. Helpers start or restart the
 * activity and then idle the main looper, so posted work, ad callbacks and fragment transactions
 * have run before anything is asserted.
 */
package com.meltedor.distancemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.meltedor.distancemeter.area.AreaFragment;
import com.meltedor.distancemeter.area.MeasureFragment;
import com.meltedor.distancemeter.area.PhotometerFragment;
import com.meltedor.distancemeter.dialogs.ExitDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * MainActivity: camera permission, unit setting, drawer navigation, back,
 * app-open ad rules (the store-visit case: RateDialogTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
    /**
     * Kept so restart() and the tests can move the same activity through later lifecycle steps;
     * each start() replaces it.
     */
    private ActivityController<MainActivity> controller;

    /** A fresh process: ad flags clear, rate prompt not due, first-time question panel shows. */
    @Before
    public void setUp() throws Exception {
        // These statics survive between tests; a flag left set by an earlier test, such as an ad
        // showing or loading, would suppress the interstitial or app-open ad the next test
        // expects.
        AdManager.adLoadingInProgress = false;
        AdManager.adShowing = false;
        AdManager.navAdPending = false;
        AdManager.interstitialAd = null;
        AdManager.nativeAd = null;
        AppRater.enabled = true;
        AppRater.ratingRequested = false;
        // Granted by default so start() does not stop at a permission request; the first test
        // takes it back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // setBoolean with a null target sets the static field; clearing it makes the first-time
        // question panel appear, which the back-press test relies on.
        Field shown = MeasureFragment.class.getDeclaredField("questionShown");
        shown.setAccessible(true);
        shown.setBoolean(null, false);
    }

    @After
    public void tearDown() {
        // Reset here because only some tests set these; a leftover true would make every later ad
        // load fail, and the feet unit set by the settings test would change all later readouts.
        MobileAds.failLoadsForTest = false;
        ImageUtils.unit = "meter";
    }

    private MainActivity start() {
        // setup() runs create, start, post-create, resume and visible, and idling afterwards
        // flushes what those callbacks posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private void restart() {
        // Follows the order Android uses when the user leaves and comes back, so the start and
        // resume work (the permission request, the app-open ad) runs again on the same instance.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
    }

    /** The drawer slides in computeScroll, which runs as frames are drawn. */
    private static boolean drawerOpenAfterSliding(DrawerLayout drawer) {
        // Up to 60 frames of 16 ms, about one second, stopping as soon as the drawer reports
        // closed; a drawer that never closes makes this return true.
        for (int frame = 0; frame < 60 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    private static Fragment screen(MainActivity a) {
        FragmentManager fm = a.getSupportFragmentManager();
        // Runs queued replace transactions now, so the fragment returned reflects the latest
        // navigation rather than the one before it.
        fm.executePendingTransactions();
        return fm.findFragmentById(R.id.fragment_container);
    }

    private static void select(MainActivity a, int itemId) {
        Menu menu = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        // Calls the activity's listener directly with the real menu item, as the NavigationView
        // would on a tap, so the drawer need not be open.
        a.onNavigationItemSelected(menu.findItem(itemId));
    }

    private static AlertDialog denyCamera(MainActivity a) {
        // The grant result -1 is PackageManager.PERMISSION_DENIED, and the request code is the 560
        // the activity was seen to use; the dialog the activity opens in response is the latest
        // one.
        a.onRequestPermissionsResult(560, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void cameraIsAskedOnEveryStartAndDenialOffersRetryOrQuit() {
        // Overrides the grant from setUp so the activity has to ask.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity a = start();
        PermissionsRequest first = shadowOf(a).getLastRequestedPermission();
        assertEquals(560, first.requestCode);
        assertEquals(Manifest.permission.CAMERA, first.requestedPermissions[0]);
        restart();
        PermissionsRequest second = shadowOf(a).getLastRequestedPermission();
        // A new request object after restart shows the camera is asked for on every start, not
        // once per process.
        assertNotSame(first, second);

        AlertDialog dialog = denyCamera(a);
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.need_camera),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button retries: a third request is expected and the activity stays open;
        // the negative button on the next denial finishes it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotSame(second, shadowOf(a).getLastRequestedPermission());
        assertFalse(a.isFinishing());
        denyCamera(a).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    @Test
    public void unitChosenInSettingsAppliesOnReturn() {
        MainActivity a = start();
        TextView unitLabel = a.findViewById(R.id.txtUzaklikUnit);
        assertEquals("m", unitLabel.getText().toString());
        NavigationView nav = a.findViewById(R.id.nav_view);
        nav.getHeaderView(0).findViewById(R.id.settingsButton).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Main is paused and stopped as it would be when SettingsActivity covers it; Robolectric
        // only records the started intent, so the settings activity is built from it by hand.
        controller.pause().stop();

        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat)
                settings.get().getSupportFragmentManager().findFragmentById(R.id.settings);
        assertEquals("meter", ((ListPreference) f.findPreference("unit")).getValue());
        // The first row is the unit ListPreference; clicking it opens its choice dialog, and
        // picking an entry stores the value in the default shared preferences.
        f.getListView().getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        choices.getListView().performItemClick(null, 1, 1); // Feet
        ShadowLooper.idleMainLooper();
        // The new unit has to show only once MainActivity is back in front, which the assertions
        // check after its restart.
        settings.pause().stop().destroy();

        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("feet", ImageUtils.unit);
        assertEquals("ft", unitLabel.getText().toString());
        // textView6 is the wheel's height readout: the default 1.7 m times 3.28 ft per metre is
        // about 5.58 ft.
        assertEquals("5.58 ft", ((TextView) a.findViewById(R.id.textView6)).getText().toString());
    }

    @Test
    public void drawerSwitchesScreensAreaAndPhotoOnlyAfterTheInterstitial() throws Exception {
        MainActivity a = start();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        select(a, R.id.nav_am);
        // Choosing the area screen shows the interstitial first, and the screen is not swapped
        // until the ad is dismissed.
        assertTrue(screen(a) instanceof MeasureFragment); // the ad is showing
        ShadowLooper.idleMainLooper(); // the ad is dismissed
        assertTrue(screen(a) instanceof AreaFragment);
        // Navigating also closes the drawer through its slide animation.
        assertFalse(drawerOpenAfterSliding(drawer));
        // The measure screen and settings switch at once, with no interstitial in between.
        select(a, R.id.nav_dm);
        assertTrue(screen(a) instanceof MeasureFragment);
        select(a, R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Calling setUp again clears the static ad flags, so this second activity loads a fresh
        // interstitial as a new launch would.
        setUp(); // the next launch, with a fresh interstitial
        a = start();
        select(a, R.id.nav_pm);
        assertTrue(screen(a) instanceof MeasureFragment);
        ShadowLooper.idleMainLooper();
        // Once the ad is idled away, the photometer screen is in place and its ready field is
        // true.
        assertTrue(((PhotometerFragment) screen(a)).ready);
    }

    /**
     * Presses back, lets posted work run, and returns the ExitDialog's AlertDialog if the activity
     * added one; null means back did something else, such as closing the drawer, being held by the
     * question panel, or finishing.
     */
    private static AlertDialog backToExitDialog(MainActivity a) {
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ExitDialog) {
                return (AlertDialog) ((ExitDialog) f).getDialog();
            }
        }
        return null;
    }

    @Test
    public void backClosesDrawerWaitsForTheQuestionThenAsksToExit() {
        MainActivity a = start();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back only closes it.
        assertNull(backToExitDialog(a));
        assertFalse(drawerOpenAfterSliding(drawer));
        assertNull(backToExitDialog(a)); // the question panel shows
        assertEquals(View.VISIBLE, a.findViewById(R.id.panelQuestion).getVisibility());
        assertFalse(a.isFinishing());

        // Closing the question panel frees back to ask about exiting.
        a.findViewById(R.id.closeQBtn).performClick();
        AlertDialog exit = backToExitDialog(a);
        // The exit dialog carries the native ad template, since ad loads succeed in this test.
        assertEquals(View.VISIBLE, exit.findViewById(R.id.native_template_exit).getVisibility());
        // Negative cancels, leaving the activity alive; positive on a fresh exit dialog finishes
        // it.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(exit.isShowing());
        assertFalse(a.isFinishing());
        backToExitDialog(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backFinishesWhenNoNativeAdLoaded() {
        // With every load failing there is no native ad for the exit dialog, so back finishes
        // directly.
        MobileAds.failLoadsForTest = true;
        MainActivity a = start();
        a.findViewById(R.id.closeQBtn).performClick();
        assertNull(backToExitDialog(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void appOpenAdOnLaterStartsOutsideTheMinuteGapAndNotAfterAnInterstitial() {
        // The activity stamps lastOpenAdDate when it shows an app-open ad, and the test reads it
        // to tell whether one ran.
        MainActivity a = start();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals(0, p.getLong("lastOpenAdDate", 0)); // first start: nothing loaded yet
        restart();
        // A stamp within 10 s of now counts as just written.
        long now = System.currentTimeMillis();
        assertTrue(p.getLong("lastOpenAdDate", 0) > now - 10_000);

        // 50 s ago is inside the one-minute gap, so the restart leaves the stamp alone; 70 s ago
        // is outside it, so that restart shows the ad and stamps it anew.
        p.edit().putLong("lastOpenAdDate", now - 50_000).commit();
        restart();
        assertEquals(now - 50_000, p.getLong("lastOpenAdDate", 0));
        p.edit().putLong("lastOpenAdDate", now - 70_000).commit();
        restart();
        assertTrue(p.getLong("lastOpenAdDate", 0) > now - 10_000);

        // After an interstitial has been shown, the next restart shows no app-open ad even though
        // 70 s have passed.
        select(a, R.id.nav_pm); // shows the interstitial
        ShadowLooper.idleMainLooper();
        p.edit().putLong("lastOpenAdDate", now - 70_000).commit();
        restart();
        assertEquals(now - 70_000, p.getLong("lastOpenAdDate", 0));
    }
}
