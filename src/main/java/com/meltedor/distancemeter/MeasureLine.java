/*
 * Holds one labelled edge. setPoints writes into the existing start and end objects instead of
 * replacing them, so anyone holding those Point2 references sees the new values.
 */
package com.meltedor.distancemeter;

import com.meltedor.distancemeter.photometer.Point2;

/**
 * One edge of AmDrawingView's frame: its label ("top", "bottom", "left" or "right") and its two
 * end points in view pixels.
 */
public class MeasureLine {
    public String label;
    public Point2 start = new Point2();
    public Point2 end = new Point2();

    public MeasureLine(String label) {
        this.label = label;
    }

    public void setPoints(float x1, float y1, float x2, float y2) {
        start.x = x1;
        start.y = y1;
        end.x = x2;
        end.y = y2;
    }
}
