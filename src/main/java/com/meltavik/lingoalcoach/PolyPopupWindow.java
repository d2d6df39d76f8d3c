package com.meltavik.lingoalcoach;

import android.view.View;
import android.widget.PopupWindow;

/**
 * A PopupWindow that only closes while closeIt is set, so that the system's dismissals (a touch
 * outside, back) leave it open and DictPopupWindow alone decides when it goes.
 */
public class PolyPopupWindow extends PopupWindow {
    public static boolean closeIt;

    public PolyPopupWindow(View contentView, int width, int height, boolean clippingEnabled) {
        super(contentView, width, height);
        setClippingEnabled(clippingEnabled);
    }

    @Override
    public void dismiss() {
        if (!closeIt)
            return;
        super.dismiss();
    }
}
