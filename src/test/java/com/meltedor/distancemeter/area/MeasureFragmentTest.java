/*
 * Exercises the measure screen of MainActivity with Robolectric. A shadowed camera supplies photos
 * in a chosen colour. A fake accelerometer receives gravity vectors whose y/z split sets the
 * phone's tilt, which together with the wheel's height gives the distance. The static helpers
 * (start, tap, drag, wheel turns, text and dialog lookup, capture, MediaStore checks) are shared
 * with AreaFragmentTest, and prepareDevice resets the static state both classes depend on. Each
 * capture waits for a Timer-driven shot animation by sleeping and idling until the result dialog
 * appears. Saves go through MediaStore into streams registered beforehand, so their bytes can be
 * decoded and sampled.
 */
package com.meltedor.distancemeter.area;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.meltedor.distancemeter.AdManager;
import com.meltedor.distancemeter.AppRater;
import com.meltedor.distancemeter.CameraController;
import com.meltedor.distancemeter.MainActivity;
import com.meltedor.distancemeter.R;
import com.meltedor.distancemeter.dialogs.DistanceResultDialog;
import com.meltedor.distancemeter.dialogs.ExitDialog;
import com.meltedor.distancemeter.dialogs.HeightInfoDialog;
import com.meltedor.distancemeter.dialogs.HeightResultDialog;
import com.meltedor.distancemeter.dialogs.SaveScreenshotDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The measure screen: question panel, wheel height times tilt, capture, Get height, both result
 * dialogs; saving the screen and the results, focus, feet (in part); and the
 * rules under them: the 0-20 m range and the 0.1 m dead band.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowPhotoCamera.class)
public class MeasureFragmentTest {
    /**
     * A new sensor each test, registered with the SensorManager in prepareDevice; gravity() sends
     * its events as this sensor, so the listeners registered for it receive them.
     */
    static Sensor accelerometer;

    @Before
    public void setUp() {
        prepareDevice();
    }

