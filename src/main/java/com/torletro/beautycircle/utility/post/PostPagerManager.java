package com.torletro.beautycircle.utility.post;

import android.content.Intent;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.torletro.beautycircle.model.Post;

/**
 * Keeps the post pages of a pager by position, and the paging parameters read from the opening
 * intent.
 */
public class PostPagerManager {
    public static final String DEFAULT_KEY = "default";

    /** Values from the opening intent, used for tracking. */
    public static class Params {
        public String countryCode;
        public String sourceType;
        public String referrer;
        public String trackingSource;
    }

    public final PostPageHost pageHost;
    public final Object key;
    public final Params params = new Params();
    /** The same object as params, under the name the web shop screens use. */
    public final Params host = params;
    private final SparseArray<PostUtils.PostPageItem> items = new SparseArray<>();

    private PostPagerManager(PostPageHost pageHost, Object key) {
        this.pageHost = pageHost;
        this.key = key;
    }

    public static PostPagerManager create(PostPageHost host, Object key, Intent intent) {
        PostPagerManager manager = new PostPagerManager(host, key);
        if (intent != null) {
            manager.params.countryCode = intent.getStringExtra("CountryCode");
            manager.params.sourceType = intent.getStringExtra("SourceType");
            manager.params.referrer = intent.getStringExtra("Referrer");
            manager.params.trackingSource = intent.getStringExtra("TrackingSource");
        }
        return manager;
    }

    /** Paging works once the manager has a host to show pages in. */
    public boolean isEnabled() {
        return pageHost != null;
    }

    public PostUtils.PostPageItem getItem(int position) {
        return items.get(position);
    }

    public int getItemCount() {
        return items.size();
    }

    /** Makes the page of a post at a position, adds its view to the container and returns it. */
    public PostUtils.PostPageItem addItem(ViewGroup container, int position, Post post) {
        PostUtils.PostPageItem item = new PostUtils.PostPageItem(container.getContext(), this, post);
        items.put(position, item);
        container.addView(item.view);
        return item;
    }

    /** Like addItem, but reuses the page already at the position when there is one. */
    public PostUtils.PostPageItem bindItem(ViewGroup container, int position, Post post) {
        PostUtils.PostPageItem item = items.get(position);
        if (item == null) {
            return addItem(container, position, post);
        }
        item.bindPost(post);
        if (item.view.getParent() == null) {
            container.addView(item.view);
        }
        return item;
    }

    public void removeItem(PostUtils.PostPageItem item) {
        int index = items.indexOfValue(item);
        if (index >= 0) {
            items.removeAt(index);
        }
        item.onDetached();
    }

    /** Keeps the page for bindItem but detaches it. */
    public void recycleItem(PostUtils.PostPageItem item) {
        item.onDetached();
    }

    /** Binds every page to its post again; with reload, the posts are fetched anew first. */
    public void refresh(boolean reload) {
        for (int i = 0; i < items.size(); i++) {
            if (reload) {
                items.valueAt(i).reload();
            } else {
                items.valueAt(i).refresh();
            }
        }
    }
}
