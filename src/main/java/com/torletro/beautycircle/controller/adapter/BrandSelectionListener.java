package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.CircleRequestApi;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The posts of the users chosen in a user list (brands or editors): each user's page of posts,
 * one after another, each user's next page from the posts of theirs that come before the offset asked
 * (the list's or the post page's). The events of the brand and editor pages report how many posts it shows.
 */
public class BrandSelectionListener extends PfBasePostListAdapter {
    protected Long[] userIds;
    protected NetworkUser.UserListType listType;
    /** Each offset a page ended at: how many posts of each user come before it. */
    private final Map<Integer, Map<Long, Integer>> listedAt = new ConcurrentHashMap<>();

    public BrandSelectionListener(Activity activity, ViewGroup listView, int layoutId, Long[] userIds, PostActionListener listener) {
        super(activity, listView, layoutId, null, listener, true);
        setUserIds(userIds);
        setPaused(userIds == null);
    }

    public void setUserIds(Long[] userIds) {
        this.userIds = userIds;
        setCacheKey(BrandSelectionListener.class.getName() + "_" + (userIds != null && userIds.length > 0 ? userIds[0] : null)
                + "_" + AccountManager.getCurrentUserId());
    }

    public void setListType(NetworkUser.UserListType listType) {
        this.listType = listType;
    }

    /** How many posts the list shows. */
    public long getTrackingInfo() {
        return getCount();
    }

    public long getSource() { return getTrackingInfo(); }

    @Override
    protected NetworkCommon.ListResponse<Post> fetchPosts(int offset, int limit, boolean isInitPage) {
        NetworkCommon.ListResponse<Post> all = new NetworkCommon.ListResponse<>();
        all.results = new ArrayList<>();
        all.totalSize = 0;
        if (userIds == null) {
            return all;
        }
        if (isInitPage) {
            listedAt.clear();
        }
        Map<Long, Integer> listedBefore = listedAt.get(offset);
        Map<Long, Integer> listedNow = listedBefore != null ? new HashMap<>(listedBefore) : new HashMap<Long, Integer>();
        Long me = AccountManager.getCurrentUserId();
        for (Long userId : userIds) {
            try {
                int listed = listedNow.containsKey(userId) ? listedNow.get(userId) : 0;
                NetworkCommon.ListResponse<Post> page = CircleRequestApi.fetchUserPosts(userId, me != null ? me : -1L, listed, limit).get();
                if (page != null && page.results != null) {
                    listedNow.put(userId, listed + page.results.size());
                    all.results.addAll(page.results);
                    all.totalSize += page.totalSize != null ? page.totalSize : page.results.size();
                }
            } catch (Exception e) {
                return null;
            }
        }
        listedAt.put(offset + all.results.size(), listedNow);
        return all;
    }
}
