// Stand-in for the Facebook SDK's LoginResult (com.facebook.login), a sign-in service not present here:
// the result of a successful login; no login succeeds here, so none is ever made.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
    private final AccessToken accessToken;

    private LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
