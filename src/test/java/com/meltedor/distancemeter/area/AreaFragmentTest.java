/*
 * Opens MainActivity's area screen after its interstitial and checks the frame view's drawn
 * labels, its drag handling, the wheel's distance mapping, screenshot saving and autofocus. It
 * reuses MeasureFragmentTest's device setup and static helpers. Its drawn() helper captures every
 * string the frame passes to Canvas.drawText, in order, so width, height and area are asserted
 * from the drawing itself. The frame's size in pixels is read once in openAreaScreen, and touches
 * are placed as fractions of it.
 */
package com.meltedor.distancemeter.area;

import static com.meltedor.distancemeter.area.MeasureFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.meltedor.distancemeter.MainActivity;
import com.meltedor.distancemeter.R;
import com.meltedor.distancemeter.dialogs.SaveScreenshotDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The area screen: wheel distance to frame width, height and area, dragged edges and
 * corners; saving it and focus; the rules under them: the frame's bounds and the
 * wheel's mapping to a distance.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowPhotoCamera.class)
public class AreaFragmentTest {
    /**
     * The frame view and its laid-out width and height in px are set in openAreaScreen, and every
     * touch position is computed from w and h.
     */
    private MainActivity activity;
    private View frame;
    private float w;
    private float h;

    @Before
    public void openAreaScreen() {
        MeasureFragmentTest.prepareDevice();
        activity = MeasureFragmentTest.startMain();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_am));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the interstitial, then the screen
        frame = activity.findViewById(R.id.signature_canvas);
        w = frame.getWidth();
        h = frame.getHeight();
    }

    @Test
    public void wheelAndDraggedFrameGiveWidthHeightAndArea() {
        // The wheel starts this screen at 1.0 m; the area shows two decimals, and widths and
        // heights show in cm below 1 m and in m from 1 m up.
        assertEquals("1.0 m", text(activity, R.id.textView6));
        assertDrawn("0.22 m\u00b2", "56 cm", "38 cm");
        drag(frame, w / 2, 0.11f * h, w / 2, 0.1f * h); // top edge up to 10 %
        assertDrawn("0.31 m\u00b2", "56 cm", "55 cm");
        drag(frame, 0.72f * w, 0.9f * h, 0.9f * w, 0.95f * h); // bottom right corner outwards
        assertDrawn("0.64 m\u00b2", "1.03 m", "62 cm");
        View wheel = activity.findViewById(R.id.horizontalWheelView);
        turn(wheel, -wheel.getWidth()); // +180 degrees
        assertEquals("5.5 m", text(activity, R.id.textView6));
        // Width and height grow with the distance, for example from 1.03 m at 1.0 m to 5.64 m at
        // 5.5 m.
        assertDrawn("19.26 m\u00b2", "5.64 m", "3.41 m");
    }

    @Test
    public void frameEdgesIgnoreMovesPastTheCentreOrOffTheView() {
        // Each rejected drag must leave the drawn labels exactly as before, which shows the
        // frame's bounds did not change.
        List<String> before = drawn();
        drag(frame, w / 2, 0.11f * h, w / 2, 0.6f * h); // top edge past the centre
        drag(frame, w / 2, 0.89f * h, w / 2, h - 5); // bottom edge off the view
        drag(frame, 0.14f * w, h / 2, 5, h / 2); // left edge off the view
        drag(frame, 0.86f * w, h / 2, 0.2f * w, h / 2); // right edge across the left one
        drag(frame, 5, 5, w / 2, h / 2); // shaded corner: grabs nothing
        assertEquals(before, drawn());
    }

    @Test
    public void aTouchExactlyOnAnEdgeGrabsThatEdge() {
        // Called only to draw the frame; its texts are not checked.
        drawn();
        drag(frame, 0.14f * w, h / 2, 200, h / 2); // left edge to x = 200: the top one runs 200-520
        drag(frame, w / 2, 0.11f * h, w / 2, 100); // top edge to y = 100
        // Drawn again after the two moves, before the touch exactly on the edge.
        drawn();
        drag(frame, 360, 100, 360, 80); // its middle, 0 px away
        // verticalMargin, read reflectively, is the top edge's y; its move from 100 to 80 shows
        // that a touch 0 px away grabbed the edge.
        assertEquals(80f, (float) ReflectionHelpers.getField(frame, "verticalMargin"), 0f);
    }

    @Test
    public void wheelMapsLeftToWholeCentimetresAndRightToMetres() {
        View wheel = activity.findViewById(R.id.horizontalWheelView);
        turn(wheel, 7); // just under 1 m
        assertEquals("99 cm", text(activity, R.id.textView6));
        // Two widths to the right runs past the low end, where the distance holds at 0 cm and the
        // area at 0.00 m².
        turn(wheel, 2 * wheel.getWidth());
        assertEquals("0 cm", text(activity, R.id.textView6));
        assertDrawn("0.00 m\u00b2", "0 cm", "0 cm");
        // Four widths to the left from 0 reaches 10.0 m, shown in metres with one decimal.
        turn(wheel, -4 * wheel.getWidth());
        assertEquals("10.0 m", text(activity, R.id.textView6));
        assertDrawn("21.79 m\u00b2", "5.64 m", "3.86 m");
    }

    @Test
    public void saveImageWritesTheFrameOverTheFrozenPhoto() {
        // The streams are registered before the tap, so the JPEG written through MediaStore lands
        // in jpeg.
        ByteArrayOutputStream jpeg = jpegOut(activity);
        tap(activity.findViewById(R.id.downloadImageAm));
        SaveScreenshotDialog dialog = shown(activity, SaveScreenshotDialog.class);
        assertEquals("Saved: " + savedName(activity, "area_"), text(dialog, R.id.savedText));
        Bitmap saved = decode(jpeg);
        int[] at = new int[2];
        frame.getLocationInWindow(at);
        int y = at[1] + (int) h / 2 + 60; // below the area text
        assertNear(Color.RED, saved.getPixel(at[0] + (int) w / 2, y)); // inside the frame
        assertNear(Color.rgb(181, 3, 0), saved.getPixel(at[0] + 10, y)); // shaded outside it
        // No storage permission is requested for the MediaStore insert.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        View photo = activity.findViewById(R.id.camera_image);
        assertTrue(photo.isShown());
        // The positive button closes the dialog and hides the frozen photo again.
        tap(((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(photo.isShown());
        // Runs last because it leaves the camera refusing; prepareDevice clears that before the
        // next test.
        assertRefusedSaveIsReported(activity, R.id.downloadImageAm);
    }

    @Test
    public void focusButtonAutofocusesTheCamera() {
        // openedCamera fails if the CameraController holds no camera.
        assertFalse(shadowOf(openedCamera()).hasRequestedAutoFocus());
        tap(activity.findViewById(R.id.focusAm));
        assertTrue(shadowOf(openedCamera()).hasRequestedAutoFocus());
    }

    private void assertDrawn(String area, String width, String height) {
        assertEquals(Arrays.asList("Area: " + area, "Width: " + width, "Height: " + height), drawn());
    }

    // the texts the frame draws, in order
    private List<String> drawn() {
        // An anonymous Canvas records each drawText string while still drawing it, keeping the
        // frame's own drawing order.
        final List<String> texts = new ArrayList<>();
        frame.draw(new Canvas(Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }
}
