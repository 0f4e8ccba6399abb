/*
 * Turns device pitch into a ground distance and then a target height, using a camera height set on
 * the horizontal wheel. onResume registers sensorManagerHelper for the rotation vector sensor and
 * onPause unregisters it, and onOrientationChanged receives pitch and roll. In DISTANCE mode it
 * derives the horizontal offset and slant distance. In HEIGHT mode it combines the stored offset
 * with the current pitch. Because offset and pitchValue are written only in DISTANCE mode and read
 * in HEIGHT mode, a distance reading has to come first. Shutter taps hand sensorListener to the
 * camera fragment and start the shutter animation.
 */
package com.meltedor.distancemeter.measure.activity;

import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.d_2;
import com.github.shchurov.horizontalwheelview.HorizontalWheelView;
import com.google.android.material.navigation.NavigationView;
import com.meltedor.distancemeter.R;
import com.meltedor.distancemeter.measure.CircleDrawingNew;
import com.meltedor.distancemeter.measure.ShutterButton;

import permission.PermissionCallback;

import mode.MeasureMode;

import java.util.ArrayList;

import sensor.OrientationListener;
import sensor.SensorManagerHelper;

import base.BaseActivity;
import base.SensorListener;
import base.ShutterAnimationListener;
import base.WheelListener;

import dialogs.PermissionHandler;

import camera.CameraFragment;

import state.AdState;

