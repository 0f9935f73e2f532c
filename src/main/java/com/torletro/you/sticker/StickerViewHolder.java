/*
 * Groups the view references and page listener a sticker layout uses, as package-private fields
 * with no behaviour.
 */
package com.torletro.you.sticker;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;

class StickerViewHolder {
    ViewPager pager;
    View indicatorView;
    ViewPager.OnPageChangeListener pageListener;
    HorizontalGridView gridView;
    StickerList stickerList;
    View titleView;
    View emptyView;
}
