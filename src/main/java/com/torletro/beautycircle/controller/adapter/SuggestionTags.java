/*
 * Groups RecyclerView adapters for lists of text tags. TagAdapterBase holds the tag list, inflates
 * one fixed layout for every row and exposes a selected position. SuggestionTagAdapter builds its
 * tags from strings or string resource ids and marks the selected row as activated.
 * SmartTagAdapter builds its tags from strings and has no selection look. Both bind the tag text
 * and store the row position as the item view's tag, so a click handler can tell which row was
 * tapped.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.pf.common.PfCommon;

import java.util.ArrayList;
import java.util.List;

public class SuggestionTags {
    public abstract static class TagAdapterBase<T extends TagItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        protected static class TagViewHolder extends RecyclerView.ViewHolder {
            public TagViewHolder (View view) {
                super(view);
            }
        }

        /**
         * Rows map one to one to this list, and getItem and getItemCount read it directly.
         */
        List<T> tags;
        private Activity activity;
        private final int layoutResId;
        /**
         * -1 means no row is selected. While it stays -1, no position equals it in
         * SuggestionTagAdapter, so no row is activated.
         */
        private int selectedPosition = -1;

        protected TagAdapterBase(Activity activity, int layoutResId, List<T> tags){
            this.activity = activity;
            this.layoutResId = layoutResId;
            this.tags = tags;
        }

        public T getItem (int position) {
            return tags.get(position);
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // All rows use the same layout, so viewType is not consulted.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            return new TagViewHolder(itemView);
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }
    }

    public static class TagItem {
        public final String text;

        /**
         * Package-private, so only code in this package creates tags directly.
         */
        TagItem(String text) {
            this.text = text;
        }
    }

    public static class SuggestionTagAdapter extends TagAdapterBase<TagItem> {
        /**
         * Wraps each string in order, so position i shows texts[i]. A null list throws in the
         * for-each loop.
         */
        private static List<TagItem> createTagsFromStrings(List<String> texts) {
            List<TagItem> tags = new ArrayList<>();
            for (String text : texts) {
                TagItem tagItem = new TagItem(text);
                tags.add(tagItem);
            }
            return tags;
        }

        private static List<TagItem> createTagsFromResources(int[] ids) {
            List<TagItem> tags = new ArrayList<>();
            // This static helper runs inside the super call, so each id is resolved through
            // PfCommon's context instead of the activity.
            for (Integer id : ids) {
                TagItem tagItem = new TagItem(PfCommon.getContext().getString(id));
                tags.add(tagItem);
            }
            return tags;
        }

        public SuggestionTagAdapter(Activity activity, List<String> tags) {
            super(activity, R.layout.bc_view_item_suggestion_tag, createTagsFromStrings(tags));
        }

        public SuggestionTagAdapter(Activity activity, int[] tagResourceIds) {
            super(activity, R.layout.bc_view_item_suggestion_tag, createTagsFromResources(tagResourceIds));
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            View itemView = holder.itemView;
            // Set on every bind, so a reused row loses any stale activated state.
            itemView.setActivated(position == getSelectedPosition());
            TextView itemText = (TextView)itemView.findViewById(R.id.name);
            itemText.setText(getItem(position).text);
            // The position tag is refreshed on every bind because holders move between positions.
            itemView.setTag(position);
        }
    }

    public static class SmartTagAdapter extends TagAdapterBase<TagItem> {
        /**
         * Builds one tag per string, in order, like createTagsFromStrings.
         */
        private static List<TagItem> createTags(List<String> texts) {
            List<TagItem> tags = new ArrayList<>();
            for (String text : texts) {
                TagItem tagItem = new TagItem(text);
                tags.add(tagItem);
            }
            return tags;
        }

        public SmartTagAdapter(Activity activity, List<String> tags) {
            super(activity, R.layout.bc_view_item_smart_tag, createTags(tags));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            View itemView = holder.itemView;
            TextView itemText = (TextView) itemView.findViewById(R.id.bc_smart_tag);
            itemText.setText(getItem(position).text);
            itemView.setTag(position);
        }
    }
}