    /** Camera allowed, an accelerometer, and the app's static state as on a fresh start. */
    static void prepareDevice() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // Marked shown so most tests start with the question panel closed; the first test clears
        // it.
        MeasureFragment.questionShown = true;
        AdManager.adShowing = false;
        AdManager.navAdPending = false;
        AppRater.ratingRequested = false;
        MobileAds.failLoadsForTest = false;
        // ShadowPhotoCamera's statics choose the photo colour, an undecodable picture or a refused
        // shot, and are reset so one test's choice does not carry into the next.
        ShadowPhotoCamera.color = Color.RED;
        ShadowPhotoCamera.undecodable = false;
        ShadowPhotoCamera.refuses = false;
    }

    @Test
    public void firstTimeQuestionBlocksBackUntilClosedThenHintsAtTheWheel() {
        // Cleared before startMain so the panel shows on this start.
        MeasureFragment.questionShown = false;
        MainActivity activity = startMain();
        View panel = activity.findViewById(R.id.panelQuestion);
        assertTrue(panel.isShown());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        // While the panel shows, back neither finishes the activity nor opens the exit dialog.
        assertNull(shown(activity, ExitDialog.class));

        tap(activity.findViewById(R.id.closeQBtn));
        assertFalse(panel.isShown());
        assertTrue(activity.findViewById(R.id.arrowText).isShown());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNotNull(shown(activity, ExitDialog.class));
    }

    @Test
    public void wheelHeightTimesTiltGivesLiveDistance() {
        MainActivity activity = startMain();
        // The wheel starts at 170 cm.
        assertEquals("170 cm", text(activity, R.id.textView6));
        View wheel = activity.findViewById(R.id.horizontalWheelView);
        turn(wheel, -wheel.getWidth() / 2f); // +90 degrees
        // A half-width drag to the left adds 42 cm, from 170 to 212 cm.
        assertEquals("212 cm", text(activity, R.id.textView6));
        gravity(4.0, 2.12); // aimed at the foot of an object 4 m away
        // Distance is height times y/z, here 2.12 × 4.0 / 2.12 = 4.0 m, shown with one decimal and
        // the unit in its own view.
        assertEquals("4.0", text(activity, R.id.txtUzaklik));
        assertEquals("m", text(activity, R.id.txtUzaklikUnit));
        assertTrue(activity.findViewById(R.id.captureBtn).isEnabled());
    }

    @Test
    public void captureTakeAgainGetHeightAndSaveBothResults() throws Exception {
        MainActivity activity = startMain();
        aim(3.0);
        DistanceResultDialog first = capture(activity, R.id.captureBtn, DistanceResultDialog.class);
        assertEquals("3.0", text(first, R.id.txtCurrDistance));
        aim(6.0); // the captured distance stays while its result shows
        assertEquals("3.0", text(activity, R.id.txtUzaklik));
        tap(in(first, R.id.btnTakeAgain));
        // Eight samples at 5 m fill the whole averaging window, so none of the earlier 3 m or 6 m
        // readings remain in it.
        for (int i = 0; i < 8; i++) {
            aim(5.0); // held still until the 8-sample average is 5 m
        }
        assertEquals("5.0", text(activity, R.id.txtUzaklik));

        DistanceResultDialog second = capture(activity, R.id.captureBtn, DistanceResultDialog.class);
        assertEquals("5.0", text(second, R.id.txtCurrDistance));
        assertEquals("m", text(second, R.id.txtUnit1));
        // The dialog shows the photo taken at capture, red from the camera shadow.
        assertPhoto(Color.RED, in(second, R.id.popImage));
        // Registered before the save so the JPEG written through MediaStore can be decoded.
        ByteArrayOutputStream jpeg = jpegOut(activity);
        tap(in(second, R.id.downloadImage));
        savedName(activity, "distance_");
        decode(jpeg);
        // Saving from a result dialog is reported by a toast rather than the screenshot dialog.
        assertEquals("image saved", ShadowToast.getTextOfLatestToast());

        // Get height first explains the next step in an info dialog; OK returns to aiming, now at
        // the object's top.
        tap(in(second, R.id.btnGetHeight));
        tap(in(shown(activity, HeightInfoDialog.class), R.id.okBtn));
        gravity(1, -0.5); // at the top, 26.6 degrees up: 1.7 + 5 * 0.5 m
        assertEquals("4.2", text(activity, R.id.txtHeight));
        // The distance captured earlier is kept while the height is measured.
        assertEquals("5.0", text(activity, R.id.txtUzaklik));
        // A second colour tells the two photos in the height result apart: red for the distance
        // shot, blue for the height shot.
        ShadowPhotoCamera.color = Color.BLUE;
        HeightResultDialog result = capture(activity, R.id.heightBtn, HeightResultDialog.class);
        assertEquals("5.0", text(result, R.id.txt2));
        assertEquals("4.2", text(result, R.id.txt1));
        assertEquals("m", text(result, R.id.txtUnit2));
        assertPhoto(Color.RED, in(result, R.id.imgSon2));
        assertPhoto(Color.BLUE, in(result, R.id.imgSon1));
        jpeg = jpegOut(activity);
        tap(in(result, R.id.downloadImage));
        savedName(activity, "distance_");
        decode(jpeg);
        // Neither save asks for a storage permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // OK returns the screen to distance mode: capture enabled, height grid hidden, instruction
        // text restored.
        tap(in(result, R.id.okResultBtn));
        assertTrue(activity.findViewById(R.id.captureBtn).isEnabled());
        assertFalse(activity.findViewById(R.id.gridHeight).isShown());
        assertEquals(activity.getString(R.string.aciklama_alt), text(activity, R.id.textView1));
    }

    @Test
    public void aPhotoThatCannotBeDecodedLetsTheUserCaptureAgain() throws Exception {
        MainActivity activity = startMain();
        aim(3.0);
        ShadowPhotoCamera.undecodable = true;
        View shutter = activity.findViewById(R.id.captureBtn);
        tap(shutter);
        // Loops until the shot disables the shutter, at most 500 rounds of 10 ms.
        for (int i = 0; i < 500 && shutter.isEnabled(); i++) { // the shot animation
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the camera's bytes
        // The failure is reported by toast, and no result dialog opens.
        assertEquals("error occured! couldn't take photo", ShadowToast.getTextOfLatestToast());
        aim(5.0); // average 4 m
        // The shutter is enabled again, so capturing works after the failure.
        assertReading(activity, "4.0", true);
    }

    @Test
    public void aRecreatedActivityKeepsItsScreenAndClosesTheHeightInfo() throws Exception {
        // The controller is kept so the activity can be recreated as on a configuration change.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        aim(3.0);
        DistanceResultDialog result = capture(controller.get(), R.id.captureBtn, DistanceResultDialog.class);
        tap(in(result, R.id.btnGetHeight));
        controller.recreate(); // rotated
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        MainActivity activity = controller.get();
        // The height info dialog is not brought back after recreation.
        assertNull(shown(activity, HeightInfoDialog.class));
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Choosing the measure screen while already on it keeps the same fragment instance.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_dm));
        ShadowLooper.idleMainLooper();
        assertSame(screen, activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void distanceOutsideZeroToTwentyMetresShowsMaxAndBlocksCapture() {
        MainActivity activity = startMain();
        // 19.5 m is in range; 20.5 m is past the 20 m limit and shows MAX with capture disabled,
        // and coming back in range enables it again.
        aim(19.5);
        assertReading(activity, "19.5", true);
        aim(20.5);
        assertReading(activity, "MAX", false);
        aim(19.5);
        assertReading(activity, "19.5", true);
        gravity(1, -1); // above the horizon
        assertReading(activity, "MAX", false);
        aim(19.5);
        assertReading(activity, "19.5", true);
        View wheel = activity.findViewById(R.id.horizontalWheelView);
        turn(wheel, 2 * wheel.getWidth()); // right end: held at 0 cm
        assertEquals("0 cm", text(activity, R.id.textView6));
        // At 0 cm height the distance comes out as 0, and the screen treats that as out of range
        // too.
        aim(19.5);
        assertReading(activity, "MAX", false);
    }

    private static void assertReading(Activity activity, String distance, boolean canCapture) {
        assertEquals(distance, text(activity, R.id.txtUzaklik));
        assertEquals(canCapture, activity.findViewById(R.id.captureBtn).isEnabled());
    }

    @Test
    public void shownDistanceIgnoresChangesUnderTenCentimetres() {
        MainActivity activity = startMain();
        aim(3.0);
        assertEquals("3.0", text(activity, R.id.txtUzaklik));
        aim(3.18); // average 3.09
        // The average 3.09 is 0.09 m from the shown 3.0, under the 0.1 m dead band, so the text
        // keeps 3.0.
        assertEquals("3.0", text(activity, R.id.txtUzaklik));
        aim(3.3); // average 3.16
        // The average 3.16 is 0.16 m from the shown 3.0, so the text updates and rounds to 3.2;
        // against the last average of 3.09 it would have been only 0.07, so the band is measured
        // from the shown value.
        assertEquals("3.2", text(activity, R.id.txtUzaklik));
    }

    @Test
    public void feetUnitOnTheScreenAndInBothResultDialogs() throws Exception {
        // The unit preference is written before the activity starts, so the screen is in feet from
        // creation.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("unit", "feet").commit();
        MainActivity activity = startMain();
        assertEquals("5.58 ft", text(activity, R.id.textView6));
        assertEquals("ft", text(activity, R.id.txtUzaklikUnit));
        aim(3.0);
        // 3.0 m × 3.28 ft per metre is about 9.84 ft, shown as 9.8.
        assertEquals("9.8", text(activity, R.id.txtUzaklik));
        DistanceResultDialog distance = capture(activity, R.id.captureBtn, DistanceResultDialog.class);
        assertEquals("9.8", text(distance, R.id.txtCurrDistance));
        assertEquals("ft", text(distance, R.id.txtUnit1));
        tap(in(distance, R.id.btnGetHeight));
        tap(in(shown(activity, HeightInfoDialog.class), R.id.okBtn));
        gravity(1, -0.5); // 1.7 + 3 * 0.5 = 3.2 m
        HeightResultDialog result = capture(activity, R.id.heightBtn, HeightResultDialog.class);
        // The 3.2 m height is about 10.50 ft (3.2 × 3.28), shown as 10.5.
        assertEquals("10.5", text(result, R.id.txt1));
        assertEquals("ft", text(result, R.id.txtUnit2));
        assertEquals("ft", text(result, R.id.txtUnit3));
    }

    @Test
    public void saveImageWritesTheScreenWithTheFrozenPhoto() {
        MainActivity activity = startMain();
        ByteArrayOutputStream jpeg = jpegOut(activity);
        tap(activity.findViewById(R.id.downloadImageDm));
        SaveScreenshotDialog dialog = shown(activity, SaveScreenshotDialog.class);
        assertEquals("Saved: " + savedName(activity, "distance_"), text(dialog, R.id.savedText));
        Bitmap saved = decode(jpeg); // the whole screen, the photo at its centre
        assertNear(Color.RED, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        View photo = activity.findViewById(R.id.camera_image);
        assertTrue(photo.isShown());
        // The positive button closes the dialog and hides the frozen photo.
        tap(((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(photo.isShown());
        assertRefusedSaveIsReported(activity, R.id.downloadImageDm);
    }

    @Test
    public void focusButtonAutofocusesTheCamera() {
        MainActivity activity = startMain();
        assertFalse(shadowOf(openedCamera()).hasRequestedAutoFocus());
        tap(activity.findViewById(R.id.focusDm));
        assertTrue(shadowOf(openedCamera()).hasRequestedAutoFocus());
    }

    /** Held at 1.7 m, the camera aimed at the foot of an object this far away. */
    private static void aim(double distance) {
        // z carries the 1.7 m height and y the distance, so the screen computes 1.7 × distance /
        // 1.7 = distance.
        gravity(distance, 1.7);
    }

    /** Gravity split between the phone's y and z axes in this ratio: tilt = atan(y / z). */
    private static void gravity(double y, double z) {
        // Scales the pair so the vector's length is 9.81 m/s² with x at 0; for example
        // gravity(4.0, 2.12) gives g ≈ 9.81 / 4.527 ≈ 2.167, sending y ≈ 8.67 and z ≈ 4.59.
        double g = 9.81 / Math.hypot(y, z);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0f, (float) (y * g), (float) (z * g)}).build());
    }

    private static <T extends DialogFragment> T capture(MainActivity activity, int button, Class<T> result)
            throws InterruptedException {
        View shutter = activity.findViewById(button);
        tap(shutter);
        // the shot animation runs on a Timer thread that posts its frames to the main thread
        for (int i = 0; i < 500 && (shutter.isEnabled() || shown(activity, result) == null); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(shutter.isEnabled());
        return shown(activity, result);
    }

    private static void assertPhoto(int colour, View image) {
        // The cast fails unless the ImageView holds a BitmapDrawable.
        Bitmap photo = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
        // Samples the centre pixel and compares it with a tolerance per channel.
        assertNear(colour, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
    }

    /** A shot the camera refuses: no picture comes, so the save dialog closes with a message. */
    static void assertRefusedSaveIsReported(MainActivity activity, int saveButton) {
        // Left set after the call; prepareDevice resets it for the next test.
        ShadowPhotoCamera.refuses = true;
        tap(activity.findViewById(saveButton));
        assertEquals("error occured!", ShadowToast.getTextOfLatestToast());
        assertNull(shown(activity, SaveScreenshotDialog.class));
    }

    static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 100 ms of looper time lets posted startup work run before the test looks at views.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return activity;
    }

    static void tap(View view) {
        // Fails at once if the view is hidden or disabled, since a user could not tap it then.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        // Idles 100 ms so what the click posts, such as dialogs, is in place before the next step.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        // Uses the current uptime as the down time; the single MOVE jumps straight to the end
        // point before UP.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Drags the wheel sideways by dx pixels (left turns it up). */
    static void turn(View wheel, float dx) {
        // Starts at the wheel's centre; the events go to the wheel directly, so a drag may end
        // outside its bounds, as the two-width turns do.
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        drag(wheel, x, y, x + dx, y);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(DialogFragment dialog, int id) {
        return ((TextView) in(dialog, id)).getText().toString();
    }

    static View in(DialogFragment dialog, int id) {
        // Looks the id up in the dialog's window, giving null if no view there has it.
        return dialog.getDialog().findViewById(id);
    }

    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        // Returns the first fragment of the type in the activity's fragment manager, or null; a
        // dismissed DialogFragment is removed, so it counts as not shown.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    static Camera openedCamera() {
        // Reads the camera field of the CameraController instance reflectively, and fails if it is
        // null.
        Camera camera = ReflectionHelpers.getField(CameraController.getInstance(), "camera");
        assertNotNull(camera);
        return camera;
    }

    /** Where the images next inserted in MediaStore are written. */
    static ByteArrayOutputStream jpegOut(Activity activity) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same stream is registered under the content URIs with ids 1 to 9, so whichever of
        // these ids the insert returns, the JPEG written to it lands in out.
        for (int id = 1; id < 10; id++) {
            shadowOf(activity.getContentResolver()).registerOutputStream(
                    Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id), out);
        }
        return out;
    }

    /** The name of the JPEG last inserted among the pictures, in Pictures/DistanceMeter. */
    static String savedName(Activity activity, String prefix) {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertFalse("nothing saved", inserts.isEmpty());
        // The last insert is the save just made.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/DistanceMeter", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        String name = values.getAsString(MediaStore.Images.Media.DISPLAY_NAME);
        // The name must be the prefix, then eight digits, an underscore, six digits and .jpg; the
        // failure message shows the actual name.
        assertTrue(name, name.matches(prefix + "\\d{8}_\\d{6}\\.jpg"));
        return name;
    }

    static Bitmap decode(ByteArrayOutputStream jpeg) {
        // Decoding gives null unless a whole image was written, and null fails the test.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        assertNotNull(bitmap);
        return bitmap;
    }

    static void assertNear(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) { // blue, green, red
            // Each of red, green and blue must lie within 40 of the expected value out of 255;
            // alpha is not compared.
            assertEquals(Integer.toHexString(actual), expected >> shift & 255, actual >> shift & 255, 40.0);
        }
    }
}
