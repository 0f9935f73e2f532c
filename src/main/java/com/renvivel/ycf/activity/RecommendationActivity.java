package com.renvivel.ycf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvivel.ycf.BaseActivity;
import com.renvivel.ycf.R;

/**
 * The recommendation page of the launcher: the ad units of one ad group (extra "group", put by
 * Groups.applyToIntent) under the title of extra "title". Ad stand-in: no ad network is linked, so
 * the page shows that there is nothing to recommend.
 */
public class RecommendationActivity extends BaseActivity {
    /** The ad groups the launcher asks the ad server for. */
    public enum Groups {
        Recommendation, TorleTro;

        public void applyToIntent(Intent intent) {
            intent.putExtra("group", toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommendation);
        final View topBar = findViewById(R.id.general_top_bar);
        ((TextView) topBar.findViewById(R.id.moduleTitle)).setText(getIntent().getStringExtra("title"));
        topBar.findViewById(R.id.topToolBarBackBtnContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
