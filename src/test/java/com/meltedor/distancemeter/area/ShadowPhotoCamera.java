/*
 * Robolectric shadow for android.hardware.Camera. Its takePicture paints a bitmap in the current
 * colour, compresses it to JPEG at quality 90, and posts the bytes with the RealObject camera to
 * the JPEG callback through the main looper. The static flags are read again at each call and keep
 * their values until a test changes them.
 */
package com.meltedor.distancemeter.area;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Test-only camera: takePicture hands the JPEG callback a real small JPEG (30 x 40, one colour),
 * later on the main thread as a device does, instead of ShadowCamera's empty array. Needs NATIVE
 * graphics.
 */
@Implements(Camera.class)
public class ShadowPhotoCamera extends ShadowCamera {
    /** Colour of the photos taken from now on. */
    static int color = Color.RED;
    /** Bytes that are no image from now on, handed over after the shot animation, as a slow device does. */
    static boolean undecodable;
    /** From now on every shot is refused, as by a camera that is busy or gone. */
    static boolean refuses;

    @RealObject
    private Camera camera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        // Thrown before anything is posted, so the JPEG callback never runs for that shot.
        if (refuses) throw new RuntimeException("takePicture failed");
        Bitmap photo = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        final byte[] data = undecodable ? new byte[]{1, 2, 3} : out.toByteArray();
        // The callback runs only when the test lets the main looper run: one idle delivers a good
        // photo, but the undecodable bytes need the clock advanced past 500 ms.
        new Handler(Looper.getMainLooper()).postDelayed(() -> jpeg.onPictureTaken(data, camera), undecodable ? 500 : 0);
    }
}
