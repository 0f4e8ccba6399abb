/*
 * Modes of measuring; Shapes.drawLabel sizes its label box by Line or Polygon.
 */
package com.meltedor.distancemeter.photometer;

public enum MeasureMode {
    None,
    Line,
    Angle,
    Polygon,
    Text,
    Edit
}
