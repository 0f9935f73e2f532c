/*
 * Each adapter takes the manager's full template list once, at construction, and keeps only the
 * templates of its category, wrapped in TemplateItems. Selection is held as a template id, not a
 * position, so positions are found by searching the list. download() marks an item busy, asks the
 * manager for the template, and posts the outcome to the main thread, where the mark is cleared,
 * the grid is redrawn and one of the two listeners is told. Cells are built in code, with the
 * thumbnail as child 0 and the label as child 1.
 */
package com.renvivel.ycf.widgetpool.panel.cutoutpanel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvivel.ycf.ProgressTaskCallback;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The template grids of the cutout page: one adapter per tab (fun, artistic), listing that
 * category's templates. A template that is not on the device is downloaded when it is picked.
 */
public final class CutoutAdapters {

    private CutoutAdapters() {
    }

    /** One cell of a template grid. */
    public static class TemplateItem {
        private final CutoutTemplateFactory.CutoutItem template;
        /**
         * Set by download and cleared on the main thread; while it is set, repeat downloads are
         * refused and the label shows "…".
         */
        boolean downloading;

        TemplateItem(CutoutTemplateFactory.CutoutItem template) {
            this.template = template;
        }

        public CutoutTemplateFactory.Template getTemplate() {
            return template;
        }
    }

    public static class TemplateAdapter<T extends TemplateItem> extends BaseAdapter {

        public interface OnDownloadCompleteListener {
            void onDownloadComplete(TemplateAdapter<?> adapter, int position, TemplateItem item);
        }

        public interface OnDownloadFailedListener {
            void onDownloadFailed(TemplateAdapter<?> adapter, int position, TemplateItem item);
        }

        public OnDownloadCompleteListener downloadCompleteListener;
        public OnDownloadFailedListener downloadFailedListener;

        private final Activity activity;
        private final List<TemplateItem> items = new ArrayList<>();
        /**
         * Posts outcomes to the main thread, whatever thread the manager calls back on, because
         * the views and listeners are touched there.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * A template id, with -1 meaning none.
         */
        private long selectedId = -1;

        TemplateAdapter(Activity activity, CategoryType category) {
            this.activity = activity;
            // Order follows getAllTemplates; templates the manager learns of later are not added.
            for (CutoutTemplateFactory.CutoutItem item : CutoutTemplateManager.getInstance().getAllTemplates()) {
                if (item.getCategory() == category) {
                    items.add(new TemplateItem(item));
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TemplateItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are template ids, which is what setSelectedId and getPositionById compare.
            return items.get(position).getTemplate().getId();
        }

        public void setSelectedId(long id) {
            selectedId = id;
            // Redraws so the highlight moves to the new cell.
            notifyDataSetChanged();
        }

        /** The position of the selected template, or -1. */
        public int getSelectedPosition() {
            return getPositionById(selectedId);
        }

        public int getPositionById(long id) {
            // Linear search where the first match wins; -1 when the id is not in this category's
            // list.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getTemplate().getId() == id) {
                    return i;
                }
            }
            return -1;
        }

        public void select(int position) {
            // The position must be in range, otherwise items.get throws.
            setSelectedId(getItemId(position));
        }

        /** Downloads the template; the listeners hear the outcome on the main thread. */
        public void download(final int position) {
            final TemplateItem item = items.get(position);
            // A second call while a request is pending does not start another one.
            if (item.downloading) {
                return;
            }
            item.downloading = true;
            // Redraws so the cell shows "…" at once.
            notifyDataSetChanged();
            CutoutTemplateManager.getInstance().download(item.getTemplate().getId(), new ProgressTaskCallback<Void, TaskError, Void, ImmutableFraction>() {
                @Override
                public void onResult(Void result) {
                    finish(true);
                }

                @Override
                public void onError(TaskError error) {
                    finish(false);
                }

                @Override
                public void onCancel(Void unused) {
                    finish(false);
                }

                @Override
                public void onProgress(ImmutableFraction progress) {
                }

                // All three outcomes end here, and a cancel counts as a failure.
                private void finish(final boolean succeeded) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            item.downloading = false;
                            notifyDataSetChanged();
                            if (succeeded && downloadCompleteListener != null) {
                                // The position captured at the call is still valid because the
                                // list never changes after construction.
                                downloadCompleteListener.onDownloadComplete(TemplateAdapter.this, position, item);
                            } else if (!succeeded && downloadFailedListener != null) {
                                downloadFailedListener.onDownloadFailed(TemplateAdapter.this, position, item);
                            }
                        }
                    });
                }
            });
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TemplateItem item = items.get(position);
            CutoutTemplateFactory.CutoutItem template = item.template;
            // A recycled view is reused only if it is a LinearLayout, since it must have newCell's
            // two children.
            LinearLayout cell = convertView instanceof LinearLayout ? (LinearLayout) convertView : newCell();
            ImageView thumbnail = (ImageView) cell.getChildAt(0);
            TextView label = (TextView) cell.getChildAt(1);
            // The thumbnail is decoded on every bind; if decoding fails, the image is cleared with
            // null.
            thumbnail.setImageBitmap(loadThumbnail(template.getThumbnailPath()));
            // Shows "…" while downloading, the bare name once the config can be read, and "↓ name"
            // otherwise.
            label.setText(item.downloading ? "…" : template.isDownloaded() ? template.getName() : "↓ " + template.getName());
            cell.setBackgroundColor(template.getId() == selectedId ? Color.rgb(0x3F, 0x51, 0xB5) : Color.DKGRAY);
            return cell;
        }

        private LinearLayout newCell() {
            // 72dp in pixels: at density 2 that is 144px, and the thumbnail is 136px square, which
            // leaves room for the 4px padding on each side.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, activity.getResources().getDisplayMetrics());
            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(4, 4, 4, 4);
            cell.setLayoutParams(new ViewGroup.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageView thumbnail = new ImageView(activity);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(thumbnail, new LinearLayout.LayoutParams(size - 8, size - 8));
            TextView label = new TextView(activity);
            label.setTextColor(Color.WHITE);
            label.setSingleLine();
            cell.addView(label);
            return cell;
        }

        private Bitmap loadThumbnail(String path) {
            String assetPrefix = "assets://";
            if (path.startsWith(assetPrefix)) {
                try (InputStream in = activity.getAssets().open(path.substring(assetPrefix.length()))) {
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    // A missing or unreadable asset gives no bitmap instead of an exception.
                    return null;
                }
            }
            return BitmapFactory.decodeFile(path);
        }
    }

    /**
     * The fun and artistic tabs differ only in the category passed to the base constructor.
     */
    public static class FunAdapter extends TemplateAdapter<TemplateItem> {
        public FunAdapter(Activity activity) {
            super(activity, CategoryType.CUTOUTFUN);
        }
    }

    public static class ArtisticAdapter extends TemplateAdapter<TemplateItem> {
        public ArtisticAdapter(Activity activity) {
            super(activity, CategoryType.CUTOUTARTISTIC);
        }
    }
}
