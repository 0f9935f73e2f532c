/*
 * Shows a paged list of brand events. onCreateView sets up the list views and an EventAdapter. The
 * adapter fetches pages from the network for the account's locale, shows each event's picture and
 * joined count, and opens the event's link as a deep link on a tap. sourceType is a static field
 * that each tap passes along, so it must be set before the list is used, and one value covers
 * every instance of this fragment.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.PfPagingArrayAdapter;
import com.torletro.beautycircle.controller.adapter.PostActionListener;
import com.torletro.beautycircle.controller.adapter.SimpleViewHolder;
import com.torletro.beautycircle.model.Event;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkEvent;
import com.torletro.beautycircle.utility.AccountManager;

/** The free-sample events: each event's picture and how many joined; a tap opens the event. */
public class EventListFragment extends PagingListFragment {
    /** The source that the events opened from here report. */
    public static String sourceType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bc_fragment_explore, container, false);
        setupViews(inflater, rootView, null, R.layout.bc_view_footer);
        setEmptyView(rootView, R.string.bc_event_empty, true);
        adapter = new EventAdapter(getActivity(), listView, new PagingCallback());
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
        // Runs only after the adapter and its footer layout are set up.
        adapter.reset();
        return rootView;
    }

    /**
     * Pages Event.BrandEvent items into EventHolder rows through loadPage, onBindItem and
     * onItemClick.
     */
    static class EventAdapter extends PfPagingArrayAdapter<Event.BrandEvent, EventAdapter.EventHolder> {
        /**
         * Looks up the picture and joined-count views once per holder, so each bind can use the
         * stored fields.
         */
        static class EventHolder extends SimpleViewHolder {
            final ImageView image;
            final TextView joined;

            EventHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.bc_event_image);
                joined = (TextView) itemView.findViewById(R.id.bc_event_joined);
            }
        }

        EventAdapter(Activity activity, ViewGroup list, PostActionListener listener) {
            super(activity, list, R.layout.bc_view_item_event, 20, EventAdapter.class.getName(), listener, true);
        }

        @Override
        protected NetworkCommon.ListResponse<Event.BrandEvent> loadPage(int offset, int pageSize, boolean reset) {
            // get() waits for the request's result. Any exception, whether the request failed or
            // the wait was interrupted, becomes a null page instead of being thrown.
            try {
                return NetworkEvent.listBrandEvents(AccountManager.getLocale(), offset, pageSize).get();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onBindItem(Event.BrandEvent event, int position, EventHolder holder) {
            // With no imageUrl no load starts, and the image view is not touched.
            if (event.imageUrl != null) {
                Glide.with(context).load(event.imageUrl).into(holder.image);
            }
            // A null joinNum counts as 0. The same number picks the plural form and fills in the
            // text, so joinNum 1 picks the "one" form and shows 1.
            holder.joined.setText(context.getResources().getQuantityString(R.plurals.bc_event_joined,
                    event.joinNum != null ? event.joinNum : 0, event.joinNum != null ? event.joinNum : 0));
        }

        @Override
        protected void onItemClick(Event.BrandEvent event) {
            // A null link makes the tap do nothing. Otherwise the link is parsed and opened with
            // "BeautyCircle" and the static sourceType, which is null if it was never set.
            if (event.eventLink != null) {
                Intents.openDeepLink(context, Uri.parse(event.eventLink), "BeautyCircle", sourceType);
            }
        }
    }
}
