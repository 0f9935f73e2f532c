/*
 * Abstract adapter for the fun-sticker strip that subclasses fill through onTemplatesLoaded. The
 * constructor reads the launch intent's sticker arguments and calls onTemplatesLoaded once with no
 * records so the strip can show right away. It then requests templates asynchronously and calls it
 * again with the result, restoring the previous selection by guid. Each item's index is a ViewType
 * ordinal, which getItemViewType returns. setupLayoutManager installs a layout manager that rounds
 * corners and fades overlays by each item's distance from the strip's center.
 */
package com.renvivel.ycf.funcam;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.makeramen.roundedimageview.RoundedImageView;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.widgetpool.recyclerview.MagnificationLinearLayoutManager;
import com.renvivel.ycf.widgetpool.recyclerview.SelectableAdapter;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.LegacyResources;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class FunStickerAdapter extends FunStickerBaseAdapter {
    /**
     * Guids from the intent's downloaded-stickers argument.
     */
    protected final List<String> initialGuids = new ArrayList<>();
    /**
     * Filled from the intent's deleted-stickers argument.
     */
    protected final List<String> userGuids = new ArrayList<>();
    /**
     * Completes with whatever the template load completes with, once requestTemplates links it.
     */
    private final SettableFuture<List<StickerRecord>> templatesFuture = SettableFuture.create();
    protected String selectedGuid;
    protected final FunStickerPanel selectionListener;

    /**
     * Intent arguments must be read before the first onTemplatesLoaded. That call runs before any
     * subclass constructor body or field initializer, so overrides can rely only on this class's
     * fields.
     */
    public FunStickerAdapter(Activity activity, FunStickerPanel selectionListener) {
        super(activity, Arrays.asList(ViewType.values()));
        this.selectionListener = selectionListener;
        loadIntentArgs(activity);
        onTemplatesLoaded(Collections.<StickerRecord>emptyList());

        requestTemplates();
    }

    private void loadIntentArgs(Activity activity) {
        Intent activityStartIntent = activity.getIntent();
        FunCamParams params  = new FunCamParams.Builder(activityStartIntent).build();

        List<String> downloadedGuids = params.getDownloadedStickers();
        if(!downloadedGuids.isEmpty()) {
            this.initialGuids.addAll(downloadedGuids);
        }

        ArrayList<String> deletedIds = params.getDeletedStickers();
        userGuids.addAll(deletedIds);

        selectedGuid = params.getResolvedGuid();
    }

    private void requestTemplates() {
        ListenableFuture<List<StickerRecord>> f = TemplateLoader.load();
        // The selection is saved as a guid before reloading because positions shift with the new
        // records; if that guid is gone, findPositionByGuid yields -1 for selectPosition. Failures
        // are only logged.
        FutureCallbacks.addCallback(f, ActivityChecker.wrap(ActivityChecker.of(getActivity()), new AbstractFutureCallback<List<StickerRecord>>() {
            @Override public void onSuccess(List<StickerRecord> result) {
                onLoaded(result);
            }

            public void onLoaded(List<StickerRecord> result) {
                String guid = null;
                if (FunStickerAdapter.this.getSelectedPosition() >= 0) {
                    guid = FunStickerAdapter.this.getSelectedItem().getGuid();
                }
                FunStickerAdapter.this.onTemplatesLoaded(result);
                if (guid != null) {
                    FunStickerAdapter.this.selectPosition(FunStickerAdapter.this.findPositionByGuid(guid));
                }
            }

            @Override public void onFailure(Throwable t) {
                Log.d("FunStickerAdapter", "requestTemplates", t);
            }
        }));
        // setFuture makes templatesFuture follow f, so isDownloading callers see the same result
        // or failure.
        templatesFuture.setFuture(f);
    }

    /**
     * Returns the future of the template load started in the constructor.
     */
    public ListenableFuture<List<StickerRecord>> isDownloading() {
        return templatesFuture;
    }

    protected abstract void onTemplatesLoaded(List<StickerRecord> records);

    protected abstract int getDefaultPosition();

    /**
     * Index values come from the item providers below as ViewType ordinals, so reordering ViewType
     * constants changes the view type of every item.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).index;
    }

    /**
     * A null or empty guid maps to position 1. Otherwise the result is the index of the first item
     * with that guid, or -1. pos starts at -1 and is incremented first, so the first item is 0.
     */
    @Override
    int findPositionByGuid(String guid) {
        if (TextUtils.isEmpty(guid)) {
            return 1;
        }

        int pos = -1;
        for (TemplateItem item : this.items) {
            ++pos;
            if (guid.equals(item.getGuid())) {
                return pos;
            }
        }

        return -1;
    }

    @Override
    public void bindViewHolder(TemplateViewHolder vh, int position) {
        super.bindViewHolder(vh, position);
    }

    /**
     * Scans from position 2, the value of STICKER_BUILT_IN.ordinal(), skipping positions 0 and 1,
     * and returns the first item reporting isDownloaded, or -1.
     */
    int getProgress() {
        int size = getItemCount();
        for (int i = ViewType.STICKER_BUILT_IN.ordinal(); i < size; ++i) {
            if (getItem(i).isDownloaded()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The guid is read before removeItem, since afterwards the position refers to a different
     * item.
     */
    protected void onItemSelected(int position) {
        FunCamStickerOrder.deleteSticker(getItem(position).getGuid());
        removeItem(position);
    }

    /**
     * Each provider builds one TemplateItem whose index is the ordinal of the matching ViewType.
     */
    public static final class NoneItemProvider implements TemplateList.TemplateItemProvider {

        @Override public TemplateItem createItem() {
            return new TemplateItem.BuiltInStickerItem(ViewType.STICKER_NONE.ordinal(), FunStickerTemplate.EMPTY);
        }
    }

    public static final class PaddingItemProvider implements TemplateList.TemplateItemProvider {

        @Override public TemplateItem createItem() {
            return new TemplateItem.BuiltInStickerItem(ViewType.STICKER_PADDING.ordinal(), FunStickerTemplate.EMPTY);
        }
    }

    public static final class OnlineItemProvider implements TemplateList.TemplateItemProvider {

        final StickerRecord record;
        final boolean isPinned;

        public OnlineItemProvider(StickerRecord record, boolean isPinned) {
            this.record = record;
            this.isPinned = isPinned;
        }

        @Override public TemplateItem createItem() {
            return new TemplateItem.OnlineStickerItem(ViewType.STICKER_ONLINE.ordinal(), record, isPinned);
        }
    }

    public static final class BuiltInItemProvider implements TemplateList.TemplateItemProvider {

        final FunStickerTemplate template;
        final boolean selected;

        public BuiltInItemProvider(FunStickerTemplate template, boolean selected) {
            this.template = template;
            this.selected = selected;
        }

        /**
         * A null template falls back to FunStickerTemplate.EMPTY.
         */
        @Override public TemplateItem createItem() {
            return new TemplateItem.BuiltInStickerItem(ViewType.STICKER_BUILT_IN.ordinal(),
                                                       template != null ? template : FunStickerTemplate.EMPTY,
                                                       selected);
        }
    }

    /**
     * Declaration order fixes the ordinals 0 to 3 (padding, none, built-in, online) used as item
     * indices and view types; values() passes them to the base adapter in that order.
     */
    private enum ViewType implements SelectableAdapter.ViewHolderCreator<TemplateViewHolder> {
        /**
         * Layout id -1 is never inflated; the padding is a plain View whose width comes from
         * getItemWidth.
         */
        STICKER_PADDING(-1) {
            @Override public TemplateViewHolder createView(LayoutInflater inflater, ViewGroup parent) {
                View view = new View(parent.getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(getItemWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
                return new TemplateViewHolder.EmptyViewHolder(view);
            }

        },

        STICKER_NONE(R.layout.item_fun_sticker_none) {
            @Override public TemplateViewHolder createView(LayoutInflater inflater, ViewGroup parent) {
                View view = inflater.inflate(layoutId, parent, false);
                return new TemplateViewHolder.EmptyViewHolder(view);
            }
        },

        STICKER_BUILT_IN(R.layout.item_fun_sticker) {

            @Override public TemplateViewHolder createView(LayoutInflater inflater, ViewGroup parent) {
                View view = inflater.inflate(layoutId, parent, false);
                return new TemplateViewHolder.PlainViewHolder(view);
            }

       },
        STICKER_ONLINE(R.layout.item_fun_sticker) {

            @Override public TemplateViewHolder createView(LayoutInflater inflater, ViewGroup parent) {
                View view = inflater.inflate(layoutId, parent, false);
                return new TemplateViewHolder.PromotionViewHolder(view);
            }

        },
        ;

        final int layoutId;

        ViewType(int layoutId) {
            this.layoutId = layoutId;
        }

        /**
         * Half the screen width left after one item's width, rounded. For example, a 1080 px
         * screen and a 200 px item give 440, so 440 + 200 + 440 fills the screen and an item
         * beside a padding item can sit centered.
         */
        private static int getItemWidth() {
            return Math.round((Globals.getInstance().getResources().getDisplayMetrics().widthPixels -
                                   LegacyResources.sumDimensions(R.dimen.fun_sticker_item_width)) * 0.5f);
        }
    }

    /**
     * fadeAlpha and nearCenter are shared fields rewritten by computeCornerRadius for each view
     * being scaled, so that call must come before the alpha setters read them.
     */
    static void setupLayoutManager(final RecyclerView r) {
        r.setLayoutManager(new MagnificationLinearLayoutManager(r.getContext()) {
            private float fadeAlpha;
            private boolean nearCenter;

            private final float cornerRadius =
                LegacyResources.sumDimensions(R.dimen.fun_sticker_item_corner_radius);
            private final int backgroundColor = Globals.getColorCompat(R.color.fun_sticker_item_background);

            private final float threshold = 0.3f;

            @Override
            protected void onItemScaled(View view) {
                RoundedImageView imageView = (RoundedImageView) view.findViewById(R.id.thumbImageView);
                RoundedImageView progressCoverView = (RoundedImageView) view.findViewById(R.id.downloadProgressCover);
                View deleteIconView = view.findViewById(R.id.deleteImageView);
                View highlightView = view.findViewById(R.id.highlightIcon);
                // Must stay above the next line, which declares a float also named r that shadows
                // the RecyclerView for the rest of the method.
                TemplateViewHolder holder = (TemplateViewHolder) r.getChildViewHolder(view);
                int type = holder.getItemViewType();

                // Computing the radius also updates fadeAlpha and nearCenter used below.
                float r = computeCornerRadius(view);

                if (imageView != null) {
                    imageView.setBackgroundColor(backgroundColor);
                    imageView.setCornerRadius(r);
                }

                if (progressCoverView != null) {
                    progressCoverView.setCornerRadius(r);
                }

                if (deleteIconView != null) {
                    deleteIconView.setAlpha(fadeAlpha);
                }

                if (highlightView != null) {
                    highlightView.setAlpha(fadeAlpha);
                }

                if (type == ViewType.STICKER_NONE.ordinal()) {
                    applyAlpha(view);
                }
            }

            // d is the horizontal distance from the item's center to the layout's center; w and h
            // hold the right and bottom edges. Within half an item width of center the radius
            // falls linearly from half the item's larger side to cornerRadius. Example: a 200 px
            // square item with cornerRadius 10 and d 50 gives 100 - 0.5 * 90 = 55, and d 100 or
            // more gives 10.
            private float computeCornerRadius(View view) {
                float l = getDecoratedLeft(view);
                float t = getDecoratedTop(view);
                float w = getDecoratedRight(view);
                float h = getDecoratedBottom(view);
                float ww = w - l;
                float centerX = (l + w) * 0.5f;
                float screenCenterX = getWidth() * 0.5f;
                float d = Math.abs(centerX - screenCenterX);
                float maxR = Math.max(ww, h - t) * 0.5f;

                updateAlpha(d, ww);

                // For a 200 px item, nearCenter holds while d is under 60.
                nearCenter = d < ww * threshold;

                if (d < ww * 0.5f) {
                    return (maxR - d / (ww * 0.5f) * (maxR - cornerRadius));
                }
                return cornerRadius;
            }

            // Maps distance to 0..1: zero up to 30 percent of the half width, then rising linearly
            // to 1 at the half width. Example: width 200 gives 0 for d up to 30, 0.5 for d 65, and
            // 1 from d 100.
            private void updateAlpha(float d, float ww) {
                fadeAlpha = (d / (ww * .5f) - threshold) / (1 - threshold);
                fadeAlpha = Math.min(Math.max(fadeAlpha, 0), 1);
            }

            // Used only for the none item, which fades out toward the center and hides its icon
            // while nearCenter holds.
            private void applyAlpha(View view) {
                view.setAlpha(fadeAlpha);
                view.findViewById(R.id.noneIconView).setVisibility(nearCenter ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

}
