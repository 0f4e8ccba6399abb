/*
 * Static helpers and shared paints that draw measurement shapes: lines with end bands, dimensions
 * as 70-unit-wide bands with text, angle rays, filled polygons with edge labels, dots and rounded
 * labels. initPaints must run before any draw call, since every paint is null until then. Methods
 * taking a matrix map bitmap coordinates to view coordinates before drawing. drawLineBandsDirect,
 * drawLineOnly, drawPlainLine and drawLabel use coordinates as given. drawLabel, drawPolygon and
 * drawDimension change the shared paints' color, size or style, so later calls inherit whatever
 * they leave.
 */
package com.meltedor.distancemeter.photometer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Shapes {

    static Paint arcPaint;
    private static Paint linePaint, textPaint, labelPaint, haloPaint;
    /**
     * Shared accent color set by initPaints; drawPolygon fills and strokes with it.
     */
    public static int color;
    static float strokeWidth = 6;
    /**
     * Size multiplier for strokes, text, label boxes and dots; at 3, line labels use 33-unit text.
     */
    public static float scale = 3;

    /**
     * Draws only the two rays from start to vertex to end, as an open path; the arc itself is
     * drawn by the caller.
     */
    static void drawAngle(Canvas canvas, Angle angle, Matrix matrix) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        float[] pts = new float[]{
                angle.start.x, angle.start.y,
                angle.vertex.x, angle.vertex.y,
                angle.end.x, angle.end.y
        };
        mapPoints(pts, matrix);

        path.moveTo(pts[0], pts[1]);
        path.lineTo(pts[2], pts[3]);
        path.lineTo(pts[4], pts[5]);
        canvas.drawPath(path, linePaint);

    }

    static void drawPoint(Canvas canvas, float cx, float cy, int size, Matrix matrix) {
        float[] pts = new float[]{cx, cy};

        matrix.mapPoints(pts);

        // size/3 is integer division before scaling: size 20 gives 6 times 3, a radius of 18, and
        // any size below 3 gives 0.
        int radius = (int) ((size / 3) * scale);
        canvas.drawCircle(pts[0], pts[1], radius, haloPaint);

    }

    static void drawLine(Canvas canvas, Line line, Matrix matrix) {
        float[] pts = new float[]{
                line.start.x, line.start.y,
                line.end.x, line.end.y
        };
        matrix.mapPoints(pts);
        Path path = new Path();
        path.moveTo(pts[0], pts[1]);
        path.lineTo(pts[2], pts[3]);
        canvas.drawPath(path, linePaint);

        // The label is drawn at the mapped endpoints, so its size doesn't change with zoom; empty
        // or hidden labels are skipped.
        if (!line.label.equals("") && line.visible)
            drawLabel(canvas, new Point2(pts[0], pts[1]), new Point2(pts[2], pts[3]), line.label, MeasureMode.Line);
    }

    static void drawSegment(Canvas canvas, Point2 a, Point2 b, Matrix matrix) {
        float[] pts = new float[]{
                a.x, a.y,
                b.x, b.y
        };
        matrix.mapPoints(pts);
        Path path = new Path();
        path.moveTo(pts[0], pts[1]);
        path.lineTo(pts[2], pts[3]);
        canvas.drawPath(path, linePaint);
    }

    static void drawLineBands(Line line, Canvas canvas, Matrix matrix) {
        // The bands are copied because mapPoints works in place and would otherwise move the
        // line's stored bands. Each band is a three-point polyline, and both go into one path and
        // one draw call.
        if (line.firstBand != null && line.secondBand != null) {
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            float[] pts = new float[6];
            System.arraycopy(line.firstBand, 0, pts, 0, 6);
            float[] pts2 = new float[6];
            System.arraycopy(line.secondBand, 0, pts2, 0, 6);

            matrix.mapPoints(pts);
            path.moveTo(pts[0], pts[1]);
            path.lineTo(pts[2], pts[3]);
            path.lineTo(pts[4], pts[5]);


            matrix.mapPoints(pts2);
            path.moveTo(pts2[0], pts2[1]);
            path.lineTo(pts2[2], pts2[3]);
            path.lineTo(pts2[4], pts2[5]);

            canvas.drawPath(path, linePaint);
        }


    }

    static void drawLineBandsDirect(Line line, Canvas canvas) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        // With a null line or missing bands the path stays empty, and the draw call paints
        // nothing.
        if(line != null)
            if(line.firstBand != null && line.secondBand != null){
                path.moveTo(line.firstBand[0], line.firstBand[1]);
                path.lineTo(line.firstBand[2], line.firstBand[3]);
                path.lineTo(line.firstBand[4], line.firstBand[5]);

                path.moveTo(line.secondBand[0], line.secondBand[1]);
                path.lineTo(line.secondBand[2], line.secondBand[3]);
                path.lineTo(line.secondBand[4], line.secondBand[5]);
            }
        canvas.drawPath(path, linePaint);
    }

    static void drawLineOnly(Canvas canvas, Line line){
        if (line != null) {
            float startX = line.start.x;
            float startY = line.start.y;
            float endX = line.end.x;
            float endY = line.end.y;
            canvas.drawLine(startX, startY, endX, endY, linePaint);
            if (!line.label.equals("") && line.visible)
                drawLabel(canvas, line.start, line.end, line.label, MeasureMode.Line);
        }
    }

    static void drawPlainLine(Canvas canvas, Point2 a, Point2 b) {
        canvas.drawLine(a.x, a.y, b.x, b.y, linePaint);
    }


    static void drawLabel(Canvas canvas, Point2 a, Point2 b, String text, MeasureMode mode) {
        Point2 textPos = GeometryUtil.midpoint(a, b);
        float angle = (float) GeometryUtil.angleDegrees(a, b);
        float deg;
        // Rotation is -angle up to 90 and 180 - angle above it, so 30 gives -30 and 150 gives 30.
        if (angle > 90f) {
            deg = 180 - angle;
        } else
            deg = -angle;
        RectF labelRect = null;

        textPaint.setColor(Color.rgb(60, 62, 65));

        // save and restore confine the rotation to this label.
        canvas.save();
        canvas.rotate(deg, textPos.x, textPos.y);
        // Box size depends on mode, times scale: at scale 3 a line label is 171 by 60 around the
        // midpoint and a polygon label 123 by 45.
        if (mode == MeasureMode.Line) {
            textPaint.setTextSize(11.f * scale);
            labelRect = new RectF(textPos.x - 57 * scale / 2f,
                    textPos.y - 20 * scale / 2.0f,
                    textPos.x + 57 * scale / 2f,
                    textPos.y + 20 * scale / 2.0f);
        } else if (mode == MeasureMode.Polygon) {
            textPaint.setTextSize(9.f * scale);
            labelRect = new RectF(textPos.x - 41 * scale / 2f,
                    textPos.y - 15 * scale / 2.0f,
                    textPos.x + 41 * scale / 2f,
                    textPos.y + 15 * scale / 2.0f);
        }

        canvas.drawRoundRect(labelRect, 35, 35, labelPaint);
        // The baseline moves down by half of ascent plus descent (ascent is negative) to center
        // the text vertically; textPaint's CENTER alignment centers it across.
        canvas.drawText(text, textPos.x, (int) (textPos.y - ((textPaint.descent() + textPaint.ascent()) / 2)), textPaint);
        canvas.restore();

    }

    /**
     * Needs at least one vertex. edgeLabels holds one entry per vertex: entry k labels the edge
     * from point k to k + 1, and the last one the closing edge. Fill and stroke use the shared
     * color, not a per-polygon one.
     */
    static void drawPolygon(Canvas canvas, Polygon p, Matrix matrix) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        // Vertices are flattened into x,y pairs, then mapped together into view coordinates.
        List<Float> pts = new ArrayList<>();
        for (Point2 pt : p.vertices) {
            pts.add(pt.x);
            pts.add(pt.y);
        }
        float[] polygon_points = new float[pts.size()];

        for (int i = 0; i < pts.size(); i++) {
            polygon_points[i] = pts.get(i);
        }
        mapPoints(polygon_points, matrix);
        path.moveTo(polygon_points[0], polygon_points[1]);
        for (int i = 2; i < pts.size(); i += 2) {
            path.lineTo(polygon_points[i], polygon_points[i + 1]);
        }
        path.close();
        linePaint.setStyle(Paint.Style.FILL);
        // The fill uses the shared color with alpha 0x55, so the default rgb(250, 189, 3) becomes
        // #55FABD03.
        String colorStr = "#55" + String.format("%06X", (0xFFFFFF & color));
        linePaint.setColor(Color.parseColor(colorStr));
        canvas.drawPath(path, linePaint);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(color);
        canvas.drawPath(path, linePaint);

        linePaint.setStyle(Paint.Style.FILL);
        // Filled vertex dots of radius 4*scale.
        for (int i = 0; i < polygon_points.length; i += 2) {
            canvas.drawCircle(polygon_points[i], polygon_points[i + 1], 4 * scale, linePaint);
        }

        linePaint.setStyle(Paint.Style.STROKE);
        Log.d("pmlog", "pts size: " + polygon_points.length);
        int i=0;
        // i is kept after the loop at the last vertex's pair so the closing edge can use it. With
        // four vertices the loop labels edges 0 to 2 and stops at i = 6, so edge 3 runs from
        // vertex 3 back to vertex 0.
        for(i=0; i < polygon_points.length - 2; i += 2){
            Point2 edgeStart = new Point2(polygon_points[i], polygon_points[i + 1]);
            Point2 edgeEnd = new Point2(polygon_points[i + 2], polygon_points[i + 3]);
            if(!"".equals(p.edgeLabels[i / 2]))
                drawLabel(canvas, edgeStart, edgeEnd, p.edgeLabels[i / 2], MeasureMode.Polygon);
        }

        // Closing edge from the last point back to the first
        Point2 edgeStart = new Point2(polygon_points[i], polygon_points[i + 1]);
        Point2 edgeEnd = new Point2(polygon_points[0], polygon_points[1]);
        if(!"".equals(p.edgeLabels[i / 2]))
            drawLabel(canvas, edgeStart, edgeEnd, p.edgeLabels[i / 2], MeasureMode.Polygon);

        // The label goes at the average of the mapped vertices, shifted left by length*19/2 in
        // integer math (6 characters give 57). It uses whatever color and size textPaint last had.
        if(!p.label.equals("")  && p.showLabel){
            float xt = 0;
            float yt = 0;
            int n = 0;
            for (int j = 0; j < polygon_points.length; j += 2) {
                xt += polygon_points[j];
                yt += polygon_points[j + 1];
                n++;
            }
            xt = xt / n - (p.label.length() * 19) / 2;
            yt = yt / n;
            canvas.drawText(p.label, xt, yt, textPaint);
        }

    }

    static void drawDimension(Canvas canvas, Dimension dimension, Matrix matrix) {
        // These set the shared arcPaint and textPaint colors and leave them set, so later arcs and
        // text keep the dimension's color until changed.
        arcPaint.setColor(dimension.color);
        textPaint.setColor(dimension.color);

        GeometryUtil.validate(dimension.start, dimension.end);

        float x = dimension.start.x;
        float y = dimension.start.y;
        float x2 = dimension.end.x;
        float y2 = dimension.end.y;
        float[] pts = new float[]{x, y, x2, y2};

        // A null matrix draws the points as given.
        if(matrix != null)
            matrix.mapPoints(pts);

        Point2 textPos = GeometryUtil.midpoint(new Point2(pts[0], pts[1]), new Point2(pts[2], pts[3]));
        float angle = (float) GeometryUtil.angleDegrees(new Point2(pts[0], pts[1]), new Point2(pts[2], pts[3]));
        float cDeg;
        if (angle > 90f) {
            cDeg = 180 - angle;
        } else
            cDeg = -angle;


        // The band is built from mapped points, so it is 70 view pixels wide at any zoom.
        canvas.drawPath(buildRectPath(new Point2(pts[0], pts[1]), new Point2(pts[2], pts[3])), arcPaint);

        canvas.save();
        canvas.rotate(cDeg, textPos.x, textPos.y);
        // The text is shifted left by length*19/2 and down 8 from the midpoint.
        canvas.drawText(dimension.text, textPos.x - (dimension.text.length() * 19) / 2, textPos.y + 8f, textPaint);
        canvas.restore();
    }

    /**
     * Maps in place; if the matrix can't be inverted, as with zero scale, pts are left as they
     * were.
     */
    static void mapInverse(float[] pts, Matrix matrix) {
        Matrix invMatrix = new Matrix();
        if(matrix.invert(invMatrix))
            invMatrix.mapPoints(pts);
    }

    private static void mapPoints(float[] pts, Matrix matrix) {
        matrix.mapPoints(pts);
    }

    /**
     * Builds a closed rectangle of width 70 centered on the segment by offsetting each end 35
     * along the unit perpendicular. Example: start (0, 0) and end (100, 0) give perpendicular (0,
     * -100) and unit (0, -1), so the corners are (0, -35), (0, 35), (100, 35) and (100, -35).
     */
    private static Path buildRectPath(Point2 start, Point2 end) {

        Point2 vector = new Point2();
        vector.x = end.x - start.x;
        vector.y = end.y - start.y;

        Point2 perpendicular = new Point2();
        perpendicular.x = vector.y;
        perpendicular.y = -vector.x;

        Point2 prependicularUnit = new Point2();
        float v = (float) Math.sqrt((perpendicular.x * perpendicular.x + perpendicular.y * perpendicular.y));
        prependicularUnit.x = (perpendicular.x) / v;
        prependicularUnit.y = (perpendicular.y) / v;

        Point2 plus1 = new Point2();
        Point2 plus2 = new Point2();

        Point2 minus1 = new Point2();
        Point2 minus2 = new Point2();

        float bandlength = 70;

        plus1.x = start.x + (prependicularUnit.x * bandlength / 2f);
        plus1.y = start.y + (prependicularUnit.y * bandlength / 2f);

        minus1.x = start.x - (prependicularUnit.x * bandlength / 2f);
        minus1.y = start.y - (prependicularUnit.y * bandlength / 2f);

        plus2.x = end.x + (prependicularUnit.x * bandlength / 2f);
        plus2.y = end.y + (prependicularUnit.y * bandlength / 2f);


        minus2.x = end.x - (prependicularUnit.x * bandlength / 2f);
        minus2.y = end.y - (prependicularUnit.y * bandlength / 2f);


        Path path = new Path();
        path.moveTo(plus1.x, plus1.y);
        path.lineTo(minus1.x, minus1.y);
        path.lineTo(minus2.x, minus2.y);
        path.lineTo(plus2.x, plus2.y);
        path.close();
        return path;
    }

    /**
     * Stroke widths and the starting text size are fixed from scale at this call. drawLabel,
     * drawPoint and drawPolygon read scale again at each draw, so a later change to scale reaches
     * only those.
     */
    static void initPaints() {
        color = Color.rgb(250, 189, 3);

        linePaint = new Paint();
        linePaint.setStrokeWidth(2 * scale);
        linePaint.setColor(color);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeJoin(Paint.Join.ROUND);
        arcPaint.setStrokeWidth(strokeWidth);

        arcPaint.setTextSize(12f * scale);
        arcPaint.setColor(color);

        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(color);
        labelPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeWidth(5);
        textPaint.setTextSize(11f * scale);
        textPaint.setColor(color);
        textPaint.setTextAlign(Paint.Align.CENTER);

        haloPaint = new Paint();
        haloPaint.setAntiAlias(true);
        haloPaint.setColor(Color.parseColor("#AACCCCCC"));
        haloPaint.setStyle(Paint.Style.FILL);

    }

}
