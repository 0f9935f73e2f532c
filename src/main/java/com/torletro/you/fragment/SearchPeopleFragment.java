/*
 * Builds a vertical stack of two list sections, one of approved chat rooms and one of contacts
 * filled by searches. Each section is backed by its own adapter, which keeps its own selection
 * map. Taps go through toggle, which counts the picks across every adapter to enforce the limit
 * and then notifies the select listener. Search, edit mode and removal are passed to every adapter
 * in the order they were added. The adapters list is filled in onCreateView, so calls made before
 * the view exists act on no adapters.
 */
package com.torletro.you.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torletro.you.MessageManager;
import com.torletro.you.R;
import com.torletro.you.adapter.searchpeople.SearchPeopleData;
import com.torletro.you.adapter.searchpeople.SubSearchPeopleAdapter;
import com.torletro.you.friends.FriendManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the user's chats and, for a typed query, the people the server finds; rows are picked by
 * tapping them (up to "selectionNumLimit"). Arguments: "ExcludeList", "selectionNumLimit".
 */
public class SearchPeopleFragment extends Fragment {

    public interface OnPeopleSelectListener {
        void onPeopleSelected(SearchPeopleData item, boolean isSelect);
    }

    /**
     * Filled together in addSection, one entry per section, rooms first and contacts second.
     */
    private final List<SubSearchPeopleAdapter> adapters = new ArrayList<>();
    private final List<ListView> lists = new ArrayList<>();
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private OnPeopleSelectListener peopleSelectListener;
    /**
     * The default means no limit; each onCreateView replaces it with the argument.
     */
    private int selectionLimit = Integer.MAX_VALUE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Rows listed here are kept out of both sections: they are removed from the room list
        // below and also handed to each adapter.
        List<SearchPeopleData> exclude = args.getParcelableArrayList("ExcludeList");
        if (exclude == null) exclude = new ArrayList<>();
        selectionLimit = args.getInt("selectionNumLimit", Integer.MAX_VALUE);

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        FriendManager fm = new FriendManager(getContext());
        // Only rooms with status "APPROVED" are listed. removeAll drops excluded rows by
        // SearchPeopleData equality.
        List<SearchPeopleData> groups = SearchPeopleData.ofGroups(MessageManager.groups().byStatus("APPROVED"));
        groups.removeAll(exclude);
        addSection(root, new SubSearchPeopleAdapter(getContext(), R.layout.u_view_item_search_chat, fm,
                SubSearchPeopleAdapter.Type.GROUP, groups, exclude));
        // The contacts section starts empty; its rows come only from search.
        addSection(root, new SubSearchPeopleAdapter(getContext(), R.layout.u_view_item_search_chat, fm,
                SubSearchPeopleAdapter.Type.ALL_CONTACTS, new ArrayList<SearchPeopleData>(), exclude));
        return root;
    }

    private void addSection(LinearLayout root, final SubSearchPeopleAdapter adapter) {
        ListView list = new ListView(getContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(adapter, position);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns false when no listener is set, so the press is not consumed.
                return itemLongClickListener != null && itemLongClickListener.onItemLongClick(parent, view, position, id);
            }
        });
        adapters.add(adapter);
        lists.add(list);
        // Zero height with a weight of 1 makes the sections share the parent's height equally.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Picks or drops the row at the position; a header row or a pick over the limit does nothing.
     */
    public void toggle(SubSearchPeopleAdapter adapter, int position) {
        if (adapter.isHeaderPosition(position)) {
            return;
        }
        SearchPeopleData item = adapter.getItemAt(position);
        boolean select = !adapter.isSelected(item);
        // The count covers all sections. With a limit of 3, and 2 rooms plus 1 contact picked, a
        // fourth pick is refused, while dropping any of the three still works.
        if (select && getSelectedItems().size() >= selectionLimit) {
            return;
        }
        adapter.setSelected(item, select);
        adapter.notifyDataSetChanged();
        if (peopleSelectListener != null) {
            peopleSelectListener.onPeopleSelected(item, select);
        }
    }

    public List<SubSearchPeopleAdapter> getAdapters() {
        return adapters;
    }

    public void search(String query) {
        for (SubSearchPeopleAdapter adapter : adapters) {
            adapter.search(query);
        }
    }

    @SuppressWarnings("unchecked")
    public List<SearchPeopleData> getSelectedItems() {
        List<SearchPeopleData> result = new ArrayList<>();
        for (SubSearchPeopleAdapter adapter : adapters) {
            // Each selection map is read as SearchPeopleData keys with Boolean values. Entries
            // mapped to false are skipped, and a person picked in two sections is listed once, by
            // equality.
            for (Map.Entry<SearchPeopleData, Boolean> e : ((Map<SearchPeopleData, Boolean>) adapter.getSelection()).entrySet()) {
                if (e.getValue() && !result.contains(e.getKey())) result.add(e.getKey());
            }
        }
        return result;
    }

    public void removeSelected() {
        // Gathered before the loop so that every adapter drops the items picked in any section,
        // not only its own.
        List<SearchPeopleData> selected = getSelectedItems();
        for (SubSearchPeopleAdapter adapter : adapters) {
            for (SearchPeopleData item : selected) {
                adapter.removeItem(item);
            }
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    public void enterEditMode() {
        for (SubSearchPeopleAdapter adapter : adapters) {
            adapter.setSelectionMode(true);
            adapter.notifyDataSetChanged();
        }
    }

    public void exitEditMode() {
        for (SubSearchPeopleAdapter adapter : adapters) {
            adapter.setSelectionMode(false);
            adapter.notifyDataSetChanged();
        }
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    public void setOnPeopleSelectListener(OnPeopleSelectListener listener) {
        peopleSelectListener = listener;
    }
}
