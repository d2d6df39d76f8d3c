// Stand-in for the Facebook SDK's AccessToken (com.facebook), a sign-in service not present here: the
// token of a logged-in user; no login succeeds here, so none is ever made.
package com.facebook;

public final class AccessToken {
    private AccessToken() {
    }
}
