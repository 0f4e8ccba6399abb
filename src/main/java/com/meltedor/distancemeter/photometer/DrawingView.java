/*
 * Displays a photo under a pan and zoom matrix and lets the user draw measuring shapes over it
 * with one finger: lines, angles, polygons and dimension texts. onTouchEvent routes each event to
 * a down, move or up handler. The finger's samples gather in points in view coordinates, and on
 * lift the stroke becomes a shape whose points are mapped through the inverted matrix into image
 * coordinates and stored. onDraw paints the bitmap through matrix, then the shape in progress,
 * then every stored shape mapped back to the screen, recomputing lengths from objectDistance on
 * each frame. A short tap selects the shape under the finger and switches to Edit, where its
 * handles can be dragged and the delete button appears. roundedView and magnifyView must be
 * assigned before any gesture that shows the magnifier.
 */
package com.meltedor.distancemeter.photometer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.meltedor.distancemeter.ImageUtils;
import com.meltedor.distancemeter.MainActivity;
import com.meltedor.distancemeter.R;

import java.util.ArrayList;
import java.util.List;

public class DrawingView extends View {
    private Paint paint;
    private Path path;

    /**
     * True from touch down until touch up or cancel; onTouchMove samples the finger and onDraw
     * detects polygon vertices only while it is set.
     */
    boolean isDrawing = false;
    /**
     * The active tool, set from outside. Each finished Line, Text, Angle or Polygon stroke resets
     * it to None, and selectAt sets it to Edit or None.
     */
    public MeasureMode mode = MeasureMode.None;
    /**
     * Samples of the current gesture in view coordinates: the down point, move samples more than
     * 10 px apart, and the up point. onTouchUp clears it, so index 0 is always the start of the
     * current gesture.
     */
    public List<Point2> points = new ArrayList<>();
    /**
     * Finished shapes, held in image coordinates so they stay on the photo as it is panned and
     * zoomed.
     */
    public List<Line> lines = new ArrayList<>();
    public List<Angle> angles = new ArrayList<>();
    public List<Polygon> polygons = new ArrayList<>();
    public List<Dimension> texts = new ArrayList<>();
    /**
     * Shapes being drawn, held in view coordinates until onTouchUp converts them.
     */
    Line currentLine;
    Angle currentAngle;
    Polygon currentPolygon;
    Dimension currentText;
    /**
     * At most one of these is non-null, because each branch of selectAt clears the others.
     */
    Line selectedLine;
    Angle selectedAngle;
    Polygon selectedPolygon;
    Dimension selectedText;
    /**
     * A live reference to a point of the selected shape, so writing its x and y moves the stored
     * shape itself.
     */
    Point2 draggingPoint;
    Bitmap bitmap;
    /**
     * Polygon vertex detection state used by onDraw, reset when a polygon stroke ends.
     */
    double lastAngle = 0;
    boolean hasLastAngle = false;
    int lastVertexIndex = 0;
    /**
     * Set by centerBitmap to the translation that placed the photo.
     */
    int offsetX = 0, offsetY = 0;
    /**
     * Maps image coordinates to view coordinates. savedMatrix is a snapshot taken when a pan or
     * pinch starts, and each move rebuilds matrix from it, so the steps do not compound.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    /**
     * 0 means no pan or pinch, which includes dragging a handle in Edit; 1 is a one-finger pan; 2
     * is a pinch zoom.
     */
    private int touchMode = 0;
    /**
     * startPoint is the down position a pan is measured from, midPoint is the pinch centre, and
     * pinchSpacing is the finger spacing when the pinch began.
     */
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    private float pinchSpacing = 1f;
    /**
     * 1 keeps the magnifier at its layout place, and 2 moves it to the right edge; see
     * showMagnifier.
     */
    int magnifyPosition = 1;
    /**
     * Scale factor in measureDistance, set through setDistance.
     */
    double objectDistance = 1;
    public RoundedView roundedView;
    public MagnifyView magnifyView;
    private Context context;

    /**
     * The density values are static, so every instance writes the same shared values used by
     * Shapes and GeometryUtil.
     */
    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        path = new Path();

        // scaledDensity includes the user's font scale, so stroke and text sizes follow it as
        // well.
        Shapes.scale = context.getResources().getDisplayMetrics().scaledDensity;
        GeometryUtil.density = context.getResources().getDisplayMetrics().scaledDensity;

