package com.meltavik.lingoalcoach;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of count dots with the current one filled: the help tooltip's page indicator.
 */
public class PolyPageIndicator extends View {
    private int count;
    private int currentItem;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PolyPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getHeight() / 3f;
        float step = radius * 3;
        float x = (getWidth() - step * (count - 1)) / 2;
        for (int i = 0; i < count; i++) {
            paint.setStyle(i == currentItem ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(i == currentItem ? Color.WHITE : Color.LTGRAY);
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
        }
    }
}
