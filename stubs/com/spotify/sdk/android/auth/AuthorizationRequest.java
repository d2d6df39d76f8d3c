// Stand-in for the Spotify auth SDK (com.spotify.sdk.android.auth): a login request. There is no
// Spotify app here to log in with, so the request's values are taken and never read.
package com.spotify.sdk.android.auth;

public class AuthorizationRequest {

    private AuthorizationRequest() {
    }

    public static class Builder {

        public Builder(String clientId, AuthorizationResponse.Type responseType, String redirectUri) {
        }

        public Builder setScopes(String[] scopes) {
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest();
        }
    }
}
