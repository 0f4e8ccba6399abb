/*
 * Drives the photo-measuring screen under Robolectric. setUp opens MainActivity, switches to the
 * photometer screen, and keeps its root view and DrawingView. Each test then loads a camera or
 * gallery photo through TestMediaProvider, whose files live in a per-test temporary folder.
 * measureCanvas must run after a photo arrives, because the geometry fields and the offscreen
 * bitmap that frame draws into come from the laid-out canvas. Touches go in through send, press,
 * stroke and pinch, and frame draws the canvas so that labels worked out during drawing become
 * readable. Assertions check view visibility, pixel colours, label strings and the files the
 * provider holds.
 */
package com.meltedor.distancemeter.area;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.meltedor.distancemeter.AdManager;
import com.meltedor.distancemeter.MainActivity;
import com.meltedor.distancemeter.R;
import com.meltedor.distancemeter.dialogs.SaveScreenshotDialog;
import com.meltedor.distancemeter.photometer.DrawingView;
import com.meltedor.distancemeter.photometer.Line;
import com.meltedor.distancemeter.photometer.Polygon;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The photo screen (camera app or gallery, line and polygon tools measured from the wheel, select,
 * handle, delete, pan, pinch zoom, magnifier, reset) and saving the photo canvas; then the
 * rules: wheel reference and unit, the 80 px minimum, polygon corners, selection order, the
 * magnifier's corner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotometerFragmentTest {
    /**
     * A fresh directory for each test; setUp hands it to the provider as its dir, so camera shots
     * and saved JPEGs are written there and removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The content provider registered in setUp; the tests read its file(uri) mapping, its rows,
     * and set its column to shape the rows it answers with.
     */
    private TestMediaProvider media;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View root;
    private DrawingView canvas;
    private Bitmap screen;
    /**
     * Set only by measureCanvas. l and r sit at 20% and 80% of the width, so a stroke between them
     * spans 0.6 of it; t and b sit 250 px either side of the middle. At 360 dp on xhdpi the width
     * is 720 px, giving l = 144 and r = 576.
     */
    private float w, cy, l, r, t, b; // canvas width and middle; a rectangle's sides

    @Before
    public void setUp() {
        // Both are static, so they would carry over between tests in one JVM; they are reset so an
        // ad state left by an earlier test cannot change this one's flow.
        MobileAds.failLoadsForTest = false;
        AdManager.adShowing = false;
        // Registered under the authority "media", which MediaStore URIs use, so the screen's
        // content resolver calls for those URIs reach this provider.
        media = Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        media.dir = tmp.getRoot();
        // Only CAMERA is granted here; the gallery tests grant storage themselves just before
        // pressing the gallery button.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_pm));
        // The fragment lookup below finds the photometer screen only once this idle has run the
        // pending navigation.
        idle(1000); // the interstitial, then the screen
        root = ((PhotometerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getView();
        canvas = root.findViewById(R.id.signature_canvas);
    }

    @Test
    public void cameraPhotoIsMeasuredWithLinesFromTheWheelDistanceAndUnit() throws Exception {
        File shot = takeCameraPhoto();
        assertEquals(View.GONE, root.findViewById(R.id.chooserLayout).getVisibility());
        // The centre pixel carries the photo's blue, so the shot was decoded and drawn.
        assertTrue(isPhoto(frame().getPixel((int) w / 2, (int) cy)));
        assertFalse(shot.exists()); // the camera's copy is removed once on the canvas

        click(R.id.fab1);
        // No ACTION_UP yet, so the finger is still on the canvas while the magnifier is checked.
        press(l, cy, r, cy);
        assertEquals(View.VISIBLE, root.findViewById(R.id.rounded).getVisibility()); // magnifier
        send(canvas, MotionEvent.ACTION_UP, r, cy);
        assertEquals(View.INVISIBLE, root.findViewById(R.id.rounded).getVisibility());
        assertEquals("0.76 m", label(0)); // 0.6 of the width x 1 m x 1.27

        turnWheel(-0.4f); // 72 degrees: 1 + 72 / 360 x 9 = 2.8 m
        assertEquals("2.8 m", distanceText());
        // The existing line follows the new reference: 0.6 x 2.8 x 1.27 = 2.13 m.
        assertEquals("2.13 m", label(0));

        // 2.8 m is 9.19 ft, shown to one decimal; the line, 2.1336 m / 0.3048, is exactly 7.00 ft,
        // shown to two.
        switchUnit("feet");
        assertEquals("9.2 ft", distanceText());
        assertEquals("7.00 ft", label(0));
    }

    @Test
    public void polygonStrokeIsSelectedReshapedByItsHandleAndDeleted() throws Exception {
        takeCameraPhoto();
        click(R.id.fab3);
        // Clockwise round the rectangle and back onto the left side, which closes the shape with
        // four corners.
        stroke(l, t, r, t, r, b, l, b, l, cy);
        Polygon polygon = canvas.polygons.get(0);
        // edgeLabels are filled while drawing, so a frame is needed before reading them. The
        // widths read 0.76 m; the 500 px sides read 500 / 720 x 1.27 = 0.88 m.
        frame();
        assertArrayEquals(new String[]{"0.76 m", "0.88 m", "0.76 m", "0.88 m"}, polygon.edgeLabels);

        View delete = root.findViewById(R.id.bottom_img_del);
        assertEquals(View.GONE, delete.getVisibility());
        // A tap on the middle of the top side selects the polygon, which shows the delete button.
        tap(w / 2, t);
        assertEquals(View.VISIBLE, delete.getVisibility());
        stroke(r, t, r, t - 100); // the top right corner's handle, 100 px up
        frame();
        // The top side becomes hypot(432, 100) = 443.4 px, which is 0.78 m; the right side becomes
        // 600 px, which is 600 / 720 x 1.27 = 1.06 m.
        assertArrayEquals(new String[]{"0.78 m", "1.06 m", "0.76 m", "0.88 m"}, polygon.edgeLabels);

        delete.performClick();
        assertTrue(canvas.polygons.isEmpty());
        assertEquals(View.GONE, delete.getVisibility());
    }

    @Test
    public void panAndPinchZoomMoveThePhotoUnderTheFinger() throws Exception {
        takeCameraPhoto();
        line(cy);
        View delete = root.findViewById(R.id.bottom_img_del);

        // After the pan, the line lies 100 px lower, so the tap at cy misses it and the tap at cy
        // + 100 hits it.
        stroke(w / 2, cy, w / 2, cy + 100); // no tool: pans 100 px down, lifted over the line
        assertEquals(View.GONE, delete.getVisibility()); // a pan selects nothing
        tap(w / 2, cy);
        assertEquals(View.GONE, delete.getVisibility());
        tap(w / 2, cy + 100);
        assertEquals(View.VISIBLE, delete.getVisibility());

        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT; // fingers 100 px apart, then 200
        // The fingers start 100 px apart and move to 200 px apart, doubling the zoom.
        pinch(MotionEvent.ACTION_DOWN, 50);
        pinch(MotionEvent.ACTION_POINTER_DOWN | second, 50);
        pinch(MotionEvent.ACTION_MOVE, 100);
        pinch(MotionEvent.ACTION_POINTER_UP | second, 100);
        pinch(MotionEvent.ACTION_UP, 100);
        click(R.id.fab1);
        // At 2x zoom the 0.6-width stroke covers 0.3 of the photo's width: 0.3 x 1.27 = 0.38 m.
        press(l, cy + 200, r, cy + 200); // the same stroke at twice the zoom is half as long,
        // The line being drawn is a private field, so it is read by reflection to check the label
        // shown before the finger lifts.
        assertEquals("0.38 m", ((Line) ReflectionHelpers.getField(canvas, "currentLine")).label); // while drawn too
        send(canvas, MotionEvent.ACTION_UP, r, cy + 200);
        // The first line keeps 0.76 m, so labels follow the photo's pixels, not the zoom.
        assertEquals("0.76 m", label(0));
        assertEquals("0.38 m", label(1));
    }

    @Test
    public void resetAsksFirstThenAGalleryPhotoStartsAfresh() throws Exception {
        takeCameraPhoto();
        line(cy);
        click(R.id.resetPm);
        // Cancelling keeps both the drawing and the measuring layout.
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, root.findViewById(R.id.mainLayout).getVisibility());
        assertEquals(1, canvas.lines.size());
        click(R.id.resetPm);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, root.findViewById(R.id.chooserLayout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.mainLayout).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.takeLibrary);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The provider needs the picked image's file to exist before the result is delivered, so
        // the JPEG is written to the path it maps this URI to.
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42");
        try (OutputStream out = new FileOutputStream(media.file(picked))) {
            photo().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle(1000);
        assertEquals(View.VISIBLE, root.findViewById(R.id.mainLayout).getVisibility());
        assertTrue(canvas.lines.isEmpty());
        assertTrue(media.file(picked).exists()); // the gallery's photo is kept
        // The 400 x 300 photo scaled to the 720 px width is 540 px tall and centred vertically; 5
        // px below its top edge must be photo.
        int top = (canvas.getHeight() - 540) / 2; // centred again, 720 x 540
        assertTrue(isPhoto(frame().getPixel((int) w / 2, top + 5)));
    }

    @Test
    public void savingThePhotoCanvasWritesAJpegAndShowsItsName() throws Exception {
        takeCameraPhoto();
        click(R.id.downloadImagePm);
        idle(1000);
        // The saved image's row is read at index 1, and its file at 2.jpg in the provider's
        // directory; the name must be photo_, eight digits, _, six digits, .jpg.
        String name = media.rows.get(1).getAsString(MediaStore.Images.Media.DISPLAY_NAME);
        assertTrue(name, name.matches("photo_\\d{8}_\\d{6}\\.jpg"));
        // The dialog is looked up by the empty tag it was shown with.
        SaveScreenshotDialog dialog = (SaveScreenshotDialog) activity.getSupportFragmentManager().findFragmentByTag("");
        TextView saved = dialog.getDialog().findViewById(R.id.savedText);
        assertEquals("Saved: " + name, saved.getText().toString());
        Bitmap jpeg = BitmapFactory.decodeFile(new File(media.dir, "2.jpg").getPath());
        // The JPEG has the photo's 720 x 540 size, not the canvas's full height.
        assertEquals(720, jpeg.getWidth());
        assertEquals(540, jpeg.getHeight());
        assertTrue(isPhoto(jpeg.getPixel(360, 5))); // the photo from its top edge
        // Saving asked for no permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    // ---- rules

    @Test
    public void photosWithoutAFilePathShowNoPhotoOrAMessage() throws Exception {
        media.column = MediaStore.Images.Media.DATA; // a row without a path
        takeCameraPhoto();
        assertEquals(View.VISIBLE, root.findViewById(R.id.mainLayout).getVisibility());
        // The measuring layout opens, but its centre shows no photo.
        assertFalse(isPhoto(frame().getPixel((int) w / 2, (int) cy)));
        click(R.id.resetPm);
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);

        media.column = MediaStore.Images.Media.DISPLAY_NAME; // no DATA column at all
        click(R.id.takeCamera);
        // With no DATA column, the camera result gives the toast and returns to the chooser.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals("error occured!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, root.findViewById(R.id.chooserLayout).getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.takeLibrary);
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42");
        // A gallery pick with no DATA column still opens the measuring layout.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        idle(1000);
        assertEquals(View.VISIBLE, root.findViewById(R.id.mainLayout).getVisibility());
    }

    @Test
    public void aCameraPhotoArrivesAfterTheScreenWasRecreatedMeanwhile() throws Exception {
        openCameraApp();
        controller.recreate(); // e.g. rotated while the camera app was open
        activity = controller.get();
        // The recreated activity never started the camera intent, so the result is handed to its
        // onActivityResult directly, with request code 1888.
        shadowOf(activity).callOnActivityResult(1888, Activity.RESULT_OK, null);
        idle(1000);
        // The recreation built new views, so the canvas field and its geometry are fetched again.
        canvas = activity.findViewById(R.id.signature_canvas);
        measureCanvas();
        assertTrue(isPhoto(frame().getPixel((int) w / 2, (int) cy)));
    }

    @Test
    public void aNativeAdArrivingAfterTheScreenWasLeftIsDropped() {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_dm));
        activity.getSupportFragmentManager().executePendingTransactions();
        // The screen is left right after this, before its ad load completes.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_pm)); // loads its native ad
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_dm));
        activity.getSupportFragmentManager().executePendingTransactions();
        // Ten milliseconds of idling deliver the ad after the photometer screen is gone; the
        // distance screen must still be in the container.
        idle(10); // the ad arrives
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MeasureFragment);
    }

    @Test
    public void aStrokeTakenAwayByTheSystemEndsAndTheNextStartsAfresh() throws Exception {
        takeCameraPhoto();
        click(R.id.fab1);
        send(canvas, MotionEvent.ACTION_DOWN, l, cy);
        send(canvas, MotionEvent.ACTION_MOVE, l + 40, cy);
        // The system cancels the stroke partway; the magnifier hides, and the next stroke measures
        // the normal 0.76 m.
        send(canvas, MotionEvent.ACTION_CANCEL, l + 40, cy);
        assertEquals(View.INVISIBLE, root.findViewById(R.id.rounded).getVisibility());
        line(cy + 200);
        assertEquals("0.76 m", label(0));
    }

    @Test
    public void wheelReferenceBelowOneMetreIsInWholeCentimetres() throws Exception {
        takeCameraPhoto();
        line(cy);
        // Half the wheel's width to the right turns -90 degrees, giving 75 cm; the line reads 0.6
        // x 0.75 x 1.27 = 0.57 m.
        turnWheel(0.5f); // -90 degrees
        assertEquals("75 cm", distanceText());
        assertEquals("0.57 m", label(0));
        // With the wheel as wide as the canvas, 4 px is 1/180 of it, one degree, since 0.4 of the
        // width gave 72 degrees. The line reads 0.6 x 0.74 x 1.27 = 0.564, shown as 0.56 m.
        turnWheel(4 / w); // -91 degrees: 74.7 cm, cut to 74
        assertEquals("74 cm", distanceText());
        assertEquals("0.56 m", label(0));
        switchUnit("feet");
        // 0.74 m is 2.43 ft, shown as 2.4; the line, 0.5639 m, is 1.85 ft.
        assertEquals("2.4 ft", distanceText());
        assertEquals("1.85 ft", label(0));
    }

    @Test
    public void strokesOver80PxMakeLinesAndCornersMakePolygons() throws Exception {
        takeCameraPhoto();
        click(R.id.fab1);
        // Exactly 80 px makes no line; the 81 px stroke below does, so one line is left.
        stroke(100, cy, 180, cy);
        click(R.id.fab1);
        stroke(100, cy + 100, 181, cy + 100);
        assertEquals(1, canvas.lines.size());

        click(R.id.fab3);
        // The second half rises 0.08 of its run, about 4.6 degrees, too slight to count as a
        // corner, so no polygon is made.
        stroke(0.05f * w, t, w / 2, t, 0.95f * w, t + 0.45f * w * 0.08f); // bends under 10 degrees
        assertTrue(canvas.polygons.isEmpty());
        click(R.id.fab3);
        stroke(l, t, r, t, r, b, l, b); // two corners: a triangle
        frame();
        // The closing side is the diagonal: hypot(432, 500) = 660.8 px, 660.8 / 720 x 1.27 = 1.17
        // m.
        assertArrayEquals(new String[]{"0.76 m", "0.88 m", "1.17 m"}, canvas.polygons.get(0).edgeLabels);
        click(R.id.fab3);
        // the same 2 px wobble on the top side (drawn rightwards) and the bottom (leftwards)
        stroke(0.1f * w, t, w / 2, t + 2, 0.9f * w, t, 0.9f * w, b, w / 2, b + 2, 0.1f * w, b - 1, 0.1f * w, cy);
        // The 2 px wobbles add no corners, so the shape keeps four vertices.
        assertEquals(4, canvas.polygons.get(1).vertices.size());
    }

    @Test
    public void aTapSelectsTheLineBeforeThePolygonAndDeleteRemovesOnlyIt() throws Exception {
        takeCameraPhoto();
        click(R.id.fab3);
        stroke(l, t, r, t, r, b, l, b, l, cy);
        click(R.id.fab1);
        // The line lies on the polygon's top side, so one tap is near both.
        stroke(0.3f * w, t, 0.7f * w, t); // on the polygon's top side
        View delete = root.findViewById(R.id.bottom_img_del);

        tap(w / 2, t + 42); // beyond 20 dp (40 px) of both
        assertEquals(View.GONE, delete.getVisibility());
        // At 38 px the tap is within reach of both; the line wins, and delete removes only it.
        tap(w / 2, t + 38);
        delete.performClick();
        assertTrue(canvas.lines.isEmpty());
        assertEquals(1, canvas.polygons.size());
        tap(w / 2, t);
        assertEquals(View.VISIBLE, delete.getVisibility());
        tap(w / 2, cy); // inside, away from the sides: deselects
        assertEquals(View.GONE, delete.getVisibility());
        tap(w / 2, t);
        delete.performClick();
        assertTrue(canvas.polygons.isEmpty());
    }

    @Test
    public void theMagnifierMovesToTheOtherTopCornerWhenTheFingerReachesIt() throws Exception {
        takeCameraPhoto();
        click(R.id.fab1);
        // The finger's x decides which top corner the magnifier takes.
        View magnifier = root.findViewById(R.id.rounded); // 240 px, 16 px from the left
        // x = 210 falls under the left corner's 16 to 256 px, so the magnifier starts on the
        // right: its right edge is at 720 - 16 = 704.
        send(canvas, MotionEvent.ACTION_DOWN, 210, 160);
        assertEquals(w - 16, magnifier.getX() + magnifier.getWidth(), 0.5f);
        send(canvas, MotionEvent.ACTION_MOVE, 400, 160); // between the corners it stays
        assertEquals(w - 16, magnifier.getX() + magnifier.getWidth(), 0.5f);
        // x = 600 is past the right corner's left edge at 704 - 240 = 464, so the magnifier moves
        // to the left.
        send(canvas, MotionEvent.ACTION_MOVE, 600, 160);
        assertEquals(16, magnifier.getX(), 0.5f);
        send(canvas, MotionEvent.ACTION_UP, 600, 160);
    }

    // ---- helpers

    private static Bitmap photo() {
        // A flat blue 4:3 image; any pixel that passes isPhoto comes from it.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(30, 90, 220));
        return photo;
    }

    private static boolean isPhoto(int pixel) {
        // The loose bounds allow for JPEG and scaling changes to the colour; the full-alpha test
        // rejects pixels that frame left transparent.
        return Color.alpha(pixel) == 255 && Color.blue(pixel) > 190 && Color.red(pixel) < 60;
    }

    /** A camera app's shot on the canvas; returns the file the camera app wrote. */
    private File takeCameraPhoto() throws Exception {
        Intent camera = openCameraApp();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle(1000);
        measureCanvas();
        // The camera wrote through the provider, so the URI in EXTRA_OUTPUT maps to a file in the
        // temporary folder.
        return media.file(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    /** Camera button; the camera app, still open, has written its shot. */
    private Intent openCameraApp() throws Exception {
        click(R.id.takeCamera);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The shot is written while the camera activity is still open, before the test delivers
        // the result.
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return camera;
    }

    /**
     * Must follow a photo's arrival, so the canvas is laid out; the offscreen bitmap matches its
     * size.
     */
    private void measureCanvas() {
        w = canvas.getWidth();
        cy = canvas.getHeight() / 2f;
        l = 0.2f * w;
        r = 0.8f * w;
        t = cy - 250;
        b = cy + 250;
        screen = Bitmap.createBitmap((int) w, canvas.getHeight(), Bitmap.Config.ARGB_8888);
    }

    private void idle(long ms) {
        // The main looper is paused under Robolectric; this advances its clock and runs whatever
        // was posted within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        // Ten milliseconds let work posted by the click run before the test checks.
        idle(10);
    }

    private String distanceText() {
        return ((TextView) root.findViewById(R.id.textView6)).getText().toString();
    }

    private String label(int line) {
        // Labels are worked out while drawing, so they are stale until a frame.
        frame();
        return canvas.lines.get(line).label;
    }

    /** Draws the canvas as the screen would, which also runs what onDraw works out. */
    private Bitmap frame() {
        // Cleared to transparent so that only what this draw paints counts as photo.
        screen.eraseColor(Color.TRANSPARENT);
        canvas.draw(new Canvas(screen));
        return screen;
    }

    private void answerLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(10);
    }

    /** As chosen in Settings, then back on this screen. */
    private void switchUnit(String unit) {
        // commit, not apply, so the value is stored before the lifecycle runs.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("unit", unit).commit();
        // Stopping and restarting the activity, as returning from Settings would, makes the screen
        // read the unit again.
        controller.pause().stop().restart().start().resume();
        idle(10);
    }

    private void turnWheel(float widths) {
        View wheel = root.findViewById(R.id.horizontalWheelView);
        // The drag starts mid-wheel; widths is a fraction of the wheel's width, and a negative
        // fraction drags left.
        float x = wheel.getWidth() / 2f, dx = widths * wheel.getWidth();
        send(wheel, MotionEvent.ACTION_DOWN, x, 10);
        send(wheel, MotionEvent.ACTION_MOVE, x + dx, 10);
        send(wheel, MotionEvent.ACTION_UP, x + dx, 10);
    }

    private static void send(View view, int action, float x, float y) {
        // Every event gets down and event times of 0, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the MotionEvent pool once dispatched.
        event.recycle();
    }

    private void tap(float x, float y) {
        send(canvas, MotionEvent.ACTION_DOWN, x, y);
        send(canvas, MotionEvent.ACTION_UP, x, y);
    }

    private void line(float y) {
        click(R.id.fab1);
        stroke(l, y, r, y);
    }

    /** Finger down at the first point, then along the polyline in 20 px steps, a frame after each. */
    private void press(float... xy) {
        // xy holds x, y pairs; one pair gives only a down.
        send(canvas, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            float dx = xy[i] - xy[i - 2], dy = xy[i + 1] - xy[i - 1];
            // Each leg is cut into ceil(length / 20) equal steps: a 432 px leg takes 22 steps of
            // 19.6 px.
            int steps = (int) Math.ceil(Math.hypot(dx, dy) / 20);
            for (int s = 1; s <= steps; s++) {
                send(canvas, MotionEvent.ACTION_MOVE, xy[i - 2] + dx * s / steps, xy[i - 1] + dy * s / steps);
                // A frame after each move runs what drawing works out, such as the magnifier image
                // and the label shown mid-stroke.
                frame();
            }
        }
    }

    private void stroke(float... xy) {
        press(xy);
        // The lift happens at the last point, with no further move.
        send(canvas, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    /** Two fingers at (w / 2 -+ half, cy + 300); the first alone for DOWN and UP. */
    private void pinch(int action, float half) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = w / 2 - half;
        at[1].x = w / 2 + half;
        at[0].y = at[1].y = cy + 300;
        // ACTION_POINTER_DOWN or UP with the index bits set never equals ACTION_DOWN or UP, so
        // those events and MOVE carry both fingers.
        int fingers = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
        // With a count of 1, only the first entries of the arrays are used; precisions are 1, and
        // the remaining fields are 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        canvas.dispatchTouchEvent(event);
        event.recycle();
    }
}
