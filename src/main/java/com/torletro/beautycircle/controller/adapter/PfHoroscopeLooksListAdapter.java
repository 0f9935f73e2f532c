/*
 * Lists look posts of the fixed look type, in the locale given at construction, for the signed-in
 * account: each page request blocks on Post.listLookPosts for the offset and count asked, and any
 * failure is logged and answered with null.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.pf.common.utility.Log;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;

/**
 * The looks of the horoscope tab: look posts of the "Horoscope" look type, in the tab's locale.
 */
public class PfHoroscopeLooksListAdapter extends PfBasePostListAdapter {
    /**
     * Sent as the look type of every request this adapter makes.
     */
    public static final String LOOK_TYPE = "Horoscope";
    /**
     * Fixed for the adapter's life, so another locale needs another adapter.
     */
    private final String locale;

    public PfHoroscopeLooksListAdapter(Activity activity, ViewGroup listView, int layoutId, PostActionListener listener, String locale) {
        super(activity, listView, layoutId, PfHoroscopeLooksListAdapter.class.getName(), listener, true);
        this.locale = locale;
    }

    @Override
    protected NetworkCommon.ListResponse<Post> fetchPosts(int start, int count, boolean refresh) {
        try {
            return Post.listLookPosts(LOOK_TYPE, locale, AccountManager.getAccountToken(), AccountManager.getAccountId(), start, count).get();
        } catch (Exception e) {
            Log.e(e);
            // The caller gets null instead of an exception.
            return null;
        }
    }
}
