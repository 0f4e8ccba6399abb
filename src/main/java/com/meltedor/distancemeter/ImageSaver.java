/*
 * Turns on-screen views into JPEG files among the device's shared pictures, through one lazily
 * created, stateless instance. captureView draws a view into a new bitmap, and timestamp supplies
 * a name part. saveBitmap writes the bitmap through MediaStore on Android 10 and later, or as a
 * file in the public Pictures directory below that. Any failure reaches the caller as an
 * IOException, or as the RuntimeException that was caught.
 */
package com.meltedor.distancemeter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Captures views and writes them as JPEGs among the device's pictures, in Pictures/DistanceMeter.
 */
public class ImageSaver {
    /** The folder under Pictures that holds the saved images. */
    static final String FOLDER = "DistanceMeter";
    /**
     * The JPEG quality given to Bitmap.compress, on its 0..100 scale.
     */
    static final int JPEG_QUALITY = 95;

    private static ImageSaver instance;

    public static ImageSaver getInstance() {
        if (instance == null) {
            instance = new ImageSaver();
        }
        return instance;
    }

    /** A bitmap of the view as it is drawn now, at its laid-out size. */
    public Bitmap captureView(View view) {
        // createBitmap throws when the width or height is 0, as it is before layout, so the view
        // must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The current time for file names, e.g. 20240131_142500. */
    public String timestamp() {
        // Locale.US keeps the digits ASCII whatever the device locale. The resolution is one
        // second, so two saves in the same second get the same name.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * Writes the bitmap as a JPEG named name among the device's pictures: through MediaStore from
     * Android 10 on, in the public Pictures folder (then scanned into the gallery) below it.
     *
     * @throws IOException when the image cannot be written
     */
    public void saveBitmap(Context context, Bitmap bitmap, String name) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH places the entry in Pictures/DistanceMeter, and MediaStore creates the
            // folder, so there is no mkdirs on this path.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + FOLDER);
            ContentResolver resolver = context.getContentResolver();
            // insert creates the entry before any bytes are written; null means the provider
            // refused it.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("could not create " + name + " in MediaStore");
            }
            try {
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    throw new IOException("could not open " + uri);
                }
                try {
                    writeJpeg(bitmap, out);
                } finally {
                    out.close();
                }
            } catch (IOException | RuntimeException e) {
                // A failed write would leave an empty or broken entry in the gallery, so it is
                // deleted before the same exception is rethrown.
                resolver.delete(uri, null, null);
                throw e;
            }
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER);
            // isDirectory is checked first because mkdirs also returns false when the folder
            // already exists.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("could not create " + dir);
            }
            File file = new File(dir, name);
            // Replaces any existing file of the same name.
            FileOutputStream out = new FileOutputStream(file);
            try {
                writeJpeg(bitmap, out);
            } finally {
                out.close();
            }
            // The scan adds the file to the media index so the gallery lists it; the null callback
            // means nothing reports when it ends.
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        }
    }

    private static void writeJpeg(Bitmap bitmap, OutputStream out) throws IOException {
        // compress returns false rather than throwing when it cannot encode, so that is turned
        // into an IOException and callers handle a single kind of failure. Closing is left to
        // saveBitmap's finally blocks.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
            throw new IOException("could not encode the image");
        }
        out.flush();
    }
}
