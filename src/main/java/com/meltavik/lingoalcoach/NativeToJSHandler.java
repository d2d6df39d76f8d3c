package com.meltavik.lingoalcoach;

import android.os.Handler;
import android.os.Looper;

/**
 * The Handler of a NativeToJS thread's own Looper: work posted to it runs on that thread, where
 * eval may wait for the page's answer without blocking the GUI.
 */
public class NativeToJSHandler extends Handler {
    public NativeToJSHandler(NativeToJS nativeToJS) {
        super(Looper.myLooper());
    }
}
