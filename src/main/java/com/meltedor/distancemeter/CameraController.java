/*
 * Runs the back camera for the measuring screens through one shared instance. attachPreview opens
 * the camera, sets its rotation, picture size and preview aspect, and adds a SurfaceView to the
 * screen. That view's callbacks go to this object and start or stop the preview. removePreview
 * undoes all of it. takePicture, resumePreview and focusAt act on the camera field and return
 * early while it is null, so they do nothing before attachPreview or after removePreview.
 * displayOrientation and surfaceView are shared between attachPreview, the focus mapping and the
 * surface callbacks.
 */
package com.meltedor.distancemeter;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The back camera (android.hardware.Camera) behind the measure and area screens: its live preview
 * in the screen's R.id.preview_container, pictures and focus. One camera at a time; every call does
 * nothing while no camera is open.
 */
public class CameraController implements SurfaceHolder.Callback {
    private static final String TAG = "dmlog";

    /** Whether the camera may be used; MainActivity sets it from the camera permission. */
    public static boolean enabled;

    private static CameraController instance;

    /**
     * Non-null only between a successful open in attachPreview and the next removePreview.
     */
    private Camera camera;
    /**
     * The surface currently in the container; focusArea takes its root view as the window whose
     * size maps onto the camera's field.
     */
    private SurfaceView surfaceView;
    /**
     * The preview's turn in degrees. It stays 90 until attachPreview computes it, and focusArea
     * uses it to decide whether the camera's x axis runs along the window's height.
     */
    private int displayOrientation = 90;

    public static CameraController getInstance() {
        if (instance == null) {
            instance = new CameraController();
        }
        return instance;
    }

