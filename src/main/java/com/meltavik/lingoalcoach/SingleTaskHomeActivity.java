package com.meltavik.lingoalcoach;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Forwards its launch intent to HomeActivity, reusing an existing instance instead of stacking
 * another, and closes itself.
 */
public class SingleTaskHomeActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent i = getIntent(); 
        i.setClass(this,HomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

}
