package com.meltavik.lingoalcoach;

public class PlayHistoryActivity extends HTMLContentActivity {
    // identical to HTMLContentActivity, and same layout as well
}
