// Stand-in for the User Messaging Platform entry point (com.google.android.ump), from a consent
// service not rebuilt here: no consent form is required, so none is shown; answers come on the
// main looper.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final int ERROR_CODE_INVALID_OPERATION = 3;

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation();
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        // Consent is not required, so there is no form to show and nothing went wrong.
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        // Privacy options are not required, so there is no form to show.
        FormError notRequired = new FormError(ERROR_CODE_INVALID_OPERATION, "Privacy options form is not required.");
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(notRequired));
    }
}
