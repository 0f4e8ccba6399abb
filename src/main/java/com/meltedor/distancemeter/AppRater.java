/*
 * Gates the rate prompt and opens the store page, through one lazily created shared instance.
 * showIfNeeded combines two static flags with the stored "rateApp" answer and its time to decide
 * whether RateDialog appears. Because the flags are static and read on every call, setting
 * ratingRequested before the next call is what lets the prompt through.
 */
package com.meltedor.distancemeter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.meltedor.distancemeter.dialogs.RateDialog;

/**
 * Decides when the rate prompt (RateDialog) comes and opens the store page. The dialog's buttons
 * store the answer in the default preferences: "rateApp" = "showed" once rated (RateButtonListener),
 * "rateApp" = "later" with "rateAppTime" (ms) when put off (LaterButtonListener).
 */
public class AppRater {
    /** The rate prompt is on. */
    public static boolean enabled = true;
    /** Set by the screens' wheels: the user has measured, so the prompt may come. */
    public static boolean ratingRequested = false;
    /** How long "Later" puts the prompt off: one day. */
    static final long LATER_PERIOD_MS = 24L * 60 * 60 * 1000;

    private static AppRater instance;

    /**
     * Creates the instance on the first call and returns that same one afterwards; there is no
     * locking.
     */
    public static AppRater getInstance() {
        if (instance == null) {
            instance = new AppRater();
        }
        return instance;
    }

    /**
     * Shows RateDialog(exitOnLater) unless nothing was measured yet, the prompt was answered, or it
     * was put off less than LATER_PERIOD_MS ago. Returns true when it showed the dialog.
     */
    public boolean showIfNeeded(Activity activity, FragmentManager fragmentManager, boolean exitOnLater) {
        // This is tested first, so the preferences are never read until something has been
        // measured.
        if (!ratingRequested) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The empty default stands for a prompt that was never answered, which falls through to
        // showing the dialog.
        String state = prefs.getString("rateApp", "");
        if (state.equals("showed")) {
            return false;
        }
        // Example: put off at time T and checked at T + 23 h, the gap is under LATER_PERIOD_MS, so
        // nothing shows; at T + 25 h the dialog shows. A "later" with no stored rateAppTime reads
        // as 0, so it never blocks.
        if (state.equals("later") && System.currentTimeMillis() - prefs.getLong("rateAppTime", 0) < LATER_PERIOD_MS) {
            return false;
        }
        new RateDialog(exitOnLater).show(fragmentManager, "rate");
        return true;
    }

    /** Opens this package's store page: the store app, or the web page when no app takes it. */
    public void openStore(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // A market: link needs a store app; when none takes it, startActivity throws
            // ActivityNotFoundException and the web address is opened instead. The second call is
            // not guarded.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
