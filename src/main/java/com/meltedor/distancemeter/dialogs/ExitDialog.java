/*
 * Asks the user to confirm leaving the app. Quit finishes the activity's task, while Cancel, back
 * or an outside tap just close the dialog. If AdManager has a native ad loaded, it is styled and
 * shown inside the dialog's template view before the dialog is returned.
 */
package com.meltedor.distancemeter.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.meltedor.distancemeter.AdManager;
import com.meltedor.distancemeter.R;

public class ExitDialog extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_exit, null);
        builder.setView(view);
        // Cancelable, so back press and outside taps act like the Cancel button.
        setCancelable(true);
        builder.setPositiveButton(getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                quitApp();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.setTitle(getResources().getString(R.string.sure_exit));

        // The ad is set on the inflated view, which is already the dialog's content.
        showNativeAd(view);

        return dialog;
    }

    /**
     * From Lollipop on, finishAndRemoveTask finishes the activity and drops its task from recents.
     * Older versions use finishAffinity, which finishes this activity and those below it with the
     * same affinity.
     */
    void quitApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().finishAndRemoveTask();
        } else {
            getActivity().finishAffinity();
        }
    }

    /**
     * Does nothing when AdManager.nativeAd is null, leaving the template as the layout declares
     * it. Otherwise the background comes from R.color.ad_bg, and the styles are applied before the
     * view is made visible and given the ad.
     */
    void showNativeAd(View view){
        if (AdManager.nativeAd != null) {

            NativeTemplateStyle.Builder builder = new NativeTemplateStyle.Builder();

            ColorDrawable bgtint = new ColorDrawable(getResources().getColor(R.color.ad_bg));

            builder.withMainBackgroundColor(bgtint);

            NativeTemplateStyle styles = builder.build();

            TemplateView template = view.findViewById(R.id.native_template_exit);

            template.setStyles(styles);
            template.setVisibility(View.VISIBLE);
            template.setNativeAd(AdManager.nativeAd);
        }

    }
}
