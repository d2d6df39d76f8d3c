package com.meltavik.lingoalcoach;

import android.net.Uri;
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
		// to 0. Values are URL-encoded; ':' (as in "word:run") stays as it is.
		if (b == null) return "";
		return String.format(Locale.US, "&lemma=%s&pos=%s&grade=%d&word=%s",
			Uri.encode(b.getString("lemma", ""), ":"),
			Uri.encode(b.getString("pos", ""), ":"),
			b.getInt("grade"),
			Uri.encode(b.getString("wordForm", ""), ":"));
	}
}
