/*
 * Draws a tilted, zoomed and rotated measuring ring from smoothed sensor readings. updateSensors
 * and setCompass each keep a short sliding window and store its mean in the fields that onDraw
 * reads. The mode chosen by setMode shapes everything: NONE makes updateSensors and onDraw return
 * at once, while DISTANCE and HEIGHT use different camera tilts, zoom inputs and ring sizes.
 */
package com.meltedor.distancemeter;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import h5.MathUtils;

import java.util.ArrayList;

public class CircleDrawing extends View {

    public float distance, pitch, roll;
    public float compassAngle = 0f;
    public static float density = 3f;   // replaced by the display's scaled density in the constructor
    public Paint ringPaint, arcPaint, dashPaint, centerPaint;
    public m5.MeasureMode mode = m5.MeasureMode.NONE;
    public final Camera camera;
    /**
     * Sliding windows of recent samples with the oldest at index 0; updateSensors caps the first
     * four at four entries and setCompass caps compassSamples at six.
     */
    public final ArrayList<Float> primarySamples = new ArrayList<>();
    public final ArrayList<Float> rollSamples = new ArrayList<>();
    public final ArrayList<Float> pitchSamples = new ArrayList<>();
    public final ArrayList<Float> distanceSamples = new ArrayList<>();
    public final ArrayList<Float> compassSamples = new ArrayList<>();


    public CircleDrawing(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Static, so the last constructed view's scaled density is the one every instance uses for
        // its sizes.
        density = getResources().getDisplayMetrics().scaledDensity;
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(0xffffffff);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(density * 2);
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setARGB(178, 224, 142, 0);
        dashPaint = new Paint();
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(0xffffffff);
        dashPaint.setStrokeWidth(2);
        // Dashes of 10 on, 7 off; this width and the center dot radius of 8 are raw pixels,
        // unscaled by density.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{10, 7, 10, 7}, 0));
        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setColor(0xffffffff);
        camera = new Camera();
    }

    /**
     * Arithmetic mean; an empty list returns 0 rather than dividing 0 by 0, which would give NaN.
     * For example [1, 2, 3, 6] gives 12 / 4 = 3.
     */
    public static float average(ArrayList<Float> items) {
        if (items.size() == 0) return 0;
        float total = 0;
        for (int i = 0; i < items.size(); i++) {
            total += items.get(i);
        }
        return total / (float) items.size();
    }

    public final void updateSensors(double primary, double roll, double pitch, float distance) {
        if (mode == m5.MeasureMode.NONE) return;
        // NaN readings are dropped rather than added, so one bad sample cannot turn the whole
        // window's mean into NaN.
        if (!Double.isNaN(primary)) {
            primarySamples.add((float) primary);
            if (primarySamples.size() > 4)
                primarySamples.remove(0);
            primary = average(primarySamples);
        }
            if (!Double.isNaN(roll)) {
                rollSamples.add((float) roll);
                if (rollSamples.size() > 4)
                    rollSamples.remove(0);
                this.roll = average(rollSamples);
            }
            if (!Double.isNaN(pitch)) {
                pitchSamples.add((float) pitch);
                if (pitchSamples.size() > 4)
                    pitchSamples.remove(0);
                this.pitch = average(pitchSamples);
            }
            if (!Double.isNaN(distance)) {
                distanceSamples.add((float) distance);
                if (distanceSamples.size() > 4)
                    distanceSamples.remove(0);
                this.distance = average(distanceSamples);
            }
            invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mode == m5.MeasureMode.NONE) return;

        // Sizes scale with density; at density 3 the DISTANCE ring has radius 111, inner gap 48
        // and stroke 87, so its outer edge is 111 + 87 / 2 = 154 with integer division.
        int centerY = getHeight() / 2;
        int centerX = getWidth() / 2;
        int radius = (int) (37 * density);
        int circleMarkRadiusStart = (int) (16 * density);
        int strokeWidth = (int) (29 * density);
        // Saving both here and restoring both at the end keeps this frame's zoom, rotation and
        // camera turns from piling onto the next frame.
        canvas.save();

        camera.save();

        if (mode == m5.MeasureMode.DISTANCE) {
            camera.rotateZ(roll);
            camera.rotateX(90f - pitch);
            double z = MathUtils.scaleRange(distance, 10, 0, 1, 0.3f);
            canvas.scale((float) z, (float) z, centerX, centerY);
        } else if (mode == m5.MeasureMode.HEIGHT) {
            camera.rotateZ(roll);
            camera.rotateX(-pitch);
            double z = MathUtils.scaleRange(distance, 0, -10, 1, 0.3f);

            canvas.scale((float) z, (float) z, centerX, centerY);
            radius = (int) (26 * density);
            circleMarkRadiusStart = (int) (11 * density);
            strokeWidth = (int) (19 * density);
        }
        // Camera transforms pivot on the canvas origin, so shifting to the center and back makes
        // the tilt pivot on the view center.
        canvas.translate(centerX, centerY);
        camera.applyToCanvas(canvas);
        canvas.translate(-centerX, -centerY);
        arcPaint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(centerX, centerY, radius, arcPaint);
        // Turns only the dashes and rings drawn after this line. For example compassAngle 10 and
        // distance 2 give -20 - 24 = -44 degrees.
        canvas.rotate((-2f * compassAngle) - (12f * distance), centerX, centerY);
        // The arc stroke is centered on radius, so radius + strokeWidth/2 is its outer edge. The
        // dashes run from the inner gap circleMarkRadiusStart out to that edge.
        canvas.drawLine(centerX + circleMarkRadiusStart, centerY, centerX + radius + strokeWidth / 2, centerY, dashPaint);
        canvas.drawLine(centerX - circleMarkRadiusStart, centerY, centerX - radius - strokeWidth / 2, centerY, dashPaint);
        canvas.drawLine(centerX, centerY - circleMarkRadiusStart, centerX, centerY - radius - strokeWidth / 2, dashPaint);
        canvas.drawLine(centerX, centerY + circleMarkRadiusStart, centerX, centerY + radius + strokeWidth / 2, dashPaint);
        canvas.drawCircle(centerX, centerY, 8, centerPaint);
        canvas.drawCircle(centerX, centerY, radius + strokeWidth / 2, ringPaint);
        camera.restore();
        canvas.restore();
    }

    /**
     * Unlike updateSensors this has no mode check and uses a six-sample window, so headings
     * received in NONE mode still shift compassAngle.
     */
    public void setCompass(float compassSample) {
        compassSamples.add(compassSample);
        if (compassSamples.size() > 6)
            compassSamples.remove(0);
        compassAngle = average(compassSamples);

    }


    public void setMode(m5.MeasureMode mode) {
        this.mode = mode;
    }
}
