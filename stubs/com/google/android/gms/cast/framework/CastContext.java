// Stand-in for Google Play services' CastContext (com.google.android.gms.cast.framework), a device not
// present here (cast is off in this flavour): one shared context whose SessionManager never has a session.
package com.google.android.gms.cast.framework;

import android.content.Context;

public final class CastContext {
    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
