/*
 * Paging list fragment that only inflates the empty-page layout and sets up no list or adapter
 * itself.
 */
package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;

public class PageEmptyFragment extends PagingListFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bc_fragment_page_empty, container, false);
    }
}
