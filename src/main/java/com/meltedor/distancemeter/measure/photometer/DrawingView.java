/*
 * Shows a bitmap under a pan-and-zoom matrix and lets the user draw measuring shapes on it: lines,
 * text boxes, angles and polygons. onTouchEvent gathers the gesture's screen points into
 * touchPoints and builds an in-progress shape in screen coordinates. On ACTION_UP it maps that
 * shape through the inverse of matrix and appends it to one of four lists, so stored shapes stay
 * in image coordinates. onDraw paints the bitmap, the in-progress shape, and every stored shape
 * through matrix, rebuilding distance labels from objectDistance. drawMagnify copies the same
 * state into a MagnifyView. setActivity, magnifyFrame and magnifyView must be set before touches
 * arrive.
 */
package com.meltedor.distancemeter.measure.photometer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.activity.h_2;

import com.bumptech.glide.c_2;
import com.google.android.material.button.MaterialButton;
import com.meltedor.distancemeter.R;

import drawing.DrawUtils;

import shapes.AngleMark;
import shapes.DrawMode;
import shapes.LineMeasure;
import shapes.Point2F;
import shapes.PolygonMeasure;
import shapes.TextLabel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * All state lives in public fields shared by the touch handler, onDraw and drawMagnify; the paints
 * live in static DrawUtils fields set by the constructor.
 */
public class DrawingView extends View {
    /**
     * Raw screen points of the current gesture; cleared at the end of every ACTION_UP. Its size is
     * used to tell a tap (under 5 points) from a drawn shape.
     */
    public final ArrayList<Point2F> touchPoints = new ArrayList<>();
    public final Path path;
    public final Paint angleTextPaint;
    /**
     * Shown while a point is being placed or dragged and hidden on ACTION_UP; must be non-null
     * before a drawing gesture starts.
     */
    public RoundedView magnifyFrame;
    /**
     * Receives image-coordinate copies of the in-progress shape from drawMagnify.
     */
    public MagnifyView magnifyView;
    /**
     * Written by setBitmap as the horizontal centring shift.
     */
    public int offsetX;
    /**
     * Maps image coordinates to screen coordinates; its inverse is used to store shapes.
     * savedMatrix is a snapshot taken when a drag or pinch starts, and each move rebuilds matrix
     * from it so changes do not pile up.
     */
    public final Matrix matrix;
    public final Matrix savedMatrix;
    /**
     * Selects what a gesture does; drawing modes fall back to None once their shape is finished or
     * dropped.
     */
    public DrawMode currentDrawing = DrawMode.None;
    /**
     * Finger position at the start of a pan; midPoint is the pinch centre used as the zoom pivot.
     */
    public final PointF startPoint = new PointF();
    public final PointF midPoint = new PointF();
    /**
     * In-progress shapes, held in screen coordinates until ACTION_UP converts them.
     */
    public TextLabel currentText;
    public LineMeasure currentLine;
    public AngleMark currentAngle;
    public PolygonMeasure currentPolygon;
    /**
     * True from ACTION_DOWN to ACTION_UP; polygon corner detection and magnifier updates only run
     * while it is set.
     */
    public boolean isDrawing = false;
    /**
     * Scale factor in getRealDistance; changed through setDistance.
     */
    public double objectDistance = 1.0;
    /**
     * Reference value for polygon corner detection: hasAngle says whether startAngle has been
     * taken for the current polygon. Both are reset when the polygon ends.
     */
    public boolean hasAngle = false;
    public double startAngle = 0.0;
    public Bitmap bitmap;
    public final ArrayList<LineMeasure> lines = new ArrayList<>();
    public final ArrayList<TextLabel> texts = new ArrayList<>();
    /**
     * One of NONE, DRAG or ZOOM.
     */
    public int touchMode;
    /**
     * Finger spacing when a pinch starts; starts at 1 so the first ratio has a non-zero divisor.
     */
    public float oldDist;
    /**
     * Either 1 or 2; drawMagnify flips it when the finger enters the top corner nearest the
     * current value.
     */
    public int magnifyCorner;
    /**
     * At most one of these four is set after a tap selection, and any set one puts the view into
     * Edit mode.
     */
    public TextLabel selectedText;
    public LineMeasure selectedLine;
    public AngleMark selectedAngle;
    public PolygonMeasure selectedPolygon;
    public final ArrayList<AngleMark> angles = new ArrayList<>();
    public final ArrayList<PolygonMeasure> polygons = new ArrayList<>();
    /**
     * Index in touchPoints of the last polygon corner, used as the lower bound of the next corner
     * search.
     */
    public int prevPoly;
    /**
     * Used to find the delete button; needed before any ACTION_UP.
     */
    public Activity activity;

    /**
     * Initialises the matrices, touch state and every paint. Text sizes and the line stroke scale
     * with scaledDensity; at 3.0 the line stroke is 6 px, label text 33 px and angle text 39 px.
     */
    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        savedMatrix = new Matrix();
        touchMode = NONE;
        oldDist = 1f;
        currentPolygon = null;
        magnifyCorner = 1;

        // c_2.h and DrawUtils.density get the same scaledDensity. Because DrawUtils holds static
        // paints, building another DrawingView replaces the paints every instance draws with.
        c_2.h = DrawUtils.density = getResources().getDisplayMetrics().scaledDensity;
        DrawUtils.color  = Color.rgb(250, 189, 3);

        DrawUtils.linePaint = new Paint();
        DrawUtils.linePaint.setStrokeWidth(2 * DrawUtils.density);
        DrawUtils.linePaint.setColor(DrawUtils.color);
        DrawUtils.linePaint.setAntiAlias(true);
        DrawUtils.linePaint.setStyle(Paint.Style.STROKE);

        DrawUtils.arcPaint = new Paint();
        DrawUtils.arcPaint.setAntiAlias(true);
        DrawUtils.arcPaint.setStyle(Paint.Style.STROKE);
        DrawUtils.arcPaint.setStrokeJoin(Paint.Join.ROUND);
        // The arc and text stroke widths are raw pixels and do not scale with density.
        DrawUtils.arcPaint.setStrokeWidth(6);
        DrawUtils.arcPaint.setTextSize(12 * DrawUtils.density);
        DrawUtils.arcPaint.setColor(DrawUtils.color);

