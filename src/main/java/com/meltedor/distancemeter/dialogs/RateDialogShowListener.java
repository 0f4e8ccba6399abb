/*
 * Runs when the rating dialog is shown, once AlertDialog has created its buttons. It disables OK
 * and attaches both button handlers. It passes itself to each handler, which gives them the
 * RateDialog state and the inflated view they change.
 */
package com.meltedor.distancemeter.dialogs;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

class RateDialogShowListener implements DialogInterface.OnShowListener {
    final RateDialog dialog;
    final View view;

    RateDialogShowListener(RateDialog dialog, View view) {
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {

        AlertDialog alertDialog = (AlertDialog) dialogInterface;
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        // Stays disabled until the RatingBar callback sees a user rating.
        positiveButton.setEnabled(false);

        positiveButton.setOnClickListener(new RateButtonListener(this, dialogInterface, positiveButton, neutralButton));

        neutralButton.setOnClickListener(new LaterButtonListener(this, dialogInterface));
    }
}
