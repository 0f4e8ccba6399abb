/*
 * Measures how far away a floor point is and how tall an object is, using the phone's tilt and a
 * camera height the user sets on a wheel. Each accelerometer event is averaged over recent samples
 * and turned into angles. In DISTANCE mode, tan(90° − tilt) × cameraHeight gives the distance,
 * which is kept in lastDistance. HEIGHT mode then combines that distance with the new tilt to get
 * the height. The two shutter buttons and captureStep drive a two-photo flow: the first photo is
 * stored with its distance and the second is shown beside it with the height. The capturing flag
 * blocks mode changes while a shot is pending, and onResume/onPause start and stop the camera and
 * sensor listeners.
 */
package com.meltedor.distancemeter.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.shchurov.horizontalwheelview.HorizontalWheelView;
import com.meltedor.distancemeter.CircleDrawing;
import com.meltedor.distancemeter.R;
import com.meltedor.distancemeter.dm.ShutterButton;

import h5.AdManager;
import h5.CameraController;
import h5.MathUtils;
import h5.Action;

import i5.BaseActivity;
import i5.WheelChangeListener;
import i5.HeightShutterCallback;
import i5.DistanceShutterCallback;
import i5.AdCallback;

import k5.ImageUtils;

import l5.ActivityContract;
import l5.ComparisonDialog;
import l5.InfoDialog;
import l5.PermissionResultListener;
import l5.PhotoDialog;
import l5.ProgressDialog;

import m5.MeasureMode;

import java.util.ArrayList;

public class DmActivity extends BaseActivity implements View.OnClickListener, SensorEventListener, ActivityContract, PermissionResultListener {
    public SensorManager sensorManager = null;
    public MeasureMode measureMode = MeasureMode.DISTANCE;
    public static final int DEFAULT_INDEX = 0;

    public ShutterButton distanceShutter;
    public ShutterButton heightShutter;
    public TextView instructionText;
    public TextView aimText;
    public HorizontalWheelView wheelView;
    /**
     * Formatted distance as last shown on screen, in the current unit; it is passed to the photo
     * and comparison dialogs, so it must be updated before a capture.
     */
    public String distanceText = "0.1";
    public String heightValueText = "0.1";
    public Bitmap firstBitmap;
    public Bitmap secondBitmap;
    /**
     * 1 while the floor/distance photo is expected, 2 for the height photo; showDistanceMode and
     * showHeightMode set it, and photoCallback reads it to decide where the picture goes.
     */
    public int captureStep = 1;
    /**
     * Raw (unsmoothed) distance in meters from the latest valid DISTANCE reading; HEIGHT mode
     * reuses it as the horizontal leg of its triangle.
     */
    public double lastDistance = 0.0;
    /**
     * Tilt in degrees at the last DISTANCE reading; in HEIGHT mode the shutter is enabled only
     * while the current tilt is below this value.
     */
    public double lastTilt = 0.0;

    public CircleDrawing circleDrawing = null;
    public TextView distanceTextView = null;
    public TextView heightTextView = null;
    public TextView wheelValueText = null;
    public CameraController cameraController;
    public FrameLayout warningLayout = null;
    // Shows the first photo while the height is measured
    public ImageView tempImage = null;

    /**
     * Camera height above the floor in meters; updateWheelValue overwrites it from the wheel, e.g.
     * 170 cm gives 1.7.
     */
    public double cameraHeight = 1.7;
    /**
     * Set true when a shutter is pressed and cleared in photoCallback; while true,
     * showDistanceMode, showHeightMode and resetDistanceMode do nothing.
     */
    public boolean capturing = false;
    public ProgressDialog saveDialog = null;
    /**
     * Set before asking for storage permission so that the pause and resume caused by the
     * permission prompt neither stops nor restarts the camera; onResume clears it.
     */
    public boolean pendingScreenSave = false;

