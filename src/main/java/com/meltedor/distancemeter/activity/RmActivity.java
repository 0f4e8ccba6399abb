/*
 * Shows a live camera view run by a static CameraController shared across instances, with a wheel
 * that sets a distance passed to RmDrawingView.setTargetWidth. The save button takes a picture;
 * PictureHandler shows it over the screen, then captures the whole window and saves it through
 * ImageUtils, reporting to the ProgressDialog created in launchCamera. The camera is paused and
 * resumed with the activity, except across a storage-permission request, tracked by
 * waitingPermission, or while AdManager shows an ad. resetCamera hides the still and releases the
 * camera, after an ad when one is ready.
 */
package com.meltedor.distancemeter.activity;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.shchurov.horizontalwheelview.HorizontalWheelView;
import com.meltedor.distancemeter.R;
import com.meltedor.distancemeter.RmDrawingView;

import h5.Action;
import h5.AdManager;
import h5.CameraController;
import h5.MathUtils;

import i5.BaseActivity;
import i5.WheelListener2;

import k5.ImageUtils;

import l5.PermissionResultListener;
import l5.ProgressDialog;

public class RmActivity extends BaseActivity implements SensorEventListener, View.OnClickListener, PermissionResultListener {

    public RmDrawingView rmDrawingView;
    public HorizontalWheelView wheelView;
    public ProgressDialog progressDialog=null;
    /**
     * Distance in metres: 0.00 to 1.00 with the wheel left of zero, 1 to 10 right of it.
     */
    public double distance = 1;
    /**
     * Set just before a permission request so that the pause caused by the system dialog does not
     * pause the camera. onResume then skips one camera resume and clears it.
     */
    public boolean waitingPermission =false;
    public TextView distanceText =null;
    public static final int REQUEST_NONE = 0;
    @Override
    public final int getLayoutResId(){
        return R.layout.fragment_rm;
    }

    public CameraController cameraManager;
    /**
     * Runs when the camera delivers the JPEG bytes. Errors while showing the still give a generic
     * toast; the progress dialog is only told the outcome from the posted save.
     */
    private class PictureHandler implements Camera.PictureCallback {
        public final void onPictureTaken(byte[] data, Camera camera) {
            try {
                ImageView cameraImage = (ImageView) findViewById(R.id.camera_image);
                cameraImage.setVisibility(View.VISIBLE);
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (bitmap != null) {
                    // fitBitmap receives the window height before its width.
                    cameraImage.setImageBitmap(MathUtils.fitBitmap(bitmap, getWindow().getDecorView().getHeight(), getWindow().getDecorView().getWidth()));
                    // save a screenshot of the whole screen once the picture is shown
                    getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            // The capture runs in a posted runnable, after onPictureTaken returns,
                            // so the ImageView can take the new bitmap before the window is
                            // captured.
                            ImageUtils imageUtils = ImageUtils.getInstance();
                            try {
                                View rootView = getWindow().getDecorView().getRootView();
                                Bitmap result = imageUtils.captureView(rootView);
                                // File names are "distance_meter_" plus the ImageUtils timestamp
                                // plus ".jpg".
                                String filename = "distance_meter_" + imageUtils.timestamp() + ".jpg";
                                imageUtils.saveBitmap(RmActivity.this, result, filename);
                                progressDialog.onImageSaved(filename);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "error occured! couldn't save image",Toast.LENGTH_SHORT).show();
                                progressDialog.onImageSaveFailed();
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception ignored) {
                Toast.makeText(getApplicationContext(), "error occured!",Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public final void onSensorChanged(SensorEvent sensorEvent) {
        synchronized (this) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float[] values = sensorEvent.values;
                double y = -values[0];
                double z = values[1];
                // the tilt is computed but its result is not used
                Math.tan(Math.toRadians(Math.toDegrees(Math.atan(-values[2] / Math.sqrt(Math.pow(y, 2.0) + Math.pow(z, 2.0)))) + 90.0));
            }
        }
    }

    @Override
    public final void resetCamera() {
        // With an ad ready, the still is hidden and the camera released in the ad's callback;
        // otherwise this happens at once. Both branches do the same two steps.
        if (AdManager.isReady()) {
            AdManager.showAd(this, new Action() {
                @Override
                public final void execute() {
                    (findViewById(R.id.camera_image)).setVisibility(View.GONE);
                    cameraManager.release();
                }

                @Override
                public final Object call() {
                    execute();
                    return null;
                }
            });
        } else {
            (findViewById(R.id.camera_image)).setVisibility(View.GONE);
            cameraManager.release();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rmDrawingView = (RmDrawingView) findViewById(R.id.signature_canvas);

        distanceText = (TextView)findViewById(R.id.textView6);
        wheelView = (HorizontalWheelView)this.findViewById(R.id.horizontalWheelView);
        wheelView.setListener(new WheelListener2(this));
        findViewById(R.id.downloadImageAm).setOnClickListener(this);
        findViewById(R.id.focusAm).setOnClickListener(this);
        // The controller is created once and kept in a static field, so a recreated activity
        // reuses the same instance.
        if (CameraController.instance == null) {
            CameraController.instance = new CameraController();
        }
        cameraManager = CameraController.instance;
    }

    public final PictureHandler pictureCallback=new PictureHandler();

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
            case 102:
            case 103:
                // Every granted code resumes launchCamera, the only action here that needs
                // permission.
                boolean isGranted =(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED);
                if (!pendingRequest.equals("screen")) {
                    return;
                }
                if (!isGranted){
                    Toast.makeText(getApplicationContext(), "storage permission is required",Toast.LENGTH_LONG).show();
                } else {
                    launchCamera();
                }
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.downloadImageAm:
                // Below Android 10 the save needs storage permission first. waitingPermission is
                // set before the request so that onPause keeps the camera.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasStoragePermission()) {
                    waitingPermission = true;
                    requestPermission("screen", 101);
                } else {
                    launchCamera();
                }
                break;
            case R.id.focusAm:
                // Focuses at the screen centre, passing half the window height first and half its
                // width second.
                cameraManager.focus(getWindow().getDecorView().getHeight() / 2, getWindow().getDecorView().getWidth() / 2);
                break;
        }
    }

