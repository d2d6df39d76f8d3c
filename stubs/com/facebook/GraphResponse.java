// Stand-in for the Facebook SDK's GraphResponse (com.facebook), a sign-in service not present here: the
// answer to a GraphRequest, which here is always an error.
package com.facebook;

public final class GraphResponse {
    private final String error;

    GraphResponse(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "GraphResponse{error=" + error + "}";
    }
}
