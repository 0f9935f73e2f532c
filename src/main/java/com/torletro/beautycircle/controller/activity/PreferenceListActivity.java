/*
 * Lists the preference files found in the app's preference directory by name, with each file's
 * size, and opens the key list of the one tapped. onCreate collects the file names without
 * extension into a sorted set before the base activity starts. The base activity then calls
 * addFixedItems for an optional hot list from the intent and populateItems for the names that
 * match the search. Each row carries its name as a tag, which the click handler passes to the
 * preference info screen.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.pf.common.android.PreferenceFiles;
import com.pf.common.utility.CapacityUnit;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import w.PreferenceView;

public class PreferenceListActivity extends BaseInfoActivity {
    public static class PreferenceListItem extends PreferenceView.Builder {
        public PreferenceListItem(Context context) {
            super(context);
            setLayoutRes(R.layout.bc_preference_view_long);
        }
    }

    private String preferenceDirPath;
    /**
     * A TreeSet keeps the names sorted and drops duplicates, for example two files that differ
     * only by extension.
     */
    private final Set<String> preferenceNames = new TreeSet<>();

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String prefTag = (String) view.getTag();
            Intents.openPreferenceInfo(PreferenceListActivity.this, prefTag);
        }
    };

    @Override
    protected void addFixedItems() {
        List<String> prefHotList = getIntent().getStringArrayListExtra("PrefHotList");
        // The fixed section stays hidden unless the intent passes a non-empty hot list. Hot-list
        // names are shown even when no such file exists.
        if (prefHotList != null && !prefHotList.isEmpty()) {
            findViewById(R.id.fixed_title).setVisibility(View.VISIBLE);
            fixedList.setVisibility(View.VISIBLE);

            for (String fixedName : prefHotList) {
                if (fixedName != null) {
                    long fileSize = getFileSize(fixedName);
                    View fixedItem = new PreferenceListItem(this).setTitle(fixedName)
                            .setClickListener(itemClickListener)
                            .setValue(formatFileSize(fileSize)).build();
                    fixedItem.setTag(fixedName);
                    fixedList.addView(fixedItem);
                }
            }
        }
    }

    @Override
    protected void populateItems(String searchText) {
        for (String name : preferenceNames) {
            // Case is ignored, so a search for "user" matches "UserSettings".
            if (name != null && StringUtils.containsIgnoreCase(name, searchText)) {
                long fileSize = getFileSize(name);
                View preferenceView = new PreferenceListItem(this)
                        .setTitle(highlightText(name, searchText))
                        .setClickListener(itemClickListener)
                        .setValue(formatFileSize(fileSize))
                        .build();
                preferenceView.setTag(name);
                filteredList.addView(preferenceView);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        File prefDirPath = PreferenceFiles.getDirectory();
        preferenceDirPath = prefDirPath != null ? prefDirPath.getAbsolutePath() : null;

        File[] prefFiles = PreferenceFiles.listFiles();
        if (prefFiles != null) {
            for (File f : prefFiles) {
                String physicalName = f.getName();
                // Only the last extension is removed, so "main.xml" is listed as "main".
                String name = FilenameUtils.removeExtension(physicalName);
                preferenceNames.add(name);
            }
        }

        super.onCreate(savedInstanceState);

        setHeaderTitle("All Preferences");

        if (preferenceDirPath != null) {
            TextView fileRootText = (TextView)findViewById(R.id.filtered_title);
            fileRootText.setText(preferenceDirPath);
        }
    }

    private long getFileSize(String name) {
        // The path is rebuilt from the name with an .xml extension. File.length gives 0 for a
        // missing file.
        File f = new File(preferenceDirPath + "/" + name + ".xml");
        return f.length();
    }

    // Sizes above 10 KB are shown in red
    private CharSequence formatFileSize(long fileSize) {
        // Locale.US fixes the decimal point and the thousands comma. For example, 2048 bytes reads
        // "2.00 KB (2,048 Bytes)".
        String sizeString = String.format(Locale.US, "%.2f KB (%,d Bytes)", (float)fileSize / 1024, fileSize);
        return fileSize > CapacityUnit.KBS.toBytes(10)
            ? Html.fromHtml("<font color=\"#ff0000\">" + sizeString + "</font>")
            : sizeString;
    }
}
