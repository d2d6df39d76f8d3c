/*
 * Wraps a Google API client with the Credentials API so the activity can read a stored password
 * credential and save a new one. Work requested before the client connects is remembered in flags
 * and static fields, and onConnected replays it, with a pending save taking priority over a read.
 * A read either acts on its result at once or stores the credential or failure status for later
 * polling through getEmail, getPassword, isPendingResolution and resolveSavedPassword. Resolution
 * screens return through onActivityResult, which the hosting activity must forward.
 */
package com.meltavik.lingoalcoach;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class GoogleApiHost implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Used both to build the client and as the context that launches resolution screens.
     */
    private BGActivity activity;
    private GoogleApiClient mCredentialsClient;
    /**
     * Set only by onConnected; until then retrieveCredentials and saveCredentialsInt only record
     * the request.
     */
    private boolean readyCredentialsClient;
    /**
     * Marks a read requested before connection; retrieveCredentialsInt clears it so onConnected
     * does not repeat the read.
     */
    private boolean readyAppStart;
    private boolean postponeResolution;

    private Credential retrievedCredential;
    private Status retrievedStatus;

    /**
     * Static, so a pending save outlives this instance; an empty string means nothing is pending.
     */
    static private String emailToSave = "";
    static private String passwordToSave = "";

    /**
     * Only this read code is handled by onActivityResult; results for the save code fall through
     * as unhandled.
     */
    public static final int reqCodeCredentials = 1000;
    public static final int reqCodeCredentialsSave = 1001;

    public GoogleApiHost(BGActivity _activity)  {
        activity = _activity;

        // enableAutoManage ties the client's connect and disconnect to the activity's lifecycle.
        mCredentialsClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .enableAutoManage(activity, this)
                .addApi(Auth.CREDENTIALS_API)
                .build();
    }

    // #### GoogleApiClient connection callbacks ####

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        readyCredentialsClient = true;
        // A pending save runs instead of a deferred read in this callback.
        if (emailToSave.length() != 0 || passwordToSave.length() != 0) {
            saveCredentialsInt();
        } else
            if (readyAppStart)
                retrieveCredentialsInt(!postponeResolution);
    }

    @Override
    public void onConnectionSuspended(int i) { }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) { }

    // #### Retrieving credentials ####

    public void retrieveCredentials(boolean asyncResolution) {
        readyAppStart = true;
        // Stored inverted so onConnected can pass the original asyncResolution value back through
        // !postponeResolution.
        postponeResolution = !asyncResolution;
        if (readyCredentialsClient)
            retrieveCredentialsInt(asyncResolution);
    }

    private void retrieveCredentialsInt(boolean canResolve) {
        // Clears the stored results so a stale credential or status from an earlier read is never
        // reported.
        readyAppStart = false;
        retrievedCredential = null;
        retrievedStatus = null;
        if(mCredentialsClient == null)
            return;
        CredentialRequest credentialRequest = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .build();
        Auth.CredentialsApi.request(mCredentialsClient, credentialRequest).setResultCallback(
                new ResultCallback<CredentialRequestResult>() {
                    @Override
                    public void onResult(@NonNull CredentialRequestResult credentialRequestResult) {
                        // When canResolve is false, the credential or status is only stored, and
                        // callers poll it later; when true, it is acted on now.
                        if (canResolve) {
                            retrievedCredential = null;
                            retrievedStatus = null;
                        }
                        Status status = credentialRequestResult.getStatus();
                        if (status.isSuccess()) {
                            Credential credential = credentialRequestResult.getCredential();
                            // On success with canResolve false, only retrievedCredential is set,
                            // so isPendingResolution returns false and getEmail returns the id.
                            if (canResolve)
                                onCredentialRetrieved(credential);
                            else
                                retrievedCredential = credential;
                            return;
                        }
                        if (canResolve)
                            resolveResult(status);
                        else
                            retrievedStatus = status;
                    }
                });
    }

    private void onCredentialRetrieved(Credential credential) {
        // Only credentials with a null account type, meaning password credentials, reach
        // showSignin; others are ignored.
        if (credential.getAccountType() == null)
            showSignin(credential.getId(), credential.getPassword());
    }

    /**
     * Returns true only for the read request code so the caller can stop dispatching; the stored
     * callback runs whether the user picked a credential or cancelled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data, boolean canResolve) {
        if (requestCode == reqCodeCredentials) {
            if (resultCode == Activity.RESULT_OK) {
                Credential cred = data.getParcelableExtra(Credential.EXTRA_KEY);
                if (canResolve)
                    onCredentialRetrieved(cred);
                else
                    retrievedCredential = cred;
            } else {
                Log.e("poly", "Credential Read: NOT OK");
            }
            if (resolutionCallback != null)
                resolutionCallback.run();
            return true;
        }
        return false;
    }

    /**
     * Returns true only when a RESOLUTION_REQUIRED status launched its system screen; any other
     * code just logs and returns false.
     */
    private boolean resolveResult(Status status) {
        if (status.getStatusCode() != CommonStatusCodes.RESOLUTION_REQUIRED) {
            Log.e("poly", "no credentials retrieved");
            return false;
        }

        try {
            status.startResolutionForResult(activity, reqCodeCredentials);
            return true;
        } catch (IntentSender.SendIntentException e) {
            Log.e("poly", "STATUS: Failed to send resolution.", e);
            return false;
        }
    }

    public boolean isPendingResolution() {
        // True after a deferred read failed: a status was stored and no credential came back.
        return retrievedCredential == null && retrievedStatus != null;
    }

    /**
     * Set by resolveSavedPassword and run from onActivityResult once the resolution screen
     * returns.
     */
    Runnable resolutionCallback;

    /**
     * Either defers the callback until the resolution screen's result, or runs it at once when no
     * resolvable failure is stored.
     */
    public void resolveSavedPassword(Runnable callback) {
        resolutionCallback = null;
        if (retrievedCredential == null && retrievedStatus != null &&
                retrievedStatus.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
            resolutionCallback = callback;
            resolveResult(retrievedStatus);
        } else
            callback.run();
    }

    public String getEmail() {
        // Returns an empty string rather than null when no credential was retrieved.
        return retrievedCredential == null ? "" : retrievedCredential.getId();
    }

    public String getPassword() {
        return retrievedCredential == null ? "" : retrievedCredential.getPassword();
    }

    /**
     * Expects a stored status, as after isPendingResolution has returned true.
     */
    public boolean startResolution() {
        return resolveResult(retrievedStatus);
    }

    // #### Saving credentials ####

    public void saveCredentials(String email, String password) {
        // Kept in the static fields so that, if the client is not yet connected, onConnected
        // performs the save.
        emailToSave = email;
        passwordToSave = password;
        saveCredentialsInt();
    }

    private void saveCredentialsInt() {
        // Both values must be non-empty; otherwise the pending values stay and nothing is sent.
        if (!readyCredentialsClient || mCredentialsClient == null ||
                emailToSave.length() == 0 || passwordToSave.length() == 0)
            return;

        Credential credential = new Credential.Builder(emailToSave)
                .setPassword(passwordToSave)
                .build();
        // Cleared before the asynchronous save so a later onConnected does not save the same
        // credential twice.
        emailToSave = "";
        passwordToSave = "";

        Auth.CredentialsApi.save(mCredentialsClient, credential).setResultCallback(
                new ResultCallback() {
                    @Override
                    public void onResult(@NonNull Result result) {
                        Status status = result.getStatus();
                        if (status.isSuccess()) {
                            Log.d("poly", "credentials saved");
                            return;
                        }
                        // A save that needs confirmation opens a system screen whose result comes
                        // back under the save request code.
                        if (status.hasResolution()) {
                            try {
                                status.startResolutionForResult(
                                        activity, reqCodeCredentialsSave);
                            } catch (IntentSender.SendIntentException e) {
                                Log.e("poly", "Failed to send resolution for saving credentials.", e);
                            }
                        } else
                            Log.e("poly", "Saving credentials failed");
                    }
                });
    }

    private void showSignin(String username, String password) {
    }
}
