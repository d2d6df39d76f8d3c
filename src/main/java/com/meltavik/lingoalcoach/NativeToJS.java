/*
 * Runs script in registered WebViews and blocks the calling thread until the page reports a
 * result, for up to ten seconds. prepareHost registers a WebView and its script interface; eval
 * posts wrapped script to the UI thread and then waits on a lock. Page script calls back into
 * setRetVal with the value and an id, and ids drop results from earlier calls. interrupt and
 * removeHost wake a waiting eval with an empty result. The thread itself only runs a Looper whose
 * handler other code posts work to.
 */
package com.meltavik.lingoalcoach;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;

public class NativeToJS extends Thread {

    /**
     * Created inside run, so it stays null until the thread has started and prepared its Looper.
     */
    public Handler handler;
    private final boolean WAIT_FOR_RESULT_FOREVER_FOR_DEBUG = false;

    private WebView currentHost;
    private String retVal = "";
    private boolean retValReady = false;
    private int evalId = 0; // the eval whose result is awaited; a late result of an earlier one is dropped
    /**
     * Guards retVal, retValReady and evalId across the waiting eval thread, setRetVal callers and
     * interrupt.
     */
    private final Object jsReturnValueLock = new Object();

    @Override
    public void run() {
        Looper.prepare();
        handler = new NativeToJSHandler(this);
        Looper.loop();
    }

    /**
     * eval accepts only hosts registered here by prepareHost and returns "" for others.
     */
    private Set<WebView> webViews = new HashSet<>();

    public JSToNative prepareHost(final WebView host, HTMLBaseActivity currentActivity) {
        JSToNative jsToNative = new JSToNative(this, host);
        String nativeInterfaceName = "native";
        // Defaults to "native"; the eval wrapper looks for window.polyLingVisNative first and then
        // window.native.
        if (currentActivity != null)
            nativeInterfaceName = currentActivity.nativeInterfaceName();
        host.addJavascriptInterface(jsToNative, nativeInterfaceName);

        // An object with a no-op method registered under a marker name, so page script can detect
        // that the interface exists.
        Object markAsAndroid = new Object() {
            @JavascriptInterface
            public void dummy() { }
        };
        host.addJavascriptInterface(markAsAndroid, "lingVis_js_interface_mark_isAndroid");

        webViews.add(host);

        return jsToNative;
    }

    public void removeHost(WebView host) {
        if (host == null)
            return;
        webViews.remove(host);
        // Only a pending eval needs waking, and interrupt further requires that it targets this
        // host.
        if (currentHost == null)
            return;
        interrupt(host);
    }

    /**
     * Synchronized, so calls on one instance run one at a time; it returns "" when the host is
     * unregistered or no reply comes in time.
     */
    public synchronized String eval(String expr, final WebView host) {

        if (! webViews.contains(host))
            return "";

        final int id;
        synchronized (jsReturnValueLock) {
            retVal = "";
            retValReady = false;
            // The new id is taken before the script is posted, so a late reply carrying an older
            // id is ignored by setRetVal.
            id = ++evalId;
        }

        if (expr == null || expr.length() == 0)
            expr = "''";

        currentHost = host;
        final String expr2 = expr;
        PolyApplication.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                PolyApplication.lastExpression = expr2;
                if (host == null)
                    return;
                // Checked again on the UI thread because the host may have been removed after eval
                // was called.
                if (! webViews.contains(host))
                    return;
                try {
                    internalChange = true;
                    // With id 7, the page calls retVal(value, 7); if the expression throws,
                    // poly_Flag stays false and finally sends retVal('', 7), so the waiter wakes
                    // at once.
                    host.evaluateJavascript(
                            "var nativeFuncs=window.polyLingVisNative||window.native;" +
                                    "poly_Flag=false;try{nativeFuncs.retVal(" + expr2 + ", " + id + ");" +
                                    "poly_Flag=true;}finally{if(!poly_Flag){nativeFuncs.retVal('', " + id + ");}}", null);
                } finally {
                    internalChange = false;
                }
            }
        });

        String ret = waitForJsReturnValue(10 * 1000, expr);
        PolyApplication.lastExpression = "";
        return ret;
    }

    private String waitForJsReturnValue(int timeout, String expr) { // timeout in ms
        long now = System.currentTimeMillis();
        boolean stop = false;
        // The elapsed time is checked again after every wait, because wait can return early; an
        // InterruptedException ends the loop and yields "".
        while ((System.currentTimeMillis() - now) <= (WAIT_FOR_RESULT_FOREVER_FOR_DEBUG ? 24 * 3600 * 1000 : timeout) && !stop) {
            synchronized (jsReturnValueLock) {
                if (retValReady) {
                    // The result is consumed, so a later eval cannot read it twice.
                    retValReady = false;
                    currentHost = null;
                    return retVal;
                }
                long timeLeft = (WAIT_FOR_RESULT_FOREVER_FOR_DEBUG ? 24 * 3600 * 1000 : timeout) -
                        (System.currentTimeMillis() - now);
                if (timeLeft > 0) {
                    try {
                        jsReturnValueLock.wait(timeLeft);
                    } catch (InterruptedException e) {
                        stop = true;
                    }
                } else
                    stop = true;
            }
        }
        currentHost = null;
        Log.e("poly", "Gave up after waiting " + (timeout / 1000) + " sec for return value for: " + expr);
        return "";
    }

    public void callback(String callbackId, String data, WebView host) {
        if (data == null)
            data = "";
        // Backslashes are escaped first so those added by later replacements are not doubled; for
        // example a'b becomes a\'b inside the single-quoted argument.
        data = data.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // callbackId is inserted unquoted, so it must already be a valid script value.
        String js = "window.cordova.callback(" + callbackId + ", '" + data + "')";
        eval(js, host);
    }

    public boolean internalChange = false;

    public void setRetVal(String str, int id) {
        synchronized (jsReturnValueLock) {
            // A reply for any eval other than the latest is dropped.
            if (id != evalId)
                return;
            retVal = str;
            retValReady = true;
            jsReturnValueLock.notifyAll();
        }
    }

    public void interrupt(WebView host) {
        // Checked before locking and again inside, because currentHost can change in between.
        if (host != currentHost)
            return;
        if (host == null)
            return;
        synchronized (jsReturnValueLock) {
            if (host != currentHost)
                return;
            // Wakes the waiting eval with an empty result, as if the page had returned "".
            retVal = "";
            retValReady = true;
            jsReturnValueLock.notifyAll();
        }
    }

    public boolean isDemo() {
        // Demo mode is reported only when the current activity is an ArticleActivity that says it
        // is a demo.
        if (!(PolyApplication.currentActivity instanceof ArticleActivity))
            return false;
        return ((ArticleActivity)PolyApplication.currentActivity).isDemo();
    }
}
