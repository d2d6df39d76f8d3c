/*
 * Base activity that runs the app start hook on create and on start, and forwards resume and pause
 * to static hooks. Its credential methods delegate to the googleApiHost field, which subclasses
 * set. While that field is null, each credential method does nothing or returns a default.
 */
package com.meltavik.lingoalcoach;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BGActivity extends AppCompatActivity {
    /**
     * Start of the current block window in epoch milliseconds; 0 means no window has been opened
     * yet.
     */
    private long blockStartTime;
    private long blockDuration;

    protected GoogleApiHost googleApiHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PolyApplication.onAppStart(getApplication());
    }

    @Override
    protected void onStart() {
        super.onStart();
        PolyApplication.onAppStart(getApplication());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Adobe.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adobe.onPause();
    }



    public void saveCredentials(String username, String password) {
        if (googleApiHost == null) {
            return;
        }

        googleApiHost.saveCredentials(username, password);
    }


    public void retrieveCredentials(boolean autoAttemptSignIn) {
        if (googleApiHost == null) {
            return;
        }

        googleApiHost.retrieveCredentials(autoAttemptSignIn);
    }


    public void resolveSavedPassword(Runnable afterResolved) {
        if (googleApiHost == null) {
            // Without a host the callback still runs at once, so callers waiting on it always
            // continue.
            afterResolved.run();
        } else {
            googleApiHost.resolveSavedPassword(afterResolved);
        }
    }



    public String getSavedEmail() {
        if (googleApiHost == null) {
            return "";
        }
        return googleApiHost.getEmail();
    }


    public String getSavedPassword() {
        if (googleApiHost == null) {
            return "";
        }
        return googleApiHost.getPassword();
    }


    /**
     * Opens a new window of blockTime ms and returns false when no window is open or the last one
     * has ended; otherwise returns true. For example, blocked(1000) at 5000 is false, at 5500 true
     * (the argument is ignored then), and at 6000 false again.
     */
    protected boolean blocked(long blockTime) {
        long now = System.currentTimeMillis();
        if (blockStartTime == 0 || now >= blockStartTime + blockDuration) {
            blockStartTime = now;
            blockDuration = blockTime;
            return false;
        }
        return true;
    }

}
