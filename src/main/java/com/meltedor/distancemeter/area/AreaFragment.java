/*
 * A camera screen where a horizontal wheel sets a reference distance and a button saves a
 * screenshot with a captured photo. Turning the wheel calls updateDistanceText, which turns the
 * wheel angle into meters, shows it as text and passes it to AmDrawingView. To save, onClick
 * checks storage permission, and takePicture then opens a SaveScreenshotDialog and asks the shared
 * CameraController for a photo. pictureCallback shows the decoded frame, then posts saveAreaImage,
 * which reports the result to the dialog. The awaitingPermission flag keeps the preview attached
 * while the permission request is open.
 */
package com.meltedor.distancemeter.area;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.shchurov.horizontalwheelview.HorizontalWheelView;
import com.meltedor.distancemeter.AdManager;
import com.meltedor.distancemeter.AmDrawingView;
import com.meltedor.distancemeter.AppRater;
import com.meltedor.distancemeter.CameraController;
import com.meltedor.distancemeter.ImageSaver;
import com.meltedor.distancemeter.ImageUtils;
import com.meltedor.distancemeter.MainActivity;
import com.meltedor.distancemeter.R;
import com.meltedor.distancemeter.dialogs.DialogListener;
import com.meltedor.distancemeter.dialogs.SaveScreenshotDialog;
import com.meltedor.distancemeter.dialogs.SaveScreenshotDialogListener;

public class AreaFragment extends Fragment implements View.OnClickListener, SaveScreenshotDialogListener, DialogListener {
    private HorizontalWheelView wheelView;
    TextView distanceText = null;

    private AmDrawingView drawingView;    //custom drawing view

    /**
     * Reference distance in meters; 1 matches the wheel's starting angle of 0.
     */
    double distance = 1;
    SaveScreenshotDialog saveDialog = null;
    /**
     * Set just before the permission request. While it is true, onPause keeps the preview and
     * onResume skips reattaching it; onResume then clears it.
     */
    boolean awaitingPermission = false;
    CameraController cameraController;

    public static AreaFragment newInstance() {
        return new AreaFragment();
    }

