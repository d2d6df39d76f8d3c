// Stand-in for Google Play services' Auth (com.google.android.gms.auth.api), a sign-in service not
// rebuilt here: there is no credential store, so a credential request always answers
// SIGN_IN_REQUIRED with no credential and no resolution, and saving a credential fails the same way.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api CREDENTIALS_API = new Api("Auth.CREDENTIALS_API");

    public static final CredentialsApi CredentialsApi = new CredentialsApi() {
        @Override
        public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
            final Status status = new Status(CommonStatusCodes.SIGN_IN_REQUIRED);
            return new PendingResult<CredentialRequestResult>(new CredentialRequestResult() {
                @Override
                public Status getStatus() {
                    return status;
                }

                @Override
                public Credential getCredential() {
                    return null;
                }
            });
        }

        @Override
        public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
            return new PendingResult<Status>(new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
    };

    private Auth() {
    }
}
