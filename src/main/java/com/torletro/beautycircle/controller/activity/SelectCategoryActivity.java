/*
 * Shows a single-choice list of circle categories fetched from the server and returns the chosen
 * one to the caller. The launching intent's "CategoryId" extra decides which fetched category
 * starts out checked. Tapping an item selects it and finishes at once, while the top bar's right
 * button finishes with whatever is currently selected. The result is RESULT_OK on both paths. The
 * selected category's toString() goes in the "Category" extra when there is a selection.
 * CategoryAdapter draws each CircleType's name and icon, with special cases for the FAKE_LIVE and
 * FAKE_SHOP default types.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.CircleType;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.pf.common.utility.PromisedTask;

public class SelectCategoryActivity extends BaseActivity {
    private ArrayAdapter<CircleType> categoryAdapter;
    /**
     * -1 means no preselection. Only ids greater than zero are matched while loading.
     */
    private Long categoryId = -1L;
    private CircleType selectedCategory;
    private AbsListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_select_category);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, and a null intent keeps the initial -1.
            categoryId = intent.getLongExtra("CategoryId", -1);
        }

        setTitleText(R.string.bc_edit_circle_category_title);
        // The right button acts as confirm and returns the current selection, which may be none.
        getTopBar().showRightButton();

        loadCategories();
    }




    private void loadCategories() {
        // The adapter starts empty and is filled only when the asynchronous fetch finishes.
        categoryAdapter = new CategoryAdapter(this, R.layout.bc_view_item_category_list, R.id.sharein_category_text, R.id.sharein_category_icon);

        listView = (AbsListView) findViewById(R.id.bc_category_list_view);
        // Single-choice mode means each setItemChecked call leaves only that one row checked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(categoryAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CircleType selected = categoryAdapter.getItem(position);
                if (selected != null) {
                    selectedCategory = selected;
                    categoryId = selected.id;
                    // categoryId is only read while the list loads, so this assignment mainly
                    // keeps it in step with the selection.
                    returnSelectedCategory();
                }
            }
        });

        CircleType.fetchAllTypes().then(new PromisedTask.PromisedTaskCallback() {
            @Override
            protected void onDone(Object result) {
                onCategories((NetworkCommon.ListResponse) result);
            }
            protected void onCategories(NetworkCommon.ListResponse<CircleType> result) {
                // A null or empty response leaves the list empty and shows nothing.
                if (result == null || result.results == null || result.results.isEmpty()) {
                    return;
                }

                // The count follows positions in the adapter, not in results, because skipped
                // entries are never added. Example: for [R_ON type, A, B with id 7] and categoryId
                // 7, A is row 0 and B is row 1, so row 1 is checked.
                int listIndex = -1;
                for ( CircleType type : result.results ){
                    if ( type == null )
                        continue;
                    if ("R_ON".equals(type.gAttr))
                        continue;
                    if ("NONE".equals(type.gAttr))
                        continue;

                    categoryAdapter.add(type);
                    listIndex++;

                    // The > 0 test keeps the default -1 from matching. If several types share the
                    // id, the last one stays selected.
                    if (categoryId != null && categoryId > 0 && categoryId.equals(type.id)) {
                        selectedCategory = type;
                        listView.setItemChecked(listIndex, true);
                    }
                }

            }
        });
    }

    private void returnSelectedCategory() {
        Intent intent = new Intent();
        // With no selection the caller still receives RESULT_OK, just without a Category extra.
        if (selectedCategory != null)
            intent.putExtra("Category", selectedCategory.toString());
        setResult(Activity.RESULT_OK, intent);
        // The base class's handleBack finishes the screen after the result has been set.
        super.handleBack();
    }

    @Override
    public void onRightBtnClick(View v) {
        returnSelectedCategory();
    }

    public static class CategoryAdapter extends ArrayAdapter<CircleType> {
        private final LayoutInflater inflater;
        private final int textViewId;
        private final int iconViewId;
        private final int layoutResId;

        public CategoryAdapter(Context context, int layoutResId, int textViewId, int iconViewId) {
            // 0 is passed as the resource because getView inflates layoutResId itself and never
            // uses the base class's view.
            super(context, 0);
            this.layoutResId = layoutResId;
            this.textViewId = textViewId;
            this.iconViewId = iconViewId;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, so every field set below must be reset for each item.
            View view = (convertView != null? convertView : inflater.inflate(layoutResId, parent, false));
            CircleType item = getItem(position);

            TextView textView = (TextView)view.findViewById(textViewId);
            if (textView != null && item != null) {
                textView.setText(item.circleTypeName);
                // Only the FAKE_SHOP label is hidden. Each other type shows its name, and recycled
                // rows are made visible again.
                textView.setVisibility("FAKE_SHOP".equals(item.defaultType)? View.GONE : View.VISIBLE);
            }
            ImageView imageView = (ImageView)view.findViewById(iconViewId);
            if (item != null) {
                // Any pending Glide load on a recycled view is cleared, so a late image for a
                // previous item cannot replace this one.
                Glide.with(imageView).clear(imageView);
                if ("FAKE_LIVE".equals(item.defaultType)) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageResource(R.drawable.bc_img_live);

                }
                else if ("FAKE_SHOP".equals(item.defaultType)) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // FAKE_SHOP icons are loaded from imgUrl as a bitmap through Glide and
                    // stretched with FIT_XY.
                    Glide.with(imageView).asBitmap().load(item.imgUrl).into(imageView);
                }
                else {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // All other types set the image directly from imgUrl without Glide,
                    // center-cropped.
                    imageView.setImageURI(item.imgUrl);
                }
            }

            return view;
        }
    }
}
