package com.meltavik.lingoalcoach;

public class LangStartActivity extends HTMLContentActivity {
    // identical to HTMLContentActivity, and same layout as well
}
