// Stand-in for Google Play services' SessionManager (com.google.android.gms.cast.framework), a device not
// present here (cast is off in this flavour): keeps its listeners, but no receiver is ever found, so no
// session starts and the listeners are never called.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public final class SessionManager {
    private final List<SessionManagerListener<?>> listeners = new ArrayList<>();

    SessionManager() {
    }

    public synchronized <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }
}
