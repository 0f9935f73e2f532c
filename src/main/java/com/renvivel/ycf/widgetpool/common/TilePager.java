/*
 * Shows tiles in pages of a ViewPager, one grid page per key in itemsByPage. Callers add TileItems
 * with addItem; each call updates pageCount and notifies the adapter, and because getItemPosition
 * always answers POSITION_NONE the pager rebuilds its attached pages from the map. createPage
 * inflates a grid and one view per item, wiring the shared press listener, the item's click
 * listener, icon, title and bind callback, and tags each tile view with its item. destroyItem
 * reads that tag back to call onUnbind before removing the page. Page position n is looked up as
 * key n, so keys are expected to run 0, 1, 2 in order.
 */
package com.renvivel.ycf.widgetpool.common;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.view.widgetpool.common.ObservableRelativeLayout;
import com.google.common.base.Joiner;
import com.renvivel.ycf.R;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class TilePager extends FrameLayout {

    /**
     * Taken from the page layout's GridLayout during init.
     */
    private int columnCount = 0;

    private LayoutInflater inflater;
    private TilePagerAdapter adapter = new TilePagerAdapter();
    private ViewPager viewPager;

    /**
     * Insertion-ordered map from page key to the tiles shown on that page.
     */
    private LinkedHashMap<Integer, ArrayList<TileItem>> itemsByPage = new LinkedHashMap<Integer, ArrayList<TileItem>>();
    /**
     * Set to itemsByPage.size() whenever a new page key appears; this is the count the adapter
     * reports.
     */
    private int pageCount = 0;

    public static interface TileItemCallbacks {
        void onBind(View tileView);
        void onUnbind(View tileView);
    }

    public static class TileItem {
        /** Click listener for the tile */
        public View.OnClickListener clickListener;
        /** Icon resource. Optional. */
        public int iconResId;
        /** Title. Optional. */
        public String title;
        public int layoutResId;
        public TileItemCallbacks callbacks;

        /**
         * Drops only the listener and callback references; icon, title and layout ids stay as they
         * were.
         */
        public void reset() {
            clickListener = null;
            callbacks = null;
        }
    }

    public TilePager(Context context) {
        super(context);
        init(context);
    }

    public TilePager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        inflater = LayoutInflater.from(context);
        // With this view as root, the layout is attached to this frame and the returned container
        // is this view, so the pager is found among its descendants.
        View container = inflate(getContext(), R.layout.view_tile_pager, this);
        viewPager = (ViewPager) container.findViewById(R.id.view_pager);

        // Get column count by inflating one GridLayout
        GridLayout tilePage = (GridLayout) inflater.inflate(R.layout.view_tile_item_list_page, viewPager, false);
        // The inflated page is not attached (attach is false) and serves only to read the column
        // count.
        columnCount = tilePage.getColumnCount();

        viewPager.setAdapter(adapter);
    }

    public void clearItems() {
        if (itemsByPage != null) {
            // Pages are fetched by index 0 to size - 1, which matches the keys only when they run
            // 0, 1, 2 as addItem expects; any other key makes get return null here.
            for (int i = 0; i < itemsByPage.size(); ++i) {
                for (TileItem item : itemsByPage.get(i)) {
                    item.reset();
                }
                itemsByPage.get(i).clear();
            }
            itemsByPage.clear();
        }
    }

    /** Pages are keyed 0, 1, 2 ... in order, so items are added page by page from page 0. */
    public void addItem(int page, TileItem item) {
        // The first item for a page creates its list and raises pageCount.
        if (!itemsByPage.containsKey(page)) {
            itemsByPage.put(page, new ArrayList<TileItem>());
            pageCount = itemsByPage.size();
        }
        itemsByPage.get(page).add(item);
        // Each added item triggers a rebuild of the pages the pager currently holds.
        adapter.notifyDataSetChanged();
    }

    public void addPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPager.addOnPageChangeListener(listener);
    }

    public void removePageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPager.removeOnPageChangeListener(listener);
    }

    public void setButtonsClickable(boolean clickable) {
        // Only pages the pager holds as children right now are changed; pages made later by
        // createPage keep their layout's clickability. Each child is cast to GridLayout, so the
        // pager must contain only tile pages.
        for (int i = 0 , pCnt = viewPager.getChildCount() ; i < pCnt ; ++i) {
            GridLayout page = (GridLayout) viewPager.getChildAt(i);
            for (int j = 0, cCnt = page.getChildCount() ; j < cCnt ; ++j) {
                View tile = page.getChildAt(j);
                // The clickable flag goes on the outer tile view, and only for tiles whose layout
                // has a tileContainer.
                if(tile != null && tile.findViewById(R.id.tileContainer) != null) {
                    tile.setClickable(clickable);
                }
            }
        }
    }

    public void attachPressListeners() {
        for (int i = 0 , pCnt = viewPager.getChildCount() ; i < pCnt ; ++i) {
            GridLayout page = (GridLayout) viewPager.getChildAt(i);
            for (int j = 0, cCnt = page.getChildCount() ; j < cCnt ; ++j) {
                View tile = page.getChildAt(j);
                if(tile != null) {
                    View container = tile.findViewById(R.id.tileContainer);
                    if (container != null) {
                        // Containers of another type are not given the listener but still have
                        // their tile's pressed state cleared.
                        if(container instanceof ObservableRelativeLayout) {
                            ((ObservableRelativeLayout) container).setOnPressStateChangeListener(pressListener);
                        }
                        // Reset the pressed state of the tile
                        tile.setPressed(false);
                    }
                }
            }
        }
    }

    // An OnPressStateChangeListener
    private final ObservableRelativeLayout.PressStateListener pressListener = new ObservableRelativeLayout.PressStateListener() {
        @Override
        public void onPressStateChanged(ObservableRelativeLayout layout, boolean pressed) {
            // A pressed tile grows to 110 % and a released one returns to 100 %, each over 100 ms.
            float scale = pressed ? 1.1f : 1.0f;
            layout.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .setDuration(100)
                    .start();
        }
    };

    private View createPage(ViewGroup container, ArrayList<TileItem> tileItems) {
        GridLayout tilePage = (GridLayout) inflater.inflate(R.layout.view_tile_item_list_page, container, false);
        if (tileItems != null) {
            for (int count=0, total=tileItems.size() ; count<total ; ++count) {
                TileItem item = tileItems.get(count);
                // Create item view
                View tileContainer = inflater.inflate(item.layoutResId, container, false);
                // Every item layout must contain a tileContainer of type ObservableRelativeLayout;
                // the click listener goes on this inner view, not the outer tile.
                ObservableRelativeLayout tileContent = (ObservableRelativeLayout) tileContainer.findViewById(R.id.tileContainer);
                tileContent.setOnPressStateChangeListener(pressListener);
                tileContent.setPressed(false);
                tileContent.setOnClickListener(item.clickListener);
                bindNativeAd(tileContainer, item);
                // The tag is how destroyItem finds the item again to call onUnbind.
                tileContainer.setTag(item);
                if (item.callbacks != null) {
                    item.callbacks.onBind(tileContainer);
                }
                // Add to grid tilePage
                tilePage.addView(tileContainer);
            }
        }
        // PagerAdapter requires instantiateItem to add the page to the container; the page is also
        // the key object returned to the pager.
        container.addView(tilePage);
        return tilePage;
    }

    private void bindNativeAd(View tileContainer, TileItem item) {
        ImageView iconImageView = (ImageView) tileContainer.findViewById(R.id.native_ad_icon);
        // Resource id 0 means no icon, and a null title leaves the text as the layout defines it.
        if (iconImageView != null && item.iconResId != 0) {
            iconImageView.setImageResource(item.iconResId);
        }
        TextView titleTextView = (TextView) tileContainer.findViewById(R.id.native_ad_title);
        if (titleTextView != null && item.title != null) {
            titleTextView.setText(item.title);
            titleTextView.setTag(item);
        }
    }

    private class TilePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            Log.debug("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(view.hashCode(), ":", o.hashCode())));
            // Each page view is its own key, so a view matches only the object returned for it.
            return view.equals(o);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.debug("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(position)));
            // The position doubles as the map key; a missing key yields null and createPage builds
            // an empty grid.
            return createPage(container, itemsByPage.get(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.debug("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(position)));
            if (object instanceof View) {
                // Only grid pages hold tiles to unbind; any other View is simply removed.
                if (object instanceof GridLayout) {
                    GridLayout tilePage = (GridLayout) object;
                    for(int i=0, total=tilePage.getChildCount() ; i<total ; i++) {
                        View tileContainer = tilePage.getChildAt(i);
                        if(tileContainer != null) {
                            TileItem item = (TileItem) tileContainer.getTag();
                            if(item != null && item.callbacks != null)
                                item.callbacks.onUnbind(tileContainer);
                        }
                    }
                }
                container.removeView((View)object);
            }
        }

        /**
         * Because of this, each notifyDataSetChanged from addItem destroys and recreates the
         * attached pages, so their tiles get onUnbind and then onBind again.
         */
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and re-create the page.
            return POSITION_NONE;
        }
    }
}
