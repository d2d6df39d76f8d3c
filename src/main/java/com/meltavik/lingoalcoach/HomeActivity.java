package com.meltavik.lingoalcoach;

import android.os.Bundle;

/**
 * The launcher: the home screen, whose WebView is the app's main one.
 */
public class HomeActivity extends HomeBaseActivity {
	public static PolyWebView homeWebView;
	public static Runnable cancelPostToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		homeWebView = webView;
		PolyApplication.mainWebView = webView;
	}
}
