package com.meltavik.lingoalcoach;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * A WebView whose listener sees every touch before the WebView handles it; a listener that
 * returns true takes the touch.
 */
public class PolyWebView extends WebView {
    private View.OnTouchListener polyOnTouchListener;

    public PolyWebView(Context context) {
        super(context);
    }

    public PolyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPolyOnTouchListener(View.OnTouchListener listener) {
        polyOnTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (polyOnTouchListener != null && polyOnTouchListener.onTouch(this, event))
            return true;
        return super.dispatchTouchEvent(event);
    }
}
