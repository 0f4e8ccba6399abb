/*
 * A mutable point with two float coordinates. Its fields are public and shapes share Point2
 * instances, so writing x or y changes it for every holder.
 */
package com.meltedor.distancemeter.photometer;

/**
 * A point with float coordinates. Whether they are screen or photo coordinates depends on the
 * shape that holds it.
 */
public class Point2 {
    public float x;
    public float y;

    public Point2() {
    }

    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
