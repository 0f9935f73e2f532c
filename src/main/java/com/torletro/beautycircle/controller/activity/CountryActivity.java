/*
 * Builds a bare list view in code from the static locale items and shows each one's display name.
 * A tap stores the tapped item's code through the account manager, returns it to the caller and
 * closes the screen.
 */
package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.CountryItem;
import com.torletro.beautycircle.utility.AccountManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the countries the app has content for; the one picked becomes the user's region, and the
 * screen closes with its locale code as the result ("LocaleCode").
 */
public class CountryActivity extends BaseActivity {
    public static final String EXTRA_LOCALE_CODE = "LocaleCode";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.bc_user_profile_country);
        // names is filled in the same order as items, so one list position picks the same entry in
        // both; reordering one list alone would return the wrong code.
        final List<CountryItem> items = CountryItem.LOCALE_ITEMS;
        List<String> names = new ArrayList<>();
        for (CountryItem item : items) {
            names.add(item.getDisplayName());
        }
        ListView list = new ListView(this);
        list.setId(R.id.bc_country_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the adapter index, which matches the index in items because the
                // names were copied in order.
                String code = items.get(position).getLocaleCode();
                AccountManager.setRegion(code, true);
                // putExtra returns the launching intent itself, so that intent, with any extras it
                // arrived with, goes back as the result data along with the code.
                setResult(RESULT_OK, getIntent().putExtra(EXTRA_LOCALE_CODE, code));
                finish();
            }
        });
        setContentView(list);
    }
}
