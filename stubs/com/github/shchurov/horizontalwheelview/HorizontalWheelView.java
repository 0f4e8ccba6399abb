// Small working replacement for the HorizontalWheelView library, written for this app from its
// calls (not the library's code). A horizontal wheel turned by dragging sideways: dragging left by
// the view's full width turns it up by 180 degrees, dragging right turns it down. The angle starts
// at 0 and is held between -360 and 360 degrees. Tick marks every 5 degrees (longer every 45) move
// with the finger under a fixed centre marker, so the turn shows.
package com.github.shchurov.horizontalwheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class HorizontalWheelView extends View {
    private static final double DEGREES_PER_WIDTH = 180;
    private static final double MAX_DEGREES = 360;
    private static final int TICK_STEP = 5;
    private static final int MAJOR_TICK_STEP = 45;
    private static final int DEFAULT_HEIGHT_DP = 32;

    private double degreesAngle;
    private Listener listener;
    private float lastX;
    private final float density;
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HorizontalWheelView(Context context) {
        this(context, null);
    }

    public HorizontalWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        tickPaint.setColor(Color.GRAY);
        tickPaint.setStrokeWidth(1.5f * density);
        markerPaint.setColor(Color.rgb(229, 57, 53));
        markerPaint.setStrokeWidth(3 * density);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The angle turned from 0, between -360 and 360. */
    public double getDegreesAngle() {
        return degreesAngle;
    }

    private void rotateBy(double deltaDegrees) {
        double next = Math.max(-MAX_DEGREES, Math.min(MAX_DEGREES, degreesAngle + deltaDegrees));
        if (next == degreesAngle) {
            return;
        }
        degreesAngle = next;
        invalidate();
        if (listener != null) {
            listener.onRotationChanged(Math.toRadians(degreesAngle));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        ViewParent parent = getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX;
                lastX = event.getX();
                if (getWidth() > 0) {
                    rotateBy(-dx * DEGREES_PER_WIDTH / getWidth());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = Math.round(DEFAULT_HEIGHT_DP * density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        float cx = w / 2f;
        float cy = h / 2f;
        double pxPerDegree = w / DEGREES_PER_WIDTH;
        double halfVisible = DEGREES_PER_WIDTH / 2;
        // Ticks exist only over the wheel's range, so its ends show when it is turned far.
        int first = (int) Math.ceil(Math.max(-MAX_DEGREES, degreesAngle - halfVisible) / TICK_STEP) * TICK_STEP;
        int last = (int) Math.floor(Math.min(MAX_DEGREES, degreesAngle + halfVisible) / TICK_STEP) * TICK_STEP;
        for (int t = first; t <= last; t += TICK_STEP) {
            float x = (float) (cx + (t - degreesAngle) * pxPerDegree);
            // Ticks fade towards the edges, like a wheel turning away.
            float f = Math.abs(x - cx) / cx;
            tickPaint.setAlpha(Math.max(0, Math.round(255 * (1 - 0.8f * f * f))));
            float half = (t % MAJOR_TICK_STEP == 0 ? 0.35f : 0.2f) * h;
            canvas.drawLine(x, cy - half, x, cy + half, tickPaint);
        }
        canvas.drawLine(cx, 0.1f * h, cx, 0.9f * h, markerPaint);
    }

    /** Callers override onRotationChanged; it is called on every change of the angle. */
    public static class Listener {
        /** @param radians the wheel's new angle, in radians */
        public void onRotationChanged(double radians) {
        }
    }
}
