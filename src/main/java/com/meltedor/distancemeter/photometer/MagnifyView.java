/*
 * Draws a zoomed copy of the measuring canvas around a touched point, for use inside a magnifier.
 * update takes the source bitmap, the finished shapes and the shape being drawn. It maps the
 * in-progress shape back into bitmap coordinates with the inverse of the source matrix. It then
 * builds its own matrix from the source scale and a shift that puts the touched point at the
 * view's center. onDraw paints the bitmap, the in-progress shape and all finished shapes through
 * that one matrix, and it walks all four lists, so update must have run before the first draw.
 */
package com.meltedor.distancemeter.photometer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.List;

public class MagnifyView extends View {

    List<Line> lines;
    List<Dimension> dimensions;
    List<Angle> angles;
    List<Polygon> polygons;
    /**
     * Rebuilt on each update from the source scale and a centering shift; it maps bitmap
     * coordinates into this view.
     */
    Matrix matrix = new Matrix();
    Dimension currentDimension;
    Line currentLine;
    Angle currentAngle;
    Polygon currentPolygon;
    Point2 cursor;
    Bitmap bitmap;

    public MagnifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * px and py are the touched point in the source view's coordinates, and matrix is the source
     * view's bitmap-to-view matrix; the finished-shape lists are kept by reference, not copied.
     */
    public void update(Bitmap bitmap, float px, float py,
                       List<Line> lines,
                       List<Angle> angles,
                       List<Polygon> polygons,
                       List<Dimension> dimensions,
                       Dimension currentDimension,
                       Line currentLine,
                       Angle currentAngle,
                       Polygon currentPolygon,
                       Point2 cursor,
                       Matrix matrix) {

        // Shapes in progress are mapped back into bitmap coordinates
        if (currentLine != null) {
            // Endpoints are packed as x,y pairs so one inverse mapping converts both, and the
            // caller's line is left untouched because a new Line is built from the mapped copy.
            float[] pts = new float[]{
                    currentLine.start.x, currentLine.start.y,
                    currentLine.end.x, currentLine.end.y
            };
            Shapes.mapInverse(pts, matrix);
            this.currentLine = new Line(new Point2(pts[0], pts[1]), new Point2(pts[2], pts[3]), Color.BLUE);

            // Each band is three points in six floats; they are copied first because mapInverse
            // works in place.
            if(currentLine.firstBand != null &&  currentLine.secondBand != null) {
                this.currentLine.firstBand = new float[6];
                this.currentLine.secondBand = new float[6];
                System.arraycopy(currentLine.firstBand, 0, this.currentLine.firstBand, 0, 6);
                System.arraycopy(currentLine.secondBand, 0, this.currentLine.secondBand, 0, 6);

                Shapes.mapInverse(this.currentLine.firstBand, matrix);
                Shapes.mapInverse(this.currentLine.secondBand, matrix);
            }
        } else {
            this.currentLine = null;
        }

        if (currentDimension != null) {
            float[] pts = new float[]{
                    currentDimension.start.x, currentDimension.start.y,
                    currentDimension.end.x, currentDimension.end.y
            };
            Shapes.mapInverse(pts, matrix);
            this.currentDimension = new Dimension(new Point2(pts[0], pts[1]), new Point2(pts[2], pts[3]));
        }
        else {
            this.currentDimension = null;
        }

        if (currentAngle != null) {
            float[] pts = new float[]{
                    currentAngle.start.x, currentAngle.start.y,
                    currentAngle.vertex.x, currentAngle.vertex.y,
                    currentAngle.end.x, currentAngle.end.y
            };
            Shapes.mapInverse(pts, matrix);
            this.currentAngle = new Angle(new Point2(pts[0], pts[1]), new Point2(pts[2], pts[3]), new Point2(pts[4], pts[5]), Color.BLUE);
        }
        else {
            this.currentAngle = null;
        }

        if (currentPolygon != null) {
            Log.d("pmlog", "poly not null");
            // Vertices are flattened to x,y pairs, so three vertices give six floats.
            float[] pts = new float[currentPolygon.vertices.size() * 2];
            for (int i = 0; i < currentPolygon.vertices.size(); i++) {
                pts[i * 2] = currentPolygon.vertices.get(i).x;
                pts[i * 2 + 1] = currentPolygon.vertices.get(i).y;
            }
            Shapes.mapInverse(pts, matrix);
            this.currentPolygon = new Polygon(pts, pts.length, Color.BLUE);
        }
        else {
            this.currentPolygon = null;
        }

        this.cursor = cursor;

        // Only scale and translation are read, so any rotation or skew in the source matrix is not
        // carried over.
        float[] matrixVal = new float[9];
        matrix.getValues(matrixVal);

        float tx = matrixVal[Matrix.MTRANS_X];
        float ty = matrixVal[Matrix.MTRANS_Y];
        float scaleX = matrixVal[Matrix.MSCALE_X];
        float scaleY = matrixVal[Matrix.MSCALE_Y];

        this.bitmap = bitmap;

        // Reset first so transforms from earlier updates don't pile up.
        this.matrix.reset();

        // Half the width serves both axes, which centers the point when the view is square.
        int halfWidth = getWidth() / 2;

        // Scale like the source view and center the touched point in this view
        this.matrix.postScale(scaleX, scaleY);
        // Example: scaleX = 2, tx = 10, px = 110, halfWidth 100. Bitmap x 50 shows at 2·50 + 10 = 110 in
        // the source and here at 2·50 + (-110 + 100 + 10) = 100, the center.
        this.matrix.postTranslate(-px + halfWidth + tx, -py + halfWidth + ty);
        this.lines = lines;
        this.angles = angles;
        this.polygons = polygons;
        this.dimensions = dimensions;
        // Schedules onDraw with the new state.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, null);
        }

