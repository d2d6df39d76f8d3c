package com.meltavik.lingoalcoach;

import android.os.Bundle;

/**
 * The grammar book at the path that the dictionary popup hands in (openPath).
 */
public class GrammarActivity extends HomeBaseActivity {
	@Override
	protected String getMoreUrlParams(Bundle b) {
		if (b == null) return super.getMoreUrlParams(null);
		return super.getMoreUrlParams(b) + String.format("&path=%s", b.getString("openPath", ""));
	}
}
