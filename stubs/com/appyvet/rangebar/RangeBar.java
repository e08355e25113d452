// Stand-in for com.appyvet:materialrangebar (not served here): a bar holding a seek pin on ticks
// tickStart..tickEnd; dragging or setSeekPinByValue moves the pin and reports the range.
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {
    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private float tickStart = 0, tickEnd = 5;
    private int rightIndex;
    private OnRangeBarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setTickStart(float tickStart) { this.tickStart = tickStart; setIndex(rightIndex, false); }

    public void setTickEnd(float tickEnd) { this.tickEnd = tickEnd; setIndex(rightIndex, false); }

    /**
     * The argument is ignored here; in the library it chooses whether pins show only while being
     * dragged.
     */
    public void setTemporaryPins(boolean temporaryPins) { }

    public void setPinColor(int color) { paint.setColor(color); invalidate(); }

    public void setSeekPinByValue(float value) { setIndex(Math.round(value - tickStart), true); }

    public String getRightPinValue() { return String.valueOf(Math.round(tickStart + rightIndex)); }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) { this.listener = listener; }

    private void setIndex(int index, boolean report) {
        rightIndex = Math.max(0, Math.min(index, Math.round(tickEnd - tickStart)));
        invalidate();
        if (report && listener != null)
            listener.onRangeChangeListener(this, 0, rightIndex, String.valueOf(Math.round(tickStart)), getRightPinValue());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0) return false;
        setIndex(Math.round(event.getX() / getWidth() * (tickEnd - tickStart)), true);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f, span = Math.max(1, tickEnd - tickStart);
        if (paint.getColor() == Color.BLACK) paint.setColor(Color.GRAY);
        canvas.drawLine(0, y, getWidth(), y, paint);
        canvas.drawCircle(getWidth() * rightIndex / span, y, y / 3, paint);
    }
}
