/*
 * Handles the rating dialog's positive button in two stages. In stage 1 it records rateApp =
 * "showed". A rating of 3 or less quits the app. A higher rating switches the dialog to stage 2:
 * the layouts swap, the buttons are relabelled and the dialog stays open. In stage 2 it records
 * goneToStore, opens the store through AppRater and dismisses the dialog.
 */
package com.meltedor.distancemeter.dialogs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import androidx.preference.PreferenceManager;

import com.meltedor.distancemeter.AppRater;
import com.meltedor.distancemeter.R;

class RateButtonListener implements View.OnClickListener{

    final RateDialogShowListener showListener;
    final DialogInterface dialogInterface;
    /**
     * Held so that moving to stage 2 can relabel them.
     */
    final Button positiveButton; final Button neutralButton;


    RateButtonListener(RateDialogShowListener showListener, DialogInterface dialogInterface, Button positiveButton, Button neutralButton) {
        this.showListener = showListener;
        this.dialogInterface = dialogInterface;
        this.positiveButton = positiveButton;
        this.neutralButton = neutralButton;
    }

    @Override
    public void onClick(View view) {
        int stage = showListener.dialog.stage;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(showListener.dialog.getContext());
        SharedPreferences.Editor editor = prefs.edit();

        if (stage == 1) {

            editor.putString("rateApp", "showed");
            editor.apply();

            // For example, 3.0 quits and then falls through to the dismiss below, while 3.5 moves
            // on to the store prompt.
            if ((showListener.dialog.rating <= 3)) {
                showListener.dialog.quitApp();
            } else {

                showListener.dialog.stage = 2;
                showListener.view.findViewById(R.id.layoutRate1).setVisibility(View.GONE);
                showListener.view.findViewById(R.id.layoutRate2).setVisibility(View.VISIBLE);
                positiveButton.setText(showListener.dialog.getResources().getString(R.string.gotostore));

                // With exitOnLater the neutral button keeps its Quit label and behaviour.
                if (!showListener.dialog.exitOnLater)
                    neutralButton.setText(showListener.dialog.getResources().getString(R.string.nothanks));

                return; //return coz dialog shouldnt close
            }
        } else {

            editor.putBoolean("goneToStore",true);
            editor.apply();
            AppRater.getInstance().openStore(showListener.dialog.getActivity());
        }

        // Reached after a low rating in stage 1 and after the store is opened in stage 2.
        dialogInterface.dismiss();
    }
}
