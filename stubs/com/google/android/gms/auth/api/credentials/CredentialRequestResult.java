// Stand-in for Google Play services' CredentialRequestResult (com.google.android.gms.auth.api.credentials),
// a sign-in service not rebuilt here: the answer to a credential request, its Status and the credential
// found, if any.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Result;

public interface CredentialRequestResult extends Result {
    Credential getCredential();
}
