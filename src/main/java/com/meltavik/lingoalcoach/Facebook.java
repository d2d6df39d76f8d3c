/*
 * Signs the user in with the Facebook SDK and passes the account id to the page's JavaScript. init
 * must run before loginFacebook so that the callback manager exists, and the host activity must
 * forward its results through onActivityResult, which does nothing until init has run. On success
 * a Graph "me" request asking only for the id runs asynchronously, and its result is posted to the
 * native-to-JS handler, which calls signinSocial with the id and the callback name.
 */
package com.meltavik.lingoalcoach;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	private static CallbackManager fbCallbackManager;

	public static void init() {
		fbCallbackManager = CallbackManager.Factory.create();
	}

	public static void loginFacebook(final JSToNative jsToNative, final String callback) {
		LoginManager lm = LoginManager.getInstance();
		// Logging out first ends any existing session, so every call starts a fresh login.
		lm.logOut();
		lm.registerCallback(
			fbCallbackManager,
			new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					Log.v("FBLogin login", loginResult.toString());

					GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject object, GraphResponse response) {
							Log.v("FBLogin", response.toString());
							// If the id is missing, or the request failed and gave no object, an empty
							// uid is passed to signinSocial.
							String uid = "";
							try {
								if (object != null)
									uid = object.getString("id");
							} catch (JSONException e) {
								// ignored
							}
							final String _uid = uid;
							// Posting to the handler makes the eval run on that handler's thread
							// rather than in the Graph callback.
							jsToNative.nativeToJS.handler.post(new Runnable() {
								@Override
								public void run() {
									jsToNative.nativeToJS.eval(String.format(
										"window.poly.users.signinSocial('Facebook', '%s', '', '', '%s')",
										_uid,
										callback), Utils.getHomeHost());
								}
							});
						}
					});
					Bundle parameters = new Bundle();
					parameters.putString("fields", "id");
					request.setParameters(parameters);
					request.executeAsync();
				}

				@Override
				public void onCancel() {
					// A cancelled login is only logged, and the page's callback is never called.
					Log.e("FBLogin", "login canceled");
				}

				@Override
				public void onError(FacebookException error) {
					Log.e("FBLogin", "login failed");
					// Only errors reach the page, through loginFailure.
					jsToNative.loginFailure();
				}
			});
		lm.logInWithReadPermissions(PolyApplication.currentActivity, null);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (fbCallbackManager == null) return;
		fbCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
