/*
 * Draws a targeting reticle: a thick translucent ring, four dashed ticks, a centre dot and a thin
 * outer ring. The reticle is tilted in 3D by roll and pitch using android.graphics.Camera and
 * shrunk according to pitch. In mode NONE nothing is drawn; DISTANCE and HEIGHT use different
 * rotation and scale formulas, and HEIGHT draws smaller sizes. pitch, roll and mode are only read
 * in onDraw and setting them does not invalidate, so the caller must trigger a redraw.
 */
package com.meltedor.distancemeter.measure;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import overlay.OverlayMode;

public class CircleDrawingNew extends View {
    /**
     * Angles in degrees, as Camera.rotateX and rotateZ expect.
     */
    public float pitch;
    public float roll;
    /**
     * scaledDensity also includes the user's font scale, so reticle sizes follow that setting.
     */
    public final float density;
    public final Paint circlePaint;
    public final Paint outlinePaint;
    public final Paint dotPaint;
    public final Paint crosshairPaint;
    public final Camera camera;
    public OverlayMode mode = OverlayMode.NONE;
    public void setMode(OverlayMode mode){
        this.mode = mode;
    }
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mode == OverlayMode.NONE)return;

        int virtualCircletMarkLengthSize;
        int centerHeightCircle = getHeight() / 2;
        int centerWidthCircle = getWidth()/2;
        // Base sizes for DISTANCE; any mode besides NONE, DISTANCE and HEIGHT draws at these sizes
        // with no rotation or scaling.
        int radius = (int) (37 * density);
        int circleMarkRadiusStart = (int) (16 * density);
        int strokeWidth = (int) (29 * density);

        // Paired with camera.save below and both restores at the end, so rotation and scale do not
        // pile up from frame to frame.
        canvas.save();

        camera.save();

        if(mode == OverlayMode.DISTANCE){

            camera.rotateZ(-roll);
            // The scale is 1 - change * 0.7; pitch -90 gives no tilt and scale 1, pitch -45 gives
            // scale 0.65, and pitch 0 gives a 90-degree tilt and scale 0.3; pitch outside -90..0
            // is not clamped.
            camera.rotateX(Math.abs(90 + pitch));

            final float minScale = 0.3f;
            final float maxScale = 1f;
            float change = (90+pitch-0f)/90f;
            float scale = maxScale-change*(maxScale-minScale);
            canvas.scale(scale, scale, centerWidthCircle, centerHeightCircle);
        }else if(mode == OverlayMode.HEIGHT){
            camera.rotateZ(-roll);
            camera.rotateX(-pitch);

            final float minScale = 0.3f;
            final float maxScale = 1f;
            // HEIGHT uses pitch directly: 0 gives scale 1, 45 gives 0.65 and 90 gives 0.3.
            float change = (pitch-0f)/90f;
            float scale = maxScale-change*(maxScale-minScale);
            canvas.scale(scale, scale, centerWidthCircle, centerHeightCircle);

            radius = (int) (26 * density);
            circleMarkRadiusStart = (int) (11 * density);
            strokeWidth = (int) (19 * density);
        }
        // Camera rotates about the canvas origin, so shifting to the centre and back makes the
        // tilt pivot on the view centre.
        canvas.translate(centerWidthCircle,centerHeightCircle);
        camera.applyToCanvas(canvas);
        canvas.translate(-centerWidthCircle, -centerHeightCircle);

        // Reset on every draw because HEIGHT uses a different stroke width.
        circlePaint.setStrokeWidth(strokeWidth);

        canvas.drawCircle(centerWidthCircle, centerHeightCircle, radius, circlePaint);

        // Ticks run from circleMarkRadiusStart to the ring's outer edge; at density 2 in DISTANCE,
        // the ring spans 45 to 103 px and the ticks span 32 to 103 px.
        int crossLength = (strokeWidth / 2);
        virtualCircletMarkLengthSize = radius + crossLength;
        canvas.drawLine(centerWidthCircle + circleMarkRadiusStart, centerHeightCircle, centerWidthCircle +
                virtualCircletMarkLengthSize, centerHeightCircle, crosshairPaint);
        canvas.drawLine(centerWidthCircle - circleMarkRadiusStart, centerHeightCircle, centerWidthCircle -
                virtualCircletMarkLengthSize, centerHeightCircle, crosshairPaint);

        canvas.drawLine(centerWidthCircle, centerHeightCircle - circleMarkRadiusStart, centerWidthCircle,
                centerHeightCircle - virtualCircletMarkLengthSize, crosshairPaint);
        canvas.drawLine(centerWidthCircle, centerHeightCircle + circleMarkRadiusStart, centerWidthCircle,
                centerHeightCircle + virtualCircletMarkLengthSize, crosshairPaint);

        // The radius of 8 is in raw pixels, not scaled by density.
        canvas.drawCircle(centerWidthCircle, centerHeightCircle, 8, dotPaint); // Center dot

        // Drawn at the ring's outer edge, radius + strokeWidth/2.
        canvas.drawCircle(centerWidthCircle, centerHeightCircle, virtualCircletMarkLengthSize, outlinePaint);

        camera.restore();
        canvas.restore();

    }

    public CircleDrawingNew(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        camera = new Camera();
        density = getResources().getDisplayMetrics().scaledDensity;

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * density);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        // An alpha of 178 out of 255 makes the ring about 70% opaque.
        circlePaint.setARGB(178, 252, 224, 165);

        crosshairPaint = new Paint();
        crosshairPaint.setAntiAlias(true);
        crosshairPaint.setColor(Color.WHITE);
        crosshairPaint.setStrokeWidth(2);
        // The dashes are 10 px drawn and 7 px gaps in raw pixels, like the 2 px stroke.
        crosshairPaint.setPathEffect(new DashPathEffect(new float[]{10f, 7f, 10f, 7f}, 0f));

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(Color.WHITE);
    }
}
