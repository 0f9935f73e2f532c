/*
 * Shows a paged list of advisors fetched from the server for the signed-in account, under a fixed
 * title header. loadData asks fetchAdvisors for a page of ten entries after the cursor held in
 * lastItemId, wraps each result in an AdvisorItem, appends it to items and hands the list to the
 * adapter. fetchAdvisors turns the PromisedTask result into a SettableFuture and stores the
 * next-page cursor in lastItemId, the state it shares with loadData. The loading flag is set in
 * fetchAdvisors and cleared in onComplete, so only one fetch runs at a time. Tapping an advisor
 * opens a calling-history deep link that carries that advisor's data as JSON.
 */
package com.torletro.beautycircle.controller.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser.BAInfo;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser.Result;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.renvivel.analytics.DeviceIdentity;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.PromisedTask.TaskError;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import w.PfImageView;

public class AdvisorsFragment extends FlexibleRecyclerFragment implements eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener {
    /**
     * The backAction string is stored under BACK_ACTIVITY, and onItemClick reads it back,
     * defaulting to an empty string, to send it as the BackActivity parameter.
     */
    public static AdvisorsFragment newInstance(String backAction){
        AdvisorsFragment fragment = new AdvisorsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("BACK_ACTIVITY", backAction);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initData() {
        // The header is added only when the adapter already exists, and it stays above every
        // advisor row.
        if (adapter != null) {
            adapter.addScrollableHeader(new TitleItem());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {
        public TitleViewHolder(View view) {
            super(view);
        }
    }

    private class TitleItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<RecyclerView.ViewHolder> {

        @Override
        public boolean equals(Object inObject) {
            // Identity equality, so a TitleItem never matches any other item, including another
            // TitleItem.
            return this == inObject;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.bc_view_advisor_title;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter _flexibleAdapter) {
            return new TitleViewHolder(view);
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter _flexibleAdapter, RecyclerView.ViewHolder _holder, int position, List _payloads) {
            // Override it to make nothing
        }
    }

    @Override
    protected void loadData(boolean clean, boolean autoRefresh) {
        UserInfo info = AccountManager.getAccountInfo();
        // With no account there is no user id to query, so loading is cleared and no request is
        // made.
        if (info == null) {
            Log.warn("AdvisorsFragment", "getAccountInfo is null", new IllegalArgumentException());
            setLoading(false);
            return;
        }
        // setLoading(true) is set inside fetchAdvisors, so a call made while a fetch is pending
        // starts no second request. The pending fetch clears the flag when it completes.
        if (isLoading()) {
            return;
        }

        // A clean load resets the cursor to -1 and replaces the list, so the first page is fetched
        // again and earlier rows are dropped on the next updateDataSet.
        if (clean) {
            lastItemId = -1;
            items = new ArrayList<>();
        }
        // Trace: with lastItemId at -1 the cursor is null and the first page is requested; if that
        // response's next is 42, lastItemId becomes 42 and the next call passes 42. autoRefresh is
        // passed on as ignoreCache.
        ListenableFuture future = fetchAdvisors(info.id, (lastItemId == -1)?(null):(lastItemId), autoRefresh);
        FutureCallbacks.addCallback(future, new AbstractFutureCallback<List<BAInfo>>() {
            @Override
            public void onSuccess(List<BAInfo> value) {
                // Rows are appended to the existing items, so pages build up until a clean load
                // replaces the list.
                for (BAInfo baInfo : value) {
                    items.add(new AdvisorItem(baInfo));
                }
                if (adapter != null) {
                    adapter.updateDataSet(items, false);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                // The error dialog is shown only when the host activity is a BaseActivity;
                // otherwise the failure is only handed to the parent callback.
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity)getActivity()).showNetworkErrorDialog(false);
                }
            }

            @Override
            public void onComplete() {
                // Clearing the loading flag here lets the next loadData get past its isLoading
                // guard, and it also stops the pull-to-refresh spinner.
                if (adapter != null) {
                    adapter.onLoadMoreComplete(null);
                }
                setLoading(false);
                if (refreshLayout != null)
                    refreshLayout.setRefreshing(false);
            }
        });
    }

    private ListenableFuture<List<BAInfo>> fetchAdvisors(long userId, Long lastItemId, boolean ignoreCache) {
        // The flag is set before the request starts, so a loadData call made while this request is
        // pending returns early.
        setLoading(true);
        final SettableFuture<List<BAInfo>> future = SettableFuture.create();
        DoNetworkUser.listCalledUsers(userId, 10, lastItemId, ignoreCache)
        .then(new PromisedTask.PromisedTaskCallback<Result<List<BAInfo>>>(){
            @Override
            protected void onDone(Result<List<BAInfo>> r) {
                // The cursor is stored before the future completes, so it is in place when
                // loadData's callbacks run; -2 records that the server returned no next cursor.
                AdvisorsFragment.this.lastItemId = (r.getNext() == null) ? -2L : r.getNext().longValue();
                future.set(r.getResult());
            }

            @Override
            protected void onError(TaskError error) {
                super.onError(error);
                // The task error is wrapped in an IOException so that the future fails and the
                // failure reaches loadData's failure callback.
                future.setException(new IOException(error));
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                future.setException(new CancellationException());
            }
        });
        return future;
    }

    @Override
    public boolean onItemClick(View view, int position) {
        // Header rows are not AdvisorItems, so tapping them does nothing.
        if(adapter != null && adapter.getItem(position) instanceof AdvisorItem) {
            AdvisorItem advisorItem = (AdvisorItem) adapter.getItem(position);
            if(advisorItem != null && advisorItem.getBaInfo() != null) {
                NetRequest callingHistoryRequest = new NetRequest("ymk://action_consult/calling_history?");
                try {
                    final Bundle args = getArguments();
                    if (getActivity() != null && args != null) {
                        callingHistoryRequest.addParam("BackActivity", args.getString("BACK_ACTIVITY", ""));
                    }
                    // The advisor is serialized with Gson and URL-encoded so that its JSON can
                    // travel as a single query value. UTF-8 is a charset Java must support, so the
                    // catch below is not expected to run.
                    callingHistoryRequest.addParam("BAInfo", URLEncoder.encode(new Gson().toJson(advisorItem.getBaInfo()), "UTF-8"));
                    callingHistoryRequest.addParam("SourceType", DeviceIdentity.getSourceType());
                    // SourceId is sent only when it is non-empty, while SourceType is always sent.
                    if (!TextUtils.isEmpty(DeviceIdentity.getSourceId())) {
                        callingHistoryRequest.addParam("SourceId", DeviceIdentity.getSourceId());
                    }
                    Intents.openUri(getActivity(), Uri.parse(callingHistoryRequest.getUrl()));
                } catch (UnsupportedEncodingException e) {
                    Log.verbose("AdvisorsFragment", "", e);
                }
            }
        }
        return false;
    }

    private class AdvisorItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<AdvisorViewHolder> {
        private final BAInfo baInfo;
        AdvisorItem(BAInfo baInfo) {
            this.baInfo = baInfo;
        }

        @Override
        public boolean equals(Object inObject) {
            // Items match only on the same advisor user id. An item with null info or user id -1
            // never equals anything, not even itself.
            return (inObject instanceof AdvisorItem) &&
                    (getBaInfo() != null && ((AdvisorItem)inObject).getBaInfo() != null) &&
                    (getBaInfo().getBaAccount().getUserId() != -1) &&
                    (getBaInfo().getBaAccount().getUserId() == ((AdvisorItem)inObject).getBaInfo().getBaAccount().getUserId());

        }

        @Override
        public int getLayoutRes() {
            return R.layout.bc_view_item_advisor;
        }

        @Override
        public AdvisorViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter _flexibleAdapter) {
            return new AdvisorViewHolder(view, _flexibleAdapter);
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter _flexibleAdapter, AdvisorViewHolder holder, int position, List _payloads) {
            // Binding is skipped while the fragment is not visible. isVisible and getResources
            // here are the enclosing fragment's methods.
            if (!isVisible() ) return;

            // When the avatar URL is missing, the default mugshot is set, so a recycled holder
            // never keeps another advisor's picture.
            if (getBaInfo() != null && !TextUtils.isEmpty(getBaInfo().getBaAccount().getAvatar())) {
                holder.avatar.setImageURI(Uri.parse(getBaInfo().getBaAccount().getAvatar()));
            } else {
                holder.avatar.setImageDrawable(getResources().getDrawable(R.drawable.bc_avatar_mugshot));
            }

            // Missing names are set to empty text rather than left alone, because a recycled
            // holder would otherwise still show the previous advisor's name.
            if (getBaInfo() != null && !TextUtils.isEmpty(getBaInfo().getBaAccount().getName())) {
                holder.nameText.setText(getBaInfo().getBaAccount().getName());
            } else {
                holder.nameText.setText("");
            }

            if (getBaInfo() != null && !TextUtils.isEmpty(getBaInfo().getBrandAccount().getName())) {
                holder.brandText.setText(getBaInfo().getBrandAccount().getName());
            } else {
                holder.brandText.setText("");
            }

            // An active advisor shows the online label and colour. A null BAInfo is treated as
            // offline.
            holder.onlineStatusText.setText(getBaInfo() != null && getBaInfo().isActive() ? R.string.bc_online: R.string.bc_offline);
            holder.onlineStatusText.setTextColor(getResources().getColor(
                    getBaInfo() != null && getBaInfo().isActive() ? R.color.bc_online : R.color.bc_offline));

            // The status dot is tinted with SRC_ATOP in the same colour as the label. If the
            // drawable cannot be loaded, null is passed and no dot is shown.
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.bc_dot_online_status, null);
            if (drawable != null) {
                int colorId = getBaInfo() != null && getBaInfo().isActive() ? R.color.bc_online : R.color.bc_offline;
                drawable.setColorFilter(getResources().getColor(colorId), PorterDuff.Mode.SRC_ATOP);
            }
            holder.onlineStatusText.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
        }

        BAInfo getBaInfo() {
            return baInfo;
        }
    }

    private class AdvisorViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        /**
         * The views come from the bc_view_item_advisor layout that AdvisorItem.getLayoutRes
         * supplies for this holder.
         */
        final PfImageView       avatar;
        final TextView          nameText;
        final TextView          brandText;
        final TextView          onlineStatusText;

        AdvisorViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter _flexibleAdapter) {
            super(view, _flexibleAdapter);

            avatar              = (PfImageView) view.findViewById(R.id.ba_avatar);
            nameText            = (TextView) view.findViewById(R.id.ba_name_text);
            brandText           = (TextView) view.findViewById(R.id.ba_brand_text);
            onlineStatusText    = (TextView) view.findViewById(R.id.ba_online_status);
        }
    }

    /**
     * Each constant carries a fixed string key, which getName returns.
     */
    public enum Page {
        MENU_MESSAGE("menu_message"),
        ONE_ON_ONE_TAB("1to1_tab");


        private final String name;

        Page(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
