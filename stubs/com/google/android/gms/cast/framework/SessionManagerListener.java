// Stand-in for Google Play services' SessionManagerListener (com.google.android.gms.cast.framework), a
// device not present here (cast is off in this flavour): told of a cast session's life; never called,
// as no session ever starts.
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T> {
    void onSessionStarting(T session);

    void onSessionStarted(T session, String sessionId);

    void onSessionStartFailed(T session, int error);

    void onSessionEnding(T session);

    void onSessionEnded(T session, int error);

    void onSessionResuming(T session, String sessionId);

    void onSessionResumed(T session, boolean wasSuspended);

    void onSessionResumeFailed(T session, int error);

    void onSessionSuspended(T session, int reason);
}
