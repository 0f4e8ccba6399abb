/*
 * Draws an adjustable measuring frame over the view and turns its size into real width, height and
 * area at the distance given to setDistance. The frame is defined only by two margins, each shared
 * by opposite sides, and the four MeasureLine edges are rebuilt from those margins on every draw.
 * On press, a touch picks one edge or a corner pair of edges. Moving the finger shifts the
 * margins, and release clears the selection; each step calls invalidate, so onDraw recomputes
 * edges, shading, handles and labels. View sizes are first read on the first draw, when width and
 * height are known.
 */
package com.meltedor.distancemeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.meltedor.distancemeter.photometer.GeometryUtil;
import com.meltedor.distancemeter.photometer.Point2;

import java.util.ArrayList;
import java.util.List;

public class AmDrawingView extends View {
    String areaLabel;
    Paint chalkPaint;
    /**
     * Holds top, bottom, left and right in that order; selectEdgeAt, updateEdgePositions and
     * onDraw index into it by position.
     */
    List<MeasureLine> edges;
    String heightLabel;
    /**
     * Pixel distance from each side of the view to the frame; left and right share it, so the
     * frame stays horizontally centred, as verticalMargin does for top and bottom.
     */
    float horizontalMargin;
    Paint measurePaint;
    Paint textPaint;
    /**
     * Edge being dragged; pairedEdge is set only when a corner handle was grabbed, and onPressUp
     * clears both.
     */
    MeasureLine activeEdge = null;
    MeasureLine pairedEdge = null;
    /**
     * Last touch position, drawn as two rings; null when a press lands in a shaded corner.
     */
    Point2 touchPoint = null;
    boolean initialized = false;
    /**
     * Distance to the subject in metres; every measurement scales linearly with it.
     */
    double distanceMeters = 1.0d;
    double widthMeters = 0.0d;
    double heightMeters = 0.0d;
    double areaMeters = 0.0d;
    float verticalMargin;
    String widthLabel;