public class DmActivity extends BaseActivity
        implements View.OnClickListener, OrientationListener {

    /**
     * Consulted only when a permission result with request code 101 arrives. It must then be a
     * PermissionHandler, and a null value means the result is ignored.
     */
    public PermissionCallback permissionCallback;

    public SensorManagerHelper sensorManagerHelper;
    public HorizontalWheelView horizontalWheel;
    /**
     * Starts in DISTANCE mode. onOrientationChanged branches on it, and the second shutter reacts
     * only in HEIGHT mode.
     */
    public MeasureMode measureMode = MeasureMode.DISTANCE;

    /**
     * Hold the last smoothed distance and height as formatted text; each is rewritten only when
     * its branch of onOrientationChanged accepts a new value.
     */
    public String uzaklik = "0.1";
    public String yukseklik = "0.1";
    public int step = 1;
    public Bitmap bmpFirstImage;
    public ShutterButton shutterButton1;
    public ShutterButton shutterButton2;
    public Bitmap bmpSecondImage;
    public TextView aimText;
    public TextView textView_info;

    /**
     * Last pitch seen in DISTANCE mode, recorded even while the tilt warning is shown; HEIGHT mode
     * accepts only pitches strictly above it.
     */
    public double pitchValue = 0;
    /**
     * Horizontal ground distance and line-of-sight length from the distance step; both keep their
     * old values while pitch is above -10.
     */
    public double offset = 0;
    public double slantDistance = 0;

    public CircleDrawingNew circleDrawing = null;
    public TextView txtUzaklik = null;
    public TextView txtHeight = null;
    public TextView wheelValueText = null;

    public FrameLayout warningLayout = null;
    public ImageView tempImage = null;
    /**
     * Camera height in metres, 1.7 until updateDistanceFromWheel replaces it; every distance and
     * height result scales with it.
     */
    public double height = 1.7;
    public boolean isCaptured = false;
    public final SensorListener sensorListener = new SensorListener(this, 0);

    /**
     * Sliding windows of at most 8 recent results, each paired with the last displayed value that
     * damps small jumps.
     */
    public final ArrayList<Double> heightBuffer = new ArrayList<>();
    public double lastHeight = 0;
    /**
     * An empty list gives 0 instead of dividing by zero. Example: [2.0, 3.0, 4.0] sums to 9.0 and
     * returns 3.0.
     */
    public static double average(ArrayList<Double> list) {
        if (list.isEmpty()) return 0;
        double sum = 0;
        for (int i = 0; i < list.size(); i++) sum += list.get(i);
        return sum / list.size();
    }
    public final ArrayList<Double> distanceBuffer = new ArrayList<>();
    public double lastDistance = 0;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        layoutRes = R.layout.fragment_dm;
        super.onCreate(savedInstanceState);
        // onClick later hands this fragment the sensor listener, so it must exist before any
        // shutter tap.
        cameraFragment = new CameraFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.camera_preview, cameraFragment);
        transaction.commit();

        sensorManagerHelper = new SensorManagerHelper(this);
        super.setupNavigation();

        shutterButton1 = (ShutterButton) findViewById(R.id.shutterButton1);
        shutterButton2 = (ShutterButton) findViewById(R.id.shutterButton2);
        circleDrawing = (CircleDrawingNew) findViewById(R.id.circle_drawing_new);
        txtUzaklik = (TextView) findViewById(R.id.txtUzaklik);
        txtHeight = (TextView) findViewById(R.id.txtHeight);
        textView_info = (TextView) findViewById(R.id.textView1);
        tempImage = (ImageView) findViewById(R.id.tempImage);
        wheelValueText = (TextView) findViewById(R.id.textView6);
        horizontalWheel = (HorizontalWheelView) findViewById(R.id.horizontalWheelView);
        horizontalWheel.setListener(new WheelListener(this, 0));
        warningLayout = (FrameLayout) findViewById(R.id.warningLayout);
        aimText = (TextView) findViewById(R.id.textViewWarning);

        shutterButton1.setOnClickListener(this);
        shutterButton2.setOnClickListener(this);

        ((NavigationView) NavigationHolder.navigationView).getMenu().getItem(0).setChecked(true);
    }


    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.shutterButton1) {

            if(shutterButton1!=null)
            {
                // Disabled at once so a second tap can't start another capture;
                // onOrientationChanged turns it back on with the next DISTANCE reading whose pitch
                // is -10 or lower.
                shutterButton1.setEnabled(false);
                AdState.adCount++;

                findViewById(R.id.arrowline).setVisibility(View.INVISIBLE);
                findViewById(R.id.arrowText).setVisibility(View.INVISIBLE);

                isCaptured = true;
                cameraFragment.setSensorListener(sensorListener);
                shutterButton1.startAnimation(this, new ShutterAnimationListener(this, 0));
            }

        } else if (view.getId() == R.id.shutterButton2) {

            // In DISTANCE mode a tap on the second shutter does nothing.
            if (measureMode == MeasureMode.HEIGHT) {

                if(shutterButton2!=null)
                {
                    // onOrientationChanged re-enables it once a HEIGHT reading passes its pitch
                    // and tangent checks.
                    shutterButton2.setEnabled(false);
                    AdState.adCount++;

                    isCaptured = true;
                    cameraFragment.setSensorListener(sensorListener);
                    shutterButton2.startAnimation(this, new ShutterAnimationListener(this, 1));
                }



            }

        }

    }


    /**
     * Pitch and roll arrive in degrees, as the Math.toRadians calls show; each reading updates the
     * warning, shutter state, readout and overlay for the current mode.
     */
    @Override
    public final void onOrientationChanged(float pitch, float roll) {

        // Şimdiki mod burada.
        circleDrawing.setMode(measureMode);

        if (measureMode == MeasureMode.DISTANCE) {

            // A pitch above -10 means the device is not tilted down far enough, so the warning
            // shows and offset and slantDistance are left unchanged.
            if (pitch > -10) {

                warningLayout.setVisibility(View.VISIBLE);
                shutterButton1.setEnabled(false);

            } else {

                warningLayout.setVisibility(View.INVISIBLE);
                shutterButton1.setEnabled(true);

                // Example: height 1.7 and pitch -45 give an angle of 45°, so offset = 1.7 * tan
                // 45° = 1.7 and slantDistance = 1.7 / cos 45° ≈ 2.40. At pitch -90 the offset is 0
                // and slantDistance equals height.
                offset = height * Math.tan(Math.toRadians(pitch + 90));
                slantDistance = height / Math.cos(Math.toRadians((pitch +90)));
                if (!Double.isNaN(slantDistance)) {
                    // Moving average over the last 8 samples; changes below 0.1 are ignored.
                    distanceBuffer.add(slantDistance);
                    if (distanceBuffer.size() > 8) distanceBuffer.remove(0);
                    double smooth = average(distanceBuffer);
                    // Example: lastDistance 2.40 and a new mean of 2.45 differ by 0.05, so 2.40
                    // stays on screen; a mean of 2.55 would replace it.
                    if (Math.abs(lastDistance - smooth) < 0.1) smooth = lastDistance;
                    lastDistance = smooth;
                    uzaklik = d_2.p(smooth);
                    txtUzaklik.setText(uzaklik);
                    if (circleDrawing.mode != MeasureMode.NONE) {
                        circleDrawing.pitch = pitch;
                        circleDrawing.roll = roll;
                        circleDrawing.invalidate();
                    }
                }

            }

            // Stored outside the if/else, so even a pitch that triggered the warning becomes the
            // HEIGHT threshold.
            this.pitchValue = pitch;

        }

        if (measureMode == MeasureMode.HEIGHT) {

            // The target must be aimed above the pitch recorded during the distance step; at or
            // below it the warning shows and the second shutter is disabled.
            if (pitch <= pitchValue) {

                warningLayout.setVisibility(View.VISIBLE);
                shutterButton2.setEnabled(false);

            } else {

                double targetHeight;
                // Below the horizon the drop to the sight point is offset / tan(90 + pitch).
                // Example: height 1.7, offset 1.7, pitch -20 gives tan 70° ≈ 2.747, a drop of
                // about 0.62, so targetHeight ≈ 1.08.
                if (pitch < 0) {

                    double tn = Math.tan(Math.toRadians((90 + pitch)));
                    // Returning here skips the warning, shutter and readout updates for this
                    // reading.
                    if (Double.isNaN(tn)) return;
                    targetHeight = this.height - (offset / tn);

                } else {

                    // At or above the horizon the rise is offset * tan(pitch). Example: height
                    // 1.7, offset 1.7, pitch 30 gives 1.7 * 0.577 ≈ 0.98, so targetHeight ≈ 2.68.
                    double tn = Math.tan(Math.toRadians(pitch));
                    if (Double.isNaN(tn)) return;
                    targetHeight = this.height + (offset * tn);

                }

                warningLayout.setVisibility(View.INVISIBLE);
                shutterButton2.setEnabled(true);

                // Zero or negative heights stay out of the buffer and leave the text unchanged,
                // but the overlay below is still redrawn.
                if (targetHeight > 0) {
                    heightBuffer.add(targetHeight);
                    if (heightBuffer.size() > 8) heightBuffer.remove(0);
                    double smooth = average(heightBuffer);
                    if (Math.abs(lastHeight - smooth) < 0.1) smooth = lastHeight;
                    lastHeight = smooth;
                    yukseklik = d_2.p(smooth);
                    txtHeight.setText(yukseklik);
                }
                if (circleDrawing.mode != MeasureMode.NONE) {
                    circleDrawing.pitch = pitch;
                    circleDrawing.roll = roll;
                    circleDrawing.invalidate();
                }

            }

        }

    }

    // Sensör yoksa bu fonksiyon çalışır.
    public final void showSensorUnavailable() {

        // Reached from onResume when there is no rotation vector sensor; the activity finishes
        // right after the toast.
        Toast.makeText(this,
                "Rotation vector sensor not available; will not provide orientation data!",
                Toast.LENGTH_LONG).show();
        finish();

    }

    @Override
    public final void onResume() {

        super.onResume();

        SensorManagerHelper sensorHelper = sensorManagerHelper;

        // activeActivity guards against registering twice, and onPause resets it to null so the
        // next resume registers again.
        if (sensorHelper.activeActivity != this) {

            sensorHelper.activeActivity = this;
            Sensor rv = sensorHelper.rotationSensor;

            if (rv == null) {
                showSensorUnavailable();
            } else {
                SensorManager sensorManager = sensorHelper.sensorManager;
                // 16000 is the sampling period in microseconds, about 16 ms between readings.
                sensorManager.registerListener(sensorHelper, rv, 16000);
            }

        }

        updateDistanceFromWheel();

    }


    @Override
    public final void onPause() {
        SensorManagerHelper sensorHelper = sensorManagerHelper;
        sensorHelper.sensorManager.unregisterListener(sensorHelper);
        sensorHelper.activeActivity = null;
        super.onPause();
    }


    /**
     * Derives the camera height from the wheel. The angle is shifted by 360 and cut to an int
     * before d_2.i, and the result is cut to whole centimetres. Example: heightcm 170 sets height
     * to 1.7.
     */
    public final void updateDistanceFromWheel() {

        double degrees = horizontalWheel.getDegreesAngle();
        int heightcm = (int) d_2.i((int) degrees + 360, 0.0, 720.0, 0.0, 340.0);
        height = heightcm / 100.0;
        this.wheelValueText.setText(d_2.p(heightcm / 100.0f));

    }


    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 101 is forwarded to the callback.
        if (requestCode == 101) {

            PermissionCallback callback = permissionCallback;
            if (callback != null) {
                ((PermissionHandler) callback).onPermissionGranted();
            }

        }

    }

}