        Shapes.initPaints();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Shapes.color);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5f);
        paint.setTextSize(13f * Shapes.scale);
    }

    /**
     * Starts a gesture. The down point always goes into points; what else happens depends on mode.
     */
    private void onTouchDown(float x, float y) {
        isDrawing = true;

        // With no tool, a single finger pans the photo from the current matrix.
        if (mode == MeasureMode.None) {
            points.add(new Point2(x, y));
            savedMatrix.set(matrix);
            startPoint.set(x, y);
            touchMode = 1;
        } else {
            points.add(new Point2(x, y));
            if (mode == MeasureMode.Line) {
                // points holds only this sample here, so start and end are the same point until
                // the first move replaces end.
                currentLine = new Line(points.get(0), points.get(points.size() - 1));
                currentLine.label = "5.7 m";
                currentLine.visible = true;
            } else if (mode == MeasureMode.Polygon) {

                currentPolygon = new Polygon();
                currentPolygon.vertices.add(new Point2(x, y));
            } else if (mode == MeasureMode.Text) {
                currentText = new Dimension(points.get(0), points.get(points.size() - 1));
            } else if (mode == MeasureMode.Edit) {
                // Only the selected shape's points are candidates. A hit snaps the handle under
                // the finger in image coordinates; a miss falls back to panning.
                draggingPoint = findDraggablePointAt((int) x, (int) y);
                if (draggingPoint != null) {
                    Log.d("pmlog", "draggingPoint is NOT null");
                    float[] pts = toImageCoords(x, y);

                    draggingPoint.x = pts[0];
                    draggingPoint.y = pts[1];

                    touchMode = 0; // special drag mode
                } else {
                    Log.d("pmlog", "draggingPoint is null");
                    savedMatrix.set(matrix);
                    startPoint.set(x, y);
                    touchMode = 1;
                }
            }

        }

        // Drawing modes do not set touchMode here, so the value left by the previous gesture
        // decides whether the magnifier appears on touch down.
        if (touchMode == 0) {
            roundedView.setVisibility(View.VISIBLE);
            showMagnifier((int) x, (int) y);
        }
    }

    /**
     * Pinching is only offered when no drawing tool is active.
     */
    private void onSecondPointerDown(float x, float y, MotionEvent event) {
        if (mode == MeasureMode.None || mode == MeasureMode.Edit) {
            pinchSpacing = computeSpacing(event);
            // A spacing of 10 px or less does not start a pinch, which keeps setMoveZoom from
            // dividing by a tiny start spacing.
            if (pinchSpacing > 10f) {
                savedMatrix.set(matrix);
                computeMidpoint(midPoint, event);
                touchMode = 2;
            }
        }
    }

    /**
     * x and y are image coordinates. Both arms are tested, and the first angle in list order that
     * matches wins.
     */
    private Angle findAngleAt(int x, int y) {
        for (Angle a : angles) {
            if (GeometryUtil.isNearSegment(a.start, a.vertex, x, y))
                return a;
            if (GeometryUtil.isNearSegment(a.vertex, a.end, x, y))
                return a;
        }
        return null;
    }

    /**
     * Hit test in image coordinates, returning the first line in list order that matches.
     */
    private Line findLineAt(int x, int y) {
        for (Line l : lines) {
            if (GeometryUtil.isNearSegment(l.start, l.end, x, y))
                return l;
        }
        return null;
    }

    /**
     * Tests each edge between consecutive vertices and then the closing edge, in image
     * coordinates.
     */
    private Polygon findPolygonAt(int x, int y) {
        for (Polygon p : polygons) {
            for (int i = 0; i < p.vertices.size() - 1; i++) {
                if (GeometryUtil.isNearSegment(p.vertices.get(i), p.vertices.get(i + 1), x, y))
                    return p;
            }
            // closing edge
            if (GeometryUtil.isNearSegment(p.vertices.get(p.vertices.size() - 1), p.vertices.get(0), x, y))
                return p;
        }
        return null;
    }

    /**
     * Hit test against the segment between the dimension's start and end.
     */
    private Dimension findTextAt(int x, int y) {
        for (Dimension tx : texts) {
            if (GeometryUtil.isNearSegment(tx.start, tx.end, x, y))
                return tx;
        }
        return null;
    }

    /**
     * Average of the first two pointers in view coordinates, used as the pivot for the pinch.
     */
    private void computeMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Handles every move sample. None exits early after panning or pinching. Edit may pan or pinch
     * and then goes on to the drawing code below, because isDrawing is also set during Edit
     * gestures.
     */
    private void onTouchMove(float x, float y, MotionEvent event) {
        if (mode == MeasureMode.None) {
            if (touchMode == 1)
                dragImage(x, y);
            else if (touchMode == 2) { // pinch zooming
                setMoveZoom(event);
            }
            // Sampled as a stroke is, so lifting the finger after a pan or pinch is no tap.
            if (GeometryUtil.distance(points.get(points.size() - 1), new Point2(x, y)) > 10)
                points.add(new Point2(x, y));
            return;
        }

        // In Edit, touchMode 0 means a handle is being dragged, so neither branch applies and the
        // handle update further down runs.
        if (mode == MeasureMode.Edit) {
            if (touchMode == 1)
                dragImage(x, y);
            else if (touchMode == 2) { // pinch zooming
                setMoveZoom(event);
            }
        }

        // Samples are thinned to steps of more than 10 px. Angle and Polygon build their shapes
        // from these samples in onDraw.
        if (isDrawing) {
            roundedView.setVisibility(View.VISIBLE);
            showMagnifier((int) x, (int) y);
            if (points.size() > 0) {
                var newPoint = new Point2(x, y);
                if (GeometryUtil.distance(points.get(points.size() - 1), newPoint) > 10) {
                    points.add(newPoint);
                }
            }

        }

        // Line and Text previews follow the finger directly. Angle and Polygon have no per-move
        // update here.
        if (mode == MeasureMode.Line) {
            currentLine.end = new Point2(x, y);
            currentLine.mapToScreen(new Matrix()); // currentLine is in screen coordinates
        } else if (mode == MeasureMode.Text)
            currentText.end = new Point2(x, y);

        // The finger is mapped through the inverse matrix on every move, so the handle stays under
        // the finger at any zoom.
        if (mode == MeasureMode.Edit && draggingPoint != null) {
            float[] pts = toImageCoords(x, y);
            draggingPoint.x = pts[0];
            draggingPoint.y = pts[1];
        }
    }

    /**
     * Euclidean distance in pixels between the first two pointers.
     */
    private float computeSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Ends a gesture. It releases any dragged handle, treats a short gesture as a tap to select,
     * turns a drawing stroke into a stored shape, updates the delete button, and clears the
     * samples.
     */
    private void onTouchUp(float x, float y) {
        if (roundedView != null)
            roundedView.setVisibility(View.INVISIBLE);

        isDrawing = false;

        // With this point, even a gesture with no moves has two samples, so the start is index 0
        // and the end is the last index.
        points.add(new Point2(x, y));

        if (draggingPoint != null) {
            float[] pts = toImageCoords(x, y);
            draggingPoint.x = pts[0];
            draggingPoint.y = pts[1];
            draggingPoint = null;
        }

        Log.d("pmlog", "mode " + touchMode);

        // Down and up plus at most two move samples count as a tap. selectAt sets mode to None or
        // Edit, so a tap in a drawing mode skips the shape branches below and draws nothing.
        if (points.size() < 5)
            selectAt((int) x, (int) y);

        // The 80 px threshold is in view pixels, tested before converting to image coordinates, so
        // shorter strokes are dropped.
        if (mode == MeasureMode.Text) {
            var newtext = new Dimension(points.get(0), points.get(points.size() - 1));
            if (GeometryUtil.distance(newtext.start, newtext.end) > 80) {

                //reverse calculation
                float[] pts = {newtext.start.x, newtext.start.y, newtext.end.x, newtext.end.y};
                toImagePoints(pts);
                newtext = new Dimension(new Point2(pts[0], pts[1]), new Point2(pts[2], pts[3]));
                this.texts.add(newtext);
                Log.d("pmlog", "text added");
            }
            currentText = null;
            mode = MeasureMode.None;
        }

        // Same as Text, with an 80 px minimum. The stored line gets image coordinates, and
        // mapToScreen prepares its on-screen data for the current matrix.
        if (mode == MeasureMode.Line) {
            var newline = new Line(points.get(0), points.get(points.size() - 1));
            newline.label = "5.4 m";
            newline.visible = true;
            if (GeometryUtil.distance(newline.start, newline.end) > 80) {

                float[] pts = {newline.start.x, newline.start.y, newline.end.x, newline.end.y};
                toImagePoints(pts);
                newline = new Line(new Point2(pts[0], pts[1]), new Point2(pts[2], pts[3]));
                newline.label = "5.6 m";
                newline.visible = true;
                newline.mapToScreen(matrix);
                this.lines.add(newline);
            }
            currentLine = null;
            mode = MeasureMode.None;
        } else if (mode == MeasureMode.Angle) {
            // The vertex is the sample that GeometryUtil.findFarthestIndex picks between the first
            // and last samples. Both arms must be over 100 px on screen, or nothing is stored.
            int maxIndex = GeometryUtil.findFarthestIndex(0, points.size() - 1, points);
            var newangle = new Angle(points.get(0), points.get(maxIndex), points.get(points.size() - 1));
            double a = GeometryUtil.distance(newangle.start, newangle.vertex);
            double b = GeometryUtil.distance(newangle.vertex, newangle.end);
            if (a > 100 && b > 100) {

                float[] pts = {newangle.start.x, newangle.start.y,
                        newangle.vertex.x, newangle.vertex.y,
                        newangle.end.x, newangle.end.y};
                toImagePoints(pts);

                newangle = new Angle(new Point2(pts[0], pts[1]), new Point2(pts[2], pts[3]), new Point2(pts[4], pts[5]));

                this.angles.add(newangle);
                newangle.computeArc();

            }
            currentAngle = null;
            mode = MeasureMode.None;
        } else if (mode == MeasureMode.Polygon) {
            // The vertices are flattened into x, y pairs so one toImagePoints call maps them all.
            // A polygon needs more than two vertices to be kept.
            if (currentPolygon.vertices.size() > 2) {
                List<Float> fpoints = new ArrayList<>();
                for (Point2 p : currentPolygon.vertices) {
                    fpoints.add(p.x);
                    fpoints.add(p.y);
                }
                float[] pts;

                pts = new float[fpoints.size()];

                for (int i = 0; i < fpoints.size(); i++) pts[i] = fpoints.get(i);

                toImagePoints(pts);
                Polygon newPolygon = new Polygon(pts, fpoints.size());
                this.polygons.add(newPolygon);
            }
            // Resetting the detection state makes the next polygon start its bearing from its own
            // first vertex.
            currentPolygon = null;
            lastAngle = 0;
            hasLastAngle = false;
            lastVertexIndex = 0;
            mode = MeasureMode.None;
        }

        Log.d("pmlog", "currentDrawing " + mode);

        // Edit here means selectAt just found a shape or an earlier tap left Edit active. The
        // selected line and arc are refreshed in case a handle was moved.
        if (mode == MeasureMode.Edit) {
            if (selectedLine != null)
                selectedLine.mapToScreen(matrix);
            if (selectedAngle != null)
                selectedAngle.computeArc();

            showDeleteButton();
        } else
            hideDeleteButton();

        // Clearing is required: onTouchDown and the shape branches read index 0 as the start of
        // the gesture.
        points.clear();
    }

    /**
     * Stores the length and its text. Any unit other than "meter" gives feet at 3.28 per metre;
     * for example 2.54 becomes 8.3312 before formatting.
     */
    void updateLineLabel(Line l) {
        double distance = measureDistance(l.start, l.end);
        l.length = distance;

        if (ImageUtils.unit.equals("meter"))
            l.label = ImageUtils.formatTwoDecimals(distance) + " m";
        else
            l.label = ImageUtils.formatTwoDecimals(distance * 3.28) + " ft";
    }

    /**
     * One length and one label per edge, including the closing edge from the last vertex to the
     * first, so both arrays are as long as the vertex list.
     */
    void updatePolygonLabels(Polygon polygon) {

        polygon.edgeLengths = new double[polygon.vertices.size()];
        polygon.edgeLabels = new String[polygon.vertices.size()];



        // Edge i runs from vertex i to vertex i + 1, and the last index wraps to vertex 0.
        for (int i = 0; i < polygon.vertices.size(); i++) {
            Point2 p1 = i == polygon.vertices.size() - 1 ? polygon.vertices.get(i) : polygon.vertices.get(i);
            Point2 p2 = i == polygon.vertices.size() - 1 ? polygon.vertices.get(0) : polygon.vertices.get(i + 1);

            double distance = measureDistance(p1, p2);
            polygon.edgeLengths[i] = distance;

            if (ImageUtils.unit.equals("meter"))
                polygon.edgeLabels[i] = ImageUtils.formatTwoDecimals(distance) + " m";
            else
                polygon.edgeLabels[i] = ImageUtils.formatTwoDecimals(distance * 3.28) + " ft";

            // Measured between the stored points in image coordinates, so zoom does not change
            // which labels are hidden. On a 1080 px wide view, edges under 86.4 px lose their
            // label.
            double pixelLength=GeometryUtil.distance(p1, p2);
            double widthFraction=pixelLength/this.getWidth();

            // hide labels of edges that are too short on screen
            if(widthFraction<0.08)
                polygon.edgeLabels[i] ="";
        }
    }

    /**
     * Refreshes line and polygon labels from the current objectDistance and unit; angles are not
     * touched.
     */
    void updateLabels() {
        for (var l : lines) {

            updateLineLabel(l);
        }
        for (var p : polygons) {
            updatePolygonLabels(p);
        }
    }

    /**
     * Callers pass image coordinates. Before layout getWidth() is 0, and the double division gives
     * infinity, or NaN for a zero distance.
     */
    double measureDistance(Point2 p1, Point2 p2) {
        double distance = GeometryUtil.distance(p1, p2);


        Log.d("pmlog", "distance: " + distance);
        Log.d("pmlog", "view width: " + this.getWidth());

        Log.d("pmlog", "ratio distance: " + distance / this.getWidth());




        // The pixel distance is taken as a fraction of the view width, so the same shape measures
        // differently if the view width changes. Example: 540 px on a 1080 px wide view with
        // objectDistance 4 gives 0.5 * 4 * 1.27 = 2.54.
        distance = distance / this.getWidth() * objectDistance  * 1.27;


        return distance;
    }

    /**
     * Removes all shapes and selections but keeps mode, the photo and the current pan and zoom.
     */
    public void clearDrawing() {
        path.reset();
        lines.clear();
        angles.clear();
        polygons.clear();
        texts.clear();
        selectedText = null;
        selectedAngle = null;
        selectedPolygon = null;
        selectedLine = null;
        invalidate();
    }

    /**
     * Acts only in Edit and removes the single selected shape, in the same text, line, angle,
     * polygon priority that selectAt uses, then returns to None.
     */
    public void deleteSelected() {
        if (mode == MeasureMode.Edit) {
            if (selectedText != null) {
                texts.remove(selectedText);
                selectedText = null;
            } else if (selectedLine != null) {
                lines.remove(selectedLine);
                selectedLine = null;
            } else if (selectedAngle != null) {
                angles.remove(selectedAngle);
                selectedAngle = null;
            } else if (selectedPolygon != null) {
                polygons.remove(selectedPolygon);
                selectedPolygon = null;
            }

            mode = MeasureMode.None;
            invalidate();
        }
    }

    /**
     * The context is cast to MainActivity, so this view must live in that activity or the cast
     * throws ClassCastException.
     */
    public void hideDeleteButton() {
        MaterialButton btnDelete = ((MainActivity) context).findViewById(R.id.bottom_img_del);
        btnDelete.setClickable(false);
        btnDelete.setVisibility(View.GONE);
    }

    public Bitmap getCanvasAsBitmap() {
        // The result has the bitmap's size and shows the photo with its shapes, drawn in the
        // photo's own coordinates whatever the current pan and zoom.
        if (bitmap != null) {

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            Matrix inverse = new Matrix();
            // The inverse cancels the matrix that onDraw applies, so the photo lands at the
            // origin. If the matrix cannot be inverted, the current pan and zoom are kept.
            if (matrix.invert(inverse)) canvas.concat(inverse);
            this.draw(canvas);

            return Bitmap.createBitmap(resultBitmap, 0, 0, width, height);
        }

        return null;
    }

    /**
     * Reports the kind of the selected shape, checked in the same priority order as selectAt.
     */
    MeasureMode getSelectedMode() {
        if (selectedText != null)
            return MeasureMode.Text;
        else if (selectedLine != null)
            return MeasureMode.Line;
        else if (selectedAngle != null)
            return MeasureMode.Angle;
        else if (selectedPolygon != null)
            return MeasureMode.Polygon;
        return MeasureMode.None;
    }

    /**
     * Places the magnifier away from the finger and passes it the shapes, the finger's view
     * position and its image position.
     */
    void showMagnifier(int x, int y) {

        Log.d("pmlog", "draw Magnify ");

        int rw = roundedView.getWidth();

        // magnifyPosition flips from 1 to 2 when the touch enters the top-left square of side rw,
        // and from 2 to 1 in the top-right square. Elsewhere it keeps its value. 1 is the top left,
        // where the layout puts the magnifier; 2 the top right, at the same margin.
        if (x < rw && y < rw && magnifyPosition == 1)
            magnifyPosition = 2;
        else if (x > this.getWidth() - rw && y < rw && magnifyPosition == 2)
            magnifyPosition = 1;
        // For position 2, the translation puts the magnifier at the right edge with the same
        // margin it has on the left. For example, width 1080, rw 300 and left 20 give 740, so it
        // spans 760 to 1060.
        roundedView.setTranslationX(magnifyPosition == 2 ? getWidth() - rw - 2 * roundedView.getLeft() : 0);

        // The cursor is given in image coordinates, the same space as the stored shapes.
        float[] cursor = toImageCoords(x, y);
       magnifyView.update(bitmap, x, y, lines, angles, polygons, texts, currentText, currentLine, currentAngle, currentPolygon, new Point2(cursor[0], cursor[1]),  matrix);
        roundedView.invalidate();
    }

    /**
     * The counterpart of hideDeleteButton, with the same requirement that the context is a
     * MainActivity.
     */
    void showDeleteButton() {

        MaterialButton btnDelete = ((MainActivity) context).findViewById(R.id.bottom_img_del);
        btnDelete.setClickable(true);
        btnDelete.setVisibility(View.VISIBLE);
    }

    /**
     * Only calls super, so a size change does not re-centre the photo.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    /**
     * Maps x, y pairs in place from view to image coordinates. If the matrix cannot be inverted,
     * the array is left unchanged.
     */
    void toImagePoints(float[] points) {
        Matrix m = new Matrix();
        if (matrix.invert(m))  // get inverse to map back
            m.mapPoints(points);
    }

    /**
     * Single-point form of toImagePoints that returns a new array instead of changing one.
     */
    float[] toImageCoords(float x, float y) {
        float[] pt = {x, y};
        Matrix inverse = new Matrix();
        if (matrix.invert(inverse))
            inverse.mapPoints(pt);
        return pt;
    }

    /**
     * Maps one image point forward into view coordinates.
     */
    float[] toViewCoords(float x, float y) {
        float[] pt = {x, y};
        matrix.mapPoints(pt);
        return pt;
    }

    /**
     * Paints the photo, then the mode's shape in progress, then all stored texts, lines, angles
     * and polygons, and finally the polygon being drawn, so later layers sit on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null)
            canvas.drawBitmap(bitmap, matrix, null);


        // currentText is still in view coordinates, so it is drawn with a null matrix once more
        // than five samples exist.
        if (mode == MeasureMode.Text) {

            if (points.size() > 5) {
                Shapes.drawDimension(canvas, currentText, null);
            }
        } else if (mode == MeasureMode.Line) {
            // The preview label is computed from a copy mapped into image coordinates, so it
            // matches the length the stored line will get.
            if (points.size() > 1) {
                if (currentLine != null) {
                    // Measured in image coordinates, as the stored lines are.
                    float[] pts = {currentLine.start.x, currentLine.start.y, currentLine.end.x, currentLine.end.y};
                    toImagePoints(pts);
                    var imageLine = new Line(new Point2(pts[0], pts[1]), new Point2(pts[2], pts[3]));
                    updateLineLabel(imageLine);
                    currentLine.label = imageLine.label;
                    Shapes.drawLineOnly(canvas, currentLine);
                    Shapes.drawLineBandsDirect(currentLine, canvas);
                }
            }
        } else if (mode == MeasureMode.Angle) {


            // The trail leaves out the last segment. Once there are more than 12 samples, a vertex
            // is chosen and currentAngle is updated for the magnifier.
            int n = points.size();

            if (n > 3) {
                for (int i = 0; i < n - 2; i++)
                    Shapes.drawPlainLine(canvas, points.get(i), points.get(i + 1));
            }

            if (n > 12) {
                int maxIndex = GeometryUtil.findFarthestIndex(0, points.size() - 1, points);
                Shapes.drawPlainLine(canvas, points.get(0), points.get(maxIndex));
                Shapes.drawPlainLine(canvas, points.get(maxIndex), points.get(points.size() - 1));
                currentAngle = new Angle(points.get(0), points.get(maxIndex), points.get(points.size() - 1));
            }

        } else if (mode == MeasureMode.Polygon) {
            // The trail is drawn only while the finger is down.
            if (isDrawing) {
                int n = points.size();

                if (n > 3) {
                    for (int i = 0; i < n - 2; i++)
                        Shapes.drawPlainLine(canvas, points.get(i), points.get(i + 1));
                }

                // Vertices are detected here, once per redraw, not in onTouchMove. A vertex is
                // added only once the stroke is over 200 px from the last vertex and its bearing turns
                // from lastAngle by more than 10 degrees, either way round. The new vertex is the sample
                // findFarthestIndex picks after the previous vertex, and it must itself be over
                // 200 px from that vertex.
                var lastVertex = currentPolygon.vertices.get(currentPolygon.vertices.size() - 1);
                var lastPoint = points.get(points.size() - 1);

                // add a new vertex when the stroke direction changes noticeably
                if (GeometryUtil.distance(lastVertex, lastPoint) > 200)
                    if (!hasLastAngle) {
                        lastAngle = GeometryUtil.bearing(currentPolygon.vertices.get(0), lastPoint);
                        hasLastAngle = true;
                    } else {
                        double currentBearing = GeometryUtil.bearing(lastVertex, lastPoint);
                        // For example, a bearing of 350 against lastAngle 5 gives 345; min(345,
                        // 15) = 15, which is over 10, so a vertex is added.
                        double turn = Math.abs(currentBearing - lastAngle) % 360;
                        if (Math.min(turn, 360 - turn) > 10) {
                            int maxIndex = GeometryUtil.findFarthestIndex(lastVertexIndex, points.size() - 1, points);
                            if (GeometryUtil.distance(currentPolygon.vertices.get(currentPolygon.vertices.size() - 1), points.get(maxIndex)) > 200) {
                                lastVertexIndex = maxIndex;
                                currentPolygon.vertices.add(points.get(maxIndex));
                                lastAngle = GeometryUtil.bearing(currentPolygon.vertices.get(currentPolygon.vertices.size() - 1), points.get(points.size() - 1));
                            }
                        }
                    }
            }
        } else if (mode == MeasureMode.Edit) {
            // Handles are drawn through matrix at the selected shape's image points, and they are
            // the points findDraggablePointAt can grab.
            if (selectedText != null) {

                Shapes.drawPoint(canvas, selectedText.start.x, selectedText.start.y, 40, matrix);
                Shapes.drawPoint(canvas, selectedText.end.x, selectedText.end.y, 40, matrix);

            } else if (selectedLine != null) {

                Shapes.drawPoint(canvas, selectedLine.start.x, selectedLine.start.y, 40, matrix);
                Shapes.drawPoint(canvas, selectedLine.end.x, selectedLine.end.y, 40, matrix);
                selectedLine.mapToScreen(matrix);

            } else if (selectedAngle != null) {


                Shapes.drawPoint(canvas, selectedAngle.start.x, selectedAngle.start.y, 40, matrix);
                Shapes.drawPoint(canvas, selectedAngle.vertex.x, selectedAngle.vertex.y, 40, matrix);
                Shapes.drawPoint(canvas, selectedAngle.end.x, selectedAngle.end.y, 40, matrix);

                selectedAngle.computeArc();
            } else if (selectedPolygon != null) {


                for (var p : selectedPolygon.vertices) {

                    Shapes.drawPoint(canvas, p.x, p.y, 40, matrix);
                }

            }


        }

        for (var t : texts) {
            Log.d("pmlog", "draw text");
            Shapes.drawDimension(canvas, t, matrix);
        }

        // Labels are recomputed on every frame, so a new objectDistance or unit shows on the next
        // invalidate.
        updateLabels();
        for (var l : lines) {

            Shapes.drawLine(canvas, l, matrix);
            Shapes.drawLineBands(l, canvas, matrix);
        }
        // Stored angles are drawn through matrix, and the arc and degree label are added on top in
        // view coordinates.
        for (var a : angles) {
            Shapes.drawAngle(canvas, a, matrix);


            // A square 50 px each side of the mapped vertex, so the arc radius stays 50 screen px
            // at any zoom.
            var transformedVertex = new RectF(a.vertex.x, a.vertex.y, a.vertex.x, a.vertex.y);
            matrix.mapRect(transformedVertex);
            transformedVertex.left -= 50;
            transformedVertex.right += 50;
            transformedVertex.top -= 50;
            transformedVertex.bottom += 50;

            canvas.drawArc(transformedVertex, a.startAngle, a.sweepAngle, false, Shapes.arcPaint);


            float[] labelPos = toViewCoords(a.labelPosition.x, a.labelPosition.y);

            // A label angle between 90 and 270 is turned by 180 to keep the text upright; for
            // example, 120 becomes -60.
            canvas.save();
            float labelAngle = a.midAngle;
            if (labelAngle > 90 && labelAngle < 270) {
                labelAngle -= 180;
            }
            canvas.rotate(labelAngle, labelPos[0], labelPos[1]);

            // The sweep is truncated to whole degrees, so 45.9 shows as 45°.
            canvas.drawText(Math.abs(((int) a.sweepAngle)) + "°", labelPos[0], labelPos[1], paint);
            canvas.restore();


        }
        for (var p : polygons) {
            Shapes.drawPolygon(canvas, p, matrix);
        }

        // currentPolygon is non-null only during a polygon stroke. This draws the vertices found
        // so far and a rubber band from the last vertex to the finger.
        if (currentPolygon != null) {

            if (currentPolygon.vertices.size() <= 1) return;
            for (int i = 0; i < currentPolygon.vertices.size() - 1; i++) {
                Shapes.drawPlainLine(canvas, currentPolygon.vertices.get(i), currentPolygon.vertices.get(i + 1));
            }
            if (points.size() > 1)
                Shapes.drawPlainLine(canvas, currentPolygon.vertices.get(currentPolygon.vertices.size() - 1), points.get(points.size() - 1));
        }


    }

    /**
     * The scale is the ratio of the current spacing to the spacing when the pinch began, applied
     * to savedMatrix about midPoint, so each move replaces the zoom rather than adding to it.
     */
    void setMoveZoom(MotionEvent event) {
        float newPinchSpacing = computeSpacing(event);
        if (newPinchSpacing > 10f) {
            float[] values = new float[9];
            matrix.getValues(values);
            float scaleX = values[Matrix.MSCALE_X];

            float scale = newPinchSpacing / pinchSpacing;
            // The limits are checked on the current matrix before the new scale is applied.
            if (scaleX > 0.5f && scale < 1 || scaleX < 5 && scale > 1) { //0,5<bitmapScale<5

                matrix.set(savedMatrix);
                matrix.postScale(scale, scale, midPoint.x, midPoint.y);
            }
        }
    }

    /**
     * The new distance shows on the redraw, because onDraw recomputes the labels.
     */
    public void setDistance(double distance) {
        objectDistance = distance;
        invalidate();
    }

    /**
     * The offset is measured from the down point and applied to savedMatrix. For example, a down
     * at (100,100) and a move to (130,90) shift the photo (30,-10) from where it started.
     */
    void dragImage(float x, float y) {
        matrix.set(savedMatrix);
        float dx = x - startPoint.x;
        float dy = y - startPoint.y;
        matrix.postTranslate(dx, dy);
    }

    /**
     * Stored shapes keep their image coordinates and are drawn over the new photo.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        centerBitmap();
    }

    /**
     * The finger is mapped to image coordinates and truncated to int. Only the selected shape's
     * points are tested, and the live point object is returned so moving it edits the shape.
     */
    Point2 findDraggablePointAt(int x, int y) {
        float[] imgPt = {x, y};
        toImagePoints(imgPt);

        int ix = (int) imgPt[0];
        int iy = (int) imgPt[1];

        if (selectedText != null) {
            Point2 a = selectedText.start;
            Point2 b = selectedText.end;
            if (GeometryUtil.isNearPoint(a, ix, iy)) return a;
            if (GeometryUtil.isNearPoint(b, ix, iy)) return b;
        } else if (selectedLine != null) {
            Point2 a = selectedLine.start;
            Point2 b = selectedLine.end;
            if (GeometryUtil.isNearPoint(a, ix, iy)) return a;
            if (GeometryUtil.isNearPoint(b, ix, iy)) return b;
        } else if (selectedAngle != null) {
            if (GeometryUtil.isNearPoint(selectedAngle.start, ix, iy)) return selectedAngle.start;
            if (GeometryUtil.isNearPoint(selectedAngle.vertex, ix, iy)) return selectedAngle.vertex;
            if (GeometryUtil.isNearPoint(selectedAngle.end, ix, iy)) return selectedAngle.end;
        } else if (selectedPolygon != null) {
            for (Point2 a : selectedPolygon.vertices)
                if (GeometryUtil.isNearPoint(a, ix, iy)) return a;
        }

        return null;
    }

    /**
     * The view point is mapped to image coordinates and tested in text, line, angle, polygon
     * order. A hit selects that shape alone and sets Edit; a miss clears every selection and
     * leaves mode None.
     */
    void selectAt(int x, int y) {
        Dimension t = null;
        Line l = null;
        Angle a = null;
        Polygon p = null;

        mode = MeasureMode.None;

        float[] pt = {x, y};
        toImagePoints(pt);

        int ix = (int) pt[0];
        int iy = (int) pt[1];

        // Each branch clears the other selections, so at most one stays set.
        t = findTextAt(ix, iy);
        if (t != null) {
            selectedText = t;
            selectedLine = null;
            selectedPolygon = null;
            selectedAngle = null;
        } else {
            selectedText = null;
            l = findLineAt(ix, iy);
            if (l != null) {
                selectedLine = l;
                selectedText = null;
                selectedPolygon = null;
                selectedAngle = null;
            } else {
                selectedLine = null;
                a = findAngleAt(ix, iy);
                if (a != null) {
                    selectedAngle = a;
                    selectedText = null;
                    selectedLine = null;
                    selectedPolygon = null;
                } else {
                    selectedAngle = null;
                    p = findPolygonAt(ix, iy);
                    if (p != null) {
                        selectedPolygon = p;
                        selectedText = null;
                        selectedLine = null;
                        selectedAngle = null;
                        mode = MeasureMode.Edit;
                        currentPolygon = null;
                    } else
                        selectedPolygon = null;
                    return;
                }
            }
        }

        mode = MeasureMode.Edit;
    }

    /**
     * Needs a laid-out view and a non-null bitmap. It only translates, never scales, and starts
     * from a fresh matrix, so an earlier photo's pan and zoom don't carry over. Example: a 1080x1920 view with a 1080x1440 bitmap gives
     * bitmapRatio 0.75, above 0.5625, so offsetY = 240.
     */
    void centerBitmap() {
        matrix.reset();
        int fw = this.getWidth();
        int fh = this.getHeight();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float frameRatio = fw / (float) fh;
        float bitmapRatio = w / (float) h;

        // A bitmap relatively wider than the view is centred vertically; otherwise it is centred
        // horizontally.
        if (bitmapRatio > frameRatio) {
            offsetX = 0;
            // Integer division plus abs means a bitmap taller than the view still moves down. For
            // example, fh 1000 and h 1400 give 200.
            offsetY = Math.abs((fh - h) / 2);
            matrix.postTranslate(offsetX, offsetY);
        } else {
            offsetX = Math.abs((fw - w) / 2);
            offsetY = 0;
            matrix.postTranslate(offsetX, offsetY);
        }
    }

    /**
     * Reads pointer 0's position and always returns true, so the view receives the whole gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // ACTION_MASK strips the pointer index bits, so second-finger events match the POINTER
        // cases.
        int actionMask = event.getAction() & MotionEvent.ACTION_MASK;

        float x = event.getX();
        float y = event.getY();

        switch (actionMask) {
            case MotionEvent.ACTION_DOWN: {
                onTouchDown(x, y);

                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                onSecondPointerDown(x, y, event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                onTouchMove(x, y, event);
                break;
            }
            // Lifting one finger of a pinch or pan ends it in None and Edit, and returns without a
            // redraw.
            case MotionEvent.ACTION_POINTER_UP: {

                if (mode == MeasureMode.None || mode == MeasureMode.Edit) {
                    touchMode = 0;
                }

                return true;
            }
            // A gesture taken away by the system or a parent ends here as if the finger lifted.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                onTouchUp(x, y);
                break;
            // Other actions are consumed without a redraw.
            default:
                return true;
        }

        invalidate(); // Redraw
        return true;
    }

}
