/*
 * Lets the user pick a fill color and a border color for a text bubble from one shared 14-color
 * palette, each with its own opacity. Two horizontal grids show the palette, and two outside tab
 * views decide which grid is visible and which opacity the single slider edits. Each pick or
 * slider change reaches a ColorChangeListener as a palette string or a 0–100 value. Colors set
 * before the views exist are turned into palette strings by formatHexColor and preselected once
 * the view is built. setTabViews must be called before onActivityCreated, or the tabs get no
 * listeners or initial state.
 */
package com.renvivel.ycf.widgetpool.textbubble.submenu;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.renvivel.ycf.R;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TextBubbleColorFragment extends Fragment
{
    private View rootView;
    private HorizontalGridView fillGridView;
    private HorizontalGridView borderGridView;
    private ColorAdapter fillAdapter;
    private ColorAdapter borderAdapter;
    /**
     * This palette is shared by both adapters, so a grid position and a list index name the same
     * color.
     */
    private List<String> colorList;
    /**
     * Holds the index of the checked fill color, or -1 after clearFillSelection;
     * borderSelectedIndex works the same way for the border grid.
     */
    private int fillSelectedIndex;
    private int borderSelectedIndex;
    private View fillTab;
    private View borderTab;
    private SeekBar opacitySlider;
    private ColorChangeListener colorChangeListener;
    private View opacityContainer;
    private final int defaultFillOpacity = 100;
    private final int defaultBorderOpacity = 100;
    private int fillStartProgress = 0;
    private int borderStartProgress = 0;
    /**
     * Last opacity stored for each tab; it is written back into the slider when that tab is
     * selected.
     */
    private int fillOpacity = 100;
    private int borderOpacity = 100;
    /**
     * Current colors as ARGB ints, formatted and matched against the palette once the view is
     * built. Both start at zero, which formats as #00000000, so the first palette entry is
     * preselected in each grid.
     */
    private int fillColorValue = 0x00000000;
    private int borderColorValue = 0x000000;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle Callbacks
    ///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.text_bubble_submenu_color, container, false);
        opacityContainer = rootView.findViewById(R.id.colorOpacitySliderContainer);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // initViews runs before bindListeners, so the slider's initial setProgress(100) fires no
        // callback and the grids already exist when their listeners are attached.
        initViews();

        bindListeners();
    }

    public void setTabViews(View fillTabView, View borderTabView) {
        fillTab = fillTabView;
        borderTab = borderTabView;
    }

    /**
     * Builds the palette and creates one ColorItem per color for each grid. It starts on the fill
     * tab with the border grid hidden and the slider at full opacity.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initViews()
    {
        opacitySlider = (SeekBar)rootView.findViewById(R.id.colorOpacitySlider);
        if(opacitySlider != null){
            opacitySlider.setMax(100);
            opacitySlider.setProgress(100);
        }
        fillGridView = (HorizontalGridView)rootView.findViewById(R.id.colorSelectGridView);
        colorList = new ArrayList<String>();

        // The first entry has zero alpha. gotoColor and gotoBorderColor compare entries ignoring
        // case, so uppercase input from formatHexColor still matches these lowercase strings.
        colorList.add("#00000000");
        colorList.add("#ffffffff");
        colorList.add("#ff000000");
        colorList.add("#ffaa0001");
        colorList.add("#fff72030");
        colorList.add("#fffc9900");
        colorList.add("#ffffba00");
        colorList.add("#fffffe03");

        colorList.add("#ff3c7e34");
        colorList.add("#ff7bf806");
        colorList.add("#ff0078ff");
        colorList.add("#ff00afff");
        colorList.add("#ff380047");
        colorList.add("#ff4d0a5f");

        List<ColorItem> fillItemList = new ArrayList<ColorItem>();
        if(colorList != null)
            for(int i = 0; i < colorList.size(); i++)
            {
                fillItemList.add(new ColorItem(this.getActivity(), ColorItem.ItemType.FILL));
            }
        fillAdapter = new ColorAdapter(this.getActivity(), fillItemList, colorList, ColorItem.ItemType.FILL);

        if(fillGridView != null)
        {
            fillGridView.setAdapter(fillAdapter);
        }

        borderGridView = (HorizontalGridView)rootView.findViewById(R.id.colorSelectBorderGridView);

        List<ColorItem> borderItemList = new ArrayList<ColorItem>();
        if(colorList != null)
            for(int i =0; i < colorList.size(); i++){
                borderItemList.add(new ColorItem(this.getActivity(), ColorItem.ItemType.BORDER));
            }
        borderAdapter = new ColorAdapter(this.getActivity(), borderItemList, colorList, ColorItem.ItemType.BORDER);
        if(borderGridView != null){
            borderGridView.setAdapter(borderAdapter);
            // INVISIBLE keeps the border grid's space in the layout while it is hidden.
            borderGridView.setVisibility(View.INVISIBLE);
        }
        if(fillTab != null)
            fillTab.setSelected(true);
        if(borderTab != null)
            borderTab.setSelected(false);

        // Preselection is posted to the root view, so it runs on a later UI-thread pass, after
        // both adapters are set. Example: fillColorValue 0xFFFFFFFF formats as #FFFFFFFF and
        // matches the second entry, #ffffffff.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                gotoColor(formatHexColor(fillColorValue), true);
                gotoBorderColor(formatHexColor(borderColorValue), true);
            }
        });
    }

    /**
     * The one slider serves both tabs, and its value goes to whichever tab is selected. Opacity is
     * stored and reported only when a ColorChangeListener is set.
     */
    SeekBar.OnSeekBarChangeListener opacityChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(colorChangeListener != null){
                if (fillTab != null && fillTab.isSelected()) {
                    fillOpacity = progress;
                    colorChangeListener.onFillOpacityChanged(fillOpacity);
                }
                if (borderTab != null && borderTab.isSelected()) {
                    borderOpacity = progress;
                    colorChangeListener.onBorderOpacityChanged(borderOpacity);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private void bindListeners()
    {
        if(opacitySlider != null)
            opacitySlider.setOnSeekBarChangeListener(opacityChangeListener);

        if(fillGridView != null)
            fillGridView.setOnItemClickListener(fillItemListener);
        if(borderGridView != null)
            borderGridView.setOnItemClickListener(borderItemListener);

        if(fillTab != null)
            fillTab.setOnClickListener(fillTabListener);
        if(borderTab != null)
            borderTab.setOnClickListener(borderTabListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        releaseResources();
    }

    private void releaseResources()
    {

    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Finds the first palette entry equal to colorHexStr ignoring case; a color not in the palette
     * is logged and leaves the current selection as it was. Otherwise the visible fill items are
     * unchecked and the index is checked in the grid. With scrollTo, the grid scrolls only when
     * that index lies outside the visible range. clearFillSelection runs before the grid null
     * check, so initViews must have created the grid.
     */
    public void gotoColor(String colorHexStr, boolean scrollTo) {
        if(colorList == null || colorHexStr == null){
            return;
        }

        int index = -1;
        for(int i = 0; i < colorList.size(); i++) {
            if(colorHexStr.equalsIgnoreCase(colorList.get(i))) {
                index = i;
                break;
            }
        }
        if(index == -1){
            Log.e("BC_LOG", "gotoColor, can't find color: " + colorHexStr);
            return;
        }

        clearFillSelection();

        fillSelectedIndex = index;

        if(fillGridView == null){
            return;
        }

        fillGridView.setItemChecked(fillSelectedIndex, true);

        if(scrollTo) {
            int firstVisibleItem = fillGridView.getFirstVisiblePosition();
            int lastVisibleItem = fillGridView.getLastVisiblePosition();

            if (fillSelectedIndex >= firstVisibleItem && fillSelectedIndex <= lastVisibleItem)
                return;

            // The runnable reads fillSelectedIndex when it runs, so a newer selection made before
            // then is the one scrolled to.
            fillGridView.post(new Runnable() {
                @Override
                public void run() {
                    fillGridView.setSelection(fillSelectedIndex);
                }
            });
        }
    }

    /**
     * Border counterpart of gotoColor, with the same matching, clearing and scrolling rules
     * applied to the border grid and borderSelectedIndex.
     */
    public void gotoBorderColor(String colorHexStr, boolean scrollTo) {
        if(colorList == null || colorHexStr == null){
            return;
        }

        int index = -1;
        for(int i = 0; i < colorList.size(); i++) {
            if(colorHexStr.equalsIgnoreCase(colorList.get(i))) {
                index = i;
                break;
            }
        }
        if(index == -1){
            Log.e("BC_LOG", "gotoBorderColor, can't find color: " + colorHexStr);
            return;
        }

        clearBorderSelection();

        borderSelectedIndex = index;

        if(borderGridView == null){
            return;
        }

        borderGridView.setItemChecked(borderSelectedIndex, true);

        if(scrollTo) {
            int firstVisibleItem = borderGridView.getFirstVisiblePosition();
            int lastVisibleItem = borderGridView.getLastVisiblePosition();

            if (borderSelectedIndex >= firstVisibleItem && borderSelectedIndex <= lastVisibleItem)
                return;

            borderGridView.post(new Runnable() {
                @Override
                public void run() {
                    borderGridView.setSelection(borderSelectedIndex);
                }
            });
        }
    }

    /**
     * Unchecks only the grid's current child views, each cast to ColorItem, and marks no fill
     * color as selected. The grid must exist, since it is used without a null check.
     */
    public void clearFillSelection() {
        for (int i = 0;i < fillGridView.getChildCount();i++) {
            ColorItem item = (ColorItem) fillGridView.getChildAt(i);
            item.setChecked(false);
        }
        fillSelectedIndex = -1;
    }

    public void clearBorderSelection() {
        for (int i = 0;i < borderGridView.getChildCount();i++) {
            ColorItem item = (ColorItem) borderGridView.getChildAt(i);
            item.setChecked(false);
        }
        borderSelectedIndex = -1;
    }

    private AdapterView.OnItemClickListener fillItemListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onFillItemClick(view, position);
        }
    };

    private AdapterView.OnItemClickListener borderItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onBorderItemClick(view, position);
        }
    };

    public void onFillItemClick(View view, int position)
    {
        // Positions past the end of the palette are ignored.
        if (colorList == null || position >= colorList.size()) {
            return;
        }

        clearFillSelection();

        if (fillGridView != null)
            fillGridView.setItemChecked(position, true);

        fillSelectedIndex = position;
        String colorHexStr = colorList.get(fillSelectedIndex);

        // The parsed int is kept so that a later formatHexColor round trip finds the same entry.
        // The listener receives the palette string itself, for example "#ff0078ff".
        setFillColor(Color.parseColor(colorHexStr));

        if (colorChangeListener != null) {
            colorChangeListener.onFillColorChanged(colorHexStr);
        }
    }

    public void onBorderItemClick(View view, int position) {
        if (colorList == null || position >= colorList.size()) {
            return;
        }

        clearBorderSelection();

        if (borderGridView != null)
            borderGridView.setItemChecked(position, true);

        borderSelectedIndex = position;
        String colorHexStr = colorList.get(borderSelectedIndex);

        setBorderColor(Color.parseColor(colorHexStr));

        if (colorChangeListener != null) {
            colorChangeListener.onBorderColorChanged(colorHexStr);
        }
    }

    public void setColorChangeListener(ColorChangeListener listener) {
        colorChangeListener = listener;
    }

    /**
     * Opacity callbacks get the slider value in 0–100; color callbacks get the palette string in
     * its stored lowercase form.
     */
    public interface ColorChangeListener {
        void onFillOpacityChanged(int progress);
        void onFillColorChanged(String hexColor);
        void onBorderOpacityChanged(int progress);
        void onBorderColorChanged(String hexColor);
    }

    /**
     * Tab states are updated before setProgress. When the value changes, SeekBar calls the slider
     * listener, which then stores the value into the newly selected tab's opacity rather than the
     * old one's.
     */
    View.OnClickListener fillTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (fillTab != null) {
                fillTab.setSelected(true);
            }
            if (borderTab != null) {
                borderTab.setSelected(false);
            }
            if (fillGridView != null) {
                fillGridView.setVisibility(View.VISIBLE);
            }
            if (borderGridView != null) {
                borderGridView.setVisibility(View.INVISIBLE);
            }
            if (opacitySlider != null) {
                opacitySlider.setProgress(fillOpacity);
            }
        }
    };

    /**
     * Mirror of fillTabListener: the border grid is shown and the slider shows borderOpacity,
     * stored under the border tab because its state changes first.
     */
    View.OnClickListener borderTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (fillTab != null) {
                fillTab.setSelected(false);
            }
            if (borderTab != null) {
                borderTab.setSelected(true);
            }
            if (fillGridView != null) {
                fillGridView.setVisibility(View.INVISIBLE);
            }
            if (borderGridView != null) {
                borderGridView.setVisibility(View.VISIBLE);
            }

            if (opacitySlider != null) {
                opacitySlider.setProgress(borderOpacity);
            }
        }
    };

    public void setFillColor(int color) {
        fillColorValue = color;
    }

    public void setBorderColor(int color) {
        borderColorValue = color;
    }

    /**
     * Formats an ARGB int as # plus eight uppercase hex digits using Locale.US. Negative ints
     * print as their unsigned bits, so 0xFFAA0001 gives #FFAA0001.
     */
    public static String formatHexColor(int color) {
        return String.format(Locale.US, "#%08X", Integer.valueOf(color));
    }
}