        // Only one in-progress shape is drawn: the first non-null of line, dimension, angle and
        // polygon.
        if(currentLine != null){
            Shapes.drawLine(canvas, currentLine, matrix);
            Shapes.drawLineBands(currentLine, canvas, matrix);
        }
        else if(currentDimension != null){
            Shapes.drawDimension(canvas, currentDimension, matrix);
        }
        else if(currentAngle != null){
            Shapes.drawAngle(canvas, currentAngle, matrix);
        }
        else if(currentPolygon != null) {
            // An unfinished polygon shows its edges between consecutive vertices plus a segment
            // from the last vertex to the cursor, and it is not closed.
            int pointCount = currentPolygon.vertices.size();
            for (int i = 0; i < pointCount - 1; i++) {
                Point2 p = currentPolygon.vertices.get(i);
                Point2 p2 = currentPolygon.vertices.get(i + 1);
                Shapes.drawSegment(canvas, p, p2, matrix);
            }
            if(cursor != null)
                Shapes.drawSegment(canvas,
                    currentPolygon.vertices.get(pointCount - 1), cursor, matrix);
        }


        // Finished shapes are drawn after the in-progress one, so they paint over it.
        for (Dimension dim : dimensions) {
            Shapes.drawDimension(canvas, dim, matrix);
        }
        for (Line l : lines) {
            Shapes.drawLine(canvas, l, matrix);
            Shapes.drawLineBands(l, canvas, matrix);
        }
        for (Angle angle : angles) {
            Shapes.drawAngle(canvas, angle, matrix);
            // A zero-size box at the vertex is mapped to view coordinates and grown by 50 on each
            // side, so the arc radius stays 50 pixels at any zoom; the angles come from
            // computeArc.
            RectF arcRect = new RectF(angle.vertex.x, angle.vertex.y, angle.vertex.x, angle.vertex.y);
            matrix.mapRect(arcRect);
            arcRect.left -= 50;
            arcRect.right += 50;
            arcRect.top -= 50;
            arcRect.bottom += 50;
            canvas.drawArc(arcRect, angle.startAngle,
                    angle.sweepAngle, false, Shapes.arcPaint);
        }
        for (Polygon polygon : polygons) {
            Shapes.drawPolygon(canvas, polygon, matrix);
        }

    }
}
