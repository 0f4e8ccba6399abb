/*
 * Shows the height result: two images and two texts from the constructor, with one unit label
 * applied to both values. The OK button clears both image views, dismisses the dialog and calls
 * onResultOk on the fragment, which must implement DialogListener. The download button captures
 * the dialog window and saves it as a JPEG through ImageSaver. Before Android Q it first asks
 * MainActivity for storage permission if that is missing, and does not save on that click.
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
public class HeightResultDialog extends AppCompatDialogFragment implements View.OnClickListener     {

    private Bitmap image2, image1;
    /**
     * Kept as fields so the OK handler can clear their bitmaps.
     */
    ImageView son2Image,son1Image;
    private String text2, text1;
    private DialogListener listener;

    // For the system, which re-creates a dialog that showed before the activity was re-created
    // (rotation, a restored process); that copy closes at once.
    public HeightResultDialog() {
    }

    /**
     * The argument order is image2, image1, text2, text1. Each ends up in the view with the
     * matching number: image2 in imgSon2, text1 in txt1.
     */
    public HeightResultDialog(Fragment fragment, Bitmap image2, Bitmap image1, String text2, String text1) {
        this.image2 = image2;
        this.image1 = image1;
        this.text2 = text2;
        this.text1 = text1;

        try {
            listener = (DialogListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + "must implement DialogListener");
        }
    }


    /**
     * Captures the dialog's root view, with both images and texts as shown, and saves it under the
     * prefix distance_ plus ImageSaver's timestamp. It needs the dialog to exist. Failures are
     * caught, logged under dmlog and reported with a toast.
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
        View view = inflater.inflate(R.layout.dialog_heightresult, null);

        builder.setView(view);
        // Not cancelable, so OK is the only way to close it.
        setCancelable(false);

        AlertDialog dialog = builder.create();

        view.findViewById(R.id.okResultBtn).setOnClickListener(this);

        ((TextView) view.findViewById(R.id.txt1)).setText(text1);
        ((TextView) view.findViewById(R.id.txt2)).setText(text2);

        son2Image = view.findViewById(R.id.imgSon2);
        son2Image.setImageBitmap(image2);
        son1Image = view.findViewById(R.id.imgSon1);
        son1Image.setImageBitmap(image1);


        TextView unit2Label = view.findViewById(R.id.txtUnit2);
        TextView unit3Label = view.findViewById(R.id.txtUnit3);
        // Only "meter" gives "m"; every other unit shows "ft" on both labels.
        String unit = ImageUtils.unit.equals("meter") ? "m" : "ft";
        unit2Label.setText(unit);
        unit3Label.setText(unit);


        view.findViewById(R.id.downloadImage).setOnClickListener(this);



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
            case R.id.okResultBtn:
                //clear images
                son2Image.setImageBitmap(null);
                // Clearing the views drops their references to the bitmaps; the fields image1 and
                // image2 still hold them.
                son1Image.setImageBitmap(null);
                getDialog().dismiss();
                listener.onResultOk();
                break;
            case R.id.downloadImage:
                // Below API 29 without permission, MainActivity requests it tagged "dialog" with
                // code 0. On Q and later the capture is saved directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ! ((MainActivity)getActivity()).hasStoragePermission()) {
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
