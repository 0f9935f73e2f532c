/*
 * Shows a filterable list of key/value pairs parsed from the launching intent, and copies a row's
 * value to the clipboard when the row is tapped. onCreate splits the raw extra into the static
 * sourceKeyValues map before calling the base class's onCreate. populateItems then rebuilds
 * displayKeyValues from it and adds one row per matching entry. Because both maps are static, a
 * launch that lacks any of the three parsing extras keeps whatever map an earlier launch stored.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.common.base.Splitter;
import com.pf.common.utility.ToastUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class KeyValueInfoActivity extends BaseInfoActivity {

    /**
     * Parsed entries in insertion order; a null value means the entry had no key-value separator.
     */
    private static LinkedHashMap<String, String> sourceKeyValues;
    /**
     * String form of sourceKeyValues, rebuilt on every populateItems call.
     */
    private static LinkedHashMap<String, String> displayKeyValues;

    public KeyValueInfoActivity() {
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Implement functions
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void addFixedItems() {
    }

    @Override
    protected void populateItems(String filter) {
        // Rebuilding first keeps the display map in step with sourceKeyValues for each filter
        // pass.
        buildDisplayMap();
        filteredList.removeAllViews();
        for (Map.Entry<String, String> entry : displayKeyValues.entrySet()) {
            if (entry.getValue() != null) {
                // An empty filter matches every row, because every string contains "". A row is
                // kept when either its key or its value contains the filter, ignoring case.
                if (StringUtils.containsIgnoreCase(entry.getKey(), filter) || StringUtils.containsIgnoreCase(entry.getValue(), filter)) {
                    View view = new LongPreferenceView(this)
                            .withTitle(highlightText(entry.getKey(), filter))
                            .withOnClickListener(copyValueListener)
                            .withValue(highlightText(entry.getValue(), filter))
                            .build();
                    // The tag stores the plain value, not the highlighted text, so
                    // copyValueListener copies exactly that string.
                    view.setTag(entry.getValue());
                    filteredList.addView(view);
                }
            }
        }
    }

    /**
     * Maps a null value to the marker "[null]" and any other value through String.valueOf. For
     * example, the raw entry "c" (no separator) is shown as c = [null]. If nothing was parsed, the
     * map stays empty and no rows are shown.
     */
    public void buildDisplayMap() {
        // Convert all value to String.
        displayKeyValues = new LinkedHashMap<>();
        if(sourceKeyValues != null) {
            for (Map.Entry<String, String> entry : sourceKeyValues.entrySet()) {
                Object o = entry.getValue();
                displayKeyValues.put(entry.getKey(), o == null ? "[null]" : String.valueOf(o));
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Click listener
    //////////////////////////////////////////////////////////////////////////////////////////////

    private final View.OnClickListener copyValueListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Reads the value stored as the row's tag in populateItems.
            String clipText = (String) view.getTag();
            final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // String.valueOf turns a null tag into the text "null" rather than failing.
            final ClipData clip = ClipData.newPlainText(null, String.valueOf(clipText));
            clipboard.setPrimaryClip(clip);
            ToastUtils.showText("Copy Value to Clipboard: " + clipText);
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Override functions
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // May be null when the extra is absent.
        String prefTagName = getIntent().getStringExtra("PrefTagName");                                 // Optional default title

        String keyValueRaw = getIntent().getStringExtra("KeyValueRaw");                                 // Unparsed key-value string
        String keyValueOn = getIntent().getStringExtra("KeyValueOn");                                   // A string used to separate key-values into entries
        String keyValueWithKeyValueSeparator = getIntent().getStringExtra("KeyValueWithKeyValueSeparator");  // A string used to separate the key and values for each entry.
        if (!TextUtils.isEmpty(keyValueRaw) && !TextUtils.isEmpty(keyValueOn) && !TextUtils.isEmpty(keyValueWithKeyValueSeparator)) {
            // Example: "a=1;b=2" split on ";" with separator "=" gives {a=1, b=2}. Empty entries,
            // such as the one left by a trailing ";", are skipped; a repeated key shows its last
            // value, and an entry without the separator has a null value.
            sourceKeyValues = new LinkedHashMap<>();
            for (String entry : Splitter.on(keyValueOn).omitEmptyStrings().split(keyValueRaw)) {
                // limit(2) splits only at the first separator, so "k=a=b" gives key "k" and value
                // "a=b".
                java.util.List<String> keyValue = Splitter.on(keyValueWithKeyValueSeparator).limit(2).splitToList(entry);
                sourceKeyValues.put(keyValue.get(0), keyValue.size() > 1 ? keyValue.get(1) : null);
            }
        }

        // Parsing is done first, so sourceKeyValues is already filled when the base class's
        // onCreate runs.
        super.onCreate(savedInstanceState);

        setTitleText(prefTagName);
    }
}