    // Callback for screen save
    public final Camera.PictureCallback savePictureCallback = (byte[] data, Camera camera) -> {
        // The full-size JPEG is shown in camera_image under the overlays, so that the later view
        // capture includes the photo as well as the measurement text.
        try {
            ImageView cameraImage = findViewById(R.id.camera_image);
            cameraImage.setVisibility(View.VISIBLE);
            BitmapFactory.Options option = new BitmapFactory.Options();

            Bitmap capturedImage = BitmapFactory.decodeByteArray(data, 0, data.length, option);

            if (capturedImage != null) {
                int height = getWindow().getDecorView().getHeight();
                int width = getWindow().getDecorView().getWidth();
                // Scales the picture to the decor view's size so that it fills the screen behind
                // the overlay.
                capturedImage = MathUtils.scaleBitmap(capturedImage, height, width);
                cameraImage.setImageBitmap(capturedImage);

                // Take screen capture after image is displayed
                getWindow().getDecorView().post(() -> {
                    ImageUtils imageUtils = ImageUtils.getInstance();
                    try {
                        Bitmap bitmap = imageUtils.captureView(getWindow().getDecorView().getRootView());
                        String fileName = "distance_" + ImageUtils.currentTimestamp() + ".jpg";
                        ImageUtils.saveBitmap(DmActivity.this, bitmap, fileName);
                        // The progress dialog created in capturePhoto is closed here with either
                        // the file name or a failure.
                        saveDialog.onSaved(fileName);
                    } catch (Exception exception) {
                        saveDialog.onSaveFailed();
                        Toast.makeText(getApplicationContext(), "error occured! couldn't save image", Toast.LENGTH_SHORT).show();
                        Log.d("dmlog", "error: " + exception.getMessage());
                        exception.printStackTrace();
                    }
                });
            }
        } catch (Exception exception) {
            Toast.makeText(getApplicationContext(), "error occured!", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_dm;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize views
        circleDrawing = findViewById(R.id.circle_drawing);
        distanceTextView = findViewById(R.id.txtUzaklik);
        heightTextView = findViewById(R.id.txtHeight);
        distanceShutter = findViewById(R.id.shutterButton1);
        heightShutter = findViewById(R.id.shutterButton2);
        instructionText = findViewById(R.id.textView1);
        tempImage = findViewById(R.id.tempImage);
        wheelValueText = findViewById(R.id.textView6);

        // Initialize wheel view
        wheelView = findViewById(R.id.horizontalWheelView);
        wheelView.setListener(new WheelChangeListener(DmActivity.this));

        // Initialize warning layout and text
        warningLayout = findViewById(R.id.warningLayout);
        aimText = findViewById(R.id.textViewWarning);

        // Set listeners
        distanceShutter.setOnClickListener(this);
        heightShutter.setOnClickListener(this);
        findViewById(R.id.downloadImageDm).setOnClickListener(this);
        findViewById(R.id.focusDm).setOnClickListener(this);

        // Initialize camera controller
        if (CameraController.instance == null) {
            CameraController.instance = new CameraController();
        }
        cameraController = CameraController.instance;

        // Initialize sensor manager
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
    }

    // Photo capture callback
    public final Camera.PictureCallback photoCallback = (byte[] data, Camera camera) -> {
        // Cleared first so that mode switching works again even if decoding below fails.
        capturing = false;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4, and a sample size of 2 halves each
            // dimension, so a 4000×3000 frame decodes to 2000×1500 at about an eighth of the full
            // ARGB memory.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = 2;
            final Bitmap capturedImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            if (capturedImage == null) {
                Toast.makeText(getApplicationContext(), "error occured! couldn't take photo", Toast.LENGTH_SHORT).show();
            } else {
                Bitmap resizedImage = MathUtils.prepareBitmap(capturedImage);

                // Save first image
                if (captureStep == 1) {
                    firstBitmap = resizedImage;
                    tempImage.setImageBitmap(firstBitmap);

                    FrameLayout tempLayout = findViewById(R.id.cameraTempFrame);
                    tempLayout.setVisibility(View.VISIBLE);
                } else {
                    tempImage.setImageBitmap(null);

                    FrameLayout tempLayout = findViewById(R.id.cameraTempFrame);
                    tempLayout.setVisibility(View.INVISIBLE);

                    secondBitmap = resizedImage;
                }

                // Show comparison for second image, photo preview for first
                if (captureStep == 1) {
                    // The first photo is previewed with its distance; the second opens a
                    // comparison of both photos with distance and height.
                    PhotoDialog dialog = new PhotoDialog(DmActivity.this, firstBitmap, distanceText);
                    dialog.showDialog(getSupportFragmentManager(), "");
                } else {
                    ComparisonDialog dialog = new ComparisonDialog(DmActivity.this, firstBitmap, secondBitmap, distanceText, heightValueText);
                    dialog.showDialog(getSupportFragmentManager(), "");
                }
            }
        } catch (Exception exception) {
            Toast.makeText(getApplicationContext(), "error occured!", Toast.LENGTH_SHORT).show();
            exception.printStackTrace();
        }
    };

    @Override
    public void showDistanceMode() {
        // Returns to the first step: captureStep becomes 1, the height grid is hidden and the
        // preview restarts, either directly or through AdCallback when an ad is ready.
        if (!capturing) {
            captureStep = 1;
            measureMode = MeasureMode.DISTANCE;

            findViewById(R.id.gridHeight).setVisibility(View.INVISIBLE);

            distanceShutter.setEnabled(true);
            distanceShutter.setBackgroundResource(R.drawable.shutter1);

            instructionText.setText(R.string.aciklama_alt);
            aimText.setText(R.string.aim_floor);

            if (AdManager.isAdReady()) {
                AdManager.showAd(DmActivity.this, new AdCallback(DmActivity.this));
            } else {
                Log.d("dmlog", "start preview");
                cameraController.startPreview();
            }
        }
    }

    @Override
    public void retakePhoto() {
        if (AdManager.isAdReady()) {
            AdManager.showAd(DmActivity.this, new Action() {
                @Override
                public void run() {
                    ImageView camImage = findViewById(R.id.camera_image);
                    camImage.setVisibility(View.GONE);
                    cameraController.startPreview();
                }

                @Override
                public Object call() {
                    run();
                    return null;
                }
            });
        } else {
            ImageView camImage = findViewById(R.id.camera_image);
            camImage.setVisibility(View.GONE);
            cameraController.startPreview();
        }
    }

    @Override
    public void enableHeightMode() {
        // Until this runs, HEIGHT readings are not computed and clicks on the second shutter are
        // ignored by onClick.
        measureMode = MeasureMode.HEIGHT;

        heightShutter.setEnabled(true);
        heightShutter.setBackgroundResource(R.drawable.shutter1);
    }

    @Override
    public void showHeightMode() {
        // Moves to step 2: the mode is set to NONE so the sensor loop computes nothing while the
        // info dialog is up, and the height grid and top-aim texts are shown.
        if (!capturing) {
            // Show height mode info
            InfoDialog infoDialog = new InfoDialog(this);
            infoDialog.showDialog(getSupportFragmentManager(), "");

            measureMode = MeasureMode.NONE;
            cameraController.startPreview();

            findViewById(R.id.gridHeight).setVisibility(View.VISIBLE);

            captureStep = 2;

            instructionText.setText(R.string.aciklama_top);
            aimText.setText(R.string.aim_top);
        }
    }

    @Override
    public void resetDistanceMode() {
        if (!capturing) {
            // Unlike showDistanceMode, this keeps captureStep and does not go through the ad
            // check.
            measureMode = MeasureMode.DISTANCE;

            cameraController.startPreview();

            distanceShutter.setEnabled(true);
            distanceShutter.setBackgroundResource(R.drawable.shutter1);

            instructionText.setText(R.string.aciklama_alt);
            aimText.setText(R.string.aim_floor);

            // Requests garbage collection, for example to reclaim bitmaps the earlier steps no
            // longer reference.
            System.gc();
        }
    }

    public void hideArrow() {
        Log.d("dmlog", "hidearrow");
        findViewById(R.id.arrowline).setVisibility(View.INVISIBLE);
        findViewById(R.id.arrowText).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The distance shutter counts as an action, hides the hint arrow and marks a capture
            // in progress before its animation callback runs.
            case R.id.shutterButton1:
                AdManager.actionCount++;

                hideArrow();

                capturing = true;
                distanceShutter.startAnimation(DmActivity.this, new DistanceShutterCallback(DmActivity.this));
                break;

            case R.id.shutterButton2:

                // The height shutter responds only after enableHeightMode has set HEIGHT; in NONE
                // or DISTANCE mode the click does nothing.
                if (measureMode == MeasureMode.HEIGHT) {
                    AdManager.actionCount++;
                    capturing = true;

                    heightShutter.startAnimation(DmActivity.this, new HeightShutterCallback(DmActivity.this));
                }

                break;

            case R.id.downloadImageDm:
                // Storage permission is only needed below Android 10
                boolean useRegularSave = Build.VERSION.SDK_INT < 29;

                if (useRegularSave) {
                    // Request storage permission on older Android versions
                    if (!hasStoragePermission()) {
                        pendingScreenSave = true;
                        // The "screen" tag is what onRequestPermissionsResult compares
                        // requestedAction with to resume the save.
                        requestPermission("screen", 0);
                    } else {
                        capturePhoto();
                    }
                } else {
                    capturePhoto();
                }

                break;

            case R.id.focusDm:
                // Focuses on the screen center; the arguments are passed as height/2 first and
                // then width/2.
                cameraController.focus(getWindow().getDecorView().getHeight() / 2, getWindow().getDecorView().getWidth() / 2);
                break;
        }
    }

