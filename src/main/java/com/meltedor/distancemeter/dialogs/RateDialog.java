/*
 * A non-cancelable dialog that asks for a star rating and shows an emoji matching the chosen
 * value. The positive button starts disabled; the first rating the user sets enables it. Clicks
 * are handled by RateButtonListener and LaterButtonListener, installed once the dialog shows.
 * These read and change this fragment's package-visible fields rating, stage and exitOnLater.
 */
package com.meltedor.distancemeter.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.meltedor.distancemeter.R;

@SuppressLint("ValidFragment")
public class RateDialog extends AppCompatDialogFragment implements View.OnClickListener {

    /**
     * The last value the user set; it stays 0 until the user rates.
     */
    float rating = 0.0f;
    ImageView emojiImage;

    /**
     * 1 while the dialog asks for a rating, 2 once RateButtonListener has switched it to the store
     * prompt.
     */
    int stage = 1;

    /**
     * Set only by the second constructor, so a copy re-created through the empty one gets false.
     * When true, the neutral button reads Quit and closes the app.
     */
    boolean exitOnLater;

    // For the system, which re-creates the dialog when the activity is re-created (rotation, a
    // restored process).
    public RateDialog() {
    }

    public RateDialog(boolean exitOnLater) {
        this.exitOnLater = exitOnLater;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_rate, null);


        builder.setView(view);
        setCancelable(false);

        // The listeners are null here and replaced in onShow. A click handler set on the Button
        // itself does not auto-dismiss, which lets stage 1 keep the dialog open.
        builder.setPositiveButton(getResources().getString(R.string.ok), null);

        builder.setNeutralButton(exitOnLater ? getResources().getString(R.string.quit) : getResources().getString(R.string.later), null);

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new RateDialogShowListener(this, view));



        RatingBar bar = view.findViewById(R.id.ratingBar);
        emojiImage = view.findViewById(R.id.emojiImage);
        bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Log.d("dmlog","rating: " + rating + " " + fromUser);

                // Programmatic changes are ignored, so only a user's rating enables OK and updates
                // the emoji.
                if (fromUser) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

                    int res = 0;

                    // Five bands with upper bounds 1 to 5: for example, 0.5 gives scary, 2.5 gives
                    // flushed, and 4.5 gives heart eyes.
                    if (rating <= 1) {
                        res = R.drawable.ic_emoji_scary;
                    } else if (rating <= 2) {
                        res = R.drawable.ic_emoji_sad;
                    } else if (rating <= 3) {
                        res = R.drawable.ic_emoji_flushed;
                    } else if (rating <= 4) {
                        res = R.drawable.ic_emoji_shy;
                    } else if (rating <= 5) {
                        res = R.drawable.ic_emoji_heart_eyes;
                    }

                    emojiImage.setImageDrawable(getResources().getDrawable(res));
                    // The outer class is named because the callback parameter hides the field.
                    RateDialog.this.rating = rating;
                }

            }
        });


        return dialog;

    }

    /**
     * Lollipop and later finish the activity and remove its task; older versions finish this
     * activity and those below it with the same affinity.
     */
    void quitApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().finishAndRemoveTask();
        } else {
            getActivity().finishAffinity();
        }
    }

    @Override
    public void onClick(View v) {

    }
}
