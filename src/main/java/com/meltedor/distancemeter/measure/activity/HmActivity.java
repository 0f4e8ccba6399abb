/*
 * Camera-preview screen whose GraphicOverlay draws a MeasureSensorHelper scaled by a ratio read
 * from the horizontal wheel. updateHeight turns the wheel angle into heightRatio and its label,
 * sets the helper's scale and redraws the overlay. It runs on every resume, and touches on the
 * overlay go to touchListener.
 */
package com.meltedor.distancemeter.measure.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.d_2;
import com.github.shchurov.horizontalwheelview.HorizontalWheelView;
import com.google.android.material.navigation.NavigationView;
import com.meltedor.distancemeter.R;
import com.meltedor.distancemeter.measure.graphic.GraphicOverlay;

import overlay.MeasureSensorHelper;

import listeners.ConsentFailureListener;

import base.BaseActivity;
import base.WheelListener;

import camera.CameraFragment;

public class HmActivity extends BaseActivity {

    public HorizontalWheelView horizontalWheel;
    public GraphicOverlay graphicOverlay;
    public MeasureSensorHelper heightSensorHelper;
    public TextView heightText = null;
    /**
     * 1.0 until updateHeight first runs in onResume.
     */
    public double heightRatio = 1.0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        layoutRes = R.layout.fragment_hm;
        super.onCreate(savedInstanceState);

        cameraFragment = new CameraFragment();
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.camera_preview, cameraFragment);
        transaction.commit();

        super.setupNavigation();

        graphicOverlay = (GraphicOverlay)findViewById(R.id.graphic_overlay);
        graphicOverlay.setTouchListener(touchListener);
        // Added to the overlay as a drawable, so setScale in updateHeight changes what the overlay
        // draws on its next invalidate.
        heightSensorHelper=new MeasureSensorHelper(graphicOverlay, 0);
        graphicOverlay.addDrawable(heightSensorHelper);
        heightText = (TextView) findViewById(R.id.textView6);
        horizontalWheel = (HorizontalWheelView) findViewById(R.id.horizontalWheelView);
        horizontalWheel.setListener(new WheelListener(this, 1));
        ((NavigationView) NavigationHolder.navigationView).getMenu().getItem(1).setChecked(true);

    }

    /**
     * Initialised with the object, before onCreate runs, so it is ready when setTouchListener is
     * called there.
     */
    public final ConsentFailureListener touchListener = new ConsentFailureListener(this, 18);


    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    public final void updateHeight() {

        double degrees = horizontalWheel.getDegreesAngle();

        // Negative angles are passed with bounds -360..0 and 0..100, cut to a whole number and
        // divided by 100 for the ratio and the text. Zero and positive angles use bounds 0..360 and
        // 1..10, and that result is the ratio.
        if (degrees < 0) {
            // The int cast drops the fraction before dividing by 100, so ratios in this branch
            // step by 0.01.
            double value = (int) d_2.i(degrees, -360.0, 0.0, 0.0, 100.0);
            heightRatio = value / 100.0;
            heightText.setText(d_2.p(value / 100.0));
        } else {
            // No rounding here, so ratios from zero and positive angles keep their full fraction.
            double value = d_2.i(degrees, 0.0, 360.0, 1.0, 10.0);
            heightRatio = value;
            heightText.setText(d_2.p(value));
        }

        // The scale is set before invalidate so the redraw uses the new ratio.
        heightSensorHelper.setScale(heightRatio);
        graphicOverlay.invalidate();

    }

    @Override
    public final void onResume() {
        super.onResume();

        updateHeight();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

}
