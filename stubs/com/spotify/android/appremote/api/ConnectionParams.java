// Stand-in for the Spotify App Remote SDK (com.spotify.android.appremote.api): the parameters of an
// App Remote connection. A connection always fails here (the Spotify app is a host program not
// rebuilt here), so the values are taken and never read.
package com.spotify.android.appremote.api;

public class ConnectionParams {

    private ConnectionParams() {
    }

    public static class Builder {

        public Builder(String clientId) {
        }

        public Builder setRedirectUri(String redirectUri) {
            return this;
        }

        public Builder showAuthView(boolean showAuthView) {
            return this;
        }

        public ConnectionParams build() {
            return new ConnectionParams();
        }
    }
}
