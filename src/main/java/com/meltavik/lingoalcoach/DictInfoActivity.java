package com.meltavik.lingoalcoach;

import android.os.Bundle;

import java.util.Locale;

public class DictInfoActivity extends HomeBaseActivity {
	@Override
	protected String getMoreUrlParams(Bundle b) {
		return wordParams(b);
	}

	/** The word's parameters for the page's URL; PlayDictInfoActivity adds the same. */
	static String wordParams(Bundle b) {
		// A missing bundle adds no parameters. Missing keys give empty strings, and grade defaults
		// to 0.
		if (b == null) return "";
		return String.format(Locale.US, "&lemma=%s&pos=%s&grade=%d&word=%s",
			b.getString("lemma", ""),
			b.getString("pos", ""),
			b.getInt("grade"),
			b.getString("wordForm", ""));
	}
}
