/*
 * Handles the rating dialog's neutral button, labelled Later or Quit. Only in stage 1 does it
 * record "later" and the current time in the default shared preferences. It then quits the app if
 * exitOnLater is set, and always dismisses the dialog.
 */
package com.meltedor.distancemeter.dialogs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.PreferenceManager;

import java.util.Date;

class LaterButtonListener implements View.OnClickListener {

    final RateDialogShowListener showListener;
    final DialogInterface dialogInterface;

    LaterButtonListener(RateDialogShowListener showListener, DialogInterface dialogInterface) {
        this.showListener = showListener;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public void onClick(View view) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(showListener.dialog.getContext());
        SharedPreferences.Editor editor = prefs.edit();

        // In stage 2, the store prompt, pressing this button writes nothing.
        if (showListener.dialog.stage == 1) {

            editor.putString("rateApp", "later");
            // Stores the current time in epoch milliseconds; wrapping it in a Date and reading it
            // back yields the same number.
            editor.putLong("rateAppTime",new Date(System.currentTimeMillis()).getTime());
            editor.apply();

        }

        // When exitOnLater is set, quitApp runs before the dismiss.
        if (showListener.dialog.exitOnLater)
            showListener.dialog.quitApp();

        dialogInterface.dismiss();
    }
}
