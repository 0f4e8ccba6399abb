// Plain stand-in for the Google Mobile Ads native templates (not the real library; no network).
// Inflatable from XML. Empty (no height under wrap_content) until setNativeAd gives it an ad; then
// it draws a plain placeholder: the style's background colour (light grey without one), a border
// and the word "Ad".
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends View {
    private static final int HEIGHT_DP = 100;

    private NativeTemplateStyle styles;
    private NativeAd nativeAd;
    private final Paint fillPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TemplateView(Context context) {
        this(context, null);
    }

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
        borderPaint.setColor(Color.GRAY);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(18 * density);
    }

    public void setStyles(NativeTemplateStyle styles) {
        this.styles = styles;
        invalidate();
    }

    /**
     * The real template fills its headline, icon, rating and call-to-action views from the ad;
     * this stub only keeps the ad so that the placeholder appears.
     */
    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = nativeAd == null ? 0 : Math.round(HEIGHT_DP * getResources().getDisplayMetrics().density);
        // Takes the width offered; the height is the placeholder's unless the layout fixes it.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (nativeAd == null) {
            return;
        }
        int color = Color.rgb(238, 238, 238);
        if (styles != null && styles.getMainBackgroundColor() != null) {
            color = styles.getMainBackgroundColor().getColor();
        }
        fillPaint.setColor(color);
        canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
        float inset = borderPaint.getStrokeWidth() / 2f;
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, borderPaint);
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("Ad", getWidth() / 2f, y, textPaint);
    }
}
