/*
 * Draws a rounded horizontal bar: a track across the padded area and a fill whose width is the
 * clamped share currentCount / maxCount. Each setter stores its value and invalidates, so onDraw
 * repaints with the new share.
 */
package com.evdenex.anti_lost.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar: a track, filled for the share currentCount / maxCount (clamped to 0..1).
 */
public class ProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * maxCount defaults to 100, so setCurrentCount alone takes percentages.
     */
    private float maxCount = 100.0F;
    private float currentCount = 0.0F;

    public ProgressBar(Context context) {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.parseColor("#dddddd"));
        barPaint.setColor(Color.parseColor("#31d9b4"));
    }

    public void setMaxCount(float maxCount) {
        this.maxCount = maxCount;
        invalidate();
    }

    public void setCurrentCount(float currentCount) {
        this.currentCount = currentCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Nothing is drawn when padding leaves no area.
        if (right <= left || bottom <= top) return;
        // Half the height as corner radius makes both ends semicircles.
        float radius = (bottom - top) / 2;

        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);

        // Example: currentCount 30 and maxCount 120 give 0.25, so the fill spans a quarter of the
        // track; a maxCount of 0 or less draws no fill.
        float share = maxCount > 0 ? currentCount / maxCount : 0;
        // NaN comes from a NaN currentCount; it and negative values count as empty, and values
        // above maxCount fill the whole track.
        if (share < 0 || Float.isNaN(share)) share = 0;
        if (share > 1) share = 1;
        if (share > 0) {
            // The fill reuses rect and starts at the same left edge, so it is drawn over the
            // track.
            rect.set(left, top, left + (right - left) * share, bottom);
            canvas.drawRoundRect(rect, radius, radius, barPaint);
        }
    }
}
