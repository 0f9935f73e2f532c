/*
 * Search results tab. It reads the keyword from the host activity's intent, shows the keyword as
 * the title, and fills the inherited paging list with a SearchResultAdapter whose automatic
 * loading is off.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.PostActionListener;
import com.torletro.beautycircle.controller.adapter.SearchResultAdapter;

public class SearchFragment extends PostListBaseFragment {

    private PostActionListener resultAdapter = new PagingCallback();
    private Activity activity;
    private RecyclerView resultList;
    private String searchKeyword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);

        resultList = (RecyclerView) view.findViewById(R.id.bc_list_view);

        // Captured before loadSearchResults, which uses it for the title and the adapter. With no
        // host activity, no adapter is built here.
        activity= getActivity();
        setupViews(inflater, view, null, R.layout.bc_view_footer);
        if(activity!=null)
            loadSearchResults(activity.getIntent());
        setCreatePostOptions(view,true,false,false);
        setEmptyView(view, 0, true);
        attachToBottomBar();
        return view;
    }


    private void loadSearchResults(Intent intent){
        if(intent!=null)
            searchKeyword = intent.getStringExtra("SearchKeyword");

        // The title changes only for a non-null keyword and a BaseActivity host. A null intent
        // keeps any earlier keyword.
        if (searchKeyword!=null && activity instanceof BaseActivity) {
            ((BaseActivity)activity).setTitleText(searchKeyword);
        }
        adapter = new SearchResultAdapter(activity,resultList,R.layout.bc_view_item_discover_list,"search",searchKeyword,resultAdapter, false, "Search");
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
        // Auto-load is switched off and the adapter is reset right after its footer is set.
        adapter.setAutoLoadEnabled(false);
        adapter.reset();
    }
}
