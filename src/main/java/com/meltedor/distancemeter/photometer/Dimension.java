/*
 * Holds a text mark between two points. It keeps the very Point2 objects it is given, so moving
 * those points moves the mark too.
 */
package com.meltedor.distancemeter.photometer;

/**
 * A text mark along a segment, drawn by Shapes.drawDimension as a band with text rotated along
 * it.
 */
public class Dimension {
    public Point2 start;
    public Point2 end;
    /**
     * Starts as the shared drawing color. Shapes.initPaints must have run before this, which the
     * DrawingView constructor ensures.
     */
    public int color = Shapes.color;
    public String text = "";

    public Dimension(Point2 a, Point2 b) {
        start = a;
        end = b;
    }
}
