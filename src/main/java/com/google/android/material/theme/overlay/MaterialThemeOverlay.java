package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class MaterialThemeOverlay {
    /**
     * obtainAndroidThemeOverlayId() reads this array by position. Index 0 is checked first, and index 1 is used only when
     * index 0 is unset.
     */
    private static final int[] ANDROID_THEME_OVERLAY_ATTRS = {android.R.attr.theme, R.attr.theme};
    private static final int[] MATERIAL_THEME_OVERLAY_ATTR = {R.attr.materialThemeOverlay};

    // Theme given on the view itself; the first attribute wins over the second.
    private static int obtainAndroidThemeOverlayId(Context contextSourceInflate, AttributeSet attributeSetSourceAttrSet) {
        TypedArray typedArrayObtainStyledAttributes = contextSourceInflate.obtainStyledAttributes(attributeSetSourceAttrSet, ANDROID_THEME_OVERLAY_ATTRS);
        int resourceId = typedArrayObtainStyledAttributes.getResourceId(0, 0);
        int resourceId2 = typedArrayObtainStyledAttributes.getResourceId(1, 0);
        // Both values are copied to locals before recycle(). The array must not be read after that
        // call.
        typedArrayObtainStyledAttributes.recycle();
        return resourceId == 0 ? resourceId2 : resourceId;
    }

    /**
     * The value comes from the attribute set, then defStyleAttr, then defStyleRes. Returns 0 when
     * none of them supplies it.
     */
    private static int obtainMaterialThemeOverlayId(Context contextSourceInflate, AttributeSet attributeSetSourceAttrSet, int defStyleAttr, int defStyleRes) {
        TypedArray typedArrayObtainStyledAttributes = contextSourceInflate.obtainStyledAttributes(attributeSetSourceAttrSet, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
        int resourceId = typedArrayObtainStyledAttributes.getResourceId(0, 0);
        typedArrayObtainStyledAttributes.recycle();
        return resourceId;
    }

    public static Context wrap(Context contextSourceInflate, AttributeSet attributeSetSourceAttrSet, int defStyleAttr, int defStyleRes) {
        int contextThemeResId = obtainMaterialThemeOverlayId(contextSourceInflate, attributeSetSourceAttrSet, defStyleAttr, defStyleRes);
        boolean alreadyThemed = (contextSourceInflate instanceof ContextThemeWrapper) && ((ContextThemeWrapper) contextSourceInflate).getThemeResId() == contextThemeResId;
        // No wrapping when nothing was found or the context already carries that same resource, so
        // inflating repeatedly doesn't stack wrappers.
        if (contextThemeResId == 0 || alreadyThemed) {
            return contextSourceInflate;
        }
        ContextThemeWrapper themedContext = new ContextThemeWrapper(contextSourceInflate, contextThemeResId);
        int themeOverlayResId = obtainAndroidThemeOverlayId(contextSourceInflate, attributeSetSourceAttrSet);
        if (themeOverlayResId != 0) {
            // Forced, so values from the per-view theme override those set by contextThemeResId.
            themedContext.getTheme().applyStyle(themeOverlayResId, true);
        }
        return themedContext;
    }
}