    private void saveAreaImage() {
        ImageSaver imageSaver = ImageSaver.getInstance();
        try {
            // Captures the window's root view, so the saved image holds the photo together with
            // whatever is drawn over it.
            final Bitmap bitmap = imageSaver.captureView(getActivity().getWindow().getDecorView().getRootView());
            String imageName = "area_" + imageSaver.timestamp() + ".jpg";
            imageSaver.saveBitmap(getActivity(), bitmap, imageName);
            saveDialog.showSaved(imageName);
        } catch (Exception e) {
            Toast.makeText(getContext(), "error occured! couldn't save image", Toast.LENGTH_SHORT).show();
            // On failure the dialog still gets confirmSave, as in takePicture when no photo
            // arrives, so the dialog is not left waiting for a result.
            saveDialog.confirmSave();
            e.printStackTrace();
        }
    }

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                ImageView imageView = getView().findViewById(R.id.camera_image);
                imageView.setVisibility(View.VISIBLE);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // decodeByteArray gives null for bytes it cannot decode; then the image is not
                // shown and no save is posted.
                Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (b != null) {
                    // The frame is fitted to the fragment's own height and width before display,
                    // so the screenshot matches the screen layout.
                    imageView.setImageBitmap(ImageUtils.letterbox(b, getView().getHeight(), getView().getWidth()));
                    // save once the captured image has been laid out on screen
                    getActivity().getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            saveAreaImage();
                        }
                    });
                }
            } catch (Exception e) {
                Toast.makeText(getContext(), "error occured!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Reverses the capture state: removes the frozen photo and restarts the live preview.
     */
    void hideCameraImage() {
        ImageView imageView = getView().findViewById(R.id.camera_image);
        imageView.setVisibility(View.GONE);
        cameraController.resumePreview();
    }

    void takePicture() {
        // A new dialog is created and shown before the picture is requested. This way
        // pictureCallback, saveAreaImage and the failure branch always have a dialog to report to.
        saveDialog = new SaveScreenshotDialog(this);
        saveDialog.show(getActivity().getSupportFragmentManager(), "");
        if (!cameraController.takePicture(pictureCallback)) {
            // No picture will come to save: once the dialog is up, it closes with the error.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "error occured!", Toast.LENGTH_SHORT).show();
                    saveDialog.confirmSave();
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Skipped while the permission prompt is open, so the preview survives the pause that the
        // prompt causes.
        if (!awaitingPermission)
            cameraController.removePreview(getView());
        super.onPause();
    }

    public void onPermissionResult(boolean result) {
        if (result) {
            takePicture();
        } else {
            // Permission denied
            Toast.makeText(getActivity(), "storage permission is required", Toast.LENGTH_LONG).show();
        }
    }

    void updateDistanceText() {
        //hide arrow
        getView().findViewById(R.id.arrowline).setVisibility(View.GONE);
        getView().findViewById(R.id.arrowText).setVisibility(View.GONE);

        // Negative angles give distances below one meter in whole centimeters; angles from 0 to
        // 360 give 1 to 10 meters. Angle 0 itself falls in the meter branch.
        double angle = wheelView.getDegreesAngle();
        //angle 0 is one meter
        if (angle < 0) {
            double centimeter = (int) ImageUtils.interpolate(angle, -360, 0, 0, 100);
            distance = centimeter / 100.0;
            if (!ImageUtils.unit.equals("meter")) {
                // Centimeters are converted at 0.0328 ft each; 100 cm gives 3.28 before
                // formatting.
                distanceText.setText(ImageUtils.formatOneDecimal(centimeter * 0.0328) + " ft");
            } else {
                distanceText.setText((int) centimeter + " cm");
            }
        } else {
            distance = ImageUtils.interpolate(angle, 0, 360, 1, 10);
            if (!ImageUtils.unit.equals("meter")) {
                // Meters are converted at 3.28 ft each; 2 m gives 6.56 before one-decimal
                // formatting.
                distanceText.setText(ImageUtils.formatOneDecimal(distance * 3.28) + " ft");
            } else {
                distanceText.setText(ImageUtils.formatOneDecimal(distance) + " m");
            }
        }
        // The drawing view always receives meters, whatever unit the text shows.
        drawingView.setDistance(distance);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While an ad navigation is pending, the preview is not attached, the text is not
        // refreshed and awaitingPermission is left unchanged.
        if (!AdManager.navAdPending) {
            if (!awaitingPermission)
                cameraController.attachPreview(getActivity(), getView());
            awaitingPermission = false;

            updateDistanceText();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.downloadImageAm:
                // From Android Q on, no storage permission is checked before capture.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ((MainActivity) getActivity()).hasStoragePermission()) {
                    takePicture();
                } else {
                    // The result comes back through onPermissionResult, which starts the capture
                    // only if permission was granted.
                    awaitingPermission = true;
                    ((MainActivity) getActivity()).requestStoragePermission("screen", 0);
                }
                break;
            case R.id.focusAm:
                // Focuses at the center of the window, passing half the height first and half the
                // width second.
                cameraController.focusAt(getActivity().getWindow().getDecorView().getHeight() / 2, getActivity().getWindow().getDecorView().getWidth() / 2);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_am, container, false);

        //drawing view that draws a line
        drawingView = view.findViewById(R.id.signature_canvas);

        distanceText = view.findViewById(R.id.textView6);

        wheelView = view.findViewById(R.id.horizontalWheelView);
        wheelView.setListener(new HorizontalWheelView.Listener() {
            @Override
            public void onRotationChanged(double angle) {
                // Turning the wheel means the user has measured, so the rate prompt may come.
                AppRater.ratingRequested = true;
                updateDistanceText();
            }
        });

        //events
        view.findViewById(R.id.downloadImageAm).setOnClickListener(this);
        view.findViewById(R.id.focusAm).setOnClickListener(this);

        // Fetched here because onResume and onPause, which run after this, use it.
        cameraController = CameraController.getInstance();

        return view;
    }

    /**
     * The DialogListener callbacks other than onSaveRequested need no action on this screen.
     */
    @Override
    public void onResultOk() {

    }

    @Override
    public void onInfoOk() {

    }

    @Override
    public void onGetHeight() {

    }

    @Override
    public void onTakeAgain() {

    }

    @Override
    public void onSaveRequested() {
        // The dialog's save request clears the shown photo and resumes the preview, so another
        // capture can follow.
        hideCameraImage();
    }
}
