package com.meltavik.lingoalcoach;

import android.os.Bundle;

/**
 * The player flavour's grammar book at the path that the dictionary popup hands in (openPath).
 */
public class PlayGrammarActivity extends PlayBestActivity {
	@Override
	protected String getMoreUrlParams(Bundle b) {
		if (b == null) return super.getMoreUrlParams(null);
		return super.getMoreUrlParams(b) + String.format("&path=%s", b.getString("openPath", ""));
	}
}
