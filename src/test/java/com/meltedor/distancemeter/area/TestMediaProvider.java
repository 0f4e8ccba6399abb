/*
 * insert keeps the values and numbers the row by the list size. It then registers an output stream
 * supplier for that Uri with Robolectric's shadow ContentResolver, so writing to the returned Uri
 * writes the file dir/n.jpg. query answers from the Uri's last segment alone, so dir must be set
 * before either method is used.
 */
package com.meltedor.distancemeter.area;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test-only stand-in for the device's "media" provider: inserted row n is written to, and its DATA
 * column points at, the file n.jpg in dir (so is any other Uri whose last segment is n).
 */
public class TestMediaProvider extends ContentProvider {
    File dir;
    final List<ContentValues> rows = new ArrayList<>();
    /** When set, queries answer with this one column, its value null (no file path). */
    String column;

    File file(Uri uri) {
        return new File(dir, uri.getLastPathSegment() + ".jpg");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        // Ids start at 1 and never repeat, because rows is only appended to and delete removes
        // nothing: the second insert gives uri/2 and 2.jpg.
        Uri row = ContentUris.withAppendedId(uri, rows.size());
        File file = file(row);
        // Each opened stream is a new FileOutputStream that replaces the file's contents; a
        // missing dir surfaces as UncheckedIOException when the stream is opened, not at insert.
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{column != null ? column : MediaStore.Images.Media.DATA});
        // Projection, selection and order are ignored, and every query gives exactly one row, even
        // for a Uri that was never inserted.
        cursor.addRow(new Object[]{column != null ? null : file(uri).getPath()});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }
}
