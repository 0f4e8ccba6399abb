/*
 * Camera screen with an AmDrawingView overlay and a horizontal wheel that sets a reference
 * distance. updateDistance turns the wheel angle into metres, shows it in the chosen unit and
 * hands it to the overlay. The capture button, after storage permission where Android below 10
 * needs it, takes a picture, shows it over the window behind the overlay, then screenshots the
 * window and saves it as a JPEG while a ProgressDialog reports the result. The shared
 * CameraController is registered in onResume and unregistered in onPause, both skipped while a
 * permission request is pending.
 */
package com.meltedor.distancemeter.activity;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.shchurov.horizontalwheelview.HorizontalWheelView;
import com.meltedor.distancemeter.AmDrawingView;
import com.meltedor.distancemeter.R;

import h5.Action;
import h5.AdManager;
import h5.CameraController;
import h5.MathUtils;

import i5.BaseActivity;
import i5.WheelListener;

import k5.ImageUtils;

import l5.ActivityContract;
import l5.PermissionResultListener;
import l5.ProgressDialog;

public class AmActivity extends BaseActivity implements View.OnClickListener, PermissionResultListener, ActivityContract {

    public AmDrawingView signatureCanvas;
    public HorizontalWheelView wheel;
    public TextView distanceText = null;
    public double distance = 1.0;
    public ProgressDialog dialog = null;
    /**
     * camera refers to the one static CameraController instance, created by whichever activity
     * needs it first, so its state outlives this activity.
     */
    public CameraController camera;
    public final PictureHandler pictureCallback = new PictureHandler();
    /**
     * waitingPermission marks a pause caused by the permission dialog, so onPause and onResume
     * leave the camera registered across it.
     */
    public boolean waitingPermission = false;

    public static final int defaultIndex;

