/*
 * Wraps a context so that a view built from it gets the theme overlay named by
 * materialThemeOverlay, with any theme given on the view itself laid on top. wrap reads the
 * overlay from the attribute set, then the default style attribute, then the default style
 * resource. It returns the context unchanged when no overlay is found, or when the context is
 * already a ContextThemeWrapper on that same resource. Otherwise it builds a new wrapper and
 * forces the per-view theme onto it. The two private readers each obtain a TypedArray, copy an id
 * out and recycle the array before returning.
 */
package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class MaterialThemeOverlay {
    /**
     * obtainAndroidThemeOverlayId() reads this array by position. Index 0 is checked first, and
     * index 1 is used only when index 0 is unset.
     */
    private static final int[] ANDROID_THEME_OVERLAY_ATTRS = {android.R.attr.theme, R.attr.theme};
    /**
     * A single-entry array, so obtainMaterialThemeOverlayId reads its value at index 0.
     */
    private static final int[] MATERIAL_THEME_OVERLAY_ATTR = {R.attr.materialThemeOverlay};

    // Theme given on the view itself; the first attribute wins over the second.
    private static int obtainAndroidThemeOverlayId(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ANDROID_THEME_OVERLAY_ATTRS);
        int resourceId = typedArray.getResourceId(0, 0);
        int resourceId2 = typedArray.getResourceId(1, 0);
        // Both values are copied to locals before recycle(). The array must not be read after that
        // call.
        typedArray.recycle();
        return resourceId == 0 ? resourceId2 : resourceId;
    }

    /**
     * The value comes from the attribute set, then defStyleAttr, then defStyleRes. Returns 0 when
     * none of them supplies it.
     */
    private static int obtainMaterialThemeOverlayId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
        int resourceId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return resourceId;
    }

    public static Context wrap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int contextThemeResId = obtainMaterialThemeOverlayId(context, attrs, defStyleAttr, defStyleRes);
        // Only the wrapper's own theme resource is compared, so a ContextThemeWrapper built on a
        // different resource is wrapped again.
        boolean alreadyThemed = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == contextThemeResId;
        // No wrapping when nothing was found or the context already carries that same resource, so
        // inflating repeatedly doesn't stack wrappers.
        if (contextThemeResId == 0 || alreadyThemed) {
            return context;
        }
        // The new wrapper starts from the outer context's theme with contextThemeResId applied
        // over it.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, contextThemeResId);
        // Read with the outer context and the same attrs, so a theme set on the view is still
        // found once the wrapper exists.
        int themeOverlayResId = obtainAndroidThemeOverlayId(context, attrs);
        if (themeOverlayResId != 0) {
            // Forced, so values from the per-view theme override those set by contextThemeResId.
            themedContext.getTheme().applyStyle(themeOverlayResId, true);
        }
        return themedContext;
    }
}
