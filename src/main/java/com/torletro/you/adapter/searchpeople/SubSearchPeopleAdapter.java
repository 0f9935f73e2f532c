/*
 * Adapts one section of a people search list: a single header row at position 0, followed by the
 * visible SearchPeopleData rows, with per-row selection kept in a map keyed by entry id. For
 * ALL_CONTACTS the rows start empty and arrive page by page from FriendManager through
 * ContactSearchFilter, and getView asks for the next page when the last row is drawn. Every other
 * type filters the given list in memory through LocalSearchFilter. Filters run performFiltering
 * off the main thread and publishResults on it, then notify the listener. Collapse, hidden,
 * selectable and selectionMode flags change the row count, the enabled state and checkbox
 * visibility.
 */
package com.torletro.you.adapter.searchpeople;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.you.AppSession;
import com.torletro.you.R;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SubSearchPeopleAdapter extends ArrayAdapter implements Filterable {
    private static final String TAG = SubSearchPeopleAdapter.class.getSimpleName();
    /**
     * Caches the child views of one recycled row; header rows fill only the header fields, item
     * rows only the item fields, and getView keeps the two apart by view type.
     */
    private class ViewHolder {
        // header
        TextView headerView;
        View collapseView;

        // item
        TextView nameView;
        ImageView avatarFirst;
        ImageView avatarSecond;
        ImageView avatarThird;
        TextView  countView;
        CheckBox checkBox;
        View divider;
        View grayout;
    }

    public enum Type {
        RECENT_CONTACTS, GROUP, CONTACTS, FOLLOWING, ALL_CONTACTS
    }

    /**
     * allItems is the full source for local filtering and is locked whenever it is read or
     * changed; visibleItems is what the list actually shows.
     */
    private List<SearchPeopleData> allItems;
    private List<SearchPeopleData> visibleItems;
    /**
     * Only true values are stored, because deselecting removes the key, so an empty map means
     * nothing is selected.
     */
    private HashMap<SearchPeopleData, Boolean> selection;
    private Type type;
    private LocalSearchFilter localFilter;
    private ContactSearchFilter contactFilter;
    private boolean collapsed  = false;
    private boolean hidden     = false;
    private boolean selectable = true;
    private boolean selectionMode = false;
    private FilterListener listener;

    @SuppressLint("UseSparseArrays") 
    public SubSearchPeopleAdapter(Context context, int resource, FriendManager fm, Type t, 
            List<SearchPeopleData> items, List<SearchPeopleData> exclude) {
        // The superclass gets no items; getCount, getItem and getView are overridden to read
        // visibleItems instead, and resource is not used for rows.
        super(context, resource);
        selection = new HashMap<SearchPeopleData, Boolean>();
        type = t;
        initLists(type, items);
        initFilters(fm, type, exclude);
    }

    public boolean isSelected(SearchPeopleData item) {
        Boolean result = selection.get(item);
        // A missing key counts as not selected.
        return result == null ? false : result.booleanValue();
    }

    private boolean hasSelection() {
        return !selection.isEmpty();
    }

    public void setSelected(SearchPeopleData item, boolean selected) {
        if (selected)
            selection.put(item, selected);
        else
            selection.remove(item);
    }

    public void clearSelection() {
        selection.clear();
    }
    
    /**
     * Copies the entries into this adapter's own map, so later changes to the argument are not
     * seen, then redraws so the checkboxes refresh.
     */
    public void replaceSelection(HashMap<SearchPeopleData, Boolean> selection) {
        this.selection.clear();
        this.selection.putAll(selection);
        notifyDataSetChanged();
    }

    /**
     * Returns the live map itself, so a caller's changes alter the selection directly.
     */
    public HashMap getSelection(){
        return selection;
    }
    
    public void setCollapsed(boolean collapsed) {
        if (supportsCollapse()) {
            this.collapsed = collapsed;
        }
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    private boolean supportsCollapse() {
        return true;
    }

    /**
     * For ALL_CONTACTS, items is ignored and both lists start empty until a search fills them.
     * Otherwise allItems is the caller's list object itself, so setItems and removeItem change it
     * too, and visibleItems starts with the same contents.
     */
    private void initLists(Type t, List<SearchPeopleData> items) {
        visibleItems = new ArrayList<SearchPeopleData>();
        if (Type.ALL_CONTACTS == t)
            allItems = new ArrayList<SearchPeopleData>();
        else {
            allItems = items;
            visibleItems.addAll(allItems);
        }
    }

    /**
     * Exactly one filter is created: contactFilter for ALL_CONTACTS, localFilter otherwise. search
     * and getFilter choose by which one is non-null.
     */
    private void initFilters(FriendManager fm, Type t, List<SearchPeopleData> exclude) {
        if (Type.ALL_CONTACTS == t)
            contactFilter = new ContactSearchFilter(fm, exclude);
        else
            localFilter = new LocalSearchFilter(exclude);
    }

    /**
     * Runs on the calling thread. After the contents are replaced, the last local query is
     * reapplied so visibleItems matches the new list; for ALL_CONTACTS the items are stored but
     * visibleItems is left as it was.
     */
    public void setItems(List<SearchPeopleData> items) {
        synchronized (allItems) {
            allItems.clear();
            allItems.addAll(items);
        }
        if (localFilter != null) applyLocalFilter();
    }

    private void applyLocalFilter() {
        if (localFilter != null) {
            // getQuery gives an empty string before any search, and every name contains the empty
            // string, so all non-excluded items show.
            List<SearchPeopleData> items = localFilter.filterFor(localFilter.getQuery());
            visibleItems.clear();
            visibleItems.addAll(items);
        }
    }

    @Override
    public int getCount() {
        int result = 0;
        // Hidden or empty sections show nothing, not even the header, and collapsed sections show
        // only the header. For example, 5 visible rows give 6 positions when expanded and 1 when
        // collapsed.
        if (visibleItems.isEmpty() || hidden) return result;

        result = collapsed ? headerCount() : visibleItems.size() + headerCount();
        return result;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public void remove(Object object) {
        // Routes ArrayAdapter removal to removeItem, which takes the entry out of both lists.
        removeItem((SearchPeopleData) object);
    }

    public void setSelectable(boolean flag) {
        selectable = flag;
    }

    @Override
    public boolean isEnabled(int position) {
        boolean result = true;

        // The header is always enabled, and item rows are restricted only in selection mode.
        // There, if the section is not selectable, every row is disabled. In a GROUP section with
        // any selection, only the selected rows stay enabled, so the other groups turn gray and
        // lose their checkbox.
        if (getItemViewType(position) != 0 && selectionMode) {
            if (selectable) {
                if (Type.GROUP == type && hasSelection()) {
                    result = isSelected(getItemAt(position));
                }
            } else result = false;
        }

        return result;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header and every later position is an item row; the two types let the
        // list recycle headers and rows separately.
        return position == 0 ? 0 : 1;
    }

    public Type getType() {
        return type;
    }

    private int headerCount() {
        return 1;
    }

    public boolean isHeaderPosition(int position) {
        return getItemViewType(position) == 0;
    }
    
    private String headerTitle() {
        // ALL_CONTACTS falls through to the u_others string.
        return Type.RECENT_CONTACTS == type ? getContext().getString(R.string.u_recent_contacts) :
            Type.GROUP == type ? getContext().getString(R.string.u_groups) :
                Type.CONTACTS == type ? getContext().getString(R.string.u_contacts) :
                    Type.FOLLOWING == type ? getContext().getString(R.string.u_following) : 
                        getContext().getString(R.string.u_others);
    }

    public SearchPeopleData getItemAt(int position) {
        // The header takes one position, so position 1 maps to visibleItems index 0; the header
        // position gives null.
        return getItemViewType(position)==1 ? visibleItems.get(position - headerCount()):null;
    }

    public void removeItem(SearchPeopleData item) {
        visibleItems.remove(item);
        synchronized (allItems) {
            allItems.remove(item);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        View view = convertView == null ? 
                createView(parent, viewType) : convertView;
        // Recycled views come from the same view type, so the tag holds the matching kind of
        // ViewHolder.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (viewType == 0) {
            bindHeader(holder, headerTitle());
        } else {
            SearchPeopleData item = getItemAt(position);
            bindItem(holder, item, position);
        }
        
        if (!collapsed) {
            // For ALL_CONTACTS, drawing the last position asks for the next page. For example,
            // with 20 rows plus the header, drawing position 20 calls loadMore. A collapsed
            // section never does.
            if (Type.ALL_CONTACTS == type && getCount()>0 && position >= getCount()-1) {
                loadMore();
            }
        }
        
        return view;
    }

    private View createView(ViewGroup parent, int viewType) {
        return viewType == 0 ? createHeaderView(parent) : createItemView(parent);
    }

    private View createHeaderView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = inflater.inflate(R.layout.u_view_item_search_people_header, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.headerView = (TextView) headerView.findViewById(R.id.text);
        holder.collapseView = headerView.findViewById(R.id.collapse);
        headerView.setTag(holder);
        return headerView;
    }

    private View createItemView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.u_view_item_search_chat, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.nameView = (TextView) view.findViewById(R.id.GroupCreateMemberName);
        holder.avatarFirst = (ImageView) view.findViewById(R.id.GroupCreateImageView0);
        holder.avatarSecond = (ImageView) view.findViewById(R.id.GroupCreateImageView1);
        holder.avatarThird = (ImageView) view.findViewById(R.id.GroupCreateImageView2);
        holder.countView=(TextView)view.findViewById(R.id.TextGroupMemberCount);
        holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        holder.divider = view.findViewById(R.id.divider);
        holder.grayout = view.findViewById(R.id.grayout);
        view.setTag(holder);
        return view;
    }

    private void bindHeader(ViewHolder holder, String title) {
        updateHeaderText(holder, title);
        updateCollapseView(holder);
    }

    private void updateHeaderText(ViewHolder holder, String title) {
        if(Type.GROUP == type || Type.FOLLOWING == type || Type.CONTACTS == type){
            // Group, following and contacts sections add the visible row count, so a title with 12
            // rows shown becomes title(12); recent contacts and ALL_CONTACTS keep the plain title.
            title += "(" + visibleItems.size()+")";
        }
        if(holder != null && holder.headerView != null)
            holder.headerView.setText(title);
    }

    private void updateCollapseView(ViewHolder holder) {
        if (supportsCollapse()) {
            holder.collapseView.setVisibility(View.VISIBLE);
            // A collapsed section still shows the collapse control, but disabled.
            if (isCollapsed())
                holder.collapseView.setEnabled(false);
            else
                holder.collapseView.setEnabled(true);
        } else {
            holder.collapseView.setVisibility(View.GONE);
        }
    }

    private void bindItem(ViewHolder holder, SearchPeopleData item, int position) {
        // An empty name shows the empty-room string; a null name leaves the text untouched.
        if(item.displayName != null) {
            if (item.displayName != null && !item.displayName.isEmpty())
                holder.nameView.setText(item.displayName);
            else
                holder.nameView.setText(R.string.u_group_empty_room);
        }
        bindAvatar(holder, item);
        bindCheckBox(holder, item, position);
        bindCount(holder,item);
        bindGrayout(holder, position);

        // Runs last because the width left for the name depends on the count text that bindCount
        // has just set.
        setNameMaxWidth(holder);
    }

    private void bindCount(ViewHolder holder, SearchPeopleData item) {
        if (item.type == SearchPeopleData.Type.GROUP) {
            // Only groups whose groupType is Circle show their member count, for example (8);
            // every other row clears the text so a recycled view shows none.
            if(item.data != null && ((Group)item.data).groupType.equals("Circle"))
                holder.countView.setText("("+((Group)item.data).memberCount+")");
            else
                holder.countView.setText("");
        } else {
            holder.countView.setText("");
        }
    }

    private void bindCheckBox(ViewHolder holder, SearchPeopleData item, int position) {
        // The checkbox and the grayout both follow isEnabled, so a disabled row hides its checkbox
        // and gets the gray overlay.
        if (isEnabled(position)) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setEnabled(true);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(isSelected(item));
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setEnabled(false);
        }
    }

    private void bindGrayout(ViewHolder holder, int position) {
        if (isEnabled(position)) {
            holder.grayout.setVisibility(View.GONE);
        } else {
            holder.grayout.setVisibility(View.VISIBLE);
        }
    }

    // The name gets the screen width left after the avatar, member count and checkbox areas
    private void setNameMaxWidth(ViewHolder holder) {
        // The context must be an Activity here, because the screen width comes from its window
        // manager.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int avatarMaxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.t8dp) + getContext().getResources().getDimensionPixelSize(R.dimen.t36dp);
        avatarMaxWidth +=  getContext().getResources().getDimensionPixelSize(R.dimen.t10dp);
        int countMaxWidth = 0;
        // The count area is the text width measured with the view's own paint plus padding on both
        // sides, so an empty count still reserves the padding.
        if( holder.countView !=null)
             countMaxWidth =  getContext().getResources().getDimensionPixelSize(R.dimen.t3dp) + (int) holder.countView.getPaint().measureText(holder.countView.getText().toString()) + getContext().getResources().getDimensionPixelSize(R.dimen.t8dp);
        int checkBoxMaxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.t8dp) + getContext().getResources().getDimensionPixelSize(R.dimen.t30dp);
        checkBoxMaxWidth += getContext().getResources().getDimensionPixelSize(R.dimen.t3dp);
        // Widths are in pixels. For example, with widthPixels 1080 and the three areas summing to
        // 300, the name may use up to 780.
        int maxWidth = metrics.widthPixels - avatarMaxWidth - countMaxWidth - checkBoxMaxWidth;
        holder.nameView.setMaxWidth(maxWidth);
    }

    private void bindAvatar(ViewHolder holder, SearchPeopleData item ){
        // The string "null" is treated like a missing avatar and shows the default picture.
        if (item.type == SearchPeopleData.Type.USER) {
            if (item.avatar == null || item.avatar.isEmpty() || item.avatar.equals("null"))
                holder.avatarFirst.setImageResource(R.drawable.u_pic_default);
            else
                holder.avatarFirst.setImageURI(Uri.parse(item.avatar));

            holder.avatarFirst.setVisibility(View.VISIBLE);
            holder.avatarSecond.setVisibility(View.GONE);
            holder.avatarThird.setVisibility(View.GONE);
        }
        else if (item.type == SearchPeopleData.Type.GROUP) {
            Group itemData = (Group) item.data;
            // Dual groups and groups with a single avatar show one image, as a user does; other
            // groups show their first two member avatars side by side in the second and third
            // image views.
            boolean normalGroup = !itemData.groupType.equals("Dual") && !itemData.hasSingleAvatar();
            if(!normalGroup){
                if (item.avatar == null || item.avatar.isEmpty() || item.avatar.equals("null"))
                    holder.avatarFirst.setImageResource(R.drawable.u_pic_default);
                else
                    holder.avatarFirst.setImageURI(Uri.parse(item.avatar));

                holder.avatarFirst.setVisibility(View.VISIBLE);
                holder.avatarSecond.setVisibility(View.GONE);
                holder.avatarThird.setVisibility(View.GONE);
            } else {
                if (itemData.memberAvatarUrl1 == null || itemData.memberAvatarUrl1.isEmpty() || itemData.memberAvatarUrl1.equals("null"))
                    holder.avatarSecond.setImageResource(R.drawable.u_pic_default);
                else
                    holder.avatarSecond.setImageURI(Uri.parse(itemData.memberAvatarUrl1));

                if (itemData.memberAvatarUrl2 == null || itemData.memberAvatarUrl2.isEmpty() || itemData.memberAvatarUrl2.equals("null"))
                    holder.avatarThird.setImageResource(R.drawable.u_pic_default);
                else
                    holder.avatarThird.setImageURI(Uri.parse(itemData.memberAvatarUrl2));

                holder.avatarFirst.setVisibility(View.GONE);
                holder.avatarSecond.setVisibility(View.VISIBLE);
                holder.avatarThird.setVisibility(View.VISIBLE);
            }
        } else {
            holder.avatarSecond.setImageResource(R.drawable.u_pic_default);
            holder.avatarFirst.setVisibility(View.VISIBLE);
            holder.avatarSecond.setVisibility(View.GONE);
            holder.avatarThird.setVisibility(View.GONE);
        }

    }
    private void loadMore() {
        // Reached only for ALL_CONTACTS, where getFilter returns the contact filter, so the cast
        // holds.
        ContactSearchFilter filter = (ContactSearchFilter) getFilter();
        filter.loadMore();
    }

    public interface FilterListener {
        public void onFilterStart();

        public void onFilterEnd();
    }

    public void setFilterListener(FilterListener listener) {
        this.listener = listener;
    }

    private void notifyFilterStart() {
        if (listener != null) listener.onFilterStart();
    }

    private void notifyFilterEnd() {
        if (listener != null) listener.onFilterEnd();
    }

    /**
     * Local sections filter asynchronously through Filter.filter; the contact section resets
     * paging first through startSearch.
     */
    public void search(CharSequence query) {
        if (localFilter != null) {
            localFilter.filter(query);
        } else {
            contactFilter.startSearch(query);
        }
    }

    @Override
    public Filter getFilter() {
        return localFilter != null ? localFilter : contactFilter;
    }

    public class ContactSearchFilter extends Filter {
        FriendManager source;
        CharSequence query;
        /**
         * Counts the rows fetched so far for the current query and gives the start of the next
         * page.
         */
        int offset = 0;
        boolean hasMore;
        /**
         * Tells publishResults to clear visibleItems before adding the first page of a new search,
         * rather than appending to the old rows.
         */
        boolean restart;
        List<SearchPeopleData> excluded;

        public ContactSearchFilter(FriendManager source, List<SearchPeopleData> exclude) {
            super();
            this.source = source;
            this.excluded = exclude;
        }

        private List<SearchPeopleData> fetchPage(String query, int offset) {
            int limit = 20;
            // Each page asks FriendManager for up to 20 friends starting at offset; the same
            // number decides hasMore in performFiltering.
            List<SearchPeopleData> result = SearchPeopleData.ofFriends(source.searchFriends(query, offset, limit));
            return result == null? Collections.EMPTY_LIST : result;
        }

        /**
         * Shares its lock with the paging update in performFiltering. A page finishing at this
         * moment either sees the old query and updates offset before this reset, or sees the new
         * query and is dropped.
         */
        public synchronized void startSearch(CharSequence query) {
            hasMore = true;
            offset = 0;
            restart = true;
            this.query = query;
            super.filter(query);
        }

        /**
         * Fetches the next page for the stored query without resetting offset or restart, so
         * publishResults appends. Nothing happens when the query is under 2 characters or the last
         * page came back short.
         */
        public void loadMore() {
            if (hasQuery() && hasMore) {
                super.filter(query);
                notifyFilterStart();
            }
        }

        private void removeExcluded(List<SearchPeopleData> input) {
            input.removeAll(excluded);
        }
        
        /**
         * A bare entry carrying only the self id matches the user's own row, because equals
         * compares id alone.
         */
        private void removeSelf(List<SearchPeopleData> input) {
            SearchPeopleData self = new SearchPeopleData();
            self.id = AppSession.getInstance().getSelfUserId();   
            input.remove(self);
        }
        
        private boolean hasQuery() {
            boolean result = false;
            if (query != null) {
                String filter = query.toString().toLowerCase(Locale.getDefault());
                // Queries shorter than 2 characters count as no query, so no page is fetched.
                result = !filter.isEmpty() && filter.length() >= 2;
            }
            return result;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            // Reads the stored query rather than constraint, so every fetch belongs to the latest
            // search; constraint is only compared with it.
            if (query != null) {
                String filter = query.toString().toLowerCase(Locale.getDefault());
                List<SearchPeopleData> items = null;

                // Without a usable query or more pages, values stay null and nothing is added,
                // though for a new search publishResults still clears the list, so typing one
                // character empties it.
                if (hasQuery() && hasMore) {
                    items = fetchPage(filter, offset);
                    synchronized (this) {
                        // A page of a query that a new search replaced while it loaded leaves the
                        // new search's paging alone.
                        if (!TextUtils.equals(constraint, query)) return result;
                        // Offset advances by the rows fetched before exclusions, for example from
                        // 40 to 60 after a full page, so rows removed below are not fetched again.
                        offset += items.size();
                        // a full page means more results may follow
                        hasMore = items.size() == 20;
                    }
                    // Exclusion happens after paging, so a page can show fewer than 20 rows while
                    // more remain.
                    removeExcluded(items);
                    removeSelf(items);
                }

                result.values = items;
                result.count = items == null ? 0 : items.size();
            }
            return result;
        }

        @Override
        @SuppressWarnings("unchecked") 
        protected void publishResults(CharSequence obj, FilterResults newValues) {
            List<SearchPeopleData> values = (List<SearchPeopleData>) newValues.values;
            // Rows of a query that a new search has replaced are dropped.
            if (!TextUtils.equals(obj, query)) return;

            if (restart) {
                restart = false;
                visibleItems.clear();
            }
            if (values != null) visibleItems.addAll(values);
            notifyDataSetChanged();
            notifyFilterEnd();
        }
    }

    /**
     * Filters allItems in memory by a lowercase substring of displayName, then removes excluded
     * entries, and keeps the last query so setItems can reapply it.
     */
    public class LocalSearchFilter extends Filter {

        private String query;
        private List<SearchPeopleData> excluded;

        public LocalSearchFilter(List<SearchPeopleData> exclude) {
            excluded = exclude;
        }

        private List<SearchPeopleData> matchItems(String query) {
            // Remembers the already lowercased query for getQuery.
            this.query = query;
            List<SearchPeopleData> result = new ArrayList<SearchPeopleData>();

            // A search reads allItems on the filter thread, while setItems and removeItem change
            // it on the main thread.
            synchronized (allItems) {
                for (SearchPeopleData item : allItems) {
                    // Case-insensitive because filterFor lowercased the query with the same
                    // default locale; for example, "an" matches both "Ann" and "Dan".
                    if (item.displayName.toLowerCase(Locale.getDefault()).contains(query)) result.add(item);
                }
            }
            return result;
        }

        private void removeExcluded(List<SearchPeopleData> input) {
            input.removeAll(excluded);
        }

        public String getQuery() {
            return query == null ? "" : query;
        }

        /**
         * Runs synchronously: applyLocalFilter calls it on the caller's thread and
         * performFiltering on the filter thread. A null query gives an empty list and leaves the
         * stored query unchanged.
         */
        public List<SearchPeopleData> filterFor(CharSequence query) {
            List<SearchPeopleData> result = new ArrayList<SearchPeopleData>();
            if (query != null) {
                String filter = query.toString().toLowerCase(Locale.getDefault());
                result.addAll(matchItems(filter));
                removeExcluded(result);
            }
            return result;
        }

        @Override
        protected FilterResults performFiltering(CharSequence query) {
            FilterResults result = new FilterResults();
            // A null query leaves values null, which publishResults turns into an empty list.
            if (query != null) {
                List<SearchPeopleData> items = filterFor(query);
                result.values = items;
                result.count = items.size();
            }
            return result;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence obj, FilterResults newValues) {
            List<SearchPeopleData> values = (List<SearchPeopleData>) newValues.values;
            // Replaces visibleItems entirely, unlike the contact filter, which can append pages.
            visibleItems.clear();
            if (values != null) visibleItems.addAll(values);
            notifyDataSetChanged();
            notifyFilterEnd();
        }
    }
}
