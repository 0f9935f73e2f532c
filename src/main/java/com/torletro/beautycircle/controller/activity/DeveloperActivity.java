package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;

/**
 * Developer tools screen using bc_activity_developer, with a fixed English title.
 */
public class DeveloperActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useDefaultLayout = false;

        setContentView(R.layout.bc_activity_developer);
        setTitleText("Developer");
    }
}
