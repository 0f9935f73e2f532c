package com.renvivel.ycf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.renvivel.ycf.NetworkBaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.pages.moreview.DownloadItemExpandableGridView;

/**
 * The template store of one type (extra "type": "collages" or "frames"): its categories, from the
 * root of the category tree. A category opens ExtraDownloadActivity on that category; back leaves
 * the store.
 */
public class ExtraDownloadCategoryActivity extends NetworkBaseActivity {
    private DownloadItemExpandableGridView adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra_download_category);
        final String type = getIntent().getStringExtra("type");
        final boolean frames = "frames".equals(type);
        final CategoryType categoryType = frames ? CategoryType.FRAMES : CategoryType.COLLAGES;

        final View topBar = findViewById(R.id.general_top_bar);
        ((TextView) topBar.findViewById(R.id.moduleTitle)).setText(frames ? R.string.common_Frame : R.string.common_Collage);
        topBar.findViewById(R.id.topToolBarBackBtnContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ExpandableListView list = (ExpandableListView) findViewById(R.id.extraCategoryListView);
        adapter = new DownloadItemExpandableGridView(this, categoryType, 0L, null, null);
        list.setAdapter(adapter);
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                final TextView title = (TextView) v.findViewById(R.id.DownloadItemGroupTitle);
                startActivity(new Intent(getApplicationContext(), ExtraDownloadActivity.class)
                        .putExtra("type", frames ? "frames" : "collages")
                        .putExtra("EXTRA_KEY_CATEGORY_ID", adapter.getGroupId(groupPosition))
                        .putExtra("EXTRA_KEY_CATEGORY_NAME", title != null ? title.getText().toString() : null));
                finish();
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        adapter.refresh();
        super.onDestroy();
    }
}
