// Stand-in for Google Play services' CredentialsApi (com.google.android.gms.auth.api.credentials), a
// sign-in service not rebuilt here: the type of Auth.CredentialsApi, which requests and saves
// credentials.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface CredentialsApi {
    PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request);

    PendingResult<Status> save(GoogleApiClient client, Credential credential);
}
