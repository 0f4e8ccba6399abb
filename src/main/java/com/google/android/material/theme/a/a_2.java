package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import b.a.o.d;

import c.a.b.b.b_2;

public class a_2 {
    /**
     * a() reads this array by position. Index 0 is checked first, and index 1 is used only when
     * index 0 is unset.
     */
    private static final int[] a = {android.R.attr.theme, b_2.B};
    private static final int[] b = {b_2.r};

    // Theme given on the view itself; the first attribute wins over the second.
    private static int a(Context contextSourceInflate, AttributeSet attributeSetSourceAttrSet) {
        TypedArray typedArrayObtainStyledAttributes = contextSourceInflate.obtainStyledAttributes(attributeSetSourceAttrSet, a);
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
    private static int b(Context contextSourceInflate, AttributeSet attributeSetSourceAttrSet, int defStyleAttr, int defStyleRes) {
        TypedArray typedArrayObtainStyledAttributes = contextSourceInflate.obtainStyledAttributes(attributeSetSourceAttrSet, b, defStyleAttr, defStyleRes);
        int resourceId = typedArrayObtainStyledAttributes.getResourceId(0, 0);
        typedArrayObtainStyledAttributes.recycle();
        return resourceId;
    }

    public static Context c(Context contextSourceInflate, AttributeSet attributeSetSourceAttrSet, int defStyleAttr, int defStyleRes) {
        int contextThemeResId = b(contextSourceInflate, attributeSetSourceAttrSet, defStyleAttr, defStyleRes);
        boolean alreadyThemed = (contextSourceInflate instanceof d) && ((d) contextSourceInflate).c() == contextThemeResId;
        // No wrapping when nothing was found or the context already carries that same resource, so
        // inflating repeatedly doesn't stack wrappers.
        if (contextThemeResId == 0 || alreadyThemed) {
            return contextSourceInflate;
        }
        d themedContext = new d(contextSourceInflate, contextThemeResId);
        int themeOverlayResId = a(contextSourceInflate, attributeSetSourceAttrSet);
        if (themeOverlayResId != 0) {
            // Forced, so values from the per-view theme override those set by contextThemeResId.
            themedContext.getTheme().applyStyle(themeOverlayResId, true);
        }
        return themedContext;
    }
}
