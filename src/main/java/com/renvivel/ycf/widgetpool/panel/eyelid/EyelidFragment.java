/*
 * Shows the eyelid options as a single-choice horizontal grid with one row per EyelidAssets entry.
 * Row 0 is checked at start. A tap checks that row and passes its index to the panel, but only
 * when the panel is a GeneralBeautifierPanel. onCreateView must run before onActivityCreated
 * because setupGrid needs the grid view; the Fragment lifecycle guarantees that order.
 */
package com.renvivel.ycf.widgetpool.panel.eyelid;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.ycf.widgetpool.panel.PanelCallback;
import com.renvivel.ycf.widgetpool.panel.generalbeautifierpanel.GeneralBeautifierPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EyelidFragment extends Fragment {
    protected static String TAG = "EyelidFragment";

    private View rootView;
    private HorizontalGridView gridView;
    private EyelidAdapter adapter;
    private PanelCallback panel;
    /**
     * If no panel is set, taps still check the row but select nothing, since instanceof is false
     * for null.
     */
    public void setPanel(PanelCallback panel) {
        this.panel = panel;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_eyelid, container, false);
        rootView.setVisibility(View.VISIBLE);
        gridView = (HorizontalGridView) rootView.findViewById(R.id.EyelidPanelGridView);
        gridView.setOnItemClickListener(itemClickListener);
        return rootView;
    }

    private void onEyelidSelected(int index) {
        if (panel instanceof GeneralBeautifierPanel) {
            GeneralBeautifierPanel generalPanel = (GeneralBeautifierPanel)panel;
            generalPanel.selectEyelid(index);
        }
    }

    /**
     * The grid position is passed straight on as the eyelid index, so grid order must match the
     * EyelidAssets order.
     */
    private final AdapterView.ItemClickListener itemClickListener = new AdapterView.ItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            gridView.setItemChecked(position, true);
            onEyelidSelected(position);
        }
    };


    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupGrid();
        // Checks row 0, the original option, without calling selectEyelid.
        gridView.setItemChecked(0, true);
    }

    private void setupGrid() {
        List<Object> data = new ArrayList<>();
        // A list of nulls sized by EyelidAssets.count() only sets the number of rows (7); the
        // adapter never reads the elements.
        String[] names = new String[EyelidAssets.count()];
        data.addAll(Arrays.asList(names));
        adapter = new EyelidAdapter(gridView.getContext(), data, emptyClickListener);
        gridView.setAdapter(adapter);
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
    }

    private final View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

        }
    };

}
