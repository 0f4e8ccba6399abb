/*
 * Holds the three points of a measured angle, with the vertex in the middle, and derives what is
 * needed to draw its arc: a start angle, a signed sweep, the bisecting direction and a label
 * position. The derived fields stay zero or null until computeArc runs, and MagnifyView passes
 * startAngle and sweepAngle straight to Canvas.drawArc.
 */
package com.meltedor.distancemeter.photometer;

class Angle {
    Point2 vertex;
    Point2 start;
    Point2 end;
    Point2 labelPosition;

    float startAngle;
    float sweepAngle;
    float midAngle;

    Angle(Point2 a, Point2 vertex, Point2 b) {
        start = a;
        this.vertex = vertex;
        end = b;
    }

    Angle(Point2 a, Point2 b, Point2 c, int color) {
        start = a;
        this.vertex = b;
        end = c;
    }

    void computeArc() {
        double angleDegBA = GeometryUtil.angleDegrees(start, vertex);
        double angleDegCB = GeometryUtil.angleDegrees(vertex, end);

        double sa;
        if (start.y > vertex.y)
            sa = 180.0 - angleDegBA;
        else
            sa = 360.0 - angleDegBA;

        double cb;
        if (end.y > vertex.y)
            cb = 180.0 - angleDegCB;
        else
            cb = 360.0 - angleDegCB;

        startAngle = (float) Math.min(sa, cb);

        double diff = Math.abs(sa - cb);
        // A difference over 180 becomes a negative sweep that takes the shorter way round: sa 350
        // and cb 10 give diff 340, so the arc runs 20 degrees backwards from 10.
        if (diff > 180)
            sweepAngle = (float) (diff - 360);
        else
            sweepAngle = (float) diff;

        midAngle = startAngle + (float) (sweepAngle / 2.0);

        // The label sits 90 units from the vertex along the bisector, and bisectors pointing left
        // (between 90 and 270 degrees) are shifted 50 up and left.
        double x = vertex.x + Math.cos(Math.toRadians(midAngle)) * 90.0;
        double y = vertex.y + Math.sin(Math.toRadians(midAngle)) * 90.0;

        if (midAngle > 90f && midAngle < 270f) {
            x = x - 50;
            y = y - 50;
        }
        labelPosition = new Point2((float) x, (float) y);
    }

}
