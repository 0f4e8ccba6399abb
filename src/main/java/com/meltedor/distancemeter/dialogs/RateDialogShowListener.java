package com.meltedor.distancemeter.dialogs;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

/**
 * Wires the rate dialog's buttons once it is shown. The BUTTON_POSITIVE button starts disabled
 * until the user picks a rating.
 */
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
        Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button c = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        b.setEnabled(false);

        // Each listener dismisses the dialog itself only when it should close.
        b.setOnClickListener(new RateButtonListener(this, dialogInterface, b, c));

        c.setOnClickListener(new LaterButtonListener(this, dialogInterface));
    }
}
