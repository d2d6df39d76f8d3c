// Stand-in for the Spotify auth SDK (com.spotify.sdk.android.auth): the Spotify app that would log
// the user in is a host program not rebuilt here. openLoginActivity starts nothing; it plays the
// part of a login activity that failed: on the main looper it hands RESULT_CANCELED with no data to
// the activity's onActivityResult under the request code, as Android returns a result. getResponse
// then reads that result as an ERROR, since no response from Spotify is in it.
package com.spotify.sdk.android.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AuthorizationClient {

    public static void openLoginActivity(Activity activity, int requestCode, AuthorizationRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // onActivityResult is protected: reach the activity's own override as Android does.
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, requestCode, Activity.RESULT_CANCELED, null);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof Error)
                    throw (Error) cause;
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static AuthorizationResponse getResponse(int resultCode, Intent intent) {
        return new AuthorizationResponse(AuthorizationResponse.Type.ERROR,
                "No response from the Spotify app: it is not reachable");
    }
}
