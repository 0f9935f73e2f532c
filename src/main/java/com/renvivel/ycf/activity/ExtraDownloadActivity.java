/*
 * Shows the downloadable templates of one category type, chosen by the launching intent's "type"
 * extra. Collages and frames go into an animated expandable list of groups, with a six-way filter
 * bar for collages only; every other type uses a plain grid whose two tabs switch between Top and
 * New order, or between the two cutout sets. The activity registers itself with NetworkManager for
 * progress, error, cancel and completion events and routes each event, on the UI thread, to the
 * on-screen cell with the same template id. setupFromIntent must run before bindListeners because
 * it looks up the views that bindListeners wires, and it runs again for each new intent.
 */
package com.renvivel.ycf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.idunnololz.widgets.AnimatedExpandableListView;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.NetworkBaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.database.more.category.CollageCategory;
import com.renvivel.ycf.database.more.template.CollageFrameTemplate;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.OrderType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.TemplateCategoryCache;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.state.NewBadgeState;
import com.renvivel.ycf.kernelctrl.networkmanager.task.CategoryListResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetCategoryMetadataTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.pages.moreview.DownloadGridAdapter;
import com.renvivel.ycf.pages.moreview.DownloadGridItem;
import com.renvivel.ycf.pages.moreview.DownloadItemExpandableGridView;
import com.renvivel.ycf.pages.moreview.DownloadItemTag;
import com.renvivel.ycf.pages.moreview.MoreViewHelper;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.widgetpool.common.GridExpandableAdapter;
import com.renvivel.ycf.widgetpool.download.CutoutDownloadItemAdapter;
import com.renvivel.ycf.widgetpool.download.Refreshable;
import com.renvivel.ycf.widgetpool.panel.cutoutpanel.CutoutTemplateManager;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Implements all four NetworkManager listener interfaces itself, so one registration in
 * bindListeners and one removal in unbindListeners cover every download event; each event carries
 * only a template id, which is matched against visible cells.
 */
public class ExtraDownloadActivity extends NetworkBaseActivity implements NetworkManager.CancelListener, NetworkManager.CompletionListener, NetworkManager.ErrorListener, NetworkManager.ProgressListener {
    private static final String statusManagerClassName = StatusManager.class.getName();
    public static final Long extraDownloadId = 1420023L;
    /**
     * Initialized once when the class is loaded, so the value stays the same for every instance in
     * one process.
     */
    public static final UUID sessionId = UUID.randomUUID();

    /**
     * Adapter of the plain grid; null while the expandable list is in use, and reset to null by
     * releaseAdapter.
     */
    private ListAdapter adapter;
    /**
     * Set only for a recognised "type" extra; an unknown or missing type leaves the previous
     * value, which for a first launch is null and selects the plain DownloadGridAdapter branch.
     */
    private CategoryType categoryType = null;
    /**
     * Stays 0 unless the intent supplies it; finish clears the category's dynamic badge only for a
     * nonzero id.
     */
    private long categoryId;
    private String categoryName;
    private Object extraData;

    /**
     * When true, leaving a collage list just finishes instead of reopening the collage category
     * list.
     */
    private boolean backToPrevious = false;
    /**
     * Chooses OrderType.Top or New for plain grids, and CUTOUTFUN or CUTOUTARTISTIC for cutouts.
     */
    private boolean topSelected = false;
    /**
     * Last state reported by the grid's scroll listener, read by resetAdapter to decide whether a
     * fling must be cut off.
     */
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    private View topBtn;
    private View newBtn;
    private View topNewBtn;

    private AnimatedExpandableListView expandableGridView;
    private DownloadItemExpandableGridView expandableAdapter;

    private View collageFilter;
    private View filterFrame1;
    private View filterFrame2;
    private View filterFrame3;
    private View filterFrame4;
    private View filterFrame5;
    private View filterFrame6;
    private View filterFrameAll;
    private View noContentView;

