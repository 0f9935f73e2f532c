/*
 * Base for paged notification adapters: it passes the paging arguments to PfPagingArrayAdapter,
 * typed to NotificationList items and PfNotificationListAdapter.ItemViewHolder, and keeps the
 * activity and the notification listener in protected fields for subclasses.
 */
package com.torletro.beautycircle.controller.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ViewGroup;

import com.torletro.beautycircle.model.NotificationList;

@SuppressLint("ViewConstructor")
public abstract class NotificationBaseAdapter
        extends PfPagingArrayAdapter<NotificationList, PfNotificationListAdapter.ItemViewHolder> {
    protected Activity activity;
    protected PfNotificationListAdapter.NotificationListener listener;

    /**
     * The constructor is package-private, so subclasses must be declared in this package.
     */
    NotificationBaseAdapter(Activity activity, ViewGroup parent, int visibleThreshold, int columnCount,
                                   String cacheKey, PfNotificationListAdapter.NotificationListener listener,
                                   boolean isLoggedIn)
    {
        super(activity, parent, visibleThreshold, columnCount, cacheKey, listener, isLoggedIn);
        this.activity = activity;
        this.listener = listener;
    }
}
