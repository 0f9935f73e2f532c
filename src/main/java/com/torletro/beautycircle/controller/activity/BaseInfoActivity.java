/*
 * Base for list screens with a search box. Subclasses add fixed items once and fill the filtered
 * list for a given key. Each edit stores the text and restarts a 300 ms delay, so the list is
 * rebuilt only after typing pauses. showFilteredList then skips the rebuild when the key hasn't
 * changed. The clean button is enabled only while the filter has text, and it clears the box,
 * which runs the same refresh path.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;

import org.apache.commons.lang3.StringUtils;

import w.PreferenceView;

public abstract class BaseInfoActivity extends BaseActivity {
    protected LinearLayout filteredList;
    protected LinearLayout fixedList;
    private EditText filterEditText;
    private View cleanButton;
    protected String filterText = "";
    /**
     * Stays null until the first showFilteredList call, which is how that method tells the first
     * fill apart from later ones.
     */
    private String currentKey;

    protected abstract void populateItems(String currentKey);
    protected abstract void addFixedItems();

    /**
     * Matching ignores case, and the search resumes one character past each match start, so
     * overlapping matches are all marked. For "aaa" with "aa", matches at 0 and 1 give spans 0–2
     * and 1–3. The colour is opaque yellow in ARGB.
     */
    protected static CharSequence highlightText(String source, String highlight) {
        Spannable spannable = new SpannableString(source);
        if (!TextUtils.isEmpty(highlight)) {
            int position = 0;
            while((position = StringUtils.indexOfIgnoreCase(source, highlight, position)) != -1) {
                spannable.setSpan(new BackgroundColorSpan(0xffffff00), position, position + highlight.length(), 0);
                ++position;
            }
        }
        return spannable;
    }

    /**
     * Run both directly and, after a delay, from the text watcher. It holds filteredList's lock
     * while rebuilding.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (filteredList)
            {
                refreshList();
            }
        }
    };

    protected void refreshList() {
        showFilteredList(filterText, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_info_list_activity);
        actionBarVisible = false;
        fixedList = (LinearLayout) findViewById(R.id.fixed_list);
        filteredList = (LinearLayout) findViewById(R.id.filtered_list);
        addFixedItems();
        showFilteredList(filterText, false);
        refreshRunnable.run();
        filterEditText = (EditText)findViewById(R.id.edit_filter_text);
        filterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                filterText = filterEditText.getText().toString();
                // cleanButton is assigned later in onCreate, but this callback only fires on later
                // edits, by which time it is set.
                cleanButton.setEnabled(!filterText.isEmpty());
                // Removing the pending run before posting makes this a debounce. Typing "abc"
                // quickly gives one refresh, 300 ms after the "c".
                filterEditText.removeCallbacks(refreshRunnable);
                filterEditText.postDelayed(refreshRunnable, 300);
            }
        });
        cleanButton = findViewById(R.id.edit_filter_clean);
        cleanButton.setEnabled(false);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires afterTextChanged, which disables this button and
                // schedules the refresh.
                filterEditText.setText("");
            }
        });
    }

    /**
     * A preference-row builder using the long row layout. Each with… method returns this so calls
     * can be chained.
     */
    public static class LongPreferenceView extends PreferenceView.Builder {

        public LongPreferenceView(Context context) {
            super(context);
            setLayoutRes(R.layout.bc_preference_view_long);
        }

        public LongPreferenceView withTitle(CharSequence title) { setTitle(title); return this; }
        public LongPreferenceView withValue(CharSequence value) { setValue(value); return this; }
        public LongPreferenceView withOnClickListener(View.OnClickListener l) { setClickListener(l); return this; }

    }

    /**
     * The first call stores the key and always fills the list. Later calls with an equal key
     * return early unless forceShow is true. Otherwise the old rows are removed before the
     * subclass repopulates, so items never pile up.
     */
    protected void showFilteredList(String key, boolean forceShow) {
        if (currentKey == null) {
            // for init
            currentKey = key;
        } else {
            if (!forceShow && currentKey.equals(key)) {
                return;
            }
        }
        currentKey = key;
        filteredList.removeAllViews();
        populateItems(currentKey);
    }
}
