package com.meltavik.lingoalcoach;

public class PlayHelpActivity extends HTMLContentActivity {
    // identical to HTMLContentActivity, and same layout as well
}
