/*
 * Shows the opening tutorial and records in preferences that it has been shown. With more than one
 * page layout it builds a ViewPager with dot indicators, left and right arrow buttons and a
 * gesture overlay. Otherwise it shows the single layout directly. The pager's page-change listener
 * keeps currentPage and the selected dot in step, and arrow visibility and tap handling both read
 * currentPage. Tapping the sticker view, or tapping the right half of the last page, starts the
 * camera class from Globals.getFunCamClass and finishes this activity.
 */
package com.renvivel.ycf.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.common.collect.ImmutableList;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.NewBaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.utility.TapGestureDetector;
import com.renvivel.ycf.utility.ViewName;

import java.util.List;

public class OpeningTutorialActivity extends NewBaseActivity {

    /**
     * Page order follows list order, and the list's size decides in onCreate between the pager and
     * the single-page layout.
     */
    private static final List<Integer> pageLayouts = ImmutableList.of(
            R.layout.opening_tutorial_page_fun_sticker);
    /**
     * Written only by onPageSelected; read by updateArrowVisibility and the tap handler to know
     * which page is showing.
     */
    private int currentPage;
    /**
     * Both arrows stay null outside setupTutorialPages, and updateArrowVisibility does nothing
     * while either is null.
     */
    private View leftArrow;
    private View rightArrow;
    private ViewPager tutorialPager;
    private LinearLayout indicatorLayout;
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // A nonzero offset means the pager is between two pages, so the arrows hide while it
            // moves; at offset 0 they are recomputed from currentPage.
            if (positionOffset > 0 || positionOffsetPixels > 0) {
                updateArrowVisibility(true);
            } else {
                updateArrowVisibility(false);
            }
        }

        @Override
        public void onPageSelected(int position) {

            currentPage = position;
            // Positions without a matching dot only update currentPage.
            if (position >= indicatorLayout.getChildCount()) {
                return;
            }
            // The indicator layout's tag holds the index of the selected dot, so the old dot can
            // be cleared without scanning all children.
            Object tag = indicatorLayout.getTag();
            if (tag != null) {
                // Reselecting the same page leaves the dots as they are.
                if (((Integer) tag).intValue() == position) {
                    return;
                }

                // After setup the tag is -1; ViewGroup.getChildAt returns null for an out-of-range
                // index, so no dot is cleared on that first call.
                View lv = indicatorLayout.getChildAt((Integer) tag);
                if (lv != null) {
                    lv.setSelected(false);
                }
            }
            View v = indicatorLayout.getChildAt(position);
            if (v != null) {
                v.setSelected(true);
            }
            indicatorLayout.setTag(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

            // A drag hides the arrows; idle or settling shows them again according to currentPage.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                updateArrowVisibility(true);
            } else if (state == ViewPager.SCROLL_STATE_IDLE || state == ViewPager.SCROLL_STATE_SETTLING) {
                updateArrowVisibility(false);
            }
        }
    };

    private void addIndicators(int count) {
        if (indicatorLayout != null) {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < count; ++i) {
                // Inflated without attaching so the indicator layout's params apply, then added
                // explicitly once per page.
                final ImageView imageView = (ImageView) inflater.inflate(R.layout.view_item_tutorial_indicator, indicatorLayout, false);
                indicatorLayout.addView(imageView);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a list of two or more layouts uses the pager; with one layout the page is shown as
        // the whole content view.
        if (pageLayouts.size() > 1) {
            setupTutorialPages();
        } else {
            showSinglePage();
        }

        // The flag is set on every creation, whichever path was taken.
        PreferenceHelper.setBoolean("HAD_SHOWN_OPENING_TUTORIAL_V_1_0_0", true);
    }

    private void showSinglePage() {
        setContentView(R.layout.opening_tutorial_page_fun_sticker);
        // The decor view is searched so the sticker view is found anywhere in the window.
        final View view = getWindow().getDecorView();
        setupFunStickerClick(view);
    }

    private void setupTutorialPages() {
        setContentView(R.layout.activity_opening_tutorial);

        final TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter();
        tutorialPager = (ViewPager) findViewById(R.id.tutorialViewPager);
        indicatorLayout = (LinearLayout) findViewById(R.id.tutorialIndicatorView);
        addIndicators(pagerAdapter.getCount());
        // -1 marks that no dot is recorded yet; dot 0 is selected by hand just below.
        indicatorLayout.setTag(-1);
        final View indicatorView = indicatorLayout.getChildAt(0);
        if (indicatorView != null) {
            indicatorView.setSelected(true);
        }
        tutorialPager.setAdapter(pagerAdapter);
        tutorialPager.setOnPageChangeListener(pageChangeListener);

        leftArrow = findViewById(R.id.leftArrowBtn);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() - 1, true);
            }
        });
        rightArrow = findViewById(R.id.rightArrowBtn);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() + 1, true);
            }
        });

        findViewById(R.id.tutorialGestureView).setOnTouchListener(new TutorialGestureListener());
        // The listener was registered after setAdapter, so this call records page 0 in currentPage
        // and in the indicator tag.
        pageChangeListener.onPageSelected(0);
    }

    /**
     * When fadingOut is false, left shows unless on the first page and right shows unless on the
     * last; e.g. 3 pages on page 2 gives left visible, right hidden, and a single page hides both.
     */
    private void updateArrowVisibility(boolean fadingOut) {
        if (leftArrow != null && rightArrow != null) {
            if (fadingOut) {
                leftArrow.setVisibility(View.INVISIBLE);
                rightArrow.setVisibility(View.INVISIBLE);
            } else {
                final int size = tutorialPager.getAdapter().getCount();
                final int currentPosition = currentPage;
                if (size <= 1) {
                    leftArrow.setVisibility(View.INVISIBLE);
                    rightArrow.setVisibility(View.INVISIBLE);
                } else if (currentPosition <= 0) {
                    leftArrow.setVisibility(View.INVISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);
                } else if (currentPosition >= size - 1) {
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.INVISIBLE);
                } else {
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Globals' current view is cleared while this activity is in front and set to the tutorial
        // name when it pauses.
        Globals.getInstance().setCurrentView(null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setCurrentView(ViewName.openingTutorial);
        super.onPause();
    }

    private void setupFunStickerClick(View view) {
        final View funStickerClick = view.findViewById(R.id.funStickerVideoView);
        funStickerClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing right after starting the camera keeps Back from returning to the
                // tutorial.
                final Intent intent = new Intent(getApplicationContext(), Globals.getFunCamClass());
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Supplies one page per entry in pageLayouts; each page view is its own key object for
     * isViewFromObject.
     */
    private class TutorialPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
            final int layoutId = pageLayouts.get(position);
            // Inflated with no parent and added to the container by hand; the same view is
            // returned and later removed in destroyItem.
            final View view = layoutInflater.inflate(layoutId, null);
            attachPageContent(layoutId, view);
            container.addView(view);
            return view;
        }

        private void attachPageContent(int layoutId, View view) {
            // Per-layout wiring; only the sticker layout has a click target.
            switch (layoutId) {
                case R.layout.opening_tutorial_page_fun_sticker:
                    setupFunStickerClick(view);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pageLayouts.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages never move, so a data-set change keeps existing page views.
            return POSITION_UNCHANGED;
        }
    }

    /**
     * Consumes touches on the overlay, feeds every raw event to the pager so swiping still works,
     * and passes a copy through a Handler to TapGestureDetector, which calls onMotionEvent for
     * taps.
     */
    private class TutorialGestureListener implements View.OnTouchListener, TapGestureDetector.MotionEventListener {

        private final TapGestureDetector touchHandler;
        private final Handler messageHandler;

        private View lastTouchedView;
        /**
         * Set once the camera launch begins, so later queued taps cannot start a second activity.
         */
        private boolean finished;

        TutorialGestureListener() {
            touchHandler = new TapGestureDetector(getResources());
            touchHandler.setListener(this);
            messageHandler = new Handler(new TouchEventCallback());
        }

        void markFinished() {
            finished = true;
        }

        @Override
        public void onMotionEvent(MotionEvent event) {
            if (finished) {
                return;
            }

            final float x = event.getX();
            // Tap position splits the view in half: e.g. width 1080 and x 600 exceeds 540, so it
            // counts as a right tap. lastTouchedView is set in onTouch before the message is
            // posted.
            if (x <= lastTouchedView.getWidth() / 2) {
                leftArrow.performClick();
            } else {
                final int size = tutorialPager.getAdapter().getCount();
                final int currentPosition = currentPage;
                // A right tap on the last page leaves the tutorial instead of paging forward.
                if (currentPosition >= size - 1) {
                    markFinished();
                    final Intent intent = new Intent(getApplicationContext(), Globals.getFunCamClass());
                    startActivity(intent);
                    finish();
                } else {
                    rightArrow.performClick();
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            lastTouchedView = v;
            // The pager gets the event directly; a copy is handed to the tap detector asynchronously.
            tutorialPager.dispatchTouchEvent(event);
            // A copy is needed because the framework may reuse the original after onTouch returns;
            // the copy is recycled in handleMessage.
            final MotionEvent ev = MotionEvent.obtain(event);
            // Message code 2 is the only one TouchEventCallback handles.
            final Message msg = messageHandler.obtainMessage(2, ev);
            messageHandler.sendMessage(msg);
            // Returning true keeps the overlay receiving the rest of the gesture.
            return true;
        }

        private class TouchEventCallback implements Handler.Callback {
            TouchEventCallback() {
            }

            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 2) {
                    final MotionEvent e = (MotionEvent) msg.obj;
                    touchHandler.handleTouchEvent(e);
                    e.recycle();
                    return true;
                }
                // Other message codes are left to the Handler's own handleMessage.
                return false;
            }
        }
    }
}
