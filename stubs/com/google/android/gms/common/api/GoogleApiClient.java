// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api), a sign-in
// service not rebuilt here: connect and disconnect work and report onConnected to the registered
// callbacks on the main looper; an auto-managed client connects when its activity starts and
// disconnects when it stops. Connecting never fails.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Play services, this stub never makes a real connection, and it never calls
 * onConnectionSuspended.
 */
public final class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private Activity autoManageActivity;

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        // Connecting never fails here, so failure listeners are never called.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The failure listener is ignored, and any Activity is accepted, where the Play services
         * method takes a FragmentActivity.
         */
        public Builder enableAutoManage(Activity activity, OnConnectionFailedListener unresolvedConnectionFailedListener) {
            autoManageActivity = activity;
            return this;
        }

        /**
         * This stub ignores the Api, unlike Play services, where only the APIs added here can be
         * used through the client.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(callbacks);
            if (autoManageActivity != null) {
                client.manageWith(autoManageActivity);
            }
            return client;
        }
    }

    private final List<ConnectionCallbacks> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = new ArrayList<>(callbacks);
    }

    public void connect() {
        synchronized (this) {
            if (connected) {
                return;
            }
            connected = true;
        }
        // No connection is made: the callbacks just get onConnected with a null hint on the main
        // looper, unless disconnect comes first.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    return;
                }
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public synchronized void disconnect() {
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    private void manageWith(final Activity activity) {
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
                if (a == activity) {
                    connect();
                }
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
                if (a == activity) {
                    disconnect();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    disconnect();
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }
}