    public void capturePhoto() {
        // The dialog is shown before the shot, and savePictureCallback later reports success or
        // failure to it.
        AdManager.actionCount++;

        // Show the save dialog, then take a picture for the screen capture
        saveDialog = new ProgressDialog(this);
        saveDialog.showDialog(getSupportFragmentManager(), "");

        Camera camera = cameraController.camera;
        if (camera != null) {
            try {
                camera.takePicture(null, null, savePictureCallback);
                // Returning here leaves closing the dialog to savePictureCallback; the lines below
                // run only when there is no camera or takePicture threw.
                return;
            } catch (Exception exception) {
            }
        }
        // No open camera, or it refused the shot: no picture will come to close the dialog.
        saveDialog.onSaveFailed();
        Toast.makeText(getApplicationContext(), "error occured!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 101:
            case 102:
            case 103:
                // Request codes 101–103 share one handler; an empty result array, which a
                // cancelled request can produce, counts as denied.
                boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                // Handle screen save permission
                if(requestedAction.equals("screen")){
                    if (permissionGranted) {
                        capturePhoto();
                    } else {
                        Toast.makeText(getApplicationContext(), "storage permission is required", Toast.LENGTH_LONG).show();
                    }
                }

                break;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Locks on the activity so that one event's sample lists and derived state are updated
        // before the next event's.
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float xValue = event.values[0];
                float yValue = event.values[1];
                float zValue = event.values[2];

                // Each axis keeps a sliding window of at most sensorSamples (5) readings: the
                // newest is appended and the oldest dropped, then the window is averaged.
                xSamples.add(xValue);
                if (xSamples.size() > sensorSamples) {
                    xSamples.remove(0);
                }
                float avgX = averageFloat(xSamples);

                ySamples.add(yValue);
                if (ySamples.size() > sensorSamples) {
                    ySamples.remove(0);
                }
                float avgY = averageFloat(ySamples);

                zSamples.add(zValue);
                if (zSamples.size() > sensorSamples) {
                    zSamples.remove(0);
                }
                float avgZ = averageFloat(zSamples);

                // Dividing by 10 treats 10 m/s² as gravity, so each angle is the asin of that
                // axis's share of gravity: avgZ 5 gives asin(0.5) = 30°. An average above 10 in
                // magnitude makes asin return NaN.
                final float gravityValue = 10;
                final double rollAngle = Math.toDegrees(Math.asin(avgX / gravityValue));
                final double pitchAngle = Math.toDegrees(Math.asin(avgY / gravityValue));
                final double tiltAngle = Math.toDegrees(Math.asin(avgZ / gravityValue));

                // Update mode in circle
                circleDrawing.setMode(measureMode);

                // Calculate distance (if phone is tilted more than 5 degrees)
                if (measureMode == MeasureMode.DISTANCE) {
                    // The complement of the tilt is the angle between the straight-down line and
                    // the line of sight to the floor point.
                    double radians = Math.toRadians(90 - tiltAngle);

                    // Disable measurement under 5 degrees
                    if (tiltAngle <= 5) {
                        warningLayout.setVisibility(View.VISIBLE);

                        distanceShutter.setEnabled(false);
                    } else {
                        warningLayout.setVisibility(View.INVISIBLE);

                        distanceShutter.setEnabled(true);

                        // Calculate distance using trigonometry
                        double currentDistance = Math.tan(radians) * cameraHeight;
                        if (!Double.isNaN(currentDistance)) {
                            lastDistance = currentDistance;

                            updateDistance(lastDistance);
                            circleDrawing.updateSensors(rollAngle, pitchAngle, tiltAngle, avgZ);
                        }
                    }

                    lastTilt = tiltAngle;
                }

                // Calculate height from the last measured distance
                if (measureMode == MeasureMode.HEIGHT) {
                    double measuredHeight = 0.0;

                    // Positive tilt means aiming below the horizon, so the target point lies lower
                    // than the camera: lastDistance 3 m and tilt 20° give an offset of 3 × 0.364 ≈
                    // 1.09, so the height is 1.7 − 1.09 ≈ 0.61 m.
                    if (tiltAngle > 0) {
                        double radianValue = Math.toRadians(tiltAngle);
                        double tanValue = Math.tan(radianValue);
                        if (Double.isNaN(tanValue)) {
                            return;
                        }

                        double heightOffset = lastDistance * tanValue;
                        measuredHeight = cameraHeight - heightOffset;
                    } else if (tiltAngle <= 0) {
                        double radianValue = Math.toRadians(-tiltAngle);
                        double tanValue = Math.tan(radianValue);
                        if (Double.isNaN(tanValue)) {
                            return;
                        }

                        double heightOffset = lastDistance * tanValue;
                        measuredHeight = cameraHeight + heightOffset;
                    }

                    // The shutter stays off unless the phone is aimed higher than when the
                    // distance was measured, that is, at a point above the measured floor spot.
                    if (tiltAngle >= lastTilt) {
                        warningLayout.setVisibility(View.VISIBLE);

                        heightShutter.setEnabled(false);
                    } else {
                        warningLayout.setVisibility(View.INVISIBLE);

                        heightShutter.setEnabled(true);

                        updateHeight(measuredHeight);
                        circleDrawing.updateSensors(rollAngle, pitchAngle, tiltAngle, avgZ);
                    }
                }
            } else if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                float azimuthValue = event.values[0];
                circleDrawing.setCompass(azimuthValue);
            }
        }
    }

    // Recent accelerometer samples, averaged to prevent flickering
    public final ArrayList<Float> xSamples = new ArrayList<>();
    public final ArrayList<Float> ySamples = new ArrayList<>();
    public final ArrayList<Float> zSamples = new ArrayList<>();

    /**
     * Window size for each accelerometer axis; a larger value gives a smoother but slower
     * response.
     */
    private final static int sensorSamples = 5;

    // Calculate average of float values
    public static float averageFloat(ArrayList<Float> values) {
        // An empty list gives 0 instead of dividing by zero.
        if (values.size() == 0) {
            return 0;
        }
        float total = 0;
        for (int i = 0; i < values.size(); i++) {
            total += values.get(i);
        }
        float result = total / values.size();

        return result;
    }

    // Recent height values (averaging)
    public final ArrayList<Double> heightSamples = new ArrayList<>();

    // Last shown height
    public double lastHeight = 0.0;

    public void updateHeight(double measuredHeight) {
        // Zero or negative heights (including the 0 left by a NaN tilt) are skipped, so neither
        // the window nor the text changes.
        if (measuredHeight > 0.0) {
            heightSamples.add(measuredHeight);
            if (heightSamples.size() > 8) {
                heightSamples.remove(0);
            }
            double currentHeight = averageDouble(heightSamples);

            // Shake prevention
            if (Math.abs(lastHeight - currentHeight) < 0.1) {
                currentHeight = lastHeight;
            }
            lastHeight = currentHeight;

            // Convert to meters or feet
            double displayValue = lastHeight;
            String format = "meter";
            // Any unit other than "meter" is shown in feet using 3.28 per meter, e.g. 2 m becomes
            // 6.56.
            if (!MathUtils.unit.equals(format)) {
                displayValue = displayValue * 3.28;
            }

            heightValueText = MathUtils.formatValue(displayValue);
            heightTextView.setText(heightValueText);
        }
    }

    // Recent distance values (averaging)
    public final ArrayList<Double> distanceSamples = new ArrayList<>();

    // Last shown distance
    public double smoothedDistance = 0.0;

    public void updateDistance(double rawDistance) {
        // Same smoothing as updateHeight: a window of 8 raw values, averaged, with changes under
        // 0.1 m held back; unlike height, every value is accepted, and the caller has already
        // dropped NaN.
        distanceSamples.add(rawDistance);
        if (distanceSamples.size() > 8) {
            distanceSamples.remove(0);
        }
        double average = averageDouble(distanceSamples);

        // Shake prevention
        if (Math.abs(smoothedDistance - average) < 0.1) {
            average = smoothedDistance;
        }
        smoothedDistance = average;
        // Convert to meters or feet
        double displayValue = smoothedDistance;
        String format = "meter";
        if (!MathUtils.unit.equals(format)) {
            displayValue = displayValue * 3.28;
        }

        distanceText = MathUtils.formatValue(displayValue);
        distanceTextView.setText(distanceText);
    }

    // Calculate average of double values
    public static double averageDouble(ArrayList<Double> values) {
        // An empty list gives 0.0 instead of dividing by zero.
        if (values.size() == 0) {
            return 0.0;
        }
        double total = 0.0;
        for (int i = 0; i < values.size(); i++) {
            total += values.get(i);
        }
        double result = total / values.size();

        return result;
    }

    public void updateWheelValue() {
        // The wheel angle is truncated to whole degrees and shifted by 360 before being mapped
        // with the bounds 0–720 and 0–340 into whole centimeters.
        int currentAngle = (int) wheelView.getDegreesAngle();

        // Convert current value to range
        int heightCm = (int) MathUtils.mapRange(currentAngle + 360, 0, 720, 0, 340);

        boolean metric = MathUtils.unit.equals("meter");
        if (metric) {
            wheelValueText.setText(heightCm + " cm");
        } else {
            // The centimeters are converted to feet at 0.0328 per cm, e.g. 170 cm gives about 5.58
            // ft; cameraHeight itself stays in meters.
            String text = MathUtils.formatDecimal(heightCm * 0.0328);
            wheelValueText.setText(text + " ft");
        }

        cameraHeight = (double) heightCm / 100;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onPause() {

        // While a permission prompt for the screen save is pending, the camera is left running
        // through the pause it causes.
        if (!pendingScreenSave) cameraController.stopCamera(DmActivity.this);

        sensorManager.unregisterListener(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // While an ad is showing, resume skips starting the camera, registering sensors and
        // refreshing the units.
        if (!AdManager.isShowingAd) {
            if (!pendingScreenSave) cameraController.startCamera(DmActivity.this);

            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);

            Sensor compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            if (compassSensor != null) {
                // The compass sensor is optional; without one, only the accelerometer drives the
                // display.
                sensorManager.registerListener(this, compassSensor, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
            }

            // Cleared only after the camera start was skipped, so later pauses and resumes behave
            // normally again.
            pendingScreenSave = false;

            // Reads the wheel again so that cameraHeight and the unit text match the current unit
            // setting.
            updateWheelValue();

            // Change unit type

            TextView unitDistance = findViewById(R.id.txtUzaklikUnit);
            TextView unitHeight = findViewById(R.id.txtHeightUnit);

            boolean metric = MathUtils.unit.equals("meter");
            String unit = metric ? "m" : "ft";

            unitDistance.setText(unit);
            unitHeight.setText(unit);
        }
    }
}
