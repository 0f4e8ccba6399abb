/*
 * Holds a measured segment plus the cached geometry of its end marks. firstBand and secondBand are
 * computed only in mapToScreen, from the points and matrix at that moment. It must run again
 * whenever either changes, or the marks show stale positions and sizes.
 */
package com.meltedor.distancemeter.photometer;

import android.graphics.Matrix;

/**
 * A measured line with its label and the two end marks that Shapes draws. start, end and the
 * marks are in the coordinates the holder keeps the line in (photo coordinates for finished lines,
 * screen coordinates for the line being drawn).
 */
public class Line {
    /**
     * Half the length of an end mark on the screen, in dp.
     */
    static final float BAND_DP = 8;

    public Point2 start;
    public Point2 end;
    /**
     * Drawn by Shapes when it is not empty and visible is set.
     */
    public String label = "";
    public boolean visible;
    /**
     * The mark at start and the one at end: three points each as x,y pairs, one side, the end
     * point itself, the other side. Null until mapToScreen has run.
     */
    public float[] firstBand;
    public float[] secondBand;
    /**
     * The measured length in metres, set by DrawingView.updateLineLabel.
     */
    public double length;

    public Line(Point2 a, Point2 b) {
        start = a;
        end = b;
    }

    /**
     * color is accepted as Angle accepts it. Shapes draws every line in the shared color.
     */
    public Line(Point2 a, Point2 b, int color) {
        this(a, b);
    }

    /**
     * Works out firstBand and secondBand: a bar across the line at each end, in this line's
     * coordinates. matrix takes those coordinates to the screen, and each bar is sized to reach
     * BAND_DP dp to either side there at that matrix's zoom. For equal endpoints the bars are
     * vertical.
     */
    public void mapToScreen(Matrix matrix) {
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        float len = (float) Math.hypot(dx, dy);
        float nx = 0;
        float ny = 1;
        if (len > 0) {
            // (nx, ny) is the unit normal, the line turned a quarter turn. Example: start (0, 0)
            // and end (3, 4) give len 5 and normal (-0.8, 0.6).
            nx = -dy / len;
            ny = dx / len;
        }
        // mapRadius(1f) is how long one line unit is on screen, so dividing by it turns the dp
        // size back into line units. Example: density 2 at zoom 4 gives half = 8 * 2 / 4 = 4
        // units, which the matrix draws as 16 pixels.
        float half = BAND_DP * GeometryUtil.density / matrix.mapRadius(1f);
        firstBand = band(start, nx * half, ny * half);
        secondBand = band(end, nx * half, ny * half);
    }

    private static float[] band(Point2 p, float ox, float oy) {
        // One side, the point itself, then the other side, matching the layout given on firstBand.
        return new float[]{p.x + ox, p.y + oy, p.x, p.y, p.x - ox, p.y - oy};
    }
}
