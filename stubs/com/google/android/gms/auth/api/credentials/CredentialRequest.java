// Stand-in for Google Play services' CredentialRequest (com.google.android.gms.auth.api.credentials), a
// sign-in service not rebuilt here: says which kinds of credential are asked for.
package com.google.android.gms.auth.api.credentials;

public final class CredentialRequest {
    private final boolean passwordLoginSupported;

    private CredentialRequest(boolean passwordLoginSupported) {
        this.passwordLoginSupported = passwordLoginSupported;
    }

    public static final class Builder {
        private boolean passwordLoginSupported;

        public Builder() {
        }

        public Builder setPasswordLoginSupported(boolean supported) {
            passwordLoginSupported = supported;
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest(passwordLoginSupported);
        }
    }
}
