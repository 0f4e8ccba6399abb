// Plain stand-in for the Google Mobile Ads native templates (not the real library): a style holds
// only the main background colour, which TemplateView paints behind its placeholder.
package com.google.android.ads.nativetemplates;

import android.graphics.drawable.ColorDrawable;

public class NativeTemplateStyle {
    /**
     * The real style also sets fonts and text colours; this stub keeps only this one.
     */
    private ColorDrawable mainBackgroundColor;

    private NativeTemplateStyle() {
    }

    ColorDrawable getMainBackgroundColor() {
        return mainBackgroundColor;
    }

    public static class Builder {
        private final NativeTemplateStyle style = new NativeTemplateStyle();

        public Builder withMainBackgroundColor(ColorDrawable mainBackgroundColor) {
            style.mainBackgroundColor = mainBackgroundColor;
            return this;
        }

        public NativeTemplateStyle build() {
            return style;
        }
    }
}