    private TextView titleView;
    private TextView topBtnText;
    private TextView newBtnText;
    private GridView gridView;
    /**
     * Language code saved by onSaveInstanceState; setupFromIntent compares it with the current
     * preference to detect a language change across recreation.
     */
    private String prevLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra_download);

        // This class sets Globals' current view to this page in onPause and clears it in onResume;
        // when it still holds this page at creation, the pending fragment in StatusManager is
        // cleared.
        StatusManager.getInstance().setViewName(ViewName.extraDownloadPage);
        if (Globals.getInstance().getCurrentView() == ViewName.extraDownloadPage) {
            StatusManager.getInstance().clearPendingFragment();
        }

        // Restored before setupFromIntent so that its language comparison can see the previous
        // code.
        if (savedInstanceState != null && savedInstanceState.containsKey("prevLanguage")) {
            prevLanguage = savedInstanceState.getString("prevLanguage");
        }

        // The title view must be found before setupFromIntent, which writes the title into it.
        final View topbar = findViewById(R.id.ExtraDownloadTopBar);
        if (topbar != null) {
            this.titleView = (TextView) topbar.findViewById(R.id.moduleTitle);
        }

        // Order matters: setupFromIntent assigns the button, grid and filter fields that
        // bindListeners attaches listeners to; reversing the calls would dereference null fields.
        setupFromIntent();
        bindListeners();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes setupFromIntent and selectCollageFilter read the new
        // extras; without it they would keep reading the first launch's extras. Listeners stay
        // bound because the same views are found again by id.
        this.setIntent(intent);
        Log.debug("BC_LOG", "onNewIntent enter");

        setupFromIntent();
    }

    private void setupFromIntent() {
        // False on a fresh start, since prevLanguage is only filled from saved state; it is never
        // updated afterwards, so later intents compare against the same saved code.
        boolean languageChanged = prevLanguage != null && !prevLanguage.equals(PreferenceHelper.getLanguageCode(this, ""));

        // 從Intent取參數
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Empty default keeps the type.equals check further down valid when the extra is
            // absent.
            String type = "";
            // 設定標題列
            if (extras.containsKey("type")) {
                type = extras.getString("type");
                // The application name stays as the title when the type matches none of the
                // branches.
                String title = getApplicationContext().getString(R.string.app_name);
                if (type.equals("collages")) {
                    title = getApplicationContext().getString(R.string.common_Collage);
                    categoryType = CategoryType.COLLAGES;
                } else if (type.equals("frames")) {
                    title = getApplicationContext().getString(R.string.common_Frame);
                    categoryType = CategoryType.FRAMES;
                    CollageFrameTemplate.copyFrameFiles();
                } else if (type.equals("presets")) {
                    title = getApplicationContext().getString(R.string.bottomToolBar_preset);
                    categoryType = CategoryType.EFFECTS;
                } else if (type.equals("imagechefs")) {
                    title = getApplicationContext().getString(R.string.common_Scene);
                    categoryType = CategoryType.IMAGECHEFS;
                } else if (type.equals("bubbles")) {
                    title = getApplicationContext().getString(R.string.common_Bubble);
                    categoryType = CategoryType.BUBBLETEXT;
                } else if (type.equals("cutout")) {
                    title = getApplicationContext().getString(R.string.common_Cutout);
                    categoryType = CategoryType.CUTOUT;
                }
                // After a language change the type title is not written; for collages requestList
                // later sets the title from the fetched category name.
                if (!languageChanged && this.titleView != null) {
                    this.titleView.setText(title);
                }
            }

            if (extras.containsKey("EXTRA_KEY_CATEGORY_ID")) {
                categoryId = extras.getLong("EXTRA_KEY_CATEGORY_ID");
            }

            // A category name overrides the type title, even after a language change.
            if (extras.containsKey("EXTRA_KEY_CATEGORY_NAME")) {
                categoryName = extras.getString("EXTRA_KEY_CATEGORY_NAME");
                if (titleView != null) {
                    titleView.setText(categoryName);
                }
            }

            // Only collages refetch their category metadata; the result arrives asynchronously and
            // replaces the title.
            if (languageChanged && type.equals("collages")) {
                requestList();
            }
        }

        topBtn = findViewById(R.id.extraTopBtn);
        newBtn = findViewById(R.id.extraNewBtn);
        topNewBtn = findViewById(R.id.TopNewBtn);
        collageFilter = findViewById(R.id.extraCollageFilter);
        filterFrame1 = findViewById(R.id.extraCollageFilter1Frame);
        filterFrame2 = findViewById(R.id.extraCollageFilter2Frame);
        filterFrame3 = findViewById(R.id.extraCollageFilter3Frame);
        filterFrame4 = findViewById(R.id.extraCollageFilter4Frame);
        filterFrame5 = findViewById(R.id.extraCollageFilter5Frame);
        filterFrame6 = findViewById(R.id.extraCollageFilter6Frame);
        filterFrameAll = findViewById(R.id.extraCollageFilterAllFrame);
        // Each tag is the filter number later passed to setFilterType: 1 to 6 for the numbered
        // frames and 0 for the all frame; selectCollageFilter matches intent values against these
        // same tags.
        filterFrame1.setTag(1);
        filterFrame2.setTag(2);
        filterFrame3.setTag(3);
        filterFrame4.setTag(4);
        filterFrame5.setTag(5);
        filterFrame6.setTag(6);
        filterFrameAll.setTag(0);
        noContentView = findViewById(R.id.extraNoContentView);

        topBtnText = (TextView) findViewById(R.id.extraTopBtnText);
        newBtnText = (TextView) findViewById(R.id.extraNewBtnText);

        Log.info("BC_LOG", "initNetworkManager");
        // The returned instance is discarded; only the call itself is needed here.
        NetworkManager.getInstance();

        gridView = (GridView) findViewById(R.id.extraGridView);
        expandableGridView = (AnimatedExpandableListView) findViewById(R.id.extraExpandableGridView);

        // Collages and frames share the expandable list and hide the tab bar, so topSelected keeps
        // its current value for them; only collages show the filter bar.
        if (categoryType == CategoryType.COLLAGES) {
            // Collage
            gridView.setVisibility(View.GONE);
            expandableGridView.setVisibility(View.VISIBLE);
            expandableGridView.setOnGroupClickListener(groupClickListener);

            topNewBtn.setVisibility(View.GONE);
            collageFilter.setVisibility(View.VISIBLE);
        } else if (categoryType == CategoryType.FRAMES) {
            // Frame
            gridView.setVisibility(View.GONE);
            expandableGridView.setVisibility(View.VISIBLE);
            expandableGridView.setOnGroupClickListener(groupClickListener);

            topNewBtn.setVisibility(View.GONE);
            collageFilter.setVisibility(View.GONE);
        } else {

            // Cutouts relabel the two tabs and start on the first one; every other grid type
            // starts on the second (New) tab.
            if (categoryType == CategoryType.CUTOUT) {
                topBtnText.setText(getApplicationContext().getString(R.string.cutout_fun));
                newBtnText.setText(getApplicationContext().getString(R.string.cutout_artistic));
                setTopSelected(true);
            } else {
                setTopSelected(false);
            }
            // INVISIBLE rather than GONE keeps the title's space in the bar for the types that
            // hide it.
            titleView.setVisibility(categoryType == CategoryType.IMAGECHEFS ||
                    categoryType == CategoryType.BUBBLETEXT ? View.VISIBLE : View.INVISIBLE);

            gridView.setVisibility(View.VISIBLE);
            expandableGridView.setVisibility(View.GONE);
            topNewBtn.setVisibility(View.VISIBLE);
            collageFilter.setVisibility(View.GONE);
        }

        // refreshAdapter depends on categoryType and topSelected set above, and
        // selectCollageFilter must follow it because a filter click reads the new expandable
        // adapter.
        refreshAdapter();
        selectCollageFilter();
        // Only logs; the page still works without Google Play Services.
        if (Globals.pushEnabled && !Globals.baiduPushEnabled && !NetworkManager.hasGooglePlayServices(this)) {
            Log.error("BC_LOG", "No Google Play Services.");
        }
    }

    /**
     * Keeps exactly one tab selected and white, the other in the unselected colour; the field is
     * stored so refreshAdapter and the tab listener see the new choice.
     */
    private void setTopSelected(boolean topSelected) {
        newBtn.setSelected(!topSelected);
        topBtn.setSelected(topSelected);
        topBtnText.setTextColor(getResources().getColor(topSelected ? R.color.white : R.color.download_tab_text_unselected));
        newBtnText.setTextColor(getResources().getColor(topSelected ? R.color.download_tab_text_unselected : R.color.white));
        this.topSelected = topSelected;
    }

    /**
     * Builds a fresh adapter for the current category and tab and attaches it to whichever list is
     * in use; the no-content view is hidden first and shown again only through showNoContent.
     */
    private void refreshAdapter() {
        noContentView.setVisibility(View.GONE);

        // 設定listView的adapter
        OrderType order = topSelected ? OrderType.Top : OrderType.New;
        TemplateQuery query = new TemplateQuery(order, categoryType);
        // For the expandable list the old adapter's filter is carried over: with filter 3 chosen,
        // a retry builds a new adapter and sets 3 on it. -1 means no previous adapter, so the new
        // one keeps its own default.
        if (categoryType == CategoryType.COLLAGES || categoryType == CategoryType.FRAMES) {
            int filterType = -1;
            if (expandableAdapter != null) {
                expandableAdapter.refresh();
                filterType = expandableAdapter.getFilterType();
                expandableAdapter = null;
            }

            expandableAdapter = new DownloadItemExpandableGridView(this, categoryType, categoryId, extraData, refreshClickListener);
            expandableGridView.setAdapter(expandableAdapter);
            if (filterType != -1) {
                expandableAdapter.setFilterType(filterType);
            }
        } else {
            // The old grid adapter is refreshed and dropped before the replacement is built.
            releaseAdapter();
            if (categoryType == CategoryType.CUTOUT) {
                // Cutouts use two columns; the single CutoutTemplateManager instance fills two
                // constructor arguments, and the tab decides which cutout set is shown.
                gridView.setNumColumns(2);
                adapter = new CutoutDownloadItemAdapter(gridView.getContext(), R.layout.download_cutout_grid_item,
                        CutoutTemplateManager.getInstance(), CutoutTemplateManager.getInstance(),
                        topSelected? CategoryType.CUTOUTFUN : CategoryType.CUTOUTARTISTIC);
            } else {
                adapter = new DownloadGridAdapter(this, categoryType, query);
            }
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Only adapters implementing Refreshable get refresh() before the reference is dropped; the
     * grid keeps its adapter until setAdapter replaces it.
     */
    private void releaseAdapter() {
        if (adapter != null) {
            if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh();
            }
            adapter = null;
        }
    }

    /**
     * Applies the intent's optional back-to-previous flag and preselects a collage filter by
     * clicking its frame, so the click path is the same as a user's tap.
     */
    private void selectCollageFilter() {
        // 從Intent取參數
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // Read only when present, so an intent without the key keeps the earlier value.
            if (extras.containsKey("EXTRA_KEY_COLLAGE_BACK_TO_PREVIOUS")) {
                backToPrevious = extras.getBoolean("EXTRA_KEY_COLLAGE_BACK_TO_PREVIOUS", false);
            }

            if (extras.containsKey("EXTRA_KEY_COLLAGE_FILTER_TYPE")) {
                int collageFilterType = extras.getInt("EXTRA_KEY_COLLAGE_FILTER_TYPE");

                // Values outside 1..6, including 0 for all, are ignored and leave the adapter's
                // own filter in place.
                if (collageFilterType < 1 || collageFilterType > 6) {
                    return;
                }

                View[] filters = new View[]{
                        filterFrame1,
                        filterFrame2,
                        filterFrame3,
                        filterFrame4,
                        filterFrame5,
                        filterFrame6
                };

                for (final View filterFrame : filters) {
                    // Unboxes the Integer tag set in setupFromIntent; at most one frame matches.
                    if (collageFilterType != (Integer) filterFrame.getTag()) {
                        continue;
                    }

                    final Runnable clickRunnable = new Runnable() {
                        @Override
                        public void run() {
                            filterFrame.performClick();
                        }
                    };

                    // filterClickListener places the indicator from the frame's width and x
                    // position, so clicking before the first layout would use zero sizes; the
                    // one-shot listener waits for layout and removes itself so the click fires
                    // once.
                    if (filterFrame.getWidth() == 0) {
                        //如果view width為0, 可能還沒顯示到頁面上, 不post的話, 位置不亮
                        filterFrame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                filterFrame.removeOnLayoutChangeListener(this);
                                // Posted so the click runs after the current layout pass has
                                // finished.
                                ExtraDownloadActivity.this.expandableGridView.post(clickRunnable);
                            }
                        });
                    } else {
                        expandableGridView.post(clickRunnable);
                    }
                    break;
                }
            }
        }
    }

    private void bindListeners() {
        topBtn.setOnClickListener(tabClickListener);
        newBtn.setOnClickListener(tabClickListener);
        final View topbar = findViewById(R.id.ExtraDownloadTopBar);
        if (topbar != null) {
            // Only the back button inside the top bar is wired; other bars in the layout get no
            // listener here.
            topbar.findViewById(R.id.topToolBarBackBtnContainer).setOnClickListener(backClickListener);
        }
        // Only the plain grid reports scroll state; resetAdapter uses it only for that grid.
        gridView.setOnScrollListener(scrollListener);

        filterFrame1.setOnClickListener(filterClickListener);
        filterFrame2.setOnClickListener(filterClickListener);
        filterFrame3.setOnClickListener(filterClickListener);
        filterFrame4.setOnClickListener(filterClickListener);
        filterFrame5.setOnClickListener(filterClickListener);
        filterFrame6.setOnClickListener(filterClickListener);
        filterFrameAll.setOnClickListener(filterClickListener);

        // Registered once per instance in onCreate and removed in onDestroy, so download events
        // also arrive while the page is paused.
        final NetworkManager manager = NetworkManager.getInstance();
        if (manager != null) {
            manager.addCompletionListener((NetworkManager.CompletionListener) this);
            manager.addCancelListener((NetworkManager.CancelListener) this);
            manager.addErrorListener((NetworkManager.ErrorListener) this);
            manager.addProgressListener((NetworkManager.ProgressListener) this);
        }
    }

    private void unbindListeners() {
        topBtn.setOnClickListener(null);
        newBtn.setOnClickListener(null);
        findViewById(R.id.topToolBarBackBtnContainer).setOnClickListener(null);
        findViewById(R.id.topToolBarApplyBtnContainer).setOnClickListener(null);
        gridView.setOnScrollListener(null);

        final NetworkManager manager = NetworkManager.getInstance();
        if (manager != null) {
            manager.removeCompletionListener((NetworkManager.CompletionListener) this);
            manager.removeCancelListener((NetworkManager.CancelListener) this);
            manager.removeErrorListener((NetworkManager.ErrorListener) this);
            manager.removeProgressListener((NetworkManager.ProgressListener) this);
        }
    }

    @Override
    public void onDestroy() {
        Log.info("BC_LOG", "[onDestroy]");
        super.onDestroy();

        // Undoes the registrations made in bindListeners, then releases the grid adapter and, if
        // finish has not already done so, the expandable adapter.
        unbindListeners();
        releaseAdapter();
        if (expandableAdapter != null) {
            expandableAdapter.refresh();
            expandableAdapter = null;
        }
    }

    @Override
    protected void onStart() {
        Log.info("BC_LOG", "[onStart]");
        super.onStart();

        // Repeated on every start because other pages may change the view name while this one is
        // in the background.
        StatusManager.getInstance().setViewName(ViewName.extraDownloadPage);
        StatusManager.getInstance().setAutoApply(true);
    }

    @Override
    protected void onResume() {
        Log.info("BC_LOG", "[onResume]");
        super.onResume();
        // Current view is null while this page is visible and this page while paused; onCreate
        // relies on that value.
        Globals.getInstance().setCurrentView(null);
        // Runs on each resume, so items seen on this page lose their new badge even after
        // returning from another page.
        clearNewBadge();
    }

    @Override
    protected void onPause() {
        Log.info("BC_LOG", "[onPause]");
        Globals.getInstance().setCurrentView(ViewName.extraDownloadPage);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String languageCode = PreferenceHelper.getLanguageCode(this, "");
        // Saved so a recreated instance can tell whether the language changed meanwhile.
        outState.putString("prevLanguage", languageCode);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The first back press is consumed and tracked; repeats from holding the key fall through
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // goBack fires only for a tracked, uncancelled back release when no fragment is on the
        // back stack; otherwise fragments get the default back behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK && getFragmentManager().getBackStackEntryCount() == 0 && event.isTracking() && !event.isCanceled()) {
            goBack();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean goBack() {
        if (categoryType == CategoryType.COLLAGES) {
            // Collages
            if (!backToPrevious) {
                Globals.getInstance().setPendingFlag(false);
                Intent intent = new Intent(getApplicationContext(), ExtraDownloadCategoryActivity.class);
                intent.putExtra("type", "collages");
                startActivity(intent);
            }
        } else if (categoryType == CategoryType.FRAMES) {
            // Frames
            Globals.getInstance().setPendingFlag(false);
            Intent intent = new Intent(getApplicationContext(), ExtraDownloadCategoryActivity.class);
            intent.putExtra("type", "frames");
            startActivity(intent);
        } else if (isTaskRoot()) {
            Intent intent = new Intent(getApplicationContext(), Globals.getFunCamClass());
            startActivity(intent);
        }
        finish();
        return true;
    }

    /**
     * Maps the category to its badge type; a null or unmapped category clears nothing.
     */
    private void clearNewBadge() {
        NewBadgeState.BadgeItemType itemType;
        if (categoryType == CategoryType.COLLAGES) {
            itemType = NewBadgeState.BadgeItemType.CollageItem;
        } else if (categoryType == CategoryType.FRAMES) {
            itemType = NewBadgeState.BadgeItemType.FrameItem;
        } else if (categoryType == CategoryType.EFFECTS) {
            itemType = NewBadgeState.BadgeItemType.EffectItem;
        } else if (categoryType == CategoryType.IMAGECHEFS) {
            itemType = NewBadgeState.BadgeItemType.ImageChefItem;
        } else if (categoryType == CategoryType.BUBBLETEXT) {
            itemType = NewBadgeState.BadgeItemType.BubbleItem;
        } else if (categoryType == CategoryType.CUTOUT) {
            itemType = NewBadgeState.BadgeItemType.CutoutItem;
        } else {
            return;
        }
        NetworkManager.getInstance().getNewBadgeState().clearItemNew(itemType);
    }


    //==============================================================================================
    // Listener
    //==============================================================================================

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any view other than the top button counts as the second tab.
            boolean topSelected = (v.getId() == R.id.extraTopBtn);
            // Tapping the tab that is already selected does nothing, so the adapter is rebuilt
            // only on a real switch.
            if (topSelected != ExtraDownloadActivity.this.topSelected) {
                setTopSelected(topSelected);
                resetAdapter();
            }
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    private View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ExtraDownloadActivity.this, Globals.getFunCamClass());
            // 結束所有Activity，開一個新的回首頁。
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            Globals.getInstance().runPendingAndClearView();
        }
    };

    private void resetAdapter() {
        // An ACTION_CANCEL event stops a running scroll or fling; otherwise the grid keeps
        // scrolling and does not start at the top with the new adapter.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // 要先截斷Scroll, 才可以跳至Top
            MotionEvent cancel = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
            gridView.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        // Detaching first makes the grid drop its old cells before refreshAdapter attaches the
        // replacement.
        gridView.setAdapter(null);
        refreshAdapter();
    }

    /**
     * Returns the visible cell whose tag holds the template id, or null when the cell is scrolled
     * off screen, so events for hidden items are simply dropped. Cost is linear in the number of
     * visible views.
     */
    private DownloadGridItem findDownloadItem(long templateId) {
        if (categoryType == CategoryType.COLLAGES || categoryType == CategoryType.FRAMES) {
            // 找出目前在Grid上的中含有目標TID的view
            for (int i = 0; i < expandableGridView.getChildCount(); ++i) {
                View view = expandableGridView.getChildAt(i);
                if (view instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) view;
                    Object tag = viewGroup.getTag();
                    // In the expandable list only row containers tagged with a GroupPosition hold
                    // item cells; group headers and other children are skipped.
                    if (tag instanceof GridExpandableAdapter.GroupPosition) {
                        for (int j = 0; j < viewGroup.getChildCount(); ++j) {
                            View containerView = viewGroup.getChildAt(j);
                            if (containerView instanceof DownloadGridItem) {
                                DownloadGridItem itemView = (DownloadGridItem) containerView;
                                DownloadItemTag itemTag = (DownloadItemTag) itemView.getTag();
                                if (itemTag.getTemplateId() == templateId) {
                                    return itemView;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // 找出目前在Grid上的中含有目標TID的view
            for (int i = 0; i < gridView.getChildCount(); ++i) {
                // In the plain grid every child is cast to DownloadGridItem and its tag to
                // DownloadItemTag.
                DownloadGridItem cell = (DownloadGridItem) gridView.getChildAt(i);
                DownloadItemTag tag = (DownloadItemTag) cell.getTag();
                if (tag.getTemplateId() == templateId) {
                    return cell;
                }
            }
        }
        return null;
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView gridView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView grid, int scrollState) {
            ExtraDownloadActivity.this.scrollState = scrollState;
        }
    };

    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reaching here requires the expandable adapter built for collages, where the filter
            // bar is visible.
            final int oldFilterType = expandableAdapter.getFilterType();
            final int filterType = (int) v.getTag();
            // Re-clicking the active filter does nothing, so no animation runs and the list is not
            // reset.
            if (filterType == oldFilterType) {
                return;
            }

            noContentView.setVisibility(View.GONE);

            final Interpolator interpolator = new DecelerateInterpolator();

            {
                final View collageFilterSelectedFrame = collageFilter.findViewById(R.id.extraCollageFilterSelectedFrame);
                final int frameWidth = v.getWidth();
                final int indicatorWidth = collageFilterSelectedFrame.getWidth();
                // Aligns the indicator's right edge with the clicked frame's right edge: with
                // frame width 120, indicator width 100 and frame x 240, translationX becomes 20 +
                // 240 = 260, so an indicator laid out at left 0 spans 260 to 360, the frame's
                // right edge.
                final float translationX = frameWidth - indicatorWidth;
                collageFilterSelectedFrame.animate()
                        .setDuration(400)
                        .translationX(translationX + v.getX())
                        .setInterpolator(interpolator)
                        .start();
            }

            // The list is hidden before the filter changes so the old content is not seen while
            // the new rows are laid out.
            expandableGridView.setAlpha(0.0f);
            expandableAdapter.setFilterType(filterType);

            expandableGridView.post(new Runnable() {
                @Override
                public void run() {
                    // Set to 0 again just before the fade so the 500 ms animation always starts
                    // from fully transparent.
                    expandableGridView.setAlpha(0.0f);
                    expandableGridView.animate()
                            .setDuration(500)
                            .alpha(1.0f)
                            .setInterpolator(interpolator)
                            .start();
                }
            });
        }
    };

    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long l) {
            // Returning true below suppresses the default toggle, so only the animated collapse or
            // expand here takes effect.
            if (expandableGridView.isGroupExpanded(groupPosition)) {
                expandableGridView.collapseGroupWithAnimation(groupPosition);
            } else {
                // Computes the flat position of the group's first child: one header per earlier
                // group plus the children of each earlier expanded group. For group 2 with group 0
                // expanded holding 4 children, offset is 3 + 4 = 7.
                int offset = groupPosition + 1;
                for (int i = 0; i < groupPosition; i++) {
                    if (expandableGridView.isGroupExpanded(i)) {
                        offset = offset + expandableAdapter.getChildrenCount(i);
                    }
                }
                expandableGridView.expandGroupWithAnimation(groupPosition);
                expandableGridView.smoothScrollToPosition(offset);
            }
            return true;
        }
    };

    /**
     * Expands without animation and is a no-op for an already expanded group.
     */
    public void expandGroup(int groupPosition) {
        if (!expandableGridView.isGroupExpanded(groupPosition)) {
            expandableGridView.expandGroup(groupPosition);
        }
    }

    /**
     * Redraws only the list currently shown; when both are hidden nothing is invalidated.
     */
    public void refreshGridViews() {
        if (expandableGridView.getVisibility() == View.VISIBLE) {
            expandableGridView.invalidateViews();
        } else if (gridView.getVisibility() == View.VISIBLE) {
            gridView.invalidateViews();
        }
    }

    /**
     * Stays visible until refreshAdapter or a filter change hides it again.
     */
    public void showNoContent() {
        noContentView.setVisibility(View.VISIBLE);
    }

    //==============================================================================================
    // 網路事件的方法
    //==============================================================================================

    @Override
    public void onProgress(final long templateId, final ImmutableFraction progress) {
        // The cell is looked up and updated on the UI thread, as in setCellState.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cutout downloads are not reflected in cells: the lookup is skipped and item
                // stays null.
                DownloadGridItem item = categoryType == CategoryType.CUTOUT ? null : findDownloadItem(templateId);
                // Progress is applied only to a cell still in Downloading, so a late progress
                // event cannot overwrite an Error or CanDownload state already set.
                if (progress == null || item == null ||
                        (((DownloadItemTag) item.getTag()).getState() != DownloadGridItem.DownloadState.Downloading)) {
                    return;
                }
                // MoreViewHelper converts the fraction to a percentage for the cell's progress
                // display.
                item.setProgress(MoreViewHelper.progressPercent(progress));
            }
        });
    }

    @Override
    public void onError(final long templateId, TaskError error) {
        // useForNull makes a null error print as "null" instead of failing the join.
        Log.debug("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("[onDownloadError] ", error, " tid: ", templateId)));
        // Only a cell still downloading is switched to Error.
        setCellState(templateId, DownloadGridItem.DownloadState.Error, true);
    }

    @Override
    public void onCancel(final long templateId) {
        Log.debug("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("[onDownloadCancel] tid: ", templateId)));
        // Only a cell still downloading returns to CanDownload; one already marked Downloaded or
        // Error keeps its state.
        setCellState(templateId, DownloadGridItem.DownloadState.CanDownload, true);
    }

    @Override
    public void onComplete(final long templateId) {
        Log.debug("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("[onDownloadComplete] tid: ", templateId)));
        // Completion marks the cell Downloaded whatever its current state.
        setCellState(templateId, DownloadGridItem.DownloadState.Downloaded, false);
    }

    /**
     * Sets the template's cell, when one is shown, to the state: any cell, or with onlyWhileDownloading only one still
     * downloading. The cell is looked up on the UI thread: from the download thread it could miss the cells of a list
     * being laid out, and the cell would stay Downloading.
     */
    private void setCellState(final long templateId, final DownloadGridItem.DownloadState state, final boolean onlyWhileDownloading) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same rule as onProgress: cutout cells are never looked up.
                final DownloadGridItem item = categoryType == CategoryType.CUTOUT ? null : findDownloadItem(templateId);
                if (item == null) {
                    return;
                }
                final DownloadItemTag tag = (DownloadItemTag) item.getTag();
                if (!onlyWhileDownloading || tag.getState() == DownloadGridItem.DownloadState.Downloading) {
                    // Button state and tag state are changed together because onProgress and later
                    // events decide from the tag's state.
                    item.setDownloadBtnState(state);
                    tag.setState(state);
                }
            }
        });
    }

    @Override
    protected View.OnClickListener getRetryListener() {
        return refreshClickListener;
    }

    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rebuilds the adapter for the current category, tab and, for the expandable list, the
            // current filter.
            refreshAdapter();
        }
    };

    @Override
    public void finish() {
        // Clears the category's dynamic new badge before leaving, for any way the activity
        // finishes.
        if (categoryId != 0) {
            NetworkManager.getInstance().getNewBadgeState().clearDynamicNew(NewBadgeState.DynamicBadgeName.TemplateCategory, categoryId);
        }

        // Released here as well as in onDestroy; nulling the field keeps the second release from
        // running.
        if (expandableAdapter != null) {
            expandableAdapter.refresh();
            expandableAdapter = null;
        }

        super.finish();
    }
    private void requestList() {
        Log.debug("BC_LOG", "[requestList]");
        // Looks up the cached entry for this category and wraps it in a single-element list, the
        // form the metadata task takes.
        final TemplateCategoryCache.CategoryEntry target = TemplateCategoryCache.getInstance().getItem(categoryType, categoryId);
        final List<TemplateCategoryCache.CategoryEntry> targets = new ArrayList<>();
        targets.add(target);


        // The task holds only a weak reference, so a pending request does not keep the activity
        // alive; its result is ignored once the activity is gone.
        final WeakReference<ExtraDownloadActivity> activityRef = new WeakReference<ExtraDownloadActivity>(this);
        final GetCategoryMetadataTask task = new GetCategoryMetadataTask(targets, true, new GetCategoryMetadataTask.Callback() {

            @Override
            public void onError(TaskError sender) {
                handleError(sender);
            }

            @Override
            public void onCancel(Void sender) {
                handleCancel(sender);
            }

            @Override
            public void onResult(final CategoryListResponse response) {
                final ExtraDownloadActivity activity = activityRef.get();
                // A null response, missing categories, or a dead or collected activity ends here
                // without touching the UI.
                if (response == null || response.getCategories() == null || !ActivityChecker.of(activity).isAlive()) {
                    return;
                }
                // The title is written on the main thread, whichever thread delivers the result.
                Globals.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        List<CollageCategory> categories = response.getCategories();
                        if (categories != null && !categories.isEmpty()) {
                            // Only one category was requested, so the first entry carries its
                            // name.
                            CollageCategory category = categories.get(0);
                            if (titleView != null){
                                titleView.setText(category.getName());
                            }
                        }
                    }
                });
            }

            // Errors are only logged; the title keeps its previous text.
            public void handleError(final TaskError error) {
                if (error != null) {
                    Log.debug("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("[requestList] error ", error.toString())));
                }
            }

            public void handleCancel(final Void cancellation) {
                Log.debug("BC_LOG", "[requestList] cancel");
            }
        });
        // The request is queued on NetworkManager, which runs it and calls the callback.
        NetworkManager.getInstance().addTask(task);
    }
}