        DrawUtils.fillPaint = new Paint();
        DrawUtils.fillPaint.setStyle(Paint.Style.FILL);
        DrawUtils.fillPaint.setColor(DrawUtils.color);
        DrawUtils.fillPaint.setAntiAlias(true);

        DrawUtils.textPaint = new Paint();
        DrawUtils.textPaint.setAntiAlias(true);
        DrawUtils.textPaint.setStrokeJoin(Paint.Join.ROUND);
        DrawUtils.textPaint.setStrokeWidth(5);
        DrawUtils.textPaint.setTextSize(11 * DrawUtils.density);
        DrawUtils.textPaint.setColor(DrawUtils.color);
        DrawUtils.textPaint.setTextAlign(Paint.Align.CENTER);

        DrawUtils.labelBackgroundPaint = new Paint();
        DrawUtils.labelBackgroundPaint.setAntiAlias(true);
        DrawUtils.labelBackgroundPaint.setColor(Color.parseColor("#AACCCCCC"));
        DrawUtils.labelBackgroundPaint.setStyle(Paint.Style.FILL);

        // Per-instance paint used only for the degree text next to stored angles.
        angleTextPaint = new Paint();
        angleTextPaint.setAntiAlias(true);
        angleTextPaint.setColor(DrawUtils.color);
        angleTextPaint.setStrokeJoin(Paint.Join.ROUND);
        angleTextPaint.setStrokeWidth(5);
        angleTextPaint.setTextSize(13 * DrawUtils.density);

