/*
 * Shows the daily horoscope in a pager that can loop, turn its own pages every four seconds and
 * offer previous and next buttons. Arguments read in onActivityCreated set the flags. onResume
 * then loads once per day, or again after an account change, from a same-day cache kept per
 * account in launcher mode and from a query otherwise. A loaded horoscope passes through
 * handleHoroscope to showHoroscope, which builds a new adapter, wires the pager, the buttons and a
 * scroll listener, and marks the page ready. Callers queue ready and error actions with
 * whenPageReady, and these are posted to the main-thread handler when the load succeeds or fails.
 */
package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.HoroscopePagerAdapter;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.HoroscopeUtils;
import com.torletro.beautycircle.view.widgetpool.common.NonSwipableViewPager;
import com.renvivel.model.Cache;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.cache.CachePolicies;
import com.pf.common.database.CacheDatabase;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class HoroscopeFragment extends Fragment {
    /**
     * Main-looper handler that posts the queued actions and schedules each auto-rotation step.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private NonSwipableViewPager viewPager;
    private HoroscopePagerAdapter pagerAdapter;
    /**
     * Zero until the first load, so the first onResume sees a day other than today and loads.
     */
    private long lastLoadTime;
    /**
     * Set when the account changed while the fragment was not resumed. onResume then reloads, and
     * the cache read is skipped because the flag is cleared only after loadHoroscope returns.
     */
    private boolean needsRefresh;

    private boolean autoRotate;
    private boolean manualRotation = true;
    private boolean fakeInfinity = true;
    private boolean launcherMode = true;
    private boolean pageReady;
    private AutoRotator autoRotator;
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener();
    private ViewPager.OnPageChangeListener pagerScrollListener;
    private Runnable pendingReadyAction;
    private Runnable pendingErrorAction;
    private Runnable pendingEmptyAction;
    private Runnable pendingImageReady;
    private final Runnable imageReadyNotifier = new Runnable() {
        @Override
        public void run() {
            runPendingImageReady();
        }
    };
    /**
     * A negative value means the arguments gave no index, so showHoroscope starts at the
     * horoscope's own sign index.
     */
    private int horoscopeIndex = -1;
    private long imageRequestTime;

    private HoroscopePagerAdapter.HoroscopeActionListener initialMode = HoroscopePagerAdapter.HoroscopeActionListener.EMPTY;
    /**
     * On sign-out (no token) it clears the adapter class's static sEnabled flag. An existing
     * adapter is then redrawn at once if the fragment is resumed; otherwise a reload is flagged
     * for the next onResume.
     */
    private final AccountManager.AccountChangeListener accountListener = new AccountManager.AccountChangeListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            if (AccountManager.getAccountToken() == null) {
                HoroscopePagerAdapter.sEnabled = false;
            }

            if (pagerAdapter != null) {
                if (isResumed()) {
                    pagerAdapter.notifyDataSetChanged();
                } else {
                    needsRefresh = true;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life and removed in onDestroy, so changes that
        // arrive while the view is gone still flag a refresh when an adapter exists.
        AccountManager.addAccountChangeListener(accountListener);
    }

    @Override
    public void onDestroy() {
        AccountManager.removeAccountChangeListener(accountListener);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bc_fragment_daily_horoscope, container, false);
    }

    /**
     * Unchecked cast to whatever view type the caller assigns to. It calls getView() directly, so
     * it is valid only once the view exists.
     */
    public final <V extends View> V findView(int id) {
        return (V) getView().findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!DateUtils.isToday(new Date(lastLoadTime)) || needsRefresh) {
            loadHoroscope();
            needsRefresh = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read here, before the first onResume, so the flags are set before any load.
        readArguments();
    }

    /**
     * Ignores a result with no posts. A birthday horoscope turns auto-rotation off before the
     * pager is built. Nothing is shown if the fragment is detached or being removed by the time
     * the result arrives.
     */
    private void handleHoroscope(final HoroscopeUtils.DailyHoroscope horoscope) {
        if (null == horoscope || null == horoscope.posts) {
            return;
        }

        if (horoscope.isBirthday) {
            disableAutoRotate();
        }
        if (isAdded() && !isRemoving()) {
            showHoroscope(horoscope);
        }
    }

    /**
     * Records the load time first, so a later onResume on the same day does not reload. With a
     * same-day cache the cached horoscope is shown at once and the query only rewrites the cache.
     * Without one, the query result is cached in launcher mode and then shown.
     */
    public void loadHoroscope() {
        lastLoadTime = System.currentTimeMillis();
        final HoroscopeUtils.DailyHoroscope[] dailyHoroscope = new HoroscopeUtils.DailyHoroscope[1];
        // Keyed by account id, so each account has its own cache entry.
        final String cacheKey = "CUSTOM_KEY_LAST_LAUNCHER_HOROSCOPE_CACHE_" + AccountManager.getAccountId();

        if (launcherMode && !needsRefresh) {
            try {
                final Cache cache = CacheDatabase.getStore().getCache(cacheKey);
                // Entries from an earlier day are deleted so they are not read again. Any
                // exception while reading or parsing also falls back to a query.
                if (!new CachePolicies.SameDayPolicy().isExpired(cache.lastModified, cacheKey)) {
                    dailyHoroscope[0] = Model.modelFromJsonString(HoroscopeUtils.DailyHoroscope.class, cache.data);
                } else {
                    CacheDatabase.getStore().deleteCache(cacheKey);
                    dailyHoroscope[0] = null;
                }
            } catch (Exception e) {
                dailyHoroscope[0] = null;
            }
        } else {
            dailyHoroscope[0] = null;
        }

        if (dailyHoroscope[0] != null) {
            Log.debug("Launcher Horoscope has cache");
            handleHoroscope(dailyHoroscope[0]);

            // The second argument is true on this path and false on the query path below. The
            // result here only refreshes the stored copy and is not shown until a later load.
            HoroscopeUtils.getDailyHoroscope(launcherMode, true).then(new PromisedTask.PromisedTaskCallback() {

                @Override
                protected void onDone(Object result) {
                    updateCache((HoroscopeUtils.DailyHoroscope) result);
                }

                protected void updateCache(HoroscopeUtils.DailyHoroscope horoscope) {
                    if (horoscope != null && horoscope.posts != null) {
                        Log.debug("Launcher Horoscope update cache");
                        CacheDatabase.getStore().putData(cacheKey, horoscope.toString());
                    }
                }
            });
        } else {
            Log.debug("Launcher Horoscope no cache, query data");
            HoroscopeUtils.getDailyHoroscope(launcherMode, false).then(new PromisedTask.PromisedTaskCallback() {

                @Override
                protected void onDone(Object result) {
                    onLoaded((HoroscopeUtils.DailyHoroscope) result);
                }

                protected void onLoaded(HoroscopeUtils.DailyHoroscope horoscope) {
                    if (horoscope != null && horoscope.posts != null) {
                        if (launcherMode) {
                            Log.debug("Launcher Horoscope write cache");
                            CacheDatabase.getStore().putData(cacheKey, horoscope.toString());
                        }
                        handleHoroscope(horoscope);
                    } else {
                        // Posted and cleared so the error action fires at most once. An empty
                        // result runs the error action; a failed query runs the error and empty actions.
                        if (pendingErrorAction != null) {
                            handler.post(pendingErrorAction);
                            pendingErrorAction = null;
                        }
                        reject(new PromisedTask.TaskError().setCode(-2147483644));
                    }
                }

                @Override
                protected void onError(int errorCode) {
                    if (pendingErrorAction != null) {
                        handler.post(pendingErrorAction);
                        pendingErrorAction = null;
                    }
                    if (pendingEmptyAction != null) {
                        handler.post(pendingEmptyAction);
                        pendingEmptyAction = null;
                    }
                }
            });
        }
    }

    /**
     * A null bundle or a missing key keeps the field default: looping, manual rotation and
     * launcher mode on, auto-rotation off, and no start index.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        fakeInfinity = args.getBoolean("BUNDLE_KEY_FAKE_INFINITY", fakeInfinity);
        autoRotate = args.getBoolean("BUNDLE_KEY_AUTO_ROTATION", autoRotate);
        manualRotation = args.getBoolean("BUNDLE_KEY_MANUAL_ROTATION", manualRotation);
        launcherMode = args.getBoolean("BUNDLE_KEY_YMK_LAUNCHER_MODE", launcherMode);
        horoscopeIndex = args.getInt("BUNDLE_KEY_HOROSCOPE_INDEX", horoscopeIndex);
    }

    public boolean isPageReady() {
        return pageReady;
    }

    public static boolean isAutoSwipeSupported() {
        return false;
    }

    private static boolean hasLoggedInUser() {
        return AccountManager.getCurrentUser() != null;
    }

    private void showHoroscope(HoroscopeUtils.DailyHoroscope horoscope) {
        // A new adapter replaces the old one on each load, with initialMode applied as its
        // listener.
        pagerAdapter = new HoroscopePagerAdapter(getActivity(), horoscope, launcherMode);
        pagerAdapter.setListener(initialMode);
        if (fakeInfinity) {
            pagerAdapter.setLooping(true);
        }

        if (horoscopeIndex < 0) {
            horoscopeIndex = horoscope.signIndex;
        }
        // Looping moves the start ten rounds of posts forward, so the previous button, which stops
        // at item 0, has room to go back. For example, with 12 posts and sign index 3 the pager
        // opens at item 123.
        if (fakeInfinity) {
            horoscopeIndex += horoscope.posts.size() * 10;
        }
        // The runnable given with the start index runs any pending image-ready action through
        // runPendingImageReady.
        pagerAdapter.setPendingCallback(horoscopeIndex, new Runnable() {
            @Override
            public void run() {
                runPendingImageReady();
            }
        });

        viewPager = findView(R.id.daily_horo_viewpager);
        final View nextBtn = findView(R.id.daily_horo_next_page_btn);
        final View preBtn = findView(R.id.daily_horo_pre_page_btn);

        // Without manual rotation, swiping is off and both buttons are hidden, so only
        // auto-rotation or setPage can move the pager.
        viewPager.setSwipeEnabled(manualRotation);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(horoscopeIndex, false);

        if (!manualRotation) {
            nextBtn.setVisibility(View.GONE);
            preBtn.setVisibility(View.GONE);
        }

        preBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem()!=0) {
                    int preIndex= viewPager.getCurrentItem() - 1;
                    viewPager.setCurrentItem(preIndex,true);
                }
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem()!=pagerAdapter.getCount()) {
                    int nextIndex= viewPager.getCurrentItem() + 1;
                    viewPager.setCurrentItem(nextIndex,true);
                }
            }
        });

        autoRotator = new AutoRotator(viewPager);
        startAutoRotate();

        // The old scroll listener is removed on reload, so each event is handled once.
        if (pagerScrollListener != null) {
            viewPager.removeOnPageChangeListener(pagerScrollListener);
        }
        pagerScrollListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // Keeps the adapter's current index in step while the page moves.
                pagerAdapter.setCurrentIndex(position);
            }

            @Override
            public void onPageSelected(int position) {
                pageChangeListener.onPageSelected(position);
                pagerAdapter.playAnimation(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                pageChangeListener.onPageScrollStateChanged(state);
                // Rotation pauses while the pager is dragged or settling and is scheduled from
                // scratch once it is idle, so a manual swipe gets a full four seconds.
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        autoRotator.start();
                        break;
                    default:
                        autoRotator.stop();
                        break;
                }
            }
        };
        viewPager.addOnPageChangeListener(pagerScrollListener);

        // Marked ready only after the pager is wired. A queued ready action is posted rather than
        // run inline, and cleared so it runs once.
        pageReady = true;
        if (pendingReadyAction != null) {
            handler.post(pendingReadyAction);
            pendingReadyAction = null;
        }

        // Launcher mode also shows the greeting, the adapter's date and a see-more button. Each
        // view is checked for null, so a layout without it still works.
        if (launcherMode) {
            View greetingView = findView(R.id.daily_horo_greeting);
            if (greetingView != null) {
                greetingView.setVisibility(View.VISIBLE);
            }
            ImageView icon = findView(R.id.daily_horo_greeting_icon);
            TextView greeting = findView(R.id.daily_horo_greeting_text);
            if (icon != null && greeting != null) {
                HoroscopeUtils.showGreeting(getContext(), icon, greeting);
            }

            TextView date = findView(R.id.daily_horo_date);
            if (date != null && pagerAdapter != null) {
                date.setText(pagerAdapter.formatDate());
            }

            View seeMore = findView(R.id.daily_horo_see_more_btn);
            if (seeMore != null) {
                seeMore.setVisibility(View.VISIBLE);
                seeMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pagerAdapter != null) {
                            pagerAdapter.openHoroscope();
                        }
                    }
                });
            }
        }
    }

    /**
     * Moves to the main thread, runs the pending image-ready action once and clears it, logging
     * the time since imageRequestTime.
     */
    private void runPendingImageReady() {
        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (pendingImageReady != null) {
                    Log.debug("Image Ready, Delay: " + (System.currentTimeMillis() - imageRequestTime));
                    pendingImageReady.run();
                    pendingImageReady = null;
                }
            }
        });
    }

    /**
     * Runs the ready action at once when the page is ready. Otherwise it stores both actions and
     * replaces any queued earlier. A null ready action on a ready page also takes the else branch,
     * storing null plus the error action.
     */
    public void whenPageReady(Runnable onReadyAction, Runnable onErrorAction) {
        if (pageReady && onReadyAction != null) {
            onReadyAction.run();
            pendingReadyAction = null;
        } else {
            pendingReadyAction = onReadyAction;
            pendingErrorAction = onErrorAction;
        }
    }

    /**
     * Moves the pager one item forward every four seconds while nobody is signed in, autoRotate is
     * on and the fragment is attached. A pager with one item or none is left alone.
     */
    public class AutoRotator {
        private final ViewPager rotatePager;
        private final long autoRotateDelay = TimeUnit.SECONDS.toMillis(4);
        private final Runnable rotateRunnable = new Runnable() {
            @Override
            public void run() {
                if (!HoroscopeFragment.hasLoggedInUser() & autoRotate && isAdded() && !isRemoving()) {
                    if (rotatePager.getAdapter().getCount() <= 1)
                        return;
                    // At the largest index the pager jumps back to the middle instead of computing
                    // an index that would overflow.
                    if (Integer.MAX_VALUE == rotatePager.getCurrentItem()) {
                        rotatePager.setCurrentItem(Integer.MAX_VALUE / 2);
                    } else {
                        int nextIndex = rotatePager.getCurrentItem() + 1;
                        rotatePager.setCurrentItem(nextIndex,true);
                    }
                }
            }
        };

        private AutoRotator(ViewPager pager) {
            this.rotatePager = pager;
        }

        public void start() {
            // Clearing first keeps at most one rotation queued, however often start is called.
            stop();
            handler.postDelayed(rotateRunnable, autoRotateDelay);
        }

        public void stop() {
            handler.removeCallbacks(rotateRunnable);
        }
    }

    /**
     * Only the flag is cleared; a step that is already queued still fires but moves nothing.
     */
    public void disableAutoRotate() {
        autoRotate = false;
    }

    public void startAutoRotate() {
        if (autoRotator != null) {
            autoRotator.start();
        }
    }

    public void setPage(int index) {
        if (viewPager != null) {
            viewPager.setCurrentItem(index, false);
        }
    }

    /** Whether a horoscope card is shown. */
    public boolean hasContent() {
        return pagerAdapter != null && pagerAdapter.getCount() > 0;
    }
}
