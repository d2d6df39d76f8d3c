// Stand-in for the Spotify auth SDK (com.spotify.sdk.android.auth): the outcome of a login. Without
// a Spotify app no login succeeds, so every response here is an ERROR carrying an error text and
// no access token.
package com.spotify.sdk.android.auth;

public class AuthorizationResponse {

    public enum Type {
        TOKEN,
        ERROR
    }

    private final Type type;
    private final String error;

    AuthorizationResponse(Type type, String error) {
        this.type = type;
        this.error = error;
    }

    public Type getType() {
        return type;
    }

    // No login ever issues a token here.
    public String getAccessToken() {
        return null;
    }
}
