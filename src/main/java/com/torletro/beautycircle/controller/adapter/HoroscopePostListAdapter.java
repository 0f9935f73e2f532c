/*
 * Shows the monthly horoscope posts of one selected zodiac sign as a single-column list, with one
 * row per month going back from the current month. fetchPosts checks the sign index given through
 * setSignIndex, blocks on the horoscope request, and takes the post at that index from each
 * month's list. bindPost then labels each row with the month that matches its position. openPost
 * goes straight to post detail, and cacheHoroscopes deletes the cached entry for the last
 * horoscope request recorded by ApiClient.
 */
package com.torletro.beautycircle.controller.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.HoroscopeUtils;
import com.pf.common.database.CacheDatabase;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PromisedTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

@SuppressLint("ViewConstructor")
public class HoroscopePostListAdapter extends PfBasePostListAdapter {
    private int signIndex;
    private final int rangeMonths = 3;

    public HoroscopePostListAdapter(Activity activity, ViewGroup parent, int visibleThreshold, PostActionListener listener, String sourceType) {
        super(activity, parent, visibleThreshold, HoroscopePostListAdapter.class.getName(), listener, true);
        columnCount = 3;
    }

    public void setSignIndex(int index) {
        signIndex = index;
    }

    @Override
    protected void openPost(Post post) {
        // A post without an id, such as the empty placeholder added for a short month, is not
        // opened.
        if (post.postId != null) {
            Intents.openPostDetail(activity, post.postId, true, 0, null, null, "Horoscope_Fortune");
        }
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(context);
    }

    @Override
    protected void bindPost(Post post, int position, PostListViewHolder holder) {
        super.bindPost(post, position, holder);
        // Every row hides the usual top panel and title and shows the horoscope header instead.
        holder.root.findViewById(R.id.post_top_panel).setVisibility(View.GONE);
        holder.root.findViewById(R.id.post_title).setVisibility(View.GONE);
        View header = holder.root.findViewById(R.id.post_horoscope_header);
        header.setVisibility(View.VISIBLE);

        // Only the first row shows the header title; the else branch is needed because recycled
        // holders may still have it visible.
        if (position == 0) {
            holder.root.findViewById(R.id.post_horoscope_header_title).setVisibility(View.VISIBLE);
        } else {
            holder.root.findViewById(R.id.post_horoscope_header_title).setVisibility(View.GONE);
        }

        // Each row is one month further back from the current month.
        String formattedDate;
        Calendar curDate = Calendar.getInstance();
        int year = curDate.get(Calendar.YEAR);
        // A row whose month falls in the current year shows only the month, such as "JAN";
        // position 2 in February lands in December of the previous year, so the two-digit year is
        // added after the month.
        curDate.add(Calendar.MONTH, -position);
        if (curDate.get(Calendar.YEAR) == year) {
            formattedDate = new SimpleDateFormat("MMM", Locale.US).format(curDate.getTime()).toUpperCase(Locale.US);
        } else {
            formattedDate = new SimpleDateFormat("MMM yy", Locale.US).format(curDate.getTime()).toUpperCase(Locale.US);
        }

        TextView indexText = (TextView) header.findViewById(R.id.post_horoscope_header_index);
        indexText.setText(formattedDate);
    }

    @Override
    protected NetworkCommon.ListResponse<Post> fetchPosts(int visibleThreshold, int orderBy, boolean refresh) {
        Long acctId = AccountManager.getAccountId();

        NetworkCommon.ListResponse<Post> result = null;
        // An index outside SIGN_NAMES returns null before any request is made.
        if (signIndex < 0 || signIndex >= HoroscopeUtils.SIGN_NAMES.length)
            return result;

        // From here on the result is non-null; if the request fails or returns nothing, its list
        // is simply empty.
        result = new NetworkCommon.ListResponse<>();
        result.results = new ArrayList<>();

        final String type = "Monthly";
        final int sign = signIndex;

        NetworkPost.ListResponse horoscopeResponse = fetchHoroscope(visibleThreshold, orderBy, type, acctId);

        if (horoscopeResponse != null && !CollectionUtils.isEmpty(horoscopeResponse.results)) {
            // One post per month, picked by sign index. A month with too few entries keeps its row
            // with an empty post, so every row keeps the month label given by its position.
            for (Object month : horoscopeResponse.results) {
                @SuppressWarnings("unchecked")
                ArrayList<Post> monthList = (ArrayList<Post>) month;
                // A null month list also gets a placeholder, and sign index 4 needs at least five
                // entries in a month to pick a real post.
                if (monthList != null && sign < monthList.size()) {
                    Post post = monthList.get(sign);
                    result.results.add(post);
                } else {
                    result.results.add(new Post());
                }
            }
        }

        return result;
    }

    private NetworkPost.ListResponse fetchHoroscope(int visibleThreshold, int orderBy, String type, Long acctId) {
        NetworkPost.ListResponse result = null;
        try {
            // The request sends the page arguments with orderBy as a string and the current time,
            // is chained to the step from createTask(activity), and get blocks until the chain
            // ends.
            PromisedTask<?, ?, ?> task = NetworkPost.listHoroscopes(visibleThreshold, String.valueOf(orderBy), type, System.currentTimeMillis(), acctId, false)
                    .then(createTask(activity));
            // The untyped result is cast to NetworkPost.ListResponse; a cancelled or failed task
            // leaves null.
            result = (NetworkPost.ListResponse) task.get();
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return result;
    }

    public void cacheHoroscopes() {
        // Each link of ApiClient.lastResponse is null-checked before the cached entry for its
        // horoscope list request is deleted from the store.
        if (ApiClient.lastResponse != null
                && ApiClient.lastResponse.post != null
                && ApiClient.lastResponse.post.listHoroscope != null) {
            CacheDatabase.getStore().deleteCache(ApiClient.lastResponse.post.listHoroscope);
        }
    }
}
