/*
 * Static plane geometry for the photo measuring views: distance, midpoint, two angle conventions,
 * finding the corner along a stroke, and touch hit tests. The hit tests compare against
 * TOUCH_TOLERANCE_DP times density, so until density is set, the tolerance is 20 pixels.
 */
package com.meltedor.distancemeter.photometer;

import java.util.List;

/**
 * Plane geometry for the drawing views. Points are in whatever coordinates the caller uses, and
 * angles are in degrees.
 */
public class GeometryUtil {

    /**
     * The display's scaled density; DrawingView sets it. Scales the touch tolerance.
     */
    public static float density = 1;
    /**
     * How near a touch must come to a point or segment to hit it, in dp.
     */
    static final float TOUCH_TOLERANCE_DP = 20;

    public static double distance(Point2 a, Point2 b) {
        return Math.hypot(b.x - a.x, b.y - a.y);
    }

    public static Point2 midpoint(Point2 a, Point2 b) {
        return new Point2((a.x + b.x) / 2f, (a.y + b.y) / 2f);
    }

    /**
     * The angle between the line through a and b and the x axis, counted counterclockwise with y
     * upward (screen y is flipped), from 0 up to but not including 180. The order of a and b does
     * not matter. Example: a = (0, 0), b = (10, -10) on screen gives 45; b = (10, 10) gives 135.
     */
    public static double angleDegrees(Point2 a, Point2 b) {
        double deg = Math.toDegrees(Math.atan2(-(b.y - a.y), b.x - a.x));
        // Folds atan2's -180..180 onto 0..180, because a line has no direction. Example: (0, 0) to
        // (10, 10) gives atan2(-10, 10) = -45, and adding 180 gives 135. A leftward horizontal
        // line comes out as 180 and becomes 0.
        if (deg < 0)
            deg += 180;
        if (deg >= 180)
            deg -= 180;
        return deg;
    }

    /**
     * The direction from a to b in screen coordinates, in degrees from the x axis, clockwise
     * (y down), from -180 to 180. Example: straight right 0, straight down 90, straight up -90.
     */
    public static double bearing(Point2 a, Point2 b) {
        return Math.toDegrees(Math.atan2(b.y - a.y, b.x - a.x));
    }

    /**
     * The index of the sample strictly between from and to that lies farthest from the chord
     * joining points[from] and points[to], which is the corner of the stroke between them.
     * Returns from when there is no sample between them.
     */
    public static int findFarthestIndex(int from, int to, List<Point2> points) {
        Point2 a = points.get(from);
        Point2 b = points.get(to);
        int farthest = from;
        // Starting below zero lets the first sample win even when it lies on the chord.
        double max = -1;
        for (int i = from + 1; i < to; i++) {
            Point2 p = points.get(i);
            double d = distanceToSegment(a, b, p.x, p.y);
            if (d > max) {
                max = d;
                farthest = i;
            }
        }
        return farthest;
    }

    /**
     * The distance from (x, y) to the segment from a to b, or to a when a and b are equal.
     */
    public static double distanceToSegment(Point2 a, Point2 b, float x, float y) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double lengthSquared = dx * dx + dy * dy;
        double t = 0;
        if (lengthSquared > 0) {
            // t is where (x, y) projects onto the segment, as a fraction of its length, clamped so
            // that points past an end measure to that end. Example: a = (0, 0), b = (10, 0) and
            // point (15, 3) give t = 1.5, clamped to 1, so the distance is hypot(5, 3), about
            // 5.83.
            t = ((x - a.x) * dx + (y - a.y) * dy) / lengthSquared;
            t = Math.max(0, Math.min(1, t));
        }
        return Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy));
    }

    /**
     * True when (x, y) is within the touch tolerance of the segment from a to b.
     */
    public static boolean isNearSegment(Point2 a, Point2 b, float x, float y) {
        return distanceToSegment(a, b, x, y) <= touchTolerance();
    }

    /**
     * True when (x, y) is within the touch tolerance of p.
     */
    public static boolean isNearPoint(Point2 p, float x, float y) {
        return Math.hypot(x - p.x, y - p.y) <= touchTolerance();
    }

    /**
     * Makes the segment drawable as a band. When start and end are the same point, end moves one
     * unit to the right, because the band's width needs a direction.
     */
    public static void validate(Point2 start, Point2 end) {
        // Exact float equality: points a fraction apart are left as they are.
        if (start.x == end.x && start.y == end.y)
            end.x += 1;
    }

    static float touchTolerance() {
        // Example: density 2.75 gives 20 * 2.75 = 55 pixels.
        return TOUCH_TOLERANCE_DP * density;
    }
}