    public AmDrawingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaints();
        initEdges();
    }

    // Converts the visible fractions of the frame into real sizes at the current distance.
    void updateMeasurements(float widthRatio, float heightRatio) {
        double distance = this.distanceMeters;
        // Distance over a fixed constant gives the span of the whole frame, scaled by the visible
        // fraction: at 2 m with default margins, ratio 0.44 gives 2 / 0.78 × 0.44 ≈ 1.13 m.
        this.widthMeters = ((distance * 1.0d) / 0.78d) * widthRatio;
        // With the default 22% vertical margins the ratio is 0.56, so 2 / 1.45 × 0.56 ≈ 0.77 m,
        // and the area becomes about 0.87 m².
        this.heightMeters = ((distance * 1.0d) / 1.45d) * heightRatio;
        this.areaMeters = this.widthMeters * this.heightMeters;
    }

    float spToPx(int sp) {
        // Multiplies by the display's scaled density, so sizes follow the user's font scale.
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }

    void onPressDown(float x, float y) {
        selectEdgeAt((int) x, (int) y);
    }

    void initEdges() {
        this.edges = new ArrayList<>();
        this.edges.add(new MeasureLine("top"));
        this.edges.add(new MeasureLine("bottom"));
        this.edges.add(new MeasureLine("left"));
        this.edges.add(new MeasureLine("right"));
        this.areaLabel = getResources().getString(R.string.area);
        this.widthLabel = getResources().getString(R.string.width);
        this.heightLabel = getResources().getString(R.string.height);
    }

    void initPaints() {
        this.measurePaint = new Paint();
        this.measurePaint.setAntiAlias(true);
        this.measurePaint.setStyle(Paint.Style.STROKE);
        this.measurePaint.setStrokeJoin(Paint.Join.ROUND);
        this.measurePaint.setColor(Color.GREEN);
        this.measurePaint.setStrokeWidth(4.0f);
        this.chalkPaint = new Paint();
        this.chalkPaint.setARGB(80, 20, 10, 0);
        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(Color.WHITE);
        Log.d("dmlog", "scaled density: " + getResources().getDisplayMetrics().scaledDensity);
        this.textPaint.setTextSize(spToPx(18));
        this.textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Moves the selected edge and, for a corner grab, its paired edge; moveEdge only changes
     * margins, and onDraw rebuilds the lines from them.
     */
    void dragActiveEdge(float x, float y, MotionEvent motionEvent) {
        MeasureLine measureLine = this.activeEdge;
        // After a press in a shaded corner, touchPoint is null and no edge is selected, so nothing
        // moves.
        if (measureLine != null && this.touchPoint != null) {
            this.touchPoint.x = x;
            this.touchPoint.y = y;
            moveEdge(measureLine, x, y);
        }
        MeasureLine paired = this.pairedEdge;
        if (paired != null) {
            moveEdge(paired, x, y);
        }
    }

    /**
     * Needs the laid-out view size, which is why onDraw calls it on the first draw rather than the
     * constructor.
     */
    void initLayout() {
        this.verticalMargin = getHeight() * 0.22f;
        this.horizontalMargin = getWidth() * 0.28f;
        updateEdgePositions();
        if (this.edges != null) {
            // Places the touch rings at the middle of the bottom edge before any touch.
            this.touchPoint = new Point2((this.edges.get(1).start.x + this.edges.get(1).end.x) / 2.0f, this.edges.get(1).start.y);
        }
        this.initialized = true;
    }

    /**
     * Picks what a press will drag, trying in order: a corner handle within 40 sp, a side band in
     * the margins, then the nearest edge inside the frame.
     */
    void selectEdgeAt(int x, int y) {
        MeasureLine measureLine;
        this.activeEdge = null;
        this.pairedEdge = null;
        // Truncated to whole pixels; at scaled density 2.0, 40 sp gives 80 px.
        double grabRadius = (int) spToPx(40);
        float touchX = x;
        float touchY = y;
        this.touchPoint = new Point2(touchX, touchY);
        // A corner handle moves the two edges that meet there
        if (GeometryUtil.distance(this.edges.get(0).start, this.touchPoint) < grabRadius) {
            this.activeEdge = this.edges.get(0);
            // top.start is the top-left corner, so top is paired with left.
            measureLine = this.edges.get(2);
        } else if (GeometryUtil.distance(this.edges.get(3).start, this.touchPoint) < grabRadius) {
            // right.start is the top-right corner, pairing top with right.
            this.activeEdge = this.edges.get(0);
            measureLine = this.edges.get(3);
        } else if (GeometryUtil.distance(this.edges.get(1).start, this.touchPoint) < grabRadius) {
            // bottom.start is the bottom-right corner, pairing bottom with right.
            this.activeEdge = this.edges.get(1);
            measureLine = this.edges.get(3);
        } else if (GeometryUtil.distance(this.edges.get(2).start, this.touchPoint) < grabRadius) {
            // left.start is the bottom-left corner, pairing left with bottom.
            this.activeEdge = this.edges.get(2);
            measureLine = this.edges.get(1);
        } else {
            // Touches in the shaded corner areas select nothing
            if ((touchX < this.horizontalMargin && touchY < this.verticalMargin)
                    || (touchX < this.horizontalMargin && touchY > getHeight() - this.verticalMargin)
                    || (touchX > getWidth() - this.horizontalMargin && touchY < this.verticalMargin)
                    || (touchX > getWidth() - this.horizontalMargin && touchY > getHeight() - this.verticalMargin)) {
                this.touchPoint = null;
                return;
            }
            // A margin band between two shaded corners selects its own edge alone, with no pair.
            if (touchX > this.horizontalMargin && touchX < getWidth() - this.horizontalMargin && touchY < this.verticalMargin) {
                this.activeEdge = this.edges.get(0);
            } else if (touchX > this.horizontalMargin && touchX < getWidth() - this.horizontalMargin && touchY > getHeight() - this.verticalMargin) {
                this.activeEdge = this.edges.get(1);
            } else if (touchY > this.verticalMargin && touchY < getHeight() - this.verticalMargin && touchX < this.horizontalMargin) {
                this.activeEdge = this.edges.get(2);
            } else if (touchY > this.verticalMargin && touchY < getHeight() - this.verticalMargin && touchX > getWidth() - this.horizontalMargin) {
                this.activeEdge = this.edges.get(3);
            }
            if (this.activeEdge != null) {
                return;
            }
            // Inside the frame: take the nearest edge
            double nearestDistance = 0.0d;
            MeasureLine nearestEdge = null;
            for (MeasureLine edge : this.edges) {
                double distance = GeometryUtil.distanceToSegment(edge.start, edge.end, x, y);
                // The first edge seeds the minimum; on a tie the earlier edge in list order wins.
                if (nearestEdge == null || distance < nearestDistance) {
                    nearestEdge = edge;
                    nearestDistance = distance;
                }
            }
            // Returns before pairedEdge is assigned, so it stays null and only one edge is
            // dragged.
            this.activeEdge = nearestEdge;
            return;
        }
        // Only the four corner branches reach this line.
        this.pairedEdge = measureLine;
    }

    /**
     * Turns a drag position into the margin for the named edge, ignoring positions out of range,
     * so each margin stays above 10 px and the frame stays more than 60 px across.
     */
    void moveEdge(MeasureLine measureLine, float x, float y) {
        switch (measureLine.label) {
            case "bottom":
                if (y > (getHeight() / 2) + 30 && y < getHeight() - 10) {
                    // The margin is shared, so dragging the bottom edge moves the top edge too:
                    // with height 1000, y = 800 gives a margin of 200 on both.
                    this.verticalMargin = getHeight() - y;
                }
                break;
            case "top":
                if (y > 10.0f && y < (getHeight() / 2) - 30) {
                    this.verticalMargin = y;
                }
                break;
            case "left":
                if (x > 10.0f && x < (getWidth() / 2) - 30) {
                    this.horizontalMargin = x;
                }
                break;
            case "right":
                if (x > (getWidth() / 2) + 30 && x < getWidth() - 10) {
                    this.horizontalMargin = getWidth() - x;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the lines clockwise so each start point is a different corner: top runs left to
     * right, right runs downward, bottom runs right to left, left runs upward.
     */
    void updateEdgePositions() {
        if (this.edges == null || this.edges.size() < 4) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        MeasureLine topEdge = this.edges.get(0);
        MeasureLine bottomEdge = this.edges.get(1);
        MeasureLine leftEdge = this.edges.get(2);
        MeasureLine rightEdge = this.edges.get(3);
        float fullWidth = width;
        topEdge.setPoints(this.horizontalMargin, this.verticalMargin, fullWidth - this.horizontalMargin, this.verticalMargin);
        float fullHeight = height;
        rightEdge.setPoints(fullWidth - this.horizontalMargin, this.verticalMargin, fullWidth - this.horizontalMargin, fullHeight - this.verticalMargin);
        bottomEdge.setPoints(fullWidth - this.horizontalMargin, fullHeight - this.verticalMargin, this.horizontalMargin, fullHeight - this.verticalMargin);
        leftEdge.setPoints(this.horizontalMargin, fullHeight - this.verticalMargin, this.horizontalMargin, this.verticalMargin);
    }

    /**
     * Only the selection is cleared; touchPoint stays, so the rings remain where the finger
     * lifted.
     */
    void onPressUp(float x, float y) {
        this.activeEdge = null;
        this.pairedEdge = null;
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        String areaText;
        super.onDraw(canvas);
        // Width and height are zero in the constructor, so the initial margins are taken here on
        // the first draw.
        if (!this.initialized) {
            initLayout();
        }
        updateEdgePositions();
        int width = getWidth();
        int height = getHeight();
        float fullWidth = width;
        float fullHeight = height;
        // Shades the full-height side strips first, then top and bottom strips between them, so no
        // area is painted twice.
        canvas.drawRect(0.0f, 0.0f, this.horizontalMargin, fullHeight, this.chalkPaint);
        canvas.drawRect(fullWidth - this.horizontalMargin, 0.0f, fullWidth, fullHeight, this.chalkPaint);
        canvas.drawRect(this.horizontalMargin, 0.0f, fullWidth - this.horizontalMargin, this.verticalMargin, this.chalkPaint);
        canvas.drawRect(this.horizontalMargin, fullHeight - this.verticalMargin, fullWidth - this.horizontalMargin, fullHeight, this.chalkPaint);
        for (MeasureLine measureLine : this.edges) {
            this.measurePaint.setStrokeWidth(4.0f);
            MeasureLine selected = this.activeEdge;
            // A single selected edge is drawn thicker; a corner grab leaves all lines at normal
            // width.
            if (selected != null && this.pairedEdge == null && measureLine.label.equals(selected.label)) {
                this.measurePaint.setStrokeWidth(7.0f);
            }
            canvas.drawLine(measureLine.start.x, measureLine.start.y, measureLine.end.x, measureLine.end.y, this.measurePaint);
        }
        // Fills corner dots at each edge's start point, then switches back to stroke, because the
        // same paint draws the lines on the next frame.
        this.measurePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(this.edges.get(0).start.x, this.edges.get(0).start.y, 12.0f, this.measurePaint);
        canvas.drawCircle(this.edges.get(1).start.x, this.edges.get(1).start.y, 12.0f, this.measurePaint);
        canvas.drawCircle(this.edges.get(2).start.x, this.edges.get(2).start.y, 12.0f, this.measurePaint);
        canvas.drawCircle(this.edges.get(3).start.x, this.edges.get(3).start.y, 12.0f, this.measurePaint);
        this.measurePaint.setStyle(Paint.Style.STROKE);
        if (this.touchPoint != null) {
            canvas.drawCircle(this.touchPoint.x, this.touchPoint.y, spToPx(12), this.measurePaint);
            canvas.drawCircle(this.touchPoint.x, this.touchPoint.y, spToPx(20), this.measurePaint);
        }
        // Fraction of the view inside the frame: 28% margins on each side give 1 − 0.56 = 0.44.
        float widthRatio = ((fullWidth - (this.horizontalMargin * 2.0f)) / fullWidth);
        float heightRatio = ((fullHeight - (this.verticalMargin * 2.0f)) / fullHeight);
        float minRatio = widthRatio < heightRatio ? widthRatio : heightRatio;
        updateMeasurements(widthRatio, heightRatio);
        // The area text grows with the smaller ratio, passed with the range 0–1 and sizes 12–25 sp
        // to ImageUtils.interpolate.
        double areaTextSize = ImageUtils.interpolate(minRatio, 0.0d, 1.0d, spToPx(12), spToPx(25));
        if (ImageUtils.unit.equals("meter")) {
            areaText = ImageUtils.formatTwoDecimals(this.areaMeters) + " m²";
        } else {
            // 3.28 feet per metre, squared for an area.
            areaText = ImageUtils.formatTwoDecimals(this.areaMeters * 3.28d * 3.28d) + " ft²";
        }
        this.textPaint.setTextSize((float) areaTextSize);
        String areaLine = this.areaLabel + ": " + areaText;
        float centerX = (float) (width / 2);
        float centerY = (float) (height / 2);
        canvas.drawText(areaLine, centerX, centerY, this.textPaint);
        this.textPaint.setTextSize(spToPx(13));
        String widthText = this.widthLabel + ": ";
        String heightText = this.heightLabel + ": ";
        if (ImageUtils.unit.equals("meter")) {
            // Below 1 m the value is truncated to whole centimetres, so 0.772 m shows as 77 cm.
            if (this.widthMeters < 1.0d) {
                widthText = widthText + "" + ((int) (this.widthMeters * 100.0d)) + " cm";
            } else {
                widthText = widthText + "" + ImageUtils.formatTwoDecimals(this.widthMeters) + " m";
            }
            if (this.heightMeters < 1.0d) {
                heightText = heightText + "" + ((int) (this.heightMeters * 100.0d)) + " cm";
            } else {
                heightText = heightText + "" + ImageUtils.formatTwoDecimals(this.heightMeters) + " m";
            }
        } else {
            // In feet there is no smaller unit; both values always show two decimals.
            widthText = widthText + ImageUtils.formatTwoDecimals(this.widthMeters * 3.28d) + " ft";
            heightText = heightText + ImageUtils.formatTwoDecimals(this.heightMeters * 3.28d) + " ft";
        }
        // Width text sits 20 px above the top edge, centred horizontally.
        canvas.drawText(widthText, centerX, this.verticalMargin - 20.0f, this.textPaint);
        // Rotating about a point 20 px left of the left edge makes the height text run upward
        // beside it; this is the last drawing step, so nothing else is rotated.
        canvas.rotate(-90.0f, this.horizontalMargin - 20.0f, centerY);
        canvas.drawText(heightText, this.horizontalMargin - 20.0f, centerY, this.textPaint);
    }

    @Override // android.view.View
    public boolean onTouchEvent(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        // Masking removes the pointer index, so multi-touch actions compare equal to the base
        // constants.
        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action != MotionEvent.ACTION_MOVE) {
                    // ACTION_POINTER_DOWN changes nothing but still reaches invalidate; any other
                    // action returns without a redraw.
                    if (action != MotionEvent.ACTION_POINTER_DOWN) {
                        return true;
                    }
                } else {
                    dragActiveEdge(x, y, motionEvent);
                }
            } else {
                onPressUp(x, y);
            }
        } else {
            onPressDown(x, y);
        }
        invalidate();
        // Consumes every event so the view keeps receiving the rest of the gesture.
        return true;
    }

    public void setDistance(double distance) {
        // Invalidating makes onDraw recompute the sizes and labels for the new distance.
        this.distanceMeters = distance;
        invalidate();
    }
}
