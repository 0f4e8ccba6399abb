/*
 * Shows a dialog, 56% of the screen wide, with a progress spinner while a screenshot is saved. Its
 * only button, labelled with the cancel string, calls onSaveRequested on the fragment and then
 * dismisses. confirmSave does the same from code. showSaved replaces the spinner with the saved
 * path and relabels the button OK. show is replaced so that it commits with state loss allowed and
 * adds a back stack entry.
 */
package com.meltedor.distancemeter.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.meltedor.distancemeter.R;

@SuppressLint("ValidFragment")
public class SaveScreenshotDialog extends AppCompatDialogFragment  {

    /**
     * Null until onCreateDialog has run; confirmSave checks for that, and showSaved does not.
     */
    AlertDialog saveDialog;

    /**
     * Final, and null only in a copy the system re-created through the empty constructor.
     */
    private final SaveScreenshotDialogListener listener;

    /**
     * Filled in onCreateDialog, so showSaved must be called only after the dialog is created.
     */
    ProgressBar progressBar;
    TextView loadingText, savedText;

    // For the system, which re-creates a dialog that showed before the activity was re-created
    // (rotation, a restored process); that copy closes at once.
    public SaveScreenshotDialog() {
        listener = null;
    }

    // get listener from constructor
    public SaveScreenshotDialog(Fragment fragment) {
        try {
            listener = (SaveScreenshotDialogListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + "must implement SaveScreenshotDialogListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created copy (its back stack entry is known from here on): nothing answers it, and
        // the screen behind has started afresh.
        if (listener == null) dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_savescreenshot, null);

        builder.setView(view);
        setCancelable(false);

        builder.setTitle(getResources().getString(R.string.saveasimg));

        // The listener is null here and the real one is attached at show time, so onSaveRequested
        // runs before this code dismisses the dialog.
        builder.setPositiveButton(getResources().getString(R.string.cancel), null);

        saveDialog = builder.create();


        saveDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {

                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onSaveRequested();
                        dialogInterface.dismiss();
                    }
                });
            }
            });

        progressBar = view.findViewById(R.id.progress_circular);
        loadingText = view.findViewById(R.id.loadingText);
        savedText = view.findViewById(R.id.savedText);



        return saveDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // size the dialog window to 56% of the screen width
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        // The cast truncates toward zero: a 1080 px wide display gives 604.8, so 604.
        int width = (int) (size.x * 0.56);


        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

    }


    /**
     * Adds this fragment under the tag, with an unnamed back stack entry. commitAllowingStateLoss
     * lets this happen even after the activity state is saved. Any IllegalStateException from
     * these calls is logged and swallowed, so the caller gets no error.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();

        }
        catch (IllegalStateException e) {
            Log.e("IllegalStateException","Exception",e);
        }

    }


    /**
     * Same sequence as tapping the button: callback first, then dismiss. The dismiss is skipped
     * when the dialog has not been created.
     */
    public void confirmSave() {
        listener.onSaveRequested();
        if (saveDialog != null)
            saveDialog.dismiss();

    }
    /**
     * Hides the spinner and loading text, then shows the saved string, a colon, a space and the
     * path. It also relabels the button OK.
     */
    public void showSaved(String path) {
        progressBar.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        savedText.setVisibility(View.VISIBLE);
        savedText.setText(getResources().getString(R.string.saved) + ": " + path);
        saveDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(getResources().getString(R.string.ok));
    }
}
