/*
 * Shows a dialog with a measured distance, its unit and a screenshot, all handed in through the
 * constructor. The creating fragment must implement DialogListener. The Take again and Get height
 * buttons dismiss the dialog and pass control back to that fragment. The download button saves a
 * JPEG capture of the dialog window through ImageSaver. Before Android Q it first needs
 * MainActivity's storage permission, and asks MainActivity to request it instead of saving when
 * the permission is missing.
 */
package com.meltedor.distancemeter.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.meltedor.distancemeter.ImageSaver;
import com.meltedor.distancemeter.MainActivity;
import com.meltedor.distancemeter.R;
import com.meltedor.distancemeter.ImageUtils;

@SuppressLint("ValidFragment")
public class DistanceResultDialog extends AppCompatDialogFragment implements View.OnClickListener {
    /**
     * Set only by the fragment constructor; a copy re-created by the system through the empty
     * constructor keeps null here.
     */
    private Bitmap screenshot;
    private String distanceText;

    /**
     * Null exactly when the empty constructor built this dialog, which onAttach uses to close it.
     */
    private DialogListener listener;

    // For the system, which re-creates a dialog that showed before the activity was re-created
    // (rotation, a restored process); that copy closes at once.
    public DistanceResultDialog() {
    }

    /**
     * The fragment must implement DialogListener; otherwise the cast fails here, at construction,
     * and the rethrown exception names the fragment.
     */
    public DistanceResultDialog(Fragment fragment, String distanceText, Bitmap screenshot) {
        this.distanceText = distanceText;
        this.screenshot = screenshot;


        try {
            listener = (DialogListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + "must implement DialogListener");
        }
    }

    /**
     * Captures the root of the dialog's own window, so the picture holds the text, unit and image
     * as shown. It saves the picture as distance_ plus ImageSaver's timestamp plus .jpg. Needs
     * getDialog() to be non-null, that is, the dialog must be created. Any exception is logged
     * under dmlog and reported with a short toast, and nothing is rethrown.
     */
    private void saveImage() {
        ImageSaver saver = ImageSaver.getInstance();
        try {
            Bitmap screenshot = saver.captureView(getDialog().getWindow().getDecorView().getRootView());
            String filename = "distance_" + saver.timestamp() + ".jpg";
            saver.saveBitmap(getActivity(),screenshot,filename);

            Toast.makeText(getContext(), "image saved",Toast.LENGTH_LONG).show();


        } catch (Exception e) {
            Log.d("dmlog","error : " + e.getMessage());
            Toast.makeText(getContext(), "error occured! couldn't save image",Toast.LENGTH_SHORT).show();

            Log.d("dmlog","error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_distanceresult, null);

        builder.setView(view);
        // Back press and outside taps do not close it, so only the two action buttons leave the
        // dialog.
        setCancelable(false);
        AlertDialog dialog = builder.create();
        // All three buttons share this class's onClick, which tells them apart by view id.
        view.findViewById(R.id.btnTakeAgain).setOnClickListener(this);
        view.findViewById(R.id.btnGetHeight).setOnClickListener(this);
        view.findViewById(R.id.downloadImage).setOnClickListener(this);


        ((TextView) view.findViewById(R.id.txtCurrDistance)).setText(distanceText);

        ((TextView) view.findViewById(R.id.txtUnit1)).setText(ImageUtils.unit.equals("meter") ? "m" : "ft");

        ((ImageView) view.findViewById(R.id.popImage)).setImageBitmap(screenshot);


        return dialog;
    }


    /**
     * Package-visible entry to saveImage.
     */
    void requestSave() {
        saveImage();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnTakeAgain:
                // The dialog is dismissed before the callback, so whatever the listener starts
                // runs after the dismiss has been requested.
                getDialog().dismiss();
                listener.onTakeAgain();
                break;
            case R.id.btnGetHeight:
                getDialog().dismiss();
                listener.onGetHeight();
                break;
            case R.id.downloadImage:
                // Below API 29 without permission, the request goes to MainActivity tagged
                // "dialog" with code 0, and nothing is saved on this click. From Q on, saving runs
                // with no permission check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !((MainActivity)getActivity()).hasStoragePermission()) {
                        ((MainActivity) getActivity()).requestStoragePermission("dialog",0);
                } else {
                    requestSave();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A re-created copy: nothing answers it, and the screen behind has started afresh.
        if (listener == null) dismiss();
    }
}
