/*
 * Overlays two vertical guide lines, each `margin` pixels in from its edge, with shaded bands
 * outside them, a double-arrowed bar between them and a label giving a distance computed from how
 * much of the width the lines enclose. Touches change margin and invalidate the view; onDraw then
 * repositions both lines through updateLines, recomputes distance from margin and targetWidth, and
 * paints everything. The first onDraw sets the starting margin, since the width is only known
 * after layout, and creates the marker that drags move.
 */
package com.meltedor.distancemeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import h5.MathUtils;
import h5.MeasureLine;
import h5.SimplePoint;

public class RmDrawingView extends View {

    /**
     * activeLine is chosen on ACTION_DOWN; moves are ignored while it is null.
     */
    public MeasureLine leftLine, rightLine, activeLine;
    public Paint shadePaint, textPaint, linePaint, fillPaint;
    /**
     * One margin serves both lines, so dragging either side keeps them symmetric about the centre.
     */
    public float margin;
    public SimplePoint midpoint = null;
    public boolean initialized = false;
    public String label;
    /**
     * distance is overwritten on every draw; targetWidth, set through setTargetWidth, is its only
     * outside input.
     */
    public double distance = 0;
    public double targetWidth = 1.0;

    public RmDrawingView(Context context, AttributeSet attrs){
        super(context, attrs);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setColor(Color.argb(180, 0, 250, 0));
        linePaint.setStrokeWidth(4f);

        shadePaint = new Paint();
        shadePaint.setARGB(80, 20, 10, 0);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);

        Log.d("dmlog", "scaled density: " + getResources().getDisplayMetrics().scaledDensity);
        // Scaling by scaledDensity makes the label 28 sp, following the user's font size setting.
        textPaint.setTextSize(28 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(180, 0, 250, 0));
        fillPaint.setAntiAlias(true);

        leftLine = new MeasureLine("left");
        rightLine = new MeasureLine("right");

        label = getResources().getString(R.string.distance);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The width is zero before layout, so the starting margin of 28% of the width is set on
        // the first draw rather than in the constructor.
        if(!initialized){
            margin = 0.28f * getWidth();
            updateLines();
            if(leftLine != null && rightLine != null)
                midpoint = new SimplePoint((rightLine.start.x + rightLine.end.x) / 2, rightLine.start.y);
            initialized = true;
        }

        int width = getWidth();
        int height = getHeight();

        // ratio is the fraction of the width between the lines; the touch bounds keep margin below
        // width/2 - 30, so it stays positive.
        float ratio = (width - (2f * margin)) / (float)width;

        // Example: on the first draw margin is 0.28w, so ratio is 0.44, and a targetWidth of 1.0
        // gives 1.0 / 0.44 × 0.78 ≈ 1.77. Narrowing the gap raises the distance.
        distance = (targetWidth / ratio) * 0.78;

        updateLines();

        //draw the shadeboxes on sides
        canvas.drawRect(0, 0, margin, height, shadePaint);
        canvas.drawRect(width - margin, 0, width, height, shadePaint);

        if(leftLine != null && rightLine != null){
            linePaint.setStrokeWidth(4f);
            //draw lines
            canvas.drawLine(leftLine.start.x, leftLine.start.y, leftLine.end.x, leftLine.end.y, linePaint);
            canvas.drawLine(rightLine.start.x, rightLine.start.y, rightLine.end.x, rightLine.end.y, linePaint);
        }

        if(midpoint != null){
            canvas.drawCircle(midpoint.x, midpoint.y, 12 * getResources().getDisplayMetrics().scaledDensity, linePaint);
            canvas.drawCircle(midpoint.x, midpoint.y, 20 * getResources().getDisplayMetrics().scaledDensity, linePaint);
        }

        float arrowY = height * 0.75f;

        // draw horizontal back line
        canvas.drawRect(margin + 24, arrowY - 10, width - margin - 24, arrowY + 10, fillPaint);

        //draw arrows
        Path arrow = new Path();
        arrow.setFillType(Path.FillType.EVEN_ODD);
        arrow.moveTo(margin, arrowY);
        arrow.lineTo(margin + 24, arrowY - 24);
        arrow.lineTo(margin + 24, arrowY + 24);
        canvas.drawPath(arrow, fillPaint);

        arrow.moveTo(width - margin, arrowY);
        arrow.lineTo(width - margin - 24, arrowY - 24);
        arrow.lineTo(width - margin - 24, arrowY + 24);
        canvas.drawPath(arrow, fillPaint);

        String text;

        // In meter mode values under 1.0 become whole centimetres by truncation, so 0.456 shows as
        // "45 cm"; other units use a 3.28 factor for feet.
        if (MathUtils.unit.equals("meter")) {
            if(distance < 1.0)
                text = ((int) (distance * 100d)) + " cm";
            else
                text = MathUtils.round(distance) + " m";
        } else {
            text = MathUtils.round(distance * 3.28) + " ft";
        }

        //draw title
        canvas.drawText(label + ": " + text, width / 2f, height * 0.18f , textPaint);
    }

    /**
     * The right line runs top to bottom and the left bottom to top, each at margin from its edge;
     * thickness 0 leaves the ends on the view's edges.
     */
    public final void updateLines(){
        if(leftLine != null && rightLine != null) {
            int width = getWidth();
            int height = getHeight();
            int thickness = 0;

            //update lines
            rightLine.set(width - margin, thickness, width - margin, height + thickness);
            leftLine.set(margin, height + thickness, margin, thickness);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {

        final int action = (event.getAction() & MotionEvent.ACTION_MASK);
        float x = event.getX();
        float y = event.getY();

        switch (action){
            case MotionEvent.ACTION_DOWN:
                activeLine = null;
                //determine active line being moved, left or right line
                activeLine = (int) x < (getWidth() / 2) ? leftLine : rightLine;
                break;
            case MotionEvent.ACTION_MOVE:
                if(activeLine != null && midpoint != null){

                    // midpoint is null until the first draw, so earlier moves change nothing.
                    midpoint.x = x;
                    midpoint.y = y;

                    //limit the movements and the area to be allcated
                    switch (activeLine.side){
                        case "left":
                            // Left drags set margin to x, right drags to width - x; outside these
                            // bounds margin keeps its last value while the marker still follows
                            // the finger.
                            if(x > 10 && x < (getWidth() / 2) - 30)
                                margin = x;
                            break;
                        case "right":
                            if(x > (getWidth() / 2) + 30 && x < getWidth() - 10)
                                margin = getWidth() - x;
                            break;
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                activeLine = null;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            default:
                // other actions are consumed without a redraw
                return true;
        }

        invalidate();
        return true;
    }

    /**
     * The new value reaches distance on the next onDraw, which invalidate schedules.
     */
    public void setTargetWidth(double targetWidth){
        this.targetWidth = targetWidth;
        invalidate();
    }

}
