/*
 * Robolectric tests that drive MainActivity with real touch events and button clicks.
 * startAndMeasure builds and sets up the activity, idles the main looper and drags the height
 * wheel; backToRateDialog then presses back and fetches the fragment tagged "rate" and its
 * AlertDialog. setUp grants the camera permission and resets AppRater's static enabled and
 * ratingRequested flags, because statics keep whatever an earlier test left. Every click is
 * followed by idling the main looper, so that the work the click posted has run before anything is
 * asserted.
 */
package com.meltedor.distancemeter.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.meltedor.distancemeter.AppRater;
import com.meltedor.distancemeter.MainActivity;
import com.meltedor.distancemeter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The rate dialog, reached as the user does (a wheel turn, then back: exit mode), and the rules of
 * AppRater.showIfNeeded; no app-open ad after the store visit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RateDialogTest {
    /**
     * Milliseconds in a day: the length of the later period, which the last test checks one minute
     * either side.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** The face shown for 1 to 5 stars. */
    private static final int[] EMOJI = {0, R.drawable.ic_emoji_scary, R.drawable.ic_emoji_sad,
            R.drawable.ic_emoji_flushed, R.drawable.ic_emoji_shy, R.drawable.ic_emoji_heart_eyes};
    private ActivityController<MainActivity> controller;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        AppRater.enabled = true;
        AppRater.ratingRequested = false;
    }

    /**
     * Down time and event time are both now, y is the view's vertical middle and no meta keys are
     * held; the event goes straight to this view's dispatchTouchEvent.
     */
    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0));
    }

    /** Starts the app and turns the height wheel by hand: a measurement was made. */
    private MainActivity startAndMeasure() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        View wheel = controller.get().findViewById(R.id.horizontalWheelView);
        touch(wheel, MotionEvent.ACTION_DOWN, 200);
        // A 50 px move to the left turns the wheel by 50 * 180 / width degrees; the wheel only
        // turns once it has a width.
        touch(wheel, MotionEvent.ACTION_MOVE, 150);
        touch(wheel, MotionEvent.ACTION_UP, 150);
        return controller.get();
    }

    private static AlertDialog backToRateDialog(MainActivity a) {
        a.onBackPressed();
        // DialogFragment.show commits its transaction asynchronously, so the looper is idled
        // before findFragmentByTag can see the fragment.
        ShadowLooper.idleMainLooper();
        RateDialog rate = (RateDialog) a.getSupportFragmentManager().findFragmentByTag("rate");
        // Null when no prompt came, which the last check of the second test relies on.
        return rate == null ? null : (AlertDialog) rate.getDialog();
    }

    /** Taps the given star; the face follows. */
    private static void rate(AlertDialog d, int stars) {
        RatingBar bar = d.findViewById(R.id.ratingBar);
        int w = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // Taps the middle of the chosen star: with inner width w and 5 stars, star 5 is hit at
        // paddingLeft + 4.5 * w / 5.
        float x = bar.getPaddingLeft() + (stars - 0.5f) * w / bar.getNumStars();
        touch(bar, MotionEvent.ACTION_DOWN, x);
        touch(bar, MotionEvent.ACTION_UP, x);
        assertEquals(stars, bar.getRating(), 0f);
        ImageView emoji = d.findViewById(R.id.emojiImage);
        // Compared by ConstantState, because each getDrawable call makes a new Drawable while
        // drawables of one resource share their state.
        assertEquals(d.getContext().getResources().getDrawable(EMOJI[stars]).getConstantState(),
                emoji.getDrawable().getConstantState());
    }


    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Lets the dismissal, fragment change or finish that the click posted run before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void highRatingLeadsToTheStorePage() {
        MainActivity a = startAndMeasure();
        AlertDialog d = backToRateDialog(a);
        Button ok = d.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        ((RatingBar) d.findViewById(R.id.ratingBar)).setRating(4); // not by the user
        assertFalse(ok.isEnabled());
        rate(d, 5);
        assertTrue(ok.isEnabled());

        // After a high rating, the first OK does not close the dialog but switches it to its
        // second page.
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.isShowing());
        assertEquals(View.VISIBLE, d.findViewById(R.id.layoutRate2).getVisibility());
        assertEquals(a.getString(R.string.gotostore), ok.getText().toString());
        assertEquals(a.getString(R.string.quit),
                d.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The second OK opens the store through a market: URI for the app's package and stores
        // showed, which keeps the prompt off for good, as the last test shows.
        click(d, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.meltedor.distancemeter", store.getDataString());
        assertFalse(d.isShowing());
        assertEquals("showed", prefs.getString("rateApp", ""));

        // back from the store (the app-open ad loaded on the first start): no app-open ad
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(0, prefs.getLong("lastOpenAdDate", 0));
    }

    @Test
    public void lowRatingOrQuitEndTheAppAndQuitHoldsThePromptOff() {
        MainActivity a = startAndMeasure();
        AlertDialog d = backToRateDialog(a);
        // Each tap also checks the face. The rating left at the end is 3, and OK after it ends the
        // app instead of offering the store as 5 did.
        for (int stars : new int[]{1, 2, 4, 3}) {
            rate(d, stars);
        }
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals("showed", prefs.getString("rateApp", ""));

        // Clearing the showed mark lets the prompt come again for the Quit check.
        prefs.edit().clear().commit();
        a = startAndMeasure();
        click(backToRateDialog(a), DialogInterface.BUTTON_NEUTRAL); // Quit
        assertTrue(a.isFinishing());
        assertEquals("later", prefs.getString("rateApp", ""));
        // The Quit time is recorded; 10 s of slack covers the test's own run time.
        assertEquals(System.currentTimeMillis(), prefs.getLong("rateAppTime", 0), 10_000);
        // A fresh start and measurement straight after Quit gets no prompt, because the later
        // period has not run out.
        assertNull(backToRateDialog(startAndMeasure()));
    }

    @Test
    public void promptComesOnlyAfterMeasuringAndOutsideTheLaterPeriod() {
        // Built without touching the wheel, so ratingRequested is still false from setUp.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fm = a.getSupportFragmentManager();
        AppRater rater = AppRater.getInstance();
        assertFalse(rater.showIfNeeded(a, fm, true)); // nothing measured yet
        AppRater.ratingRequested = true;
        prefs.edit().putString("rateApp", "showed").commit();
        assertFalse(rater.showIfNeeded(a, fm, true));
        long now = System.currentTimeMillis();
        // Later was chosen one minute less than a day ago, which is still inside the period.
        prefs.edit().putString("rateApp", "later").putLong("rateAppTime", now - DAY + 60_000).commit();
        assertFalse(rater.showIfNeeded(a, fm, true));
        // One minute past a day is outside the period, so showIfNeeded returns true; the fragment
        // appears only once the looper is idled.
        prefs.edit().putLong("rateAppTime", now - DAY - 60_000).commit();
        assertTrue(rater.showIfNeeded(a, fm, true));
        ShadowLooper.idleMainLooper();
        assertTrue(fm.findFragmentByTag("rate") instanceof RateDialog);
    }
}