    /**
     * Only while enabled: opens the back camera and shows its preview in fragmentView's
     * R.id.preview_container, centred with the preview's aspect kept (as ImageUtils.letterbox fits
     * the photo). The preview starts when the surface is ready. A camera still open is released
     * first.
     */
    public void attachPreview(Activity activity, View fragmentView) {
        if (!enabled || activity == null || fragmentView == null) {
            return;
        }
        ViewGroup container = fragmentView.findViewById(R.id.preview_container);
        if (container == null) {
            return;
        }
        // Releasing first matters: opening the camera again while this process still holds it
        // fails, and an old surface would stay in the layout.
        removePreview(fragmentView);
        try {
            // With no argument, Camera.open opens the first back-facing camera and returns null
            // when there is none, so both the catch and the null check below are needed.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.d(TAG, "camera not available: " + e.getMessage());
            camera = null;
        }
        if (camera == null) {
            return;
        }

        displayOrientation = displayOrientation(activity);
        // Stays 0 when the preview size is unknown or setting the parameters throws, and then
        // onMeasure fills the container without keeping any aspect.
        float aspect = 0;
        try {
            camera.setDisplayOrientation(displayOrientation);
            Camera.Parameters parameters = camera.getParameters();
            // the JPEG turned as the preview is shown
            parameters.setRotation(displayOrientation);
            Camera.Size previewSize = parameters.getPreviewSize();
            if (previewSize != null && previewSize.width > 0 && previewSize.height > 0) {
                Camera.Size pictureSize = largestWithAspect(parameters.getSupportedPictureSizes(), previewSize);
                if (pictureSize != null) {
                    parameters.setPictureSize(pictureSize.width, pictureSize.height);
                }
                // Example: a 1280x720 preview turned 90 degrees stands upright, so aspect = 720 /
                // 1280 = 0.5625, width over height as displayed.
                aspect = displayOrientation % 180 == 0
                        ? (float) previewSize.width / previewSize.height
                        : (float) previewSize.height / previewSize.width;
            }
            // Rotation and picture size go in one call; if it throws, the preview still goes ahead
            // with the camera's current settings.
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.d(TAG, "camera parameters not set: " + e.getMessage());
        }

        // Copied into a final local so that the anonymous SurfaceView below can read it.
        final float previewAspect = aspect;
        surfaceView = new SurfaceView(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                if (previewAspect > 0 && width > 0 && height > 0) {
                    // Shrinks whichever side is too long for the aspect. Example: 1080x2000
                    // offered with aspect 0.5625 gives 1080 > 2000 * 0.5625 = 1125, which is
                    // false, so height becomes round(1080 / 0.5625) = 1920 and the surface is
                    // 1080x1920.
                    if (width > height * previewAspect) {
                        width = Math.round(height * previewAspect);
                    } else {
                        height = Math.round(width / previewAspect);
                    }
                }
                setMeasuredDimension(width, height);
            }
        };
        // The preview can only start once the surface exists, so surfaceCreated on this object
        // starts it and surfaceDestroyed stops it.
        surfaceView.getHolder().addCallback(this);
        // Gravity.CENTER is only carried by FrameLayout params; any other container places the
        // shrunk surface at its own default position.
        if (container instanceof FrameLayout) {
            container.addView(surfaceView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        } else {
            container.addView(surfaceView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Stops and releases the camera and removes the preview surface. */
    public void removePreview(View fragmentView) {
        if (camera != null) {
            try {
                // stopPreview may throw on a camera in a bad state; release must still run so that
                // the next open can get the camera.
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
            camera.release();
            camera = null;
        }
        if (surfaceView != null) {
            // The callback is removed before the view is taken out, so removing the view no longer
            // reaches surfaceDestroyed here.
            surfaceView.getHolder().removeCallback(this);
            ViewParent parent = surfaceView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(surfaceView);
            }
            surfaceView = null;
        }
    }

    /** Starts the preview again, e.g. after a picture stopped it. */
    public void resumePreview() {
        if (camera == null) {
            return;
        }
        try {
            camera.startPreview();
        } catch (RuntimeException e) {
            Log.d(TAG, "preview not started: " + e.getMessage());
        }
    }

    /** Takes a picture; the JPEG goes to callback. False when none will come: no open camera, or it refused. */
    public boolean takePicture(Camera.PictureCallback callback) {
        if (camera == null) {
            return false;
        }
        try {
            // The shutter and raw callbacks are null, so only the JPEG arrives. The camera stops
            // its preview for the picture, so resumePreview is needed afterwards to show the live
            // image again.
            camera.takePicture(null, null, callback);
            return true;
        } catch (RuntimeException e) {
            Log.d(TAG, "picture not taken: " + e.getMessage());
            return false;
        }
    }

    /**
     * Autofocuses at a point of the window given in the camera's own axes: first along the
     * sensor's x axis, then along its y axis. In portrait (display orientation 90) the sensor's x
     * runs down the screen, so (height / 2, width / 2) is the centre. The focus area is set where
     * the camera supports one.
     */
    public void focusAt(int alongX, int alongY) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFocusModes();
            // autoFocus only runs a focus pass in a mode such as FOCUS_MODE_AUTO; a camera without
            // that mode keeps the mode it has.
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            if (parameters.getMaxNumFocusAreas() > 0) {
                // 1000 is the largest weight a Camera.Area takes; with a single area the weight
                // has nothing to compete with.
                parameters.setFocusAreas(Collections.singletonList(new Camera.Area(focusArea(alongX, alongY), 1000)));
            }
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.d(TAG, "focus area not set: " + e.getMessage());
        }
        try {
            // The result is ignored; a callback is passed only because autoFocus takes one.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera focused) {
                }
            });
        } catch (RuntimeException e) {
            Log.d(TAG, "autofocus failed: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            // setPreviewDisplay must come before startPreview. An IOException means the surface
            // could not be used, and it is only logged.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "preview not started: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // the preview size stays; the camera scales into the surface
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            // Only the preview stops here; the camera stays open until removePreview.
            camera.stopPreview();
        } catch (RuntimeException ignored) {
        }
    }

    // The camera's focus coordinates run from -1000 to 1000 over its field of view; the window
    // stands for that view here. A square of 200 around the point, kept inside.
    private Rect focusArea(int alongX, int alongY) {
        int extentX = 0;
        int extentY = 0;
        if (surfaceView != null) {
            View window = surfaceView.getRootView();
            boolean turned = displayOrientation % 180 != 0;
            extentX = turned ? window.getHeight() : window.getWidth();
            extentY = turned ? window.getWidth() : window.getHeight();
        }
        // Example: in portrait with a window 1080 wide and 2160 high at 90 degrees, extentX = 2160
        // and extentY = 1080. A point passed as (1080, 540) gives centreX = 1080 * 2000 / 2160 -
        // 1000 = 0 and centreY = 540 * 2000 / 1080 - 1000 = 0, the centre. With no surface both
        // extents are 0, and the area sits at the centre.
        int centreX = extentX > 0 ? alongX * 2000 / extentX - 1000 : 0;
        int centreY = extentY > 0 ? alongY * 2000 / extentY - 1000 : 0;
        // Clamping to -900..900 keeps the square of 100 either side within the camera's
        // -1000..1000 range.
        centreX = Math.max(-900, Math.min(900, centreX));
        centreY = Math.max(-900, Math.min(900, centreY));
        return new Rect(centreX - 100, centreY - 100, centreX + 100, centreY + 100);
    }

    // The largest picture size with the preview's aspect, so the photo shows what the preview did.
    private static Camera.Size largestWithAspect(List<Camera.Size> sizes, Camera.Size preview) {
        if (sizes == null) {
            return null;
        }
        float aspect = (float) preview.width / preview.height;
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            // Aspects within 0.01 count as equal, because sizes seldom divide exactly. Example: a
            // 1280x720 preview (1.7778) matches both 1920x1080 and 4000x2250, and the larger area,
            // 4000x2250, wins. Sizes with zero height are skipped before the division.
            if (size.height > 0 && Math.abs((float) size.width / size.height - aspect) < 0.01f
                    && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        return best;
    }

    // Degrees to turn the back camera's image so that it stands upright on the display.
    @SuppressWarnings("deprecation")
    private static int displayOrientation(Activity activity) {
        // Used as is when no back camera is found or the query throws.
        int sensorOrientation = 90;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    sensorOrientation = info.orientation;
                    break;
                }
            }
        } catch (RuntimeException ignored) {
        }
        // getRotation returns 0 to 3 for quarter turns, so multiplying by 90 gives degrees.
        int displayDegrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        // Example: a sensor at 90 with the display turned 90 gives (90 - 90 + 360) % 360 = 0,
        // while upright portrait gives 90. Adding 360 keeps the value non-negative before the
        // modulo.
        return (sensorOrientation - displayDegrees + 360) % 360;
    }
}
