/*
 * Lists every key of one named preference file, whose name comes from the intent extra
 * "PrefTagName", with its value, filtered by search text. populateItems reloads the whole file on
 * each call, sorts it by key and rebuilds the list, counting the matches into the title. Tapping
 * an entry offers two actions: copy its current value to the clipboard, or delete the key and
 * rebuild the filtered list.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.pf.common.PfCommon;
import com.pf.common.utility.NamedPreferences;
import com.pf.common.utility.ToastUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class PreferenceInfoActivity extends BaseInfoActivity {
    /**
     * Static and replaced with a new map on every load. Values here are never null, because
     * loadAllPreferences turns null into "[null]".
     */
    private static Map<String, String> preferenceMap;
    private NamedPreferences preferences;

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the preference key set in populateItems.
            final String tag = (String) view.getTag();

            final AlertDialog.Builder dialog = new AlertDialog.Builder(PreferenceInfoActivity.this);
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(PreferenceInfoActivity.this, android.R.layout.select_dialog_item);
            adapter.add(getString(R.string.bc_expert_preference_copy));
            adapter.add(getString(R.string.bc_expert_preference_delete));

            dialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String strName = adapter.getItem(which);
                    // The chosen item is recognised by comparing its label with the resource
                    // strings. Copy reads the live value from preferences, not the displayed text,
                    // and does nothing when the key no longer has a value.
                    if (getString(R.string.bc_expert_preference_copy).equals(strName)) {
                        Object value = preferences.getAll().get(tag);
                        if (value != null) {
                            ClipboardManager myClip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData myClipData = ClipData.newPlainText(null, String.valueOf(value));
                            myClip.setPrimaryClip(myClipData);
                            ToastUtils.showText("Copy Value to Clipboard: " + value);
                        }
                    } else if (getString(R.string.bc_expert_preference_delete).equals(strName)) {
                        preferences.remove(tag);
                        ToastUtils.showText("Key Removed: " + tag);
                        // Rebuilding after removal makes the deleted key vanish, since
                        // populateItems reloads from preferences.
                        showFilteredList(filterText, true);
                    }
                }
            });
            dialog.show();
        }
    };

    @Override
    protected void addFixedItems() {
        // do nothing
    }

    @Override
    protected void populateItems(String searchText) {
        // Reloading each time means edits and deletions show without restarting the screen.
        loadAllPreferences();

        filteredList.removeAllViews();
        int cReuslt = 0;
        for (Map.Entry<String, String> entry : preferenceMap.entrySet()) {
            String value = entry.getValue();
            // A row is kept when the key or the value contains the search text, ignoring case. An
            // empty search text is contained in every string, so every entry is shown.
            if (value != null && (StringUtils.containsIgnoreCase(entry.getKey(), searchText) ||
                    StringUtils.containsIgnoreCase(entry.getValue(), searchText))) {
                View preferenceView = new BaseInfoActivity.LongPreferenceView(this).setTitle(highlightText(entry.getKey(), searchText))
                        .setClickListener(itemClickListener)
                        .setValue(highlightText(entry.getValue(), searchText))
                        .build();
                preferenceView.setTag(entry.getKey());
                filteredList.addView(preferenceView);
                ++cReuslt;
            }
        }

        TextView textView = (TextView)findViewById(R.id.filtered_title);
        textView.setText("RESULT [" + cReuslt + "]");
    }

    public void loadAllPreferences() {
        preferenceMap = new LinkedHashMap<>();
        Map<String, ?> prefsMap = preferences.getAll();
        // TreeMap sorts the keys, and the LinkedHashMap keeps that order for display. For example,
        // {b: 1, a: null} becomes a → "[null]", b → "1".
        Map<String, ?> prefsSortedMap = new TreeMap<>(prefsMap);
        for (Map.Entry<String, ?> entry : prefsSortedMap.entrySet()) {
            Object value = entry.getValue();
            preferenceMap.put(entry.getKey(), value == null ? "[null]" : String.valueOf(value));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String strPrefTagName = getIntent().getStringExtra("PrefTagName");
        // populateItems and the click handler both read preferences, so it is created before the
        // base class starts.
        preferences = new NamedPreferences(PfCommon.getContext(), strPrefTagName);

        super.onCreate(savedInstanceState);

        setHeaderTitle(strPrefTagName);
    }
}
