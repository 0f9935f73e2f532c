/*
 * Shows a list of share targets, one row per ResolveInfo, with an icon and a label. AppList adapts
 * the ResolveInfo list to AppItem entries lazily through a cache. Each bind asks the app-wide
 * PackageManager for the icon and label of that entry. There is a single view type.
 */
package com.renvivel.ycf.funcam;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.widgetpool.recyclerview.ListRecyclerViewAdapter;
import com.renvivel.ycf.widgetpool.recyclerview.SelectableAdapter;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

final class ShareAppAdapter extends ListRecyclerViewAdapter<ShareAppAdapter.AppItem, ShareAppAdapter.ShareAppViewHolder> {
    ShareAppAdapter(Activity activity, List<ResolveInfo> apps) {
        super(activity, Arrays.asList(ViewType.values()));
        setItems(new AppList(apps));
    }

    @Override
    public void bindViewHolder(ShareAppViewHolder holder, int position) {
        // The base bind runs first, then the holder fills in the icon and label.
        super.bindViewHolder(holder, position);
        holder.bind(getItem(position));
    }

    private enum ViewType implements SelectableAdapter.ViewHolderCreator<ShareAppViewHolder> {
        APP {
            @Override
            public ShareAppViewHolder createView(LayoutInflater inflater, ViewGroup parent) {
                // Inflates from the parent's context rather than the inflater argument.
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_fun_cam_share_app, parent, false);

                return new ShareAppViewHolder(view);
            }
        }
    }

    static class AppItem implements ListRecyclerViewAdapter.Item {
        final ResolveInfo info;

        public AppItem(ResolveInfo info) {
            this.info = info;
        }
    }

    private static final class AppList extends AbstractList<AppItem> {

        private final List<ResolveInfo> apps;

        /**
         * Builds an AppItem the first time an index is asked for and returns that same instance
         * afterwards; the builder sets no size limit or expiry. Keys are positions, so the apps
         * list must not change order or size while this list is in use.
         */
        private final LoadingCache<Integer, AppItem> cache = CacheBuilder.newBuilder().build(new CacheLoader<Integer, AppItem>() {
            @Override
            public AppItem load(Integer i) {
                return loadApp(i);
            }

            public AppItem loadApp(Integer index) {
                return new AppItem(apps.get(index));
            }
        });

        AppList(List<ResolveInfo> apps) {
            this.apps = apps;
        }

        @Override
        public AppItem get(int i) {
            return getApp(i);
        }

        public AppItem getApp(int index) {
            // getUnchecked wraps a loader exception, such as an index out of range, in an
            // unchecked exception instead of a checked one.
            return cache.getUnchecked(index);
        }

        @Override
        public int size() {
            // Size comes from the backing list, not from the cache.
            return apps.size();
        }
    }
    static class ShareAppViewHolder extends SelectableAdapter.SelectableViewHolder {
        private final ImageView iconView;
        private final TextView labelView;

        public ShareAppViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) findView(R.id.shareItemIcon);
            labelView = (TextView) findView(R.id.shareItemLabel);
        }

        void bind(ShareAppAdapter.AppItem item) {
            // Icon and label are loaded again on every bind; nothing here caches them.
            final PackageManager manager = Globals.getInstance().getPackageManager();

            iconView.setImageDrawable(item.info.loadIcon(manager));
            labelView.setText(item.info.loadLabel(manager));
        }
    }

}
