// Stand-in for the Facebook SDK's CallbackManager (com.facebook), a sign-in service not present here:
// routes activity results to Facebook callbacks; no Facebook activity is ever started here, so no result
// belongs to it and onActivityResult answers false.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
