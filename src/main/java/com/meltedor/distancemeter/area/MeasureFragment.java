/*
 * A two-step camera measuring screen. The accelerometer tilt and the eye height chosen on the
 * wheel give a live distance to the ground point in view, and after that photo, a live height of
 * an object's top. onSensorChanged feeds updateDistance and updateHeight, which smooth the
 * readings and drive the labels and buttons; distanceEnabled, heightEnabled and captureStep decide
 * what is computed. A shot animation requests the photo, and photoCallback stores it and opens a
 * result dialog whose DialogListener callbacks restart, retake or move to step 2. A separate save
 * path lays a full photo over the preview and stores a screenshot of the window.
 */
package com.meltedor.distancemeter.area;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.shchurov.horizontalwheelview.HorizontalWheelView;
import com.meltedor.distancemeter.AppRater;
import com.meltedor.distancemeter.CameraController;
import com.meltedor.distancemeter.DmDrawingView;
import com.meltedor.distancemeter.ImageSaver;
import com.meltedor.distancemeter.ImageUtils;
import com.meltedor.distancemeter.MainActivity;
import com.meltedor.distancemeter.AdCallback;
import com.meltedor.distancemeter.AdManager;
import com.meltedor.distancemeter.R;
import com.meltedor.distancemeter.dialogs.DialogListener;
import com.meltedor.distancemeter.dialogs.DistanceResultDialog;
import com.meltedor.distancemeter.dialogs.HeightInfoDialog;
import com.meltedor.distancemeter.dialogs.HeightResultDialog;
import com.meltedor.distancemeter.dialogs.SaveScreenshotDialog;
import com.meltedor.distancemeter.dialogs.SaveScreenshotDialogListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class MeasureFragment extends Fragment implements View.OnClickListener, SensorEventListener, DialogListener, SaveScreenshotDialogListener {
    /**
     * Obtained in onViewCreated; onResume registers this fragment as the accelerometer listener
     * and onPause unregisters it.
     */
    SensorManager sensorManager = null;
    // current sensor states
    boolean distanceEnabled = true;
    /**
     * Stays false through step 1 and is only set by enableHeightButton, so no height is computed
     * before the info dialog is confirmed.
     */
    boolean heightEnabled = false;
    /**
     * distanceText and heightText hold the last shown readings, already in the display unit, and
     * are what the result dialogs receive; they keep "0.1" until a valid reading arrives.
     */
    String distanceText = "0.1";
    String heightText = "0.1";

    // step of capture process (1: taking distance photo 2:taking height photo)
    int captureStep = 1;

    DmDrawingView drawLayout = null;

    // result labels
    TextView distanceLabel = null;
    TextView heightLabel = null;
    TextView measureLabel = null;
    ImageView tempImage = null;
    private HorizontalWheelView horizontalWheelView;
    TextView instructionText; // instruction labels
    /**
     * Eye height in meters, the vertical side of the measuring triangle; updateMeasurement
     * overwrites it from the wheel, so 1.7 applies only until then.
     */
    double userHeight = 1.7;
    CameraController cameraController = null;
    SaveScreenshotDialog saveDialog = null;
    // keep the camera preview while the storage permission is requested
    boolean keepPreview = false;

    public static MeasureFragment newInstance() {
        return new MeasureFragment();
    }

    /**
     * Turns the wheel angle, truncated to whole degrees, into an eye height: adding 360 moves it
     * into interpolate's 0–720 input range mapped onto 0–340 cm, e.g. a wheel at 0 degrees becomes
     * 360, the middle of that range. Feet use the whole centimeters times 0.0328, so 170 cm gives
     * 5.576, shown with two decimals. Any wheel turn also hides the arrow guide.
     */
    private void updateMeasurement() {
        View panel = getView();
        panel.findViewById(R.id.arrowline).setVisibility(View.GONE);
        panel.findViewById(R.id.arrowText).setVisibility(View.GONE);

        int wheelDegrees = (int) horizontalWheelView.getDegreesAngle();

        wheelDegrees = wheelDegrees + 360;
        double heightCm = ImageUtils.interpolate(wheelDegrees, 0, 720, 0, 340);

        if (ImageUtils.unit.equals("meter")) {
            measureLabel.setText((int) heightCm + " cm");

        } else {
            double feet = ((int) heightCm) * 0.0328;
            String distFT = ImageUtils.formatTwoDecimals(feet);
            measureLabel.setText(distFT + " ft");
        }

        // Built from the truncated centimeters, so userHeight moves in 0.01 m steps whatever unit
        // is shown.
        userHeight = ((int) heightCm) / 100.0;
    }

    ImageButton captureButton, heightButton;

    /**
     * Sends all five buttons to onClick, which dispatches on the view id.
     */
    void bindClicks(View fragment) {
        fragment.findViewById(R.id.heightBtn).setOnClickListener(this);
        fragment.findViewById(R.id.captureBtn).setOnClickListener(this);
        fragment.findViewById(R.id.closeQBtn).setOnClickListener(this);

        fragment.findViewById(R.id.downloadImageDm).setOnClickListener(this);

        fragment.findViewById(R.id.focusDm).setOnClickListener(this);

    }

    /**
     * Caches the views the sensor, camera and dialog callbacks later update; onCreateView calls it
     * before the view is returned.
     */
    void bindViews(View fragment) {

        drawLayout = fragment.findViewById(R.id.signature_canvas);
        distanceLabel = fragment.findViewById(R.id.txtUzaklik);
        heightLabel = fragment.findViewById(R.id.txtHeight);

        captureButton = fragment.findViewById(R.id.captureBtn);
        heightButton = fragment.findViewById(R.id.heightBtn);

        //disable sound effect .
        captureButton.setSoundEffectsEnabled(false);
        heightButton.setSoundEffectsEnabled(false);

        instructionText = fragment.findViewById(R.id.textView1);
        tempImage = fragment.findViewById(R.id.tempImage);
        measureLabel = fragment.findViewById(R.id.textView6);
        horizontalWheelView = fragment.findViewById(R.id.horizontalWheelView);
        // Every rotation recomputes userHeight at once, so the next accelerometer event already
        // uses the new height.
        horizontalWheelView.setListener(new HorizontalWheelView.Listener() {
            @Override
            public void onRotationChanged(double angle) {
                AppRater.ratingRequested = true;
                updateMeasurement();
            }
        });
        // questionShown is static, so only the first view created in this process shows the
        // question panel; views created later start with it hidden.
        if (!questionShown) {
            RelativeLayout panelQuestion = fragment.findViewById(R.id.panelQuestion);
            panelQuestion.setVisibility(View.VISIBLE);
            questionVisible = true;
            questionShown = true;
        } else {
            RelativeLayout panelQuestion = fragment.findViewById(R.id.panelQuestion);
            panelQuestion.setVisibility(View.GONE);
            questionVisible = false;
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Fetched here so it exists before onResume registers the listener.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * shotDrawables, shotTimer and shotIndex are shared with ShotFrameRunnable, which reads and
     * advances them on the UI thread.
     */
    int[] shotDrawables; // images to show shot animation
    //use timer task as animator of shot
    Timer shotTimer;
    int shotIndex = 0;
    /**
     * True from the start of a shot animation until photoCallback runs; meanwhile startTopCapture,
     * restartMeasure and resetToDistance return without doing anything.
     */
    boolean capturing = false;

    /**
     * Each timer tick makes ShotTask post a ShotFrameRunnable to the UI thread, which shows the
     * next frame, requests the picture after the second frame and, after the fourth, cancels the
     * timer and calls onAnimComplete. A new Timer is made per call because a cancelled
     * java.util.Timer cannot schedule again.
     */
    void startShotAnimation(final ImageButton button, final Callable<Void> onAnimComplete) {

        // block other captures during shot animation
        capturing = true;

        shotDrawables = new int[]{R.drawable.shot2, R.drawable.shot3, R.drawable.shot4, R.drawable.shot5};

        shotIndex = 0;
        shotTimer = new Timer();

        Activity activity = getActivity();
        TimerTask timerTask = new ShotTask(this, activity, button, onAnimComplete);

        // first frame after 30 millisec, then repeat on every 40 millisec
        shotTimer.schedule(timerTask, 100 - 70, 60 - 20);
    }

    /**
     * Step-1 shot: the callback runs after the picture has been requested, stopping distance
     * updates so rawDistance keeps its last value for the height step, and disabling the capture
     * button.
     */
    void beginCapture(View fragment) {
        startShotAnimation(captureButton, new Callable<Void>() {
            @Override
            public Void call() {
                distanceEnabled = false;
                if (captureButton != null) {
                    captureButton.setEnabled(false);
                }
                return null;
            }
        });

    }

    /**
     * Removes the photo that screenshotCallback laid over the preview and restarts the live
     * preview.
     */
    void hideCapturedImage() {
        getView().findViewById(R.id.camera_image).setVisibility(View.GONE);
        cameraController.resumePreview();
    }

    @Override
    public void onPause() {
        // keepPreview is true only while storage permission is being requested, so this pause
        // leaves the preview attached.
        if (!keepPreview) cameraController.removePreview(getView());
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // While AdManager.navAdPending is set, resume stops here: the preview is not attached, the
        // accelerometer is not registered and keepPreview is not reset.
        if (AdManager.navAdPending)
            return;

        if (!keepPreview) cameraController.attachPreview(getActivity(), getView());

        // initialize sensors
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        keepPreview = false;
        // Refreshes userHeight and its label so they follow ImageUtils.unit as it is now; the unit
        // labels below do the same.
        updateMeasurement();
        TextView uzunlukUnit = getView().findViewById(R.id.txtUzaklikUnit);
        TextView heightUnit = getView().findViewById(R.id.txtHeightUnit);

        String measureunit;
        if (ImageUtils.unit.equals("meter")) {

            measureunit = "m";
        } else {

            measureunit = "ft";
        }
        uzunlukUnit.setText(measureunit);
        heightUnit.setText(measureunit);
    }

    /**
     * The dialog is shown first, then takePicture is asked for screenshotCallback, which delivers
     * the photo later.
     */
    void showSaveDialog() {
        saveDialog = new SaveScreenshotDialog(this);
        saveDialog.show(getActivity().getSupportFragmentManager(), "");
        if (!cameraController.takePicture(screenshotCallback)) {
            // No picture will come to save: once the dialog is up, it closes with the error.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "error occured!", Toast.LENGTH_SHORT).show();
                    saveDialog.confirmSave();
                }
            });
        }
    }

    /**
     * Captures the activity's root view, which by now shows the frozen photo, and writes it as
     * distance_<timestamp>.jpg; on success the dialog gets the file name.
     */
    private void saveScreenshot() {
        ImageSaver saver = ImageSaver.getInstance();
        try {
            Bitmap bitmap = saver.captureView(getActivity().getWindow().getDecorView().getRootView());

            String fileName = "distance_" + saver.timestamp() + ".jpg";
            saver.saveBitmap(getActivity(), bitmap, fileName);

            saveDialog.showSaved(fileName);

        } catch (Exception e) {
            // Drops the frozen photo and closes the dialog, so saving can be tried again.
            saveDialog.confirmSave();
            Toast.makeText(getContext(), "error occured! couldn't save image", Toast.LENGTH_SHORT).show();
            Log.d("dmlog", "error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Meters and unsmoothed; the height formulas use it, and because distanceEnabled is false in
     * step 2 it holds the last step-1 reading.
     */
    double rawDistance = 0.0;    // this is current distance before conversion to unit

    // shows the taken picture over the preview and saves a screenshot of the screen
    private Camera.PictureCallback screenshotCallback = new Camera.PictureCallback() {
        // Decodes the photo at full size with default options, letterboxes it to this view's
        // height and width and shows it above the preview before the screenshot is taken.
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                ImageView cameraImage = getView().findViewById(R.id.camera_image);
                cameraImage.setVisibility(View.VISIBLE);

                BitmapFactory.Options opts = new BitmapFactory.Options();

                final Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                if (picture != null) {
                    cameraImage.setImageBitmap(ImageUtils.letterbox(picture, getView().getHeight(), getView().getWidth()));

                    View decorView = getActivity().getWindow().getDecorView();
                    Runnable saver = new Runnable() {
                        @Override
                        public void run() {
                            saveScreenshot();
                        }
                    };

                    // wait until layout is completed
                    // after layout call 'saveScreenshot' to capture the screen

                    decorView.post(saver);
                }

            } catch (Exception ignored) {
                Toast.makeText(getContext(), "error occured!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    Bitmap firstPhoto;
    Bitmap secondPhoto;
    /**
     * Receives the photo of either step; captureStep decides whether it becomes firstPhoto with
     * the distance dialog or secondPhoto with the height result dialog.
     */
    Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            // Cleared first so that resetToDistance on the failure path is not stopped by its
            // capturing check.
            capturing = false;
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();

                // RGB_565 at sample size 2 decodes half width and height at two bytes per pixel,
                // e.g. a 4000x3000 JPEG becomes 2000x1500 before scaling to 300x400 for the
                // dialogs.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                opts.inSampleSize = 2;

                Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                if (picture == null) {
                    Toast.makeText(getContext(), "error occured! couldn't take photo", Toast.LENGTH_SHORT).show();
                    // Back to this step's live reading, so the photo can be taken again.
                    if (captureStep == 1) {
                        resetToDistance();
                    } else {
                        // Step-2 failure: the preview restarts and the height button, disabled by
                        // beginHeightCapture's callback, is enabled again.
                        cameraController.resumePreview();
                        enableHeightButton();
                    }
                } else {

                    Bitmap scaled = ImageUtils.scaleBitmap(picture, 300, 400);
                    if (captureStep == 1) {
                        // firstPhoto goes to both result dialogs and stays visible as a thumbnail
                        // in the temp frame during step 2.
                        firstPhoto = scaled;
                        tempImage.setImageBitmap(scaled);
                        showTempFrame();
                    } else {

                        tempImage.setImageBitmap(null);
                        hideTempFrame();

                        secondPhoto = scaled;
                    }

                    if (captureStep == 1) {
                        showDistanceDialog();
                    } else {
                        showTopResultDialog();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(getContext(), "error occured!", Toast.LENGTH_SHORT).show();

                e.printStackTrace();
            }
        }
    };

    /**
     * Turns on height computation in onSensorChanged as well as the button.
     */
    void enableHeightButton() {
        heightEnabled = true;
        heightButton.setEnabled(true);

        heightButton.setBackgroundResource(R.drawable.capture1);
    }

    /**
     * Ignored until enableHeightButton runs; the callback stops height updates so heightText keeps
     * the value sent to the result dialog.
     */
    void beginHeightCapture() {
        if (!heightEnabled) return;

        startShotAnimation(heightButton, new Callable<Void>() {
            @Override
            public Void call() {
                heightEnabled = false;
                heightButton.setEnabled(false);
                return null;
            }
        });

    }

    void hideArrows() {
        getView().findViewById(R.id.arrowline).setVisibility(View.GONE);
        getView().findViewById(R.id.arrowText).setVisibility(View.GONE);
    }

    void showTempFrame() {
        FrameLayout tempFrame = getView().findViewById(R.id.cameraTempFrame);
        tempFrame.setVisibility(View.VISIBLE);
    }

    void hideTempFrame() {
        FrameLayout tempFrame = getView().findViewById(R.id.cameraTempFrame);
        tempFrame.setVisibility(View.INVISIBLE);
    }

    /**
     * Switches to step 2: distance updates stop, the height grid and info dialog appear, and
     * height stays off until onInfoOk.
     */
    void startTopCapture() {

        if (capturing) return;
        hideArrows();
        showQuestionDialog();
        distanceEnabled = false;

        cameraController.resumePreview();
        showGridHeight();

        captureStep = 2;
        instructionText.setText(R.string.aciklama_top);
    }

    // reset to initial state to take new photos
    void restartMeasure() {
        if (capturing) return;

        captureStep = 1;
        distanceEnabled = true;
        heightEnabled = false;

        hideGridHeight();

        captureButton.setEnabled(true);
        captureButton.setBackgroundResource(R.drawable.capture1);
        instructionText.setText(R.string.aciklama_alt);

        // When no ad is showing, an interstitial is requested and its callback resumes the preview
        // only when the callback's adShown flag is false; otherwise the preview resumes directly.
        if (!AdManager.adShowing) {
            Log.d("dmlog", "ad will show");
            AdManager.showInterstitialThen(getActivity(), new AdCallback() {
                @Override
                public Void call() {
                    if (!adShown) {
                        cameraController.resumePreview();
                    }
                    return null;
                }
            });
        } else {
            Log.d("dmlog", "start preview");
            cameraController.resumePreview();
        }
    }

    // return to distance measuring
    void resetToDistance() {
        // Leaves captureStep, the grid and the stored photos as they are; only live distance
        // updates and the capture button come back.
        if (capturing) return;

        hideArrows();

        distanceEnabled = true;
        heightEnabled = false;

        cameraController.resumePreview();

        captureButton.setEnabled(true);
        captureButton.setBackgroundResource(R.drawable.capture1);
        instructionText.setText(R.string.aciklama_alt);
        System.gc();
    }

    void hideGridHeight() {
        getView().findViewById(R.id.gridHeight)
                .setVisibility(View.INVISIBLE);
    }

    void showGridHeight() {
        getView().findViewById(R.id.gridHeight)
                .setVisibility(View.VISIBLE);
    }

    void hideQuestion(View panel) {

        panel.findViewById(R.id.panelQuestion).setVisibility(View.GONE);
        questionVisible = false;
    }

    void showDistanceDialog() {
        new DistanceResultDialog(this, distanceText, firstPhoto).show(getActivity().getSupportFragmentManager(), "");
    }

    void showTopResultDialog() {
        new HeightResultDialog(this, firstPhoto, secondPhoto,
                distanceText, heightText).show(getActivity().getSupportFragmentManager(), "");
    }

    void showQuestionDialog() {
        new HeightInfoDialog(this).show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * These DialogListener callbacks map dialog choices onto the step methods above; restart, top
     * capture and retake do nothing while capturing is set.
     */
    @Override
    public void onResultOk() {
        restartMeasure();
    }

    @Override
    public void onGetHeight() {
        startTopCapture();
    }

    @Override
    public void onTakeAgain() {
        resetToDistance();
    }

    @Override
    public void onInfoOk() {
        enableHeightButton();
    }

    static boolean questionShown;
    boolean questionVisible = true;
    /**
     * Set by bindViews and cleared by hideQuestion.
     */
    public boolean isQuestionVisible() {
        return questionVisible;
    }

    /**
     * Continues a save click after the permission request; a denial only shows a toast.
     */
    public void onStoragePermission(boolean granted) {
        if (granted) showSaveDialog();
        else {
            Toast.makeText(getActivity(), "storage permission is required", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSaveRequested() {
        hideCapturedImage();
    }

    /**
     * Valid readings are above 0 and at most 20 m; an angle near 90 degrees gives a huge tangent
     * and one beyond it a negative one, both shown as "MAX" with capture disabled. The last eight
     * readings are averaged.
     */
    void updateDistance(double raw) {
        if (raw <= 20 && raw > 0) {

            distanceSamples.add(raw);

            if (distanceSamples.size() > 8)
                distanceSamples.remove(0);

            double averaged = average(distanceSamples);
            // Dead band: a new average within 0.1 of the shown one is ignored, e.g. shown 5.0 with
            // a new average of 5.02 stays 5.0, which stops the label flickering.
            if (Math.abs(smoothedDistance - averaged) < 0.1)
                averaged = smoothedDistance;

            smoothedDistance = averaged;

            // smoothedDistance stays in meters; only the shown text is converted, so 5.0 m shows
            // as 16.4 ft.
            if (!ImageUtils.unit.equals("meter"))
                averaged *= 3.28;

            distanceText = ImageUtils.formatOneDecimal(averaged);
            distanceLabel.setText(distanceText);
            captureButton.setEnabled(true);
        } else {
            distanceLabel.setText("MAX");
            captureButton.setEnabled(false);
        }
    }

    // this is used to stabilize values in ui
    ArrayList<Double> heightSamples = new ArrayList<>();
    double smoothedHeight = 0.0;

    ArrayList<Double> distanceSamples = new ArrayList<>();
    double smoothedDistance = 0.0;

    /**
     * Same eight-sample average and 0.1 dead band as updateDistance, but any positive height is
     * valid; zero or below ground shows "invalid" and disables the height button.
     */
    void updateHeight(double raw) {
        if (raw > 0) {

            heightSamples.add(raw);

            if (heightSamples.size() > 8)
                heightSamples.remove(0);

            double averaged = average(heightSamples);
            if (Math.abs(smoothedHeight - averaged) < 0.1)
                averaged = smoothedHeight;

            smoothedHeight = averaged;

            if (!ImageUtils.unit.equals("meter"))
                averaged *= 3.28;

            heightText = ImageUtils.formatOneDecimal(averaged);
            heightLabel.setText(heightText);
            heightButton.setEnabled(true);
        } else {
            heightLabel.setText("invalid");
            heightButton.setEnabled(false);
        }
    }

    /**
     * Returns 0 for an empty list; both callers add a sample first, so they never pass one.
     */
    double average(ArrayList<Double> list) {
        if (list.size() == 0) return 0.0;

        double sum = 0.0;
        for (int i = 0; i < list.size(); i++)
            sum += list.get(i);

        return (sum / (1.0 * list.size()));
    }

    /**
     * Passes the raw sideways x acceleration to the overlay.
     */
    void updateDrawing(float raw) {

        drawLayout.setTiltOffset(raw);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // tilt drives the drawing overlay and the distance/height calculation
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && CameraController.enabled) {

                // The angle comes from the z component against the x/y magnitude: upright, z is
                // near 0 and the angle is 90; lying flat screen up, z is about -9.8, atan tends to
                // -90 and the angle is 0.
                double inx = -event.values[0];
                double iny = event.values[1];
                double inz = -event.values[2];

                float rawX = event.values[0];
                updateDrawing(rawX);

                double angle;
                double hipotenus = Math.sqrt(Math.pow(inx, 2) + Math.pow(iny, 2));
                angle = Math.atan(inz / hipotenus);
                angle = Math.toDegrees(angle);
                angle += 90; //take angles from top (zero is top)

                //angle is between mobile and an imaginary line parallel with ground
                //90 means phone is perpendicular to water ground

                if (distanceEnabled) {
                    // Eye height times tan of the tilt, e.g. 1.7 m at 45 degrees gives 1.7 m and
                    // at 80 degrees about 9.64 m.
                    rawDistance = userHeight * Math.tan(Math.toRadians(angle));
                    updateDistance(rawDistance);
                }

                if (heightEnabled) {
                    double objectHeight = 0;
                    // Below 90 degrees the top is under eye level: with 1.7 m height, 1.7 m
                    // distance and angle 60, downAngle is 30 and the height is 1.7 - 1.7×0.577 ≈
                    // 0.72 m; at 120 degrees the same sum adds, giving about 2.68 m.
                    if (angle < 90) {
                        double downAngle = 90.0 - angle; //angle between phone and hypotenus

                        objectHeight = userHeight - (rawDistance * Math.tan(Math.toRadians(downAngle)));

                    } else if (angle >= 90) {
                        double upAngle = angle - 90;
                        objectHeight = userHeight + (rawDistance * Math.tan(Math.toRadians(upAngle)));
                    }

                    // NaN angles pass neither branch, so objectHeight stays 0 and is reported
                    // invalid.
                    updateHeight(objectHeight);
                }
            }
        }
    }

    @Override

    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dm, container, false);

        bindViews(view);
        bindClicks(view);
        // Shared camera controller, fetched here so the lifecycle and click handlers can use it.
        cameraController = CameraController.getInstance();
        return view;
    }

    @Override
    public void onClick(View view) {
        View fragment = getView();
        switch (view.getId()) {
            case R.id.focusDm:
                // Focuses at the window's center; height is passed first, so a 1080x1920 window
                // gives focusAt(960, 540).
                Window window = getActivity().getWindow();
                int h = window.getDecorView().getHeight();
                int w = window.getDecorView().getWidth();

                cameraController.focusAt(h / 2, w / 2);
                break;
            case R.id.closeQBtn:
                hideQuestion(fragment);
                getView().findViewById(R.id.arrowline).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.arrowText).setVisibility(View.VISIBLE);
                break;
            case R.id.captureBtn:
                beginCapture(fragment);
                break;
            case R.id.downloadImageDm:
                // Only releases below Android 10 check storage permission before saving.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    MainActivity activity = (MainActivity) getActivity();
                    if (!activity.hasStoragePermission()) {
                        // Keeps the preview through the pause the permission prompt causes;
                        // onStoragePermission takes the answer.
                        keepPreview = true;
                        activity.requestStoragePermission("screen", 0);
                        return;
                    }
                }
                showSaveDialog();

                break;
            case R.id.heightBtn:
                beginHeightCapture();
                break;
        }
    }
}
