// Stand-in for the Facebook SDK's FacebookCallback (com.facebook), a sign-in service not present here:
// told how a Facebook operation such as a login ended.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
