// Stand-in for the tooltip library (it.sephiroth.android.library.tooltip), outside code not served
// here: the shown tooltip. It covers the activity's content without taking its touches and holds
// one bubble: the app's layout "tooltip" (its TextView "tooltip_text" gets the text), or a plain
// TextView when the app has no such layout. The bubble sits below the anchor, centred on it and
// kept inside the content. A touch that starts outside the bubble goes on to the views below and
// is reported to the manager, which closes the tooltip if its close policy says so.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TooltipView extends FrameLayout {

    private final View bubble;
    private final int maxWidth;
    private final Point anchorPoint;
    private final View anchorView;
    private final Runnable onTouchOutside;

    TooltipView(Context context, String text, int maxWidth, Point anchorPoint, View anchorView, Runnable onTouchOutside) {
        super(context);
        this.maxWidth = maxWidth;
        this.anchorPoint = anchorPoint;
        this.anchorView = anchorView;
        this.onTouchOutside = onTouchOutside;

        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        int layout = resources.getIdentifier("tooltip", "layout", packageName);
        if (layout != 0) {
            bubble = LayoutInflater.from(context).inflate(layout, this, false);
            TextView textView = bubble.findViewById(resources.getIdentifier("tooltip_text", "id", packageName));
            if (textView != null)
                textView.setText(text);
        } else {
            TextView textView = new TextView(context);
            textView.setText(text);
            bubble = textView;
        }
        addView(bubble);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int limit = width;
        if (maxWidth > 0 && (limit == 0 || maxWidth < limit))
            limit = maxWidth;
        int bubbleWidthSpec = limit > 0 ? MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        bubble.measure(bubbleWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x;
        int y;
        if (anchorView != null) {
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            x = location[0] + anchorView.getWidth() / 2;
            y = location[1] + anchorView.getHeight();
        } else {
            x = anchorPoint.x;
            y = anchorPoint.y;
        }
        int[] own = new int[2];
        getLocationOnScreen(own);
        x -= own[0];
        y -= own[1];

        int width = bubble.getMeasuredWidth();
        int height = bubble.getMeasuredHeight();
        int bubbleLeft = Math.max(0, Math.min(x - width / 2, getWidth() - width));
        int bubbleTop = Math.max(0, Math.min(y, getHeight() - height));
        bubble.layout(bubbleLeft, bubbleTop, bubbleLeft + width, bubbleTop + height);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            boolean onBubble = x >= bubble.getLeft() && x < bubble.getRight() && y >= bubble.getTop() && y < bubble.getBottom();
            if (!onBubble) {
                // Removing a view while its parent dispatches the touch is unsafe: post it.
                post(onTouchOutside);
                return false;
            }
        }
        super.dispatchTouchEvent(event);
        return true;
    }
}
