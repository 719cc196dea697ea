/*
 * Lays out hour points evenly, draws them and maps taps back to a point. The setters store
 * startText or totalCount, clear the selection and trigger a redraw. onMeasure sizes the height to
 * fit the larger selected circle plus a label. onDraw and onTouchEvent share the same slice
 * arithmetic, so a tap selects the point drawn under it, and hourAt turns an index into a wrapped
 * hour for both labels and listener.
 */
package com.evdenex.anti_lost.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of {@code totalCount} hour points starting at hour {@code startText}; hours wrap at 24,
 * so start 22 with 4 points shows 22, 23, 0, 1. Point i occupies the i-th equal slice of the
 * width; a tap on it selects it and reports {@code onPointResult(i, hour)}.
 */
public class SetChargeTimeView extends View {

    public interface OnPointResultListener {
        void onPointResult(int index, int hours);
    }

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Sizes are converted from dp once in the constructor using the display density.
     */
    private final float pointRadius;
    private final float selectedRadius;
    private final float textGap;

    private int startText;
    private int totalCount;
    /**
     * -1 means nothing is selected; otherwise an index in 0..totalCount-1.
     */
    private int selectedIndex = -1;
    private OnPointResultListener listener;

    public SetChargeTimeView(Context context) {
        this(context, null);
    }

    public SetChargeTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pointRadius = dp(5);
        selectedRadius = dp(8);
        textGap = dp(6);
        linePaint.setColor(Color.parseColor("#dddddd"));
        linePaint.setStrokeWidth(dp(2));
        pointPaint.setColor(Color.parseColor("#bbbbbb"));
        selectedPaint.setColor(Color.parseColor("#31d9b4"));
        textPaint.setColor(Color.parseColor("#666666"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    /**
     * The hour of the first point; values outside 0..23 are wrapped. Clears the selection.
     */
    public void setStartText(int startText) {
        this.startText = startText;
        // An old index could point at a different hour after the start changes, so the selection
        // is cleared; the listener is not told.
        selectedIndex = -1;
        invalidate();
    }

    /**
     * The number of points. Clears the selection.
     */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
        // Clearing also keeps selectedIndex from pointing past the last point when the count
        // shrinks.
        selectedIndex = -1;
        invalidate();
    }

    public void setOnPointResultListener(OnPointResultListener listener) {
        this.listener = listener;
    }

    private int hourAt(int index) {
        // The second modulo handles negative sums: start -3 at index 0 gives -3 % 24 = -3, plus 24
        // is 21; start 22 at index 3 gives 25 % 24 = 1.
        return ((startText + index) % 24 + 24) % 24;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Height fits padding, the selected circle's diameter, the gap and one line of text
        // (descent minus the negative ascent).
        int desiredHeight = (int) Math.ceil(getPaddingTop() + 2 * selectedRadius + textGap
                + (fm.descent - fm.ascent) + getPaddingBottom());
        // Width takes the spec size unless it is unspecified; height is the desired height, capped
        // by an AT_MOST limit or replaced by an EXACTLY one.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (totalCount <= 0) return;
        float left = getPaddingLeft();
        // Example: 400 px of content and 4 points give a slice of 100 and centres at 50, 150, 250
        // and 350 from the left padding.
        float slice = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / totalCount;
        // Centring on the selected radius keeps the larger circle inside the top padding.
        float centerY = getPaddingTop() + selectedRadius;
        // ascent is negative, so subtracting it puts the baseline a full ascent lower, leaving the
        // text's top textGap below the circles.
        float textY = centerY + selectedRadius + textGap - textPaint.getFontMetrics().ascent;

        if (totalCount > 1) {
            // The line joins the first and last centres; with one point there is nothing to join.
            canvas.drawLine(left + slice / 2, centerY, left + slice * (totalCount - 0.5F), centerY, linePaint);
        }
        for (int i = 0; i < totalCount; i++) {
            float centerX = left + slice * (i + 0.5F);
            if (i == selectedIndex) {
                canvas.drawCircle(centerX, centerY, selectedRadius, selectedPaint);
            } else {
                canvas.drawCircle(centerX, centerY, pointRadius, pointPaint);
            }
            canvas.drawText(String.valueOf(hourAt(i)), centerX, textY, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no points the view falls back to View's default touch handling.
        if (totalCount <= 0) return super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on ACTION_DOWN is what makes the view receive the later
                // ACTION_UP.
                return true;
            case MotionEvent.ACTION_UP:
                float width = getWidth() - getPaddingLeft() - getPaddingRight();
                if (width <= 0) return true;
                // Same slice as onDraw: with 400 px, 4 points and no padding, x = 260 gives 2.6,
                // truncated to index 2.
                int index = (int) ((event.getX() - getPaddingLeft()) / (width / totalCount));
                // Clamping maps touches in the padding or past the ends to the first or last
                // point.
                if (index < 0) index = 0;
                if (index > totalCount - 1) index = totalCount - 1;
                selectedIndex = index;
                invalidate();
                // performClick runs any OnClickListener set on the view before the result listener
                // is called.
                performClick();
                if (listener != null) listener.onPointResult(index, hourAt(index));
                return true;
            default:
                // Other actions such as MOVE are consumed without effect, so selection happens
                // only on lift.
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
