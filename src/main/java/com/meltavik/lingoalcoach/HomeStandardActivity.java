package com.meltavik.lingoalcoach;

import android.os.Bundle;

/**
 * A home page of its own beside HomeActivity, opened at a start page with the page's options
 * (the intro, the app's own rewarded ad).
 */
public class HomeStandardActivity extends HomeBaseActivity {
	@Override
	protected String getMoreUrlParams(Bundle extras) {
		String options = extras == null ? "" : extras.getString("options", "");
		return super.getMoreUrlParams(extras) + (options.length() == 0 ? "" : "&options=" + options);
	}
}
