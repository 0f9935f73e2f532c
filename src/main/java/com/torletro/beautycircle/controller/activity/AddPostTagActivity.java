/*
 * A tag editor screen for a post. It loads the initial tags from the smartTags intent extra into a
 * TagListManager capped at 20 tags and lets the user type tags or pick suggestions. On confirm it
 * returns the final list under the same extra. Each text change goes through onQueryChanged, which
 * shows default tags, a limit hint or cached results, or schedules a search one second later on a
 * single-thread executor. That search starts an AsyncTask whose results fill the suggestion
 * RecyclerView and a 20-entry LRU cache, while the static scheduledSearch is guarded by locking on
 * searchExecutor.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.SuggestionTags;
import com.torletro.beautycircle.model.network.NetworkSearch;
import com.torletro.beautycircle.utility.RecyclerViewClickHelper;
import com.torletro.beautycircle.utility.TagListManager;
import com.torletro.beautycircle.view.widgetpool.common.WorkaroundNoDeleteKeyEventEditText;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apmem.tools.layouts.FlowLayout;

public class AddPostTagActivity extends BaseActivity {
    /**
     * Holds the chosen tags; readSmartTags creates it with a cap of 20, the same number the limit
     * checks below compare against.
     */
    private TagListManager tagInput;
    /**
     * The adapter now shown; showAdapter compares against it to skip re-setting the same one.
     */
    private SuggestionTags.TagAdapterBase<SuggestionTags.TagItem> currentAdapter;
    /**
     * The one pending debounced search across all instances of this screen; it is read and
     * replaced only while holding the searchExecutor lock.
     */
    private static ScheduledFuture<?> scheduledSearch;
    /**
     * A zero-length filter that rejects all typed input, applied while the tag count is at the
     * limit; noFilters lifts it again.
     */
    private static final InputFilter[] rejectAllFilter = { new InputFilter.LengthFilter(0) };
    private static final InputFilter[] noFilters = new InputFilter[0];
    /**
     * One worker thread, so scheduled searches run one at a time, and cancelled ones are purged
     * from its queue.
     */
    private static final ScheduledThreadPoolExecutor searchExecutor = new ScheduledThreadPoolExecutor(1, NamedThreadFactory.numbered("AddPostTagActivity"));
    /**
     * noStringIds backs the empty adapter, and exceedLimitStringIds backs the adapter shown when
     * the tag limit is reached.
     */
    private static int[] noStringIds = new int[0];
    private static int[] exceedLimitStringIds = new int[] {
            R.string.bc_hint_exceed_maximal_tag_count
    };

    private RecyclerView suggestionsView;
    private View confirmButton;
    private WorkaroundNoDeleteKeyEventEditText tagEditText;

    private static void hideKeyboard(Activity activity) {
        // Only when a view has focus:
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    0);
        }
    }

    private static void showKeyboard(InputMethodManager inputManager, View view) {
        inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Access-ordered LinkedHashMap that drops its least recently used entry once it holds more
     * than cacheSize entries. The initial capacity with load factor 0.75 lets cacheSize entries
     * fit without a resize: for 20, capacity 26 is rounded up to 32 slots, whose threshold of 24
     * is above 20. containsKey does not refresh an entry's order, but get does.
     */
    public static <K, V> Map<K, V> createLruCache(final int cacheSize)
    {
        return new LinkedHashMap<K, V>(cacheSize * 4 / 3, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
            {
                return size() > cacheSize;
            }
        };
    }

    private final SuggestionTags.TagAdapterBase exceedLimitAdapter = new SuggestionTags.SuggestionTagAdapter(this, exceedLimitStringIds);
    private final SuggestionTags.TagAdapterBase emptyAdapter = new SuggestionTags.SuggestionTagAdapter(this, noStringIds);
    /**
     * Maps a query to its non-empty search results, keeping the 20 most recently used queries.
     */
    private final Map<String, ArrayList<String>> searchCache = createLruCache(20);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_add_post_tag);
        // readSmartTags needs the content view for its flow layout, and showDefaultTags needs
        // suggestionsView, which bindViews sets, so this order must hold.
        readSmartTags(getIntent());
        bindViews();
        showDefaultTags();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending search without interrupting one already running, under the same lock
        // as onQueryChanged; purge drops the cancelled task from the executor queue.
        synchronized (searchExecutor) {
            if (scheduledSearch != null) {
                scheduledSearch.cancel(false);
                scheduledSearch = null;
                searchExecutor.purge();
            }
        }
        super.onDestroy();
    }

    private void readSmartTags(Intent intent) {
        tagInput = new TagListManager(20,
                intent.getStringArrayListExtra("smartTags"),
                (FlowLayout) findViewById(R.id.flowLayout));
        // Attached right after creation so every later tag change drives the input state through
        // tagChangeListener.
        tagInput.setListeners(tagClickListener, tagChangeListener);
    }

    private final Runnable focusEditRunnable = new Runnable() {
        @Override
        public void run() {
            // Refocuses the edit box and asks for the soft keyboard; it is posted after adapter
            // changes, suggestion clicks and tag clicks.
            tagEditText.requestFocus();
            showKeyboard((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE), tagEditText);
        }
    };

    private void showAdapter(SuggestionTags.TagAdapterBase adapter) {
        // Re-setting the current adapter is skipped. Visibility is only turned on here, never off.
        if (adapter != null && adapter != currentAdapter) {
            currentAdapter = adapter;
            suggestionsView.setAdapter(currentAdapter);
            suggestionsView.postDelayed(focusEditRunnable, 100);
        }
        if (adapter != null && adapter.getItemCount() > 0)
            suggestionsView.setVisibility(View.VISIBLE);
    }

    private void confirmTags() {
        hideKeyboard(this);

        // Text still in the box is added as tags before the result is built, so a typed but not
        // yet entered tag is kept.
        final String inputText = WorkaroundNoDeleteKeyEventEditText.removeDummy(tagEditText.getText().toString());
        tagInput.addTags(inputText);

        final Intent data = new Intent();
        // Returned under the same key the screen read its starting tags from.
        data.putStringArrayListExtra("smartTags", tagInput.getTags());
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private AsyncTask<?, ?, ArrayList<String>> searchTagsOnline(final String query) {
        return new AsyncTask<Void, Void, ArrayList<String>>() {

            protected ArrayList<String> searchInBackground(Void... params) {
                ArrayList<String> result = null;
                try {
                    // get blocks this background thread until the search promise finishes, and any
                    // Throwable leaves the result null.
                    result = NetworkSearch.searchTags(query).then(new PromisedTask<NetworkSearch.StringsResult, Void, ArrayList<String>>() {
                        @Override
                        public ArrayList<String> run(NetworkSearch.StringsResult strings) {
                            return strings == null ? null : strings.results;
                        }

                    }).get();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected ArrayList<String> doInBackground(Void[] params) {
                return searchInBackground(params);
            }

            protected void onResults(ArrayList<String> result) {
                super.onPostExecute(result);
                // Null or empty results hide the suggestions and are not cached, so the same query
                // searches again next time.
                if (result == null || result.isEmpty()) {
                    suggestionsView.setVisibility(View.GONE);
                } else {
                    showAdapter(new SuggestionTags.SuggestionTagAdapter(AddPostTagActivity.this, result));
                    searchCache.put(query, result);
                }
            }

            @Override
            protected void onPostExecute(ArrayList<String> result) {
                onResults(result);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * The latest query waiting for the debounced search; it is written under the executor lock and
     * read by searchRunnable when it fires.
     */
    private String pendingQuery;

    /**
     * Example: typing "lip" with no cache entry schedules a search for 1000 ms later, and typing
     * "lips" within that second cancels it and schedules "lips" instead. With 20 tags and
     * non-empty text, clearInput(false) empties the box, which re-enters here with an empty query
     * and shows the limit hint.
     */
    private void onQueryChanged(String query) {
        // Non-empty queries of 2 characters or fewer hide suggestions without searching.
        if (TextUtils.isEmpty(query)) {
            // clear query
            if (tagInput.getTagCount() >= 20)
                showAdapter(exceedLimitAdapter);
            else
                showDefaultTags();
        } else if (tagInput.getTagCount() >= 20) {
            // input number of tags have been exceeded
            clearInput(false);
        } else if (query.length() <= 2) {
            suggestionsView.setVisibility(View.GONE);
        } else {
            // check if cached
            if (searchCache.containsKey(query)) {
                // get refreshes this query's place in the LRU order.
                showAdapter(new SuggestionTags.SuggestionTagAdapter(this, searchCache.get(query)));
            } else {
                synchronized (searchExecutor) {
                    if (scheduledSearch != null) {
                        // cancel(true) may interrupt a search that has already started, and purge
                        // removes the cancelled entry from the queue.
                        scheduledSearch.cancel(true);
                        searchExecutor.purge();
                    }
                    pendingQuery = query;
                    // Only the latest query reaches the network, 1000 ms after the last change.
                    scheduledSearch = searchExecutor.schedule(searchRunnable, 1000, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    private final TagListManager.OnTagClickListener tagClickListener = new TagListManager.OnTagClickListener() {
        @Override
        public void onTagClick(View v) {
            // A tag click refocuses the edit box on the UI thread.
            runOnUiThread(focusEditRunnable);
        }
    };

    private final TagListManager.OnTagsChangedListener tagChangeListener = new TagListManager.OnTagsChangedListener() {
        @Override
        public void onTagsChanged() {
            // Any tag change first clears the tag selection. At the limit the hint is shown and
            // typing is blocked; below it typing is reopened and the box is cleared with the
            // default tags shown.
            tagInput.deselectTag();
            if (tagInput.getTagCount() >= 20) {
                showAdapter(exceedLimitAdapter);
                tagEditText.setFilters(rejectAllFilter);
                clearInput(false);
            } else {
                tagEditText.setFilters(noFilters);
                clearInput(true);
            }
        }
    };

    private AsyncTask<?, ?, ArrayList<String>> loadDefaultTags() {
        return new AsyncTask<Void, Void, ArrayList<String>>() {

            protected ArrayList<String> searchInBackground(Void... params) {
                ArrayList<String> result = null;
                try {
                    result = NetworkSearch.getDefaultTags().then(new PromisedTask<NetworkSearch.StringsResult, Void, ArrayList<String>>() {
                        @Override
                        public ArrayList<String> run(NetworkSearch.StringsResult strings) {
                            return strings == null ? null : strings.results;
                        }

                    }).get();
                } catch (Throwable e) {
                    Log.d("AddPostTagActivity", "", e);
                }
                return result;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The busy indicator stays up until onResults hides it, whatever the outcome of
                // the load.
                showBusyIndicator();
            }

            @Override
            protected ArrayList<String> doInBackground(Void[] params) {
                return searchInBackground(params);
            }

            protected void onResults(ArrayList<String> result) {
                super.onPostExecute(result);
                hideBusyIndicator();
                // A failed or empty load stores emptyAdapter, which is non-null, so
                // showDefaultTags will not load again on this screen; showAdapter also never makes
                // the view visible for it, since it has no items.
                if (!CollectionUtils.isEmpty(result))
                    defaultAdapter = new SuggestionTags.SuggestionTagAdapter(AddPostTagActivity.this, result);
                else
                    defaultAdapter = emptyAdapter;

                showAdapter(defaultAdapter);
            }

            @Override
            protected void onPostExecute(ArrayList<String> result) {
                onResults(result);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Null until the first default-tag load completes; showDefaultTags starts a load only while it
     * is null.
     */
    private SuggestionTags.TagAdapterBase<SuggestionTags.TagItem> defaultAdapter;
    private void showDefaultTags() {
        if (defaultAdapter != null)
            showAdapter(defaultAdapter);
        else
            loadDefaultTags();
    }

    private void clearInput(boolean showDefalutTag) {
        // Clearing re-enters onQueryChanged through the text watcher, which shows the default tags
        // or the limit hint for the empty query.
        tagEditText.getText().clear();
        if (showDefalutTag) {
            showDefaultTags();
        }
    }

    /**
     * Runs on the searchExecutor thread and searches whatever pendingQuery holds when it fires.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            searchTagsOnline(pendingQuery);
        }
    };

    private void bindViews() {
        suggestionsView = (RecyclerView) findViewById(R.id.suggestionTagsGridView);
        new RecyclerViewClickHelper(suggestionsView)
                .setOnItemClickListener(new RecyclerViewClickHelper.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View view) {
                        // The item is read from whichever adapter is set at click time, so
                        // default, cached and searched suggestions are handled alike.
                        SuggestionTags.TagItem item = ((SuggestionTags.TagAdapterBase)suggestionsView.getAdapter()).getItem(position);
                        tagInput.addTags(item.text);
                        suggestionsView.post(focusEditRunnable);
                    }
                });

        confirmButton = findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmTags();
            }
        });

        tagEditText = (WorkaroundNoDeleteKeyEventEditText) findViewById(R.id.tagEditBox);
        tagEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is stripped with removeDummy before routing, so queries and tags use
                // the stripped text.
                final String query = WorkaroundNoDeleteKeyEventEditText.removeDummy(s.toString());
                onQueryChanged(query);
            }
        });

        tagEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-up events are handled here; key-down events are left to the edit box.
                if (event.getAction() != KeyEvent.ACTION_UP) return false;
                final String inputTag = WorkaroundNoDeleteKeyEventEditText.removeDummy(tagEditText.getText().toString());
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DEL:
                        // Delete on an empty box acts on the last tag instead of the text.
                        if (TextUtils.isEmpty(inputTag))
                            tagInput.toggleLastTag();
                        return true;
                    case KeyEvent.KEYCODE_ENTER:
                        // Enter adds the typed text as tags.
                        tagInput.addTags(inputTag);
                        return true;
                }
                return false;
            }
        });

        tagEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the box clears any selected tag; returning false lets the edit box
                // still handle the touch.
                tagInput.deselectTag();
                return false;
            }
        });
    }
}