        path = new Path();
    }

    /**
     * Euclidean distance between the first two pointers, e.g. (0,0) and (300,400) give 500. The
     * event must carry at least two pointers.
     */
    public static float spacing(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }


    /**
     * Returns distance / view width * objectDistance * 1.27. A distance of 540 on a 1080-wide view with
     * objectDistance 10 gives 0.5 * 10 * 1.27 = 6.35. This is double division, so a zero width gives
     * Infinity or NaN rather than an exception.
     */
    public final double getRealDistance(Point2F pt1, Point2F pt2) {
        // The three log lines below run for every measured segment on every frame.
        double distance = c_2.g(pt1, pt2);
        Log.d("pmlog", "distance: " + distance);
        Log.d("pmlog", "view width: " + getWidth());
        Log.d("pmlog", "ratio distance: " + distance / getWidth());
        return distance / getWidth() * objectDistance * 1.27;
    }

    /**
     * Needs activity set and the layout to contain bottom_img_del; otherwise the cast or the calls
     * fail.
     */
    public final void hideDeleteButton() {
        MaterialButton bottom_img_del = (MaterialButton) activity.findViewById(R.id.bottom_img_del);
        bottom_img_del.setClickable(false);
        bottom_img_del.setVisibility(View.GONE);
    }

    /**
     * Checks the selections in a fixed order and reports the first non-null one, so text wins if
     * more than one were set.
     */
    public DrawMode getSelectedMode() {
        if(selectedText != null)  return DrawMode.Text;
        if(selectedLine != null)  return DrawMode.Line;
        if(selectedAngle != null)  return DrawMode.Angle;
        if(selectedPolygon != null)  return DrawMode.Polygon;
        return DrawMode.None;
    }

    /**
     * Feeds the magnifier: maps each in-progress shape from screen to image coordinates, hands
     * over the stored lists, and positions its image so the touched point sits at its centre. The
     * magnifier's position is chosen by magnifyCorner.
     */
    public final void drawMagnify(int lastX, int lastY) {

        Log.d("pmlog", "draw Magnify ");

        int factor = magnifyFrame.getWidth();
        // With a 300 px frame in a 1080 px view, a touch at (100,100) while in corner 1 switches
        // to 2, and a touch at (900,100) while in corner 2 switches back to 1.
        if (lastX < factor && lastY < factor && magnifyCorner == 1) {
            magnifyCorner = 2;
        } else if (lastX > getWidth() - factor && lastY < factor && magnifyCorner == 2) {
            magnifyCorner = 1;
        }
        float touchX = lastX;
        float touchY = lastY;
        Point2F pointMagnifyingGlass = new Point2F(touchX, touchY);
        MagnifyView changeMagnifyView = magnifyView;
        ArrayList lines = this.lines;
        ArrayList angles = this.angles;
        ArrayList polygons = this.polygons;
        ArrayList texts = this.texts;
        TextLabel text = currentText;
        LineMeasure line = currentLine;
        AngleMark angle = currentAngle;
        PolygonMeasure polygon = currentPolygon;
        Matrix matrix = this.matrix;
        // The shapes being drawn hold screen coordinates; the magnifier draws in image coordinates.
        if (line != null) {
            // Start and end are packed into one array so a single inverse mapping converts both
            // points.
            float[] coord = new float[4];
            coord[0] = line.start.x;
            coord[1] = line.start.y;
            coord[2] = line.end.x;
            coord[3] = line.end.y;
            mapToImage(coord);
            Point2F pst = new Point2F(coord[0], coord[1]);
            Point2F pend = new Point2F(coord[2], coord[3]);
            changeMagnifyView.currentLine = new LineMeasure();
            changeMagnifyView.currentLine.showLabel = true;
            changeMagnifyView.currentLine.label ="";
            changeMagnifyView.currentLine.start = pst;
            changeMagnifyView.currentLine.end = pend;

            // The arrow arrays are copied before mapping in place, so the live line keeps its
            // screen-coordinate arrows for onDraw.
            if (line.startArrow != null && line.endArrow != null) {
                changeMagnifyView.currentLine.startArrow = new float[6];
                changeMagnifyView.currentLine.endArrow = new float[6];
                System.arraycopy(line.startArrow, 0, changeMagnifyView.currentLine.startArrow, 0, 6);
                System.arraycopy(line.endArrow, 0, changeMagnifyView.currentLine.endArrow, 0, 6);
                mapToImage(changeMagnifyView.currentLine.startArrow);
                mapToImage(changeMagnifyView.currentLine.endArrow);
            }
        } else {
            changeMagnifyView.currentLine = null;
        }
        // A new TextLabel is built from mapped points, so the original keeps its screen
        // coordinates.
        if (text != null) {
            float[] coord = new float[4];
            coord[0] = text.start.x;
            coord[1] = text.start.y;
            coord[2] = text.end.x;
            coord[3] = text.end.y;
            mapToImage(coord);
            Point2F pst = new Point2F(coord[0], coord[1]);
            Point2F pend = new Point2F(coord[2], coord[3]);
            changeMagnifyView.currentText = new TextLabel(pst, pend);
        } else {
            changeMagnifyView.currentText = null;
        }
        if (angle != null) {
            // Order first, vertex, last is kept when unpacking; only the local names differ.
            float[] coord = new float[6];
            coord[0] = angle.first.x;
            coord[1] = angle.first.y;
            coord[2] = angle.vertex.x;
            coord[3] = angle.vertex.y;
            coord[4] = angle.last.x;
            coord[5] = angle.last.y;
            mapToImage(coord);
            Point2F pst = new Point2F(coord[0], coord[1]);
            Point2F pend = new Point2F(coord[2], coord[3]);
            Point2F pCenter = new Point2F(coord[4], coord[5]);
            changeMagnifyView.currentAngle = new AngleMark();
            changeMagnifyView.currentAngle.first = pst;
            changeMagnifyView.currentAngle.vertex = pend;
            changeMagnifyView.currentAngle.last = pCenter;
        } else {
            changeMagnifyView.currentAngle = null;
        }
        if (polygon != null) {
            Log.d("pmlog", "poly not null");

            // Two floats per point, interleaved as x,y.
            int len = 2 * polygon.points.size();
            float[] coord = new float[len];
            for (int ixx = 0; ixx < polygon.points.size(); ixx++) {
                coord[ixx * 2] = ((Point2F) polygon.points.get(ixx)).x;
                coord[ixx * 2 + 1] = ((Point2F) polygon.points.get(ixx)).y;
            }
            mapToImage(coord);
            // A fresh polygon is built so currentPolygon keeps its screen points for the corner
            // search in onDraw.
            PolygonMeasure poly = new PolygonMeasure();
            poly.points = new ArrayList();
            for (int ixx = 0; ixx < len; ixx += 2) {
                poly.points.add(new Point2F(coord[ixx], coord[ixx + 1]));
            }
            changeMagnifyView.currentPolygon = poly;

        } else {
            changeMagnifyView.currentPolygon = null;
        }
        changeMagnifyView.magnifyPoint = pointMagnifyingGlass;
        // Only scale and translation are read, so any rotation or skew in matrix would not carry
        // over.
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        changeMagnifyView.bitmap = bitmap ;
        // Scale, then shift so the touch lands at the middle. With scale 2, translation (10,20),
        // touch (210,420) and half-width 150, the image point (100,200) becomes (200+10-210+150,
        // 400+20-420+150) = (150,150). Half the width is used for both axes.
        Matrix matrixMagnifyingImage = changeMagnifyView.imageMatrix;
        matrixMagnifyingImage.reset();
        int halfWidth = changeMagnifyView.getWidth() / 2;
        matrixMagnifyingImage.postScale(scaleX, scaleY);
        matrixMagnifyingImage.postTranslate(halfWidth - touchX + transX, halfWidth - touchY + transY);

        // These assignments share the same ArrayList objects, so the magnifier sees later
        // additions without another copy.
        changeMagnifyView.lines = lines;
        changeMagnifyView.angles = angles;
        changeMagnifyView.polygons = polygons;
        changeMagnifyView.texts = texts;
        changeMagnifyView.invalidate();

        magnifyFrame.invalidate();


    }

    /**
     * Converts screen points to image points in place, as x,y pairs. The inverse is computed on
     * each call; if matrix cannot be inverted the array is left as it was.
     */
    public final void mapToImage(float[] pts) {
        Matrix inverseMatrix = new Matrix();
        if (matrix.invert(inverseMatrix)) {
            inverseMatrix.mapPoints(pts);
        }
    }

    /**
     * Single-point form of mapToImage that returns a new two-element array instead of writing into
     * the caller's.
     */
    public final float[] mapPointToImage(float x, float y) {
        float[] pts = new float[]{x, y};
        Matrix inverseMatrix = new Matrix();
        if (matrix.invert(inverseMatrix)) {
            inverseMatrix.mapPoints(pts);
        }
        return pts;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Matrix matrix = this.matrix;
        if (bitmap != null)
            canvas.drawBitmap(bitmap, matrix, null);

        if (currentDrawing == DrawMode.Text) {
            // The preview waits for more than 5 touch points, so a tap does not flash a text box.
            if (touchPoints.size() > 5) {
                DrawUtils.drawTextLabel(canvas, currentText, null);
            }
        } else if (currentDrawing == DrawMode.Line) {
            if (touchPoints.size() > 1) {
                if (currentLine != null) {
                    // The label is recomputed on every frame from the current endpoints, so it
                    // follows the finger.
                    // Measured in image coordinates, as the stored lines are.
                    float[] coord = {currentLine.start.x, currentLine.start.y, currentLine.end.x, currentLine.end.y};
                    mapToImage(coord);
                    // The label is the string d_2.p returns for the computed distance, replacing
                    // the placeholder set on ACTION_DOWN.
                    currentLine.label = com.bumptech.glide.d_2.p(getRealDistance(new Point2F(coord[0], coord[1]), new Point2F(coord[2], coord[3])));
                    if (currentLine != null) {
                        canvas.drawLine(currentLine.start.x, currentLine.start.y, currentLine.end.x, currentLine.end.y, DrawUtils.linePaint);
                        if (!currentLine.label.equals("")) {
                            if (currentLine.showLabel)
                                DrawUtils.drawLabel(canvas, currentLine.start, currentLine.end, currentLine.label, DrawMode.Line);
                        }

                    }
                    LineMeasure line = currentLine;
                    // Each arrow is drawn as an open three-point stroke. The path is rebuilt every
                    // frame and stays empty when the line has no arrows yet.
                    Path path = new Path();
                    path.setFillType(Path.FillType.EVEN_ODD);
                    if (line != null && line.startArrow != null && line.endArrow != null) {
                        path.moveTo(line.startArrow[0], line.startArrow[1]);
                        path.lineTo(line.startArrow[2], line.startArrow[3]);
                        path.lineTo(line.startArrow[4], line.startArrow[5]);

                        path.moveTo(line.endArrow[0], line.endArrow[1]);
                        path.lineTo(line.endArrow[2], line.endArrow[3]);
                        path.lineTo(line.endArrow[4], line.endArrow[5]);
                    }
                    canvas.drawPath(path, DrawUtils.linePaint);
                }
            }
        } else if (currentDrawing == DrawMode.Angle) {
            // Joins the freehand points up to the second-newest one, so the newest point is not
            // yet connected.
            int size = touchPoints.size();
            if (size > 3) {
                for (int ix = 0; ix < size - 2; ix++)
                    DrawUtils.drawSegment(canvas, (Point2F) touchPoints.get(ix), (Point2F) touchPoints.get(ix + 1));

            }
            // Past 12 points, the vertex index comes from c_2.v over the whole gesture.
            // currentAngle is rebuilt on each frame so the magnifier follows the latest guess.
            if (size > 12) {

                int mid = c_2.v(0, touchPoints.size() - 1, touchPoints);

                Point2F ptFirst = (Point2F) touchPoints.get(0);
                Point2F ptMid = (Point2F) touchPoints.get(mid);
                Point2F ptLast = (Point2F) h_2.g(touchPoints, 1);

                DrawUtils.drawSegment(canvas, ptFirst, ptMid);
                DrawUtils.drawSegment(canvas, ptMid, ptLast);


                currentAngle = new AngleMark((Point2F) touchPoints.get(0), (Point2F) touchPoints.get(mid), (Point2F) h_2.g(touchPoints, 1));
            }

        } else if (currentDrawing == DrawMode.Polygon) {
            // Corner detection runs inside onDraw, so how often corners are tested depends on how
            // often the view redraws during the gesture.
            if (isDrawing) {
                int size = touchPoints.size();
                if (size > 3)
                    for (int ix = 0; ix < size - 2; ix++)
                        DrawUtils.drawSegment(canvas, (Point2F) touchPoints.get(ix), (Point2F) touchPoints.get(ix + 1));


                if (currentPolygon != null) {
                    Point2F pointA = (Point2F) h_2.g(currentPolygon.points, 1);
                    Point2F pointB = (Point2F) h_2.g(touchPoints, 1);
                    // Nothing is tested until c_2.g from the last corner to the newest point
                    // exceeds 200.
                    if (c_2.g(pointA, pointB) > 200) { // if line is bigger ...
                        // The first time, the reference comes from c_2.x of the polygon's first
                        // point and the newest point.
                        if (hasAngle == false) {
                            startAngle = c_2.x((Point2F) currentPolygon.points.get(0), pointB);
                            hasAngle = true;

                        } else {
                            double currAngle = c_2.x(pointA, pointB);
                            double diffAngle = currAngle - startAngle;

                            // When c_2.x of the last corner and newest point differs from the
                            // reference by more than 10, a corner candidate is picked by c_2.v
                            // between prevPoly and the end of touchPoints.
                            if (Math.abs(diffAngle) > 10) { // if angle is bigger ...

                                int mid = c_2.v(prevPoly, touchPoints.size() - 1, touchPoints);

                                Point2F ptPrevLast = (Point2F) h_2.g(currentPolygon.points, 1);
                                Point2F ptMid = (Point2F) touchPoints.get(mid);
                                double currLength = c_2.g(ptPrevLast, ptMid);
                                // The candidate is kept only if c_2.g from the last corner exceeds
                                // 200. It then becomes a corner, the search start moves to it, and
                                // the reference is retaken from it.
                                if (currLength > 200) {
                                    prevPoly = mid;
                                    // The Point2F object from touchPoints is added as is, still in
                                    // screen coordinates; ACTION_UP converts the whole polygon.
                                    currentPolygon.points.add(ptMid);
                                    startAngle = c_2.x((Point2F) h_2.g(currentPolygon.points, 1), (Point2F) h_2.g(touchPoints, 1));


                                }

                            }
                        }
                    }
                }
            }

        } else if (currentDrawing == DrawMode.Edit) {
            if (selectedText != null) {
                DrawUtils.drawHandle(canvas, selectedText.start.x, selectedText.start.y, matrix);
                DrawUtils.drawHandle(canvas, selectedText.end.x, selectedText.end.y, matrix);
            } else if (selectedLine != null) {
                DrawUtils.drawHandle(canvas, selectedLine.start.x, selectedLine.start.y, matrix);
                DrawUtils.drawHandle(canvas, selectedLine.end.x, selectedLine.end.y, matrix);
                selectedLine.updateArrows();
            } else if (selectedAngle != null) {
                DrawUtils.drawHandle(canvas, selectedAngle.first.x, selectedAngle.first.y, matrix);
                DrawUtils.drawHandle(canvas, selectedAngle.vertex.x, selectedAngle.vertex.y, matrix);
                DrawUtils.drawHandle(canvas, selectedAngle.last.x, selectedAngle.last.y, matrix);
                selectedAngle.update();
            } else if (selectedPolygon != null) {
                Iterator it = selectedPolygon.points.iterator();
                while (it.hasNext()) {
                    Point2F next = (Point2F) it.next();
                    DrawUtils.drawHandle(canvas, next.x, next.y, matrix);
                }
            }
        }

        for (TextLabel t : texts) {
            Log.d("pmlog", "draw text");
            DrawUtils.drawTextLabel(canvas, t, matrix);
        }
        // Labels are rebuilt on every draw. Placeholder labels set on ACTION_UP and a changed
        // objectDistance both take effect here.
        for (LineMeasure line : lines) {
            line.label = com.bumptech.glide.d_2.p(getRealDistance(line.start, line.end));
        }
        // Each polygon gets one length and one label per side; side k runs from point k to point
        // k+1, and the last side wraps to point 0, so a triangle has three sides.
        for (PolygonMeasure polygonMeasure : polygons) {
            polygonMeasure.sideLengths = new double[polygonMeasure.points.size()];
            polygonMeasure.sideLabels = new String[polygonMeasure.points.size()];
            for (int k = 0; k < polygonMeasure.points.size(); k++) {
                Point2F a, b;
                if (k == polygonMeasure.points.size() - 1) {
                    a = (Point2F) polygonMeasure.points.get(k);
                    b = (Point2F) polygonMeasure.points.get(0);
                } else {
                    a = (Point2F) polygonMeasure.points.get(k);
                    b = (Point2F) polygonMeasure.points.get(k + 1);
                }
                // getRealDistance receives image-coordinate points here, the same as for stored
                // lines.
                double lineLength = getRealDistance(a, b);
                polygonMeasure.sideLengths[k] = lineLength;
                polygonMeasure.sideLabels[k] = com.bumptech.glide.d_2.p(lineLength);
                // The ratio uses the stored image-coordinate points and the view width, so zoom
                // does not change it. With a 1080 px view the limit is 86.4, so a 80-unit side
                // loses its label.
                double pxWidth = c_2.g(a, b);
                // sides too short on screen get no label
                if (pxWidth / getWidth() < 0.08) polygonMeasure.sideLabels[k] = "";

            }
        }
        // Lines are drawn after all labels are rebuilt, so each frame shows the current
        // objectDistance.
        for (LineMeasure line : lines) {
            DrawUtils.drawLine(canvas, matrix, line);
            DrawUtils.drawLineLabel(canvas, matrix, line);
        }
        // Beside each stored angle, an arc and a degree value are drawn in screen space.
        for (AngleMark angle : angles) {
            DrawUtils.drawAngle(canvas, angle, matrix);

            Point2F b = angle.vertex;
            float[] centerArc = new float[]{b.x, b.y};

            // A zero-size rectangle at the vertex is mapped to the screen and then grown by 50 px
            // on each side, so the arc keeps a 50 px radius at any zoom.
            RectF rectF = new RectF(centerArc[0], centerArc[1], centerArc[0], centerArc[1]);
            matrix.mapRect(rectF);

            rectF.left -= 50;
            rectF.right += 50;
            rectF.top -= 50;
            rectF.bottom += 50;

            canvas.drawArc(rectF, angle.arcStart, angle.arcSweep, false, DrawUtils.arcPaint);
            Point2F pCenter = angle.textPosition;
            float[] coord = new float[]{pCenter.x, pCenter.y};
            matrix.mapPoints(coord);

            // save and restore keep the text rotation from affecting later drawing.
            canvas.save();

            // Rotations strictly between 90 and 270 are turned by 180, e.g. 200 becomes 20, so the
            // text is not drawn upside down.
            float txtAngle = angle.textRotation;
            if (txtAngle > 90 && txtAngle < 270)
                txtAngle -= 180;

            canvas.rotate(txtAngle, coord[0], coord[1]);

            // The sweep is cut to an int before taking its absolute value, so -47.8 shows as 47°.
            canvas.drawText(Math.abs((int) angle.arcSweep) + "°", coord[0], coord[1], angleTextPaint);

            canvas.restore();



        }
        for (PolygonMeasure polygonMeasure : polygons) {
            DrawUtils.drawPolygon(canvas, polygonMeasure, matrix);
        }
        // The unfinished polygon is drawn in screen coordinates: its corners joined in order, plus
        // a segment from the last corner to the newest touch point.
        if (currentPolygon != null) {
            int ixSz = currentPolygon.points.size();
            if (ixSz > 1) {
                for (int ix = 0; ix < ixSz - 1; ix++)
                    DrawUtils.drawSegment(canvas, (Point2F) currentPolygon.points.get(ix), (Point2F) currentPolygon.points.get(ix + 1));


                if (touchPoints.size() > 1)
                    DrawUtils.drawSegment(canvas, (Point2F) currentPolygon.points.get(ixSz - 1), (Point2F) h_2.g(touchPoints, 1));
            }
        }


    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float lastX = event.getX();
        float lastY = event.getY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                isDrawing = true;

                // Without a drawing mode, a press starts a pan from a snapshot of matrix.
                if (currentDrawing == DrawMode.None) {
                    savedMatrix.set(matrix);
                    startPoint.set(lastX, lastY); // set position of pressed point at the beginning
                    touchMode = DRAG;
                } else {
                    touchPoints.add(new Point2F(lastX, lastY));
                    if (currentDrawing == DrawMode.Line) {
                        Point2F pst = (Point2F) touchPoints.get(0);
                        Point2F pend = (Point2F) h_2.g(touchPoints, 1);
                        currentLine = new LineMeasure(pst, pend); // aktuální kreslení vloží počáteční a koncový bod linie
                        // Placeholder only; onDraw replaces it on the first frame.
                        currentLine.label = ("5.7 m");
                        currentLine.showLabel = true;

                    } else if (currentDrawing == DrawMode.Polygon) {
                        // Each press starts a new polygon whose first corner is the press point.
                        currentPolygon = new PolygonMeasure();
                        currentPolygon.points = new ArrayList();
                        currentPolygon.points.add(new Point2F(lastX, lastY));
                    } else if (currentDrawing == DrawMode.Text) {
                        // touchPoints was cleared at the last ACTION_UP, so at this point it holds
                        // only the press point.
                        Point2F pst = (Point2F) touchPoints.get(0);
                        Point2F pend = (Point2F) h_2.g(touchPoints, 1);
                        currentText = new TextLabel(pst, pend);
                    } else if (currentDrawing == DrawMode.Edit) {
                        Point2F pnt;
                        float[] values;
                        // The press is cut to int before mapping and again after, so the handle
                        // test works on whole image-coordinate values.
                        values = new float[]{(int) lastX, (int) lastY};
                        mapToImage(values);
                        int selectedX = (int) values[0];
                        int selectedY = (int) values[1];
                        // Handles are tested in a fixed order and the first one c_2.m accepts is
                        // taken; for polygons that is the first matching point in list order.
                        if (selectedText != null) {
                            pnt = selectedText.start;
                            if (c_2.m(pnt, selectedX, selectedY)) {
                                pnt = selectedText.start;
                            } else {
                                pnt = selectedText.end;
                                if (c_2.m(pnt, selectedX, selectedY)) {
                                    pnt = selectedText.end;
                                } else {
                                    pnt = null;
                                }
                            }
                        } else if (selectedLine != null) {
                            pnt = selectedLine.start;
                            if (c_2.m(pnt, selectedX, selectedY)) {
                                pnt = selectedLine.start;
                            } else {
                                pnt = selectedLine.end;
                                if (c_2.m(pnt, selectedX, selectedY)) {
                                    pnt = selectedLine.end;
                                } else {
                                    pnt = null;
                                }
                            }
                        } else if (selectedAngle != null) {
                            if (c_2.m(selectedAngle.first, selectedX, selectedY))
                                pnt = selectedAngle.first;
                            else if (c_2.m(selectedAngle.vertex, selectedX, selectedY))
                                pnt = selectedAngle.vertex;
                            else if (c_2.m(selectedAngle.last, selectedX, selectedY))
                                pnt = selectedAngle.last;
                            else
                                pnt = null;
                        } else if (selectedPolygon != null) {
                            Iterator it = selectedPolygon.points.iterator();
                            pnt = null;
                            while (it.hasNext()) {
                                Point2F next = (Point2F) it.next();
                                if (c_2.m(next, selectedX, selectedY)) {
                                    pnt = next;
                                    break;
                                }
                            }
                        } else {
                            pnt = null;
                        }
                        // A hit handle jumps to the finger and disables panning; a miss turns the
                        // gesture into a pan instead.
                        currentPoint = pnt;
                        if (currentPoint != null) {
                            Log.d("pmlog", "draggingPoint is NOT null");
                            float[] currentPoints = mapPointToImage(lastX, lastY);
                            // currentPoint is the shape's own Point2F, so writing it moves the
                            // selected shape.
                            currentPoint.x = (currentPoints[0]);
                            currentPoint.y = (currentPoints[1]);
                            touchMode = NONE;
                        } else {
                            Log.d("pmlog", "draggingPoint is null");
                            savedMatrix.set(matrix);
                            startPoint.set(lastX, lastY);
                            touchMode = DRAG;
                        }
                    }
                    // The magnifier opens only when touchMode is NONE here, so it stays hidden
                    // during an Edit-mode pan.
                    if (touchMode == NONE) {
                        magnifyFrame.setVisibility(View.VISIBLE);
                        drawMagnify((int) lastX, (int) lastY);
                    }
                }
            break;
            // Pinch zoom is allowed only when no shape is being drawn. Spacing of 10 px or less is
            // ignored, which keeps the later zoom ratio from using a tiny divisor.
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (currentDrawing == DrawMode.None || currentDrawing == DrawMode.Edit) {
                    oldDist = spacing(event);
                    if (oldDist > 10) {
                        savedMatrix.set(matrix);
                        midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                        touchMode = ZOOM;
                    }
                }
                break;
            }
            // Ends the gesture: hides the magnifier, adds the release point, drops any dragged
            // handle at the finger, then either selects or commits.
            case MotionEvent.ACTION_UP:
                if (magnifyFrame != null) magnifyFrame.setVisibility(View.INVISIBLE);
                isDrawing = false;

                List list4 = touchPoints;
                list4.add(new Point2F(lastX, lastY));
                if (currentPoint != null) {
                    float[] currentPoints = mapPointToImage(lastX, lastY);
                    currentPoint.x = (currentPoints[0]);
                    currentPoint.y = (currentPoints[1]);
                    currentPoint = null;
                }

                Log.d("pmlog", "mode " + touchMode);

                List list2 = lines;
                List list3 = angles;
                List list5 = polygons;
                List list1 = texts;
                {
                    // a short tap selects an existing shape for editing
                    if (list4.size() < 5) {
                        currentDrawing = DrawMode.None;
                        float[] currentPoints = {(int) lastX, (int) lastY};
                        mapToImage(currentPoints);
                        int selectedX = (int) currentPoints[0];
                        int selectedY = (int) currentPoints[1];

                        TextLabel selectText = null;

                        for (TextLabel t : texts) {
                            if (c_2.n(t.start, t.end, selectedX, selectedY)) {
                                selectText = t;
                                break;
                            }
                        }
                        // Selecting one kind clears the other selections and enters Edit mode; a
                        // tap that hits nothing leaves the mode at None.
                        if (selectText != null) {
                            selectedText = selectText;
                            selectedLine = null;
                            selectedPolygon = null;
                            selectedAngle = null;
                            currentDrawing = DrawMode.Edit;
                        } else {
                            selectedText = null;
                            LineMeasure selectLine = null;
                            Iterator it2 = list2.iterator();

                            while (it2.hasNext()) {
                                LineMeasure l = (LineMeasure) it2.next();
                                if (c_2.n(l.start, l.end, selectedX, selectedY)) {
                                    selectLine = l;
                                    break;
                                }
                            }

                            if (selectLine != null) {
                                selectedLine = selectLine;
                                selectedText = null;
                                selectedPolygon = null;
                                selectedAngle = null;
                                currentDrawing = DrawMode.Edit;
                            } else {
                                selectedLine = null;
                                Iterator it3 = list3.iterator();
                                AngleMark selectAngle = null;
                                while (it3.hasNext() == true) {
                                    AngleMark m = (AngleMark) it3.next();
                                    // An angle is hit through either of its two arms.
                                    if (c_2.n(m.first, m.vertex, selectedX, selectedY)) {
                                        selectAngle = m;
                                        break;
                                    } else if (c_2.n(m.vertex, m.last, selectedX, selectedY)) {
                                        selectAngle = m;
                                        break;
                                    }
                                }

                                if (selectAngle != null) {
                                    selectedAngle = selectAngle;
                                    selectedText = null;
                                    selectedLine = null;
                                    selectedPolygon = null;
                                    currentDrawing = DrawMode.Edit;
                                } else {
                                    selectedAngle = null;
                                    Iterator it4 = list5.iterator();
                                    PolygonMeasure selectPolygon = null;
                                    // The outer loop stops at the first polygon hit. Each polygon
                                    // is tested along its sides in order, then along the closing
                                    // side.
                                    while (it4.hasNext() && selectPolygon == null) {
                                        PolygonMeasure p = (PolygonMeasure) it4.next();
                                        int lastIx = p.points.size() - 1;
                                        for (int ix = 0; ix < lastIx; ix++) {
                                            if (c_2.n((Point2F) p.points.get(ix), (Point2F) p.points.get(ix + 1), selectedX, selectedY)) {
                                                selectPolygon = p;
                                                break;
                                            }
                                        }
                                        // closing side from the last point back to the first one
                                        if (selectPolygon == null && c_2.n((Point2F) p.points.get(lastIx), (Point2F) p.points.get(0), selectedX, selectedY)) {
                                            selectPolygon = p;
                                        }
                                    }
                                    if (selectPolygon != null) {
                                        selectedPolygon = selectPolygon;
                                        selectedText = null;
                                        selectedLine = null;
                                        selectedAngle = null;
                                        currentDrawing = DrawMode.Edit;
                                        currentPolygon = null;
                                    } else {
                                        selectedPolygon = null;
                                    }
                                }
                            }
                        }
                    }

                    // A text box is kept only if c_2.g between the first and last gesture points
                    // exceeds 80; it is stored in image coordinates either way the mode ends.
                    if (currentDrawing == DrawMode.Text) {
                        Point2F pst = (Point2F) list4.get(0);
                        Point2F pend = (Point2F) h_2.g(list4, 1);

                        if (c_2.g(pst, pend) > 80.) {
                            float[] coord = {pst.x, pst.y, pend.x, pend.y};
                            mapToImage(coord);
                            Point2F pstT = new Point2F(coord[0], coord[1]);
                            Point2F pendT = new Point2F(coord[2], coord[3]);
                            list1.add(new TextLabel(pstT, pendT));
                            Log.d("pmlog", "text added");
                        }
                        currentText = null;
                        currentDrawing = DrawMode.None;
                    }
                    if (currentDrawing == DrawMode.Line) {
                        Point2F pst = (Point2F) list4.get(0);
                        Point2F pend = (Point2F) h_2.g(list4, 1);
                        // Same threshold as text. The placeholder label is overwritten in onDraw,
                        // and arrows are built once the endpoints are in image coordinates.
                        if (c_2.g(pst, pend) > 80.) {
                            float[] coord = {pst.x, pst.y, pend.x, pend.y};
                            mapToImage(coord);
                            Point2F pstL = new Point2F(coord[0], coord[1]);
                            Point2F pendL = new Point2F(coord[2], coord[3]);
                            LineMeasure lineMeasure = new LineMeasure(pstL, pendL);
                            lineMeasure.label = "5.6 m";
                            lineMeasure.showLabel = true;
                            lineMeasure.updateArrows();
                            list2.add(lineMeasure);
                        }
                        currentLine = null;
                        currentDrawing = DrawMode.None;
                    }
                    if (currentDrawing == DrawMode.Angle) {
                        // The vertex is chosen again from the full gesture by c_2.v, and both arms
                        // must pass 100 under c_2.g before the angle is stored.
                        int mid = c_2.v(0, touchPoints.size() - 1, touchPoints);

                        Point2F ptFirst = (Point2F) list4.get(0);
                        Point2F ptMid = (Point2F) touchPoints.get(mid);
                        Point2F ptLast = (Point2F) h_2.g(list4, 1);

                        Point2F pA = ptFirst;
                        Point2F pC = ptLast;
                        double lA = c_2.g(ptFirst, ptMid);
                        double lC = c_2.g(ptMid, ptLast);

                        if (lA > 100 && lC > 100) {
                            float[] coord = {pA.x, pA.y, ptMid.x, ptMid.y, pC.x, pC.y};
                            mapToImage(coord);
                            Point2F pstA = new Point2F(coord[0], coord[1]);
                            Point2F pstB = new Point2F(coord[2], coord[3]);
                            Point2F pstC = new Point2F(coord[4], coord[5]);
                            AngleMark angleMark = new AngleMark(pstA, pstB, pstC);
                            list3.add(angleMark);
                            angleMark.update();
                        }
                        currentAngle = null;
                        currentDrawing = DrawMode.None;
                    }
                    if (currentDrawing == DrawMode.Polygon) {
                        // At least three corners are needed. The corners are flattened to floats
                        // for a single inverse mapping; each Object is a boxed Float that the cast
                        // unboxes.
                        if (currentPolygon.points.size() > 2) {
                            List pointList = new ArrayList();
                            for (Point2F p : (ArrayList<Point2F>) currentPolygon.points) {
                                pointList.add(p.x);
                                pointList.add(p.y);
                            }
                            float[] coord = new float[pointList.size()];

                            for (int i1 = 0; i1 < pointList.size(); i1++) {
                                coord[i1] = (float) pointList.get(i1);
                            }
                            mapToImage(coord);

                            int len = pointList.size();
                            PolygonMeasure poly = new PolygonMeasure();
                            poly.points = new ArrayList();
                            for (int i1 = 0; i1 < len; i1 += 2) {
                                poly.points.add(new Point2F(coord[i1], coord[i1 + 1]));
                            }
                            list5.add(poly);
                        }

                        // Corner-detection state is reset so the next polygon starts its search
                        // from the beginning.
                        currentPolygon = null;
                        hasAngle = false;
                        startAngle = 0;
                        prevPoly = 0;
                        currentDrawing = DrawMode.None;
                    }

                    Log.d("pmlog", "currentDrawing " + currentDrawing);
                    // The delete button is shown only while a shape is selected and hidden
                    // otherwise.
                    if (currentDrawing == DrawMode.Edit) {
                        if (selectedLine != null) {
                            selectedLine.updateArrows();
                        }
                        if (selectedAngle != null) {
                            selectedAngle.update();

                        }
                        MaterialButton bottom_img_del = (MaterialButton) activity.findViewById(R.id.bottom_img_del);
                        bottom_img_del.setClickable(true);
                        bottom_img_del.setVisibility(View.VISIBLE);
                    } else {
                        hideDeleteButton();
                    }

                    // Clearing here keeps the next gesture's thresholds counting from zero;
                    // returning avoids falling through into ACTION_MOVE.
                    list4.clear();
                    invalidate();
                    return true;

                }
            case MotionEvent.ACTION_MOVE:
                // Panning is rebuilt from the snapshot using the total offset since the press. A
                // start of (100,100) and a finger at (160,90) translate the snapshot by (60,-10).
                if (currentDrawing == DrawMode.None) {
                    if (touchMode == DRAG) {
                        matrix.set(savedMatrix);

                        PointF start = startPoint;
                        matrix.postTranslate(lastX - start.x, lastY - start.y);
                    } else if (touchMode == ZOOM) {
                        setMoveZoom(event);
                    }
                } else {
                    if (currentDrawing == DrawMode.Edit) {
                        if (touchMode == DRAG) {

                            matrix.set(savedMatrix);

                            PointF start = startPoint;
                            matrix.postTranslate(lastX - start.x, lastY - start.y);
                        } else if (touchMode == ZOOM) {
                            setMoveZoom(event);
                        }
                    }
                    // A point is added only when c_2.g from the previous point exceeds 10, which
                    // thins the freehand trail.
                    if (isDrawing) {
                        magnifyFrame.setVisibility(View.VISIBLE);
                        drawMagnify((int) lastX, (int) lastY);

                        if (touchPoints.size() > 0) {
                            Point2F p = new Point2F(lastX, lastY);
                            double sqrMagDist = c_2.g((Point2F) h_2.g(touchPoints, 1), p);
                            if (sqrMagDist > 10)
                                touchPoints.add(p);
                        }
                    }
                    // The line's start stays at the press point while its end and arrows follow
                    // the finger.
                    if (currentDrawing == DrawMode.Line) {
                        currentLine.end = new Point2F(lastX, lastY);
                        currentLine.updateArrows();
                    } else if (currentDrawing == DrawMode.Text) {
                        currentText.end = new Point2F(lastX, lastY);
                    }
                    // The grabbed handle follows the finger in image coordinates; the shape itself
                    // is refreshed in onDraw.
                    if (currentDrawing == DrawMode.Edit) {
                        if (currentPoint != null) {
                            float[] currentPoints = mapPointToImage(lastX, lastY);
                            currentPoint.x = (currentPoints[0]);
                            currentPoint.y = (currentPoints[1]);
                        }
                    }
                }
                break;
            // Lifting one finger of a pinch ends the zoom; the event returns without a redraw.
            case MotionEvent.ACTION_POINTER_UP:
                if (currentDrawing == DrawMode.None || currentDrawing == DrawMode.Edit) {
                    touchMode = NONE;
                }
                return true;
            default:
                return true;
        }

        invalidate();
        return true;

    }
    /**
     * Touch modes: NONE means no pan or zoom, DRAG pans from startPoint, and ZOOM scales around
     * midPoint.
     */
    private static final int NONE = 0;

    private static final int DRAG = 1;

    private static final int ZOOM = 2;
    /**
     * Handle being dragged in Edit mode; it is the selected shape's own point object and is reset
     * on ACTION_UP.
     */
    public Point2F currentPoint;


    /**
     * Centres the image by adding a translation to matrix; nothing resets the matrix first. The
     * view and the bitmap need non-zero sizes for the aspect test.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        Matrix matrix = this.matrix;
        // A wider aspect than the view centres vertically. A 1080x1440 image in a 1080x1920 view
        // gives a ratio of 0.75 > 0.5625, so the shift is (0,240). An image larger than the view
        // gets a negative shift, so its middle still lands on the view's middle.
        if ((float) imageWidth / imageHeight > (float) viewWidth / viewHeight) {


            // Integer division happens before the float conversion.
            float dropY = (viewHeight - imageHeight) / 2;
            offsetX = 0;
            matrix.postTranslate(offsetX, (int) dropY);
        } else {

            // A narrower aspect centres horizontally: a 900x1920 image in a 1080x1920 view gives
            // offsetX 90.
            offsetX = (int) ((float) ((viewWidth - imageWidth) / 2));
            matrix.postTranslate(offsetX, 0);
        }

    }

    /**
     * Renders the whole view, bitmap and shapes, into a canvas the size of the bitmap, cutting off
     * anything past that size; returns null when there is no bitmap.
     */
    public Bitmap getCanvasAsBitmap() {
        if (bitmap != null) {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            Bitmap returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);

            draw(canvas);
            // The same full region is copied again, so the result has the bitmap's dimensions.
            returnedBitmap = Bitmap.createBitmap(returnedBitmap, 0, 0, width, height);
            return returnedBitmap;
        } else return null;
    }

    @Override
    public final void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
    }




    /**
     * Needed before the first ACTION_UP, which uses the activity to show or hide the delete
     * button.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sets objectDistance for getRealDistance and redraws, so every label is recomputed.
     */
    public void setDistance(double d) {
        this.objectDistance = d;
        invalidate();
    }

    /**
     * Scales the snapshot by the ratio of current to starting finger spacing about midPoint;
     * spacing of 200 growing to 300 gives 1.5. The limit test reads the scale of the current
     * matrix, while the new scale is the snapshot's scale times the ratio.
     */
    public void setMoveZoom(MotionEvent event) {
        float zoomF = spacing(event);
        if (zoomF > 10f) {
            float[] values = new float[9];
            matrix.getValues(values);
            float currentScale = values[Matrix.MSCALE_X];

            float distance = zoomF / oldDist; // scale
            // zooming stays between a scale of 0.5 and 5
            if ((currentScale > 0.5F && distance < 1f) || (currentScale < 5f && distance > 1f)) {
                matrix.set(savedMatrix);

                matrix.postScale(distance, distance, midPoint.x,
                        midPoint.y);
            }
        }

    }


}