    /**
     * Counts launches for AdManager. The picture arrives later in pictureCallback, which reports
     * to progressDialog. With no open camera, or one that refuses the shot, the save fails here.
     */
    public final void launchCamera(){
        AdManager.launchCount++;
        progressDialog=new ProgressDialog(this);
        progressDialog.show(getSupportFragmentManager(),"");
        Camera camera = cameraManager.camera;
        if (camera != null) {
            try {
                // On success the method returns here and leaves the dialog to pictureCallback.
                camera.takePicture(null, null, pictureCallback);
                return;
            } catch (Exception ignored) {
            }
        }
        Toast.makeText(getApplicationContext(), "error occured!",Toast.LENGTH_SHORT).show();
        progressDialog.onImageSaveFailed();
    }
    @Override
    public final void onPause() {
        if (!waitingPermission) {
            cameraManager.pause(this);
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // While an ad is on screen nothing is resumed and the waitingPermission flag is kept.
        if (!AdManager.adDisplayed) {
            if (!waitingPermission) {
                cameraManager.resume(this);
            }
            waitingPermission = false;
            updateDistanceDisplay();
        }
    }
    /**
     * Same mapping as PmActivity.updateDistanceDisplay, but without its null check, because
     * onCreate has already set distanceText. The result goes to rmDrawingView.setTargetWidth.
     */
    public final void updateDistanceDisplay(){
        double wheelAngle=wheelView.getDegreesAngle();
        // turning left selects centimetres (0-100), turning right metres (1-10)
        if (wheelAngle < 0.0) {
            // Example: a truncated value of 25 gives distance 0.25 and "25 cm", or 25 × 0.0328 =
            // 0.82 before feet formatting.
            double scaledDistance = (int) MathUtils.map(wheelAngle, -360.0, 0.0, 0.0, 100.0);
            this.distance = scaledDistance / 100.0;
            if (!MathUtils.unit.equals("meter")) {
                this.distanceText.setText(MathUtils.formatDistance(scaledDistance * 0.0328) + " ft");
            } else {
                this.distanceText.setText(((int) scaledDistance) + " cm");
            }
        } else {
            // Example: 4.0 m shows as 4.0 × 3.28 = 13.12 before feet formatting.
            this.distance = MathUtils.map(wheelAngle, 0.0, 360.0, 1.0, 10.0);
            if (!MathUtils.unit.equals("meter")) {
                this.distanceText.setText(MathUtils.formatDistance(this.distance * 3.28) + " ft");
            } else {
                this.distanceText.setText(MathUtils.formatDistance(this.distance) + " m");
            }
        }
        rmDrawingView.setTargetWidth(this.distance);
    }

}