    static {
        defaultIndex = 0;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.fragment_am;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        signatureCanvas = (AmDrawingView) findViewById(R.id.signature_canvas);
        distanceText = (TextView) findViewById(R.id.textView6);
        wheel = (HorizontalWheelView) findViewById(R.id.horizontalWheelView);

        wheel.setListener(new WheelListener(this));

        findViewById(R.id.downloadImageAm).setOnClickListener(this);
        findViewById(R.id.focusAm).setOnClickListener(this);

        if(CameraController.instance == null)
            CameraController.instance = new CameraController();
        camera = CameraController.instance;
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.downloadImageAm:
                // Below Android 10 saving the file needs storage permission; the answer resumes in
                // onRequestPermissionsResult under the type "screen".
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasStoragePermission()){
                    waitingPermission = true;
                    requestPermission("screen", 0);
                }else{
                    takePicture();
                }
                break;
            case R.id.focusAm:
                // Focus is aimed at the window centre, passed as half the height first and half
                // the width second.
                camera.focus(getWindow().getDecorView().getHeight() / 2, getWindow().getDecorView().getWidth() / 2);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            // The three request codes are treated alike; permissionType, kept by the base
            // activity, tells which action to continue.
            case 101:
            case 102:
            case 103:
                // An empty result array, as from a cancelled request, counts as a denial.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                switch (permissionType){
                    case "screen":
                        if(granted)
                            takePicture();
                        else
                            Toast.makeText(getApplicationContext(), "storage permission is required", Toast.LENGTH_LONG).show();
                        break;
                }
                break;
        }

    }

    /**
     * Each capture bumps the ad counter. The progress dialog is shown before the shot and closed
     * through onSaved or onError from the picture callback, or here when no picture will come.
     */
    public final void takePicture(){
        AdManager.counter++;

        dialog = new ProgressDialog(this);
        dialog.show(getSupportFragmentManager(), "");

        Camera device = camera.camera;
        if(device != null){
            try {
                device.takePicture(null, null, pictureCallback);
                return;
            } catch (Exception e) {
                // a failed capture is reported below
            }
        }
        Toast.makeText(getApplicationContext(), "error occured!", Toast.LENGTH_SHORT).show();
        dialog.onError();
    }

    final class PictureHandler implements Camera.PictureCallback {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            final AmActivity activity = AmActivity.this;
            try {
                ImageView cameraImage = (ImageView) activity.findViewById(R.id.camera_image);
                cameraImage.setVisibility(View.VISIBLE);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // The picture bytes are decoded with default options, then scaled to the decor
                // view's height and width so the still fills the window.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                if (bitmap != null) {
                    bitmap = MathUtils.scaleBitmap(bitmap,
                            activity.getWindow().getDecorView().getHeight(),
                            activity.getWindow().getDecorView().getWidth());

                    // Shown in camera_image, the still takes the live preview's place in the
                    // screenshot that follows.
                    cameraImage.setImageBitmap(bitmap);

                    // Posting defers the screenshot to a later turn of the main thread's queue,
                    // giving the new image a chance to be laid out and drawn before the root view
                    // is captured.
                    activity.getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            ImageUtils imageUtils = ImageUtils.getInstance();

                            try {
                                String filename;

                                Bitmap screenshot = imageUtils.capture(activity.getWindow().getDecorView().getRootView());
                                filename = "area_" + imageUtils.timestamp() + ".jpg";
                                ImageUtils.saveBitmap(activity, screenshot, filename);

                                // onSaved gets the file name and closes the dialog opened in
                                // takePicture.
                                dialog.onSaved(filename);
                            } catch (Exception e) {
                                Toast.makeText(activity.getApplicationContext(), "error occured! couldn't save image", Toast.LENGTH_SHORT).show();
                                dialog.onError();
                                e.printStackTrace();
                            }
                        }
                    });
                }

            } catch (Exception e) {
                Toast.makeText(activity.getApplicationContext(), "error occured!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void updateDistance(){

        // The angle's sign picks the scale: negative angles give centimetres, zero and positive
        // ones metres.
        double angle = wheel.getDegreesAngle();

        //left side for cm
        if(angle < 0){
            // The result is truncated to whole centimetres and stored as metres; for example 50
            // gives distance 0.5 and "50 cm", or 50 × 0.0328 = 1.64 ft.
            double dist = (int) MathUtils.mapRange(angle, -360, 0, 0, 100);
            distance = dist / 100;
            if(!MathUtils.unit.equals("meter")){
                distanceText.setText(MathUtils.format(dist * 0.0328) + " ft");
            }else{
                distanceText.setText((int) dist + " cm");
            }
        }else{ //right side for m
            // This range is 1 to 10 metres and is not truncated; a result of 2.5 is formatted as
            // metres or as 2.5 × 3.28 = 8.2 ft.
            double dist = MathUtils.mapRange(angle, 0, 360, 1, 10);
            distance = dist;
            if(!MathUtils.unit.equals("meter")) {
                distanceText.setText(MathUtils.format(dist * 3.28) + " ft");
            }else{
                distanceText.setText(MathUtils.format(dist) + " m");
            }
        }

        // Both branches store metres in distance, whatever unit the text shows.
        signatureCanvas.setDistance(distance);
    }

    @Override
    public final void resetCamera(){
        // With an interstitial ready, hiding the still and resetting the camera wait until the
        // Action runs; call() just forwards to execute.
        if(AdManager.isReady()){

            AdManager.showInterstitial(this, new Action() {
                @Override
                public void execute() {
                    ((ImageView) AmActivity.this.findViewById(R.id.camera_image)).setVisibility(View.GONE);
                    AmActivity.this.camera.reset();
                }

                @Override
                public Object call() { execute(); return null; }
            });
        }
        else{
            ((ImageView) AmActivity.this.findViewById(R.id.camera_image)).setVisibility(View.GONE);
            AmActivity.this.camera.reset();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // While an interstitial covers the screen, the camera is not registered and the text is
        // not refreshed.
        if(!AdManager.adShowing) {
            // After a permission dialog the camera was never unregistered, so it is not registered
            // twice; the flag is then cleared for the next pause.
            if(!waitingPermission)
                camera.register(this);

            waitingPermission = false;

            updateDistance();
        }

    }

    @Override
    public final void onPause() {
        // Mirrors onResume: the camera stays registered while a permission dialog is up.
        if(!waitingPermission)
            camera.unregister(this);

        super.onPause();
    }

    @Override
    public final void onPreviewStarted() {

    }

    @Override
    public final void onPreviewStopped() {

    }

    @Override
    public final void onDialogDismissed() {

    }

    @Override
    public final void onPermissionGranted() {

    }
}
