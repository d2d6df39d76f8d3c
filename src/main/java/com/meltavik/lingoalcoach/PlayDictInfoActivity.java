package com.meltavik.lingoalcoach;

import android.os.Bundle;

public class PlayDictInfoActivity extends PlayBestActivity {
	@Override
	protected String getMoreUrlParams(Bundle b) {
		return DictInfoActivity.wordParams(b);
	}
}
