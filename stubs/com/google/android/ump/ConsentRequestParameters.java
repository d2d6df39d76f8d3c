// Stand-in for the User Messaging Platform request parameters (com.google.android.ump), from a
// consent service not rebuilt here: a consent request with no options.
package com.google.android.ump;

public final class ConsentRequestParameters {

    public static final class Builder {

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }

    private ConsentRequestParameters() {
    }
}
