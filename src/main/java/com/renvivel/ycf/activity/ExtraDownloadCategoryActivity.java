package com.renvivel.ycf.activity;

import android.os.Bundle;

/**
 * The template store of one type (extra "type": "collages" or "frames") from the root of its
 * category tree: each category with its templates, as ExtraDownloadActivity shows one category.
 */
public class ExtraDownloadCategoryActivity extends ExtraDownloadActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // -1 is the root of the category tree (TemplateCategoryCache).
        if (!getIntent().hasExtra("EXTRA_KEY_CATEGORY_ID")) {
            getIntent().putExtra("EXTRA_KEY_CATEGORY_ID", -1L);
        }
        super.onCreate(savedInstanceState);
    }
}
