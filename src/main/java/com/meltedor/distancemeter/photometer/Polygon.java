/*
 * Holds a closed polygon with text for each edge. The array constructors build the vertices from a
 * flat coordinate array and size both edge arrays to the vertex count. The no-argument constructor
 * leaves no vertices and edge arrays of length 0.
 */
package com.meltedor.distancemeter.photometer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A closed polygon. Edge i runs from vertex i to vertex i + 1, and the last edge goes back to
 * vertex 0. edgeLengths and edgeLabels hold one entry per edge. DrawingView.updatePolygonLabels
 * fills them in again on every redraw.
 */
public class Polygon {
    public List<Point2> vertices = new ArrayList<>();
    public double[] edgeLengths = new double[0];
    public String[] edgeLabels = new String[0];
    /**
     * Drawn at the mean of the vertices when not empty and showLabel is set.
     */
    public String label = "";
    public boolean showLabel;

    public Polygon() {
    }

    /**
     * xy holds x,y pairs, and count is the number of floats to read from it (twice the vertex
     * count). Every edge starts with an empty label.
     */
    public Polygon(float[] xy, int count) {
        // The test i + 1 < count drops a trailing odd float. Example: count 7 reads three vertices
        // from xy[0..5]. count must not exceed xy.length.
        for (int i = 0; i + 1 < count; i += 2) {
            vertices.add(new Point2(xy[i], xy[i + 1]));
        }
        edgeLengths = new double[vertices.size()];
        edgeLabels = new String[vertices.size()];
        // New String arrays start as nulls, so the labels are set to empty strings.
        Arrays.fill(edgeLabels, "");
    }

    /**
     * color is accepted as Angle accepts it. Shapes draws every polygon in the shared color.
     */
    public Polygon(float[] xy, int count, int color) {
        this(xy, count);
    }
}
