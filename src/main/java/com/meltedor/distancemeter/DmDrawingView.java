/*
 * Draws a fixed frame with shaded margins and a level indicator whose red dot shifts sideways with
 * the value passed to setTiltOffset. Margins come from the view size at draw time, and the
 * indicator is placed using fractions of the view's width and height, so it scales with the view.
 */
package com.meltedor.distancemeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DmDrawingView extends View {
    Paint chalkPaint;
    Paint fillPaint;
    float verticalMargin = 0.0f;
    float horizontalMargin = 0.0f;
    boolean initialized = false;
    Paint paint;
    Paint paintAlert;
    /**
     * Starts at 0, which puts the dot at the horizontal centre.
     */
    int bubbleOffset = 0;

    public DmDrawingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaints();
    }

    float spToPx(int sp) {
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }

    void initPaints() {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setARGB(255, 250, 250, 250);
        this.paint.setStrokeWidth(spToPx(2));
        this.fillPaint = new Paint();
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setARGB(255, 0, 250, 0);
        this.chalkPaint = new Paint();
        this.chalkPaint.setARGB(80, 20, 10, 0);
        this.paintAlert = new Paint();
        this.paintAlert.setARGB(255, 250, 0, 0);
        this.paintAlert.setAntiAlias(true);
        this.paintAlert.setStyle(Paint.Style.FILL);
    }

    public void setUnit(String unit) {
    }

    void initMargins() {
        // 17% of the height above and below the frame, 25% of the width on each side.
        this.verticalMargin = getHeight() * 0.17f;
        this.horizontalMargin = getWidth() * 0.25f;
    }

    // Moves the level bubble horizontally; redraws only when the offset changes.
    public void setTiltOffset(float tilt) {
        // Flips the sign and scales by 100/9, truncating toward zero: tilt 0.5 gives −50 / 9 = −5
        // px, while tilt 0.05 gives 0 and causes no redraw.
        int offset = ((int) (-tilt * 100.0f)) / 9;
        if (offset != this.bubbleOffset) {
            this.bubbleOffset = offset;
            invalidate();
        }
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!this.initialized) {
            initMargins();
        }
        canvas.drawRect(0.0f, 0.0f, this.horizontalMargin, getHeight(), this.chalkPaint);
        canvas.drawRect(getWidth() - this.horizontalMargin, 0.0f, getWidth(), getHeight(), this.chalkPaint);
        canvas.drawRect(this.horizontalMargin, 0.0f, getWidth() - this.horizontalMargin, this.verticalMargin, this.chalkPaint);
        canvas.drawRect(this.horizontalMargin, getHeight() - this.verticalMargin, getWidth() - this.horizontalMargin, getHeight(), this.chalkPaint);
        // Outlines the clear frame with the near-white stroke paint.
        canvas.drawRect(this.horizontalMargin, this.verticalMargin, getWidth() - this.horizontalMargin, getHeight() - this.verticalMargin, this.paint);
        // Indicator box spans 40–60% of the width, from 77% of the height down to 4 px above the
        // frame's bottom edge.
        canvas.drawRect(getWidth() * 0.4f, getHeight() * 0.77f, getWidth() * 0.6f, (getHeight() - this.verticalMargin) - 4.0f, this.paint);
        // The green fill is inset 2 px on every side, so the outline stays visible.
        canvas.drawRect((getWidth() * 0.4f) + 2.0f, (getHeight() * 0.77f) + 2.0f, (getWidth() * 0.6f) - 2.0f, ((getHeight() - this.verticalMargin) - 4.0f) - 2.0f, this.fillPaint);
        // Two guide lines, 40 px either side of centre, mark a fixed band the dot can be compared
        // against.
        canvas.drawLine((getWidth() / 2) - 40, getHeight() * 0.78f, (getWidth() / 2) - 40, (getHeight() - this.verticalMargin) - 10.0f, this.paint);
        canvas.drawLine((getWidth() / 2) + 40, getHeight() * 0.78f, (getWidth() / 2) + 40, (getHeight() - this.verticalMargin) - 10.0f, this.paint);
        // bubbleOffset is a pixel offset from the horizontal centre.
        canvas.drawCircle((getWidth() * 0.5f) + this.bubbleOffset, getHeight() * 0.8f, getHeight() * 0.022f, this.paintAlert);
    }
}
