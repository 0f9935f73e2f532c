/*
 * Base for post-list tabs. refreshPosts refreshes the list only when the current adapter is a
 * PfBasePostListAdapter or a subclass of it, and does nothing for a null or any other adapter.
 */
package com.torletro.beautycircle.controller.fragment;

import com.torletro.beautycircle.controller.adapter.PfBasePostListAdapter;
import com.torletro.beautycircle.controller.adapter.PfPagingArrayAdapter;

public abstract class PostListBaseFragment extends PromoteBaseFragment {
    public void refreshPosts() {
        PfPagingArrayAdapter adapter = getAdapter();
        if (adapter != null && PfBasePostListAdapter.class.isAssignableFrom(adapter.getClass()))
            ((PfBasePostListAdapter) adapter).refresh();
    }
}
