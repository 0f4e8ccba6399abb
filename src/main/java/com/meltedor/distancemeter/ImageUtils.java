/*
 * Static helpers shared by the screens: the display unit as a global string, linear mapping
 * between ranges, decimal formatting that does not depend on the locale, and two bitmap resizers.
 * letterbox lays a photo into a fixed frame the same way the camera preview fills its container.
 * scaleBitmap fits a photo into a box for the result dialogs. Apart from unit, nothing here holds
 * state.
 */
package com.meltedor.distancemeter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Locale;

/**
 * The unit every screen and dialog shows, and the number and picture helpers they share.
 */
public class ImageUtils {
    /**
     * "meter" or "feet"; MainActivity sets it from the "unit" preference on every start. Any value
     * other than "meter" is shown in feet.
     */
    public static String unit = "meter";

    /**
     * Maps value linearly from fromLow..fromHigh onto toLow..toHigh, without clamping: -180 on
     * -360..0 mapped to 0..100 gives 50.
     */
    public static double interpolate(double value, double fromLow, double fromHigh, double toLow, double toHigh) {
        // Equal fromLow and fromHigh divide by zero, which for doubles gives infinity or NaN.
        return toLow + (value - fromLow) * (toHigh - toLow) / (fromHigh - fromLow);
    }

    /** One decimal with a point, whatever the device locale: 1.25 gives "1.3". */
    public static String formatOneDecimal(double value) {
        return String.format(Locale.US, "%.1f", value);
    }

    /** Two decimals with a point, whatever the device locale: 5.576 gives "5.58". */
    public static String formatTwoDecimals(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * The photo fitted into a width x height picture with its aspect kept and centred on black,
     * as the preview shows it, so the frozen photo lies where the preview was. A size that is not
     * positive returns the photo unchanged.
     */
    public static Bitmap letterbox(Bitmap source, int height, int width) {
        if (height <= 0 || width <= 0) {
            return source;
        }
        // The parameters come height first, then width. Example: a 1920x1080 photo into 1080 wide
        // by 2000 high gives scale = min(1080 / 1920, 2000 / 1080) = 0.5625, so it is drawn at
        // 1080x608 with left 0 and top (2000 - 608) / 2 = 696.
        float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
        int scaledWidth = Math.round(source.getWidth() * scale);
        int scaledHeight = Math.round(source.getHeight() * scale);
        int left = (width - scaledWidth) / 2;
        int top = (height - scaledHeight) / 2;

        // A new bitmap on every call; source is left untouched.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.BLACK);
        // The null source rectangle draws the whole photo, and FILTER_BITMAP_FLAG smooths the
        // scaling.
        canvas.drawBitmap(source, null, new Rect(left, top, left + scaledWidth, top + scaledHeight),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * The photo scaled to fit within maxWidth x maxHeight, aspect kept, for the result dialogs'
     * pictures.
     */
    public static Bitmap scaleBitmap(Bitmap source, int maxWidth, int maxHeight) {
        // Scales up as well as down. Example: a 4000x3000 photo into an 800x800 box gives scale
        // 0.2, so 800x600.
        float scale = Math.min((float) maxWidth / source.getWidth(), (float) maxHeight / source.getHeight());
        // Each side is kept at 1 or more, because a very thin photo could round to 0 and
        // createScaledBitmap rejects that.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        return Bitmap.createScaledBitmap(source, width, height, true);
    }
}
