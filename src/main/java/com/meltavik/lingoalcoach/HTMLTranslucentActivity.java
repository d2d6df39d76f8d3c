package com.meltavik.lingoalcoach;

import android.graphics.Color;
import android.os.Bundle;

/**
 * A content page over the screen below it (the manifest gives it a translucent theme).
 */
public class HTMLTranslucentActivity extends HTMLContentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.htmlContentLayout).setBackgroundColor(Color.TRANSPARENT);
    }
}
