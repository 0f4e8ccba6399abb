/*
 * Clips the layout and its children to a circle. draw renders everything into a fresh offscreen
 * ARGB bitmap. It then erases the pixels outside the circle by drawing a cached alpha mask with
 * CLEAR mode, and copies the result onto the real canvas. The mask is kept between draws, while
 * the offscreen bitmap is allocated on every draw.
 */
package com.meltedor.distancemeter.photometer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RoundedView extends FrameLayout {
    private Bitmap mask;

    private Paint paint, clearPaint;

    public RoundedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * The mask is opaque everywhere except a transparent disc of radius width/2 at the center.
     * With integer division, 201 by 201 gives center (100, 100) and radius 100. CLEAR then erases
     * only where the mask is opaque.
     */
    private Bitmap createMask(int width, int height) {
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffffffff);
        canvas.drawRect(0, 0, width, height, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawCircle(width / 2, height / 2, width / 2, paint);

        return mask;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        clearPaint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.CLEAR));
        // Needed so the framework calls draw on this layout instead of skipping straight to its
        // children.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap offscreenBitmap = Bitmap.createBitmap(canvas.getWidth(),
                canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas offscreenCanvas = new Canvas(offscreenBitmap);
        super.draw(offscreenCanvas);
        // The mask is built again whenever the canvas size changes.
        if (mask == null || mask.getWidth() != canvas.getWidth() || mask.getHeight() != canvas.getHeight()) {
            mask = createMask(canvas.getWidth(), canvas.getHeight());
        }
        // Clear everything outside the circle
        offscreenCanvas.drawBitmap(mask, 0f, 0f, clearPaint);
        canvas.drawBitmap(offscreenBitmap, 0f, 0f, paint);
    }
}
