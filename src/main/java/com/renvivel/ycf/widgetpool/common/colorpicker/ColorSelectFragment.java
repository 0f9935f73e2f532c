/*
 * Shows a page of nine preset color swatches in a ViewSwitcher and passes the chosen color to the
 * panel. onActivityCreated inflates the swatch grid, binds its listeners, colors it from
 * ColorPalette starting at pageOffset, swaps it into the switcher and selects the first cell.
 * Touches go to a GestureDetector whose single-tap callback can perform the click. A click clears
 * the old selection, selects the cell and sends its background color to a GeneralBeautifierPanel.
 * onDestroyView drops the panel and unbinds the listeners of the current grid.
 */
package com.renvivel.ycf.widgetpool.common.colorpicker;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.DianaHelper;
import com.renvivel.ycf.widgetpool.panel.PanelCallback;
import com.renvivel.ycf.widgetpool.panel.generalbeautifierpanel.GeneralBeautifierPanel;
import com.pf.common.utility.Log;

public class ColorSelectFragment extends Fragment
{
    protected static final String TAG = ColorSelectFragment.class.getSimpleName();
    /**
     * The number of swatches per page. selectItem and applyColors address grid children 0 to 8, so
     * color_select_items needs at least nine FrameLayout children.
     */
    private final int pageSize = 9;
    /**
     * The first palette index shown. applyColors clamps it to the range 0 to length minus 9, so
     * with nine colors it is always 0.
     */
    private int pageOffset = 0;
    private View rootView;
    private GestureDetector gestureDetector;
    private ViewSwitcher switcher;
    /**
     * Non-null only while itemTouchListener passes an event to the detector, which lets
     * ColorTapListener click the touched cell.
     */
    private View pressedView = null;
    /**
     * The grid last built by createItemGrid; the selection methods act only on it.
     */
    private LinearLayout currentGrid;
    private PanelCallback panel;

    public ColorSelectFragment()
    {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.color_select_view_switcher, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Dropping the panel means that no later click can reach a panel from a destroyed view.
        if (panel != null) {
            panel = null;
        }
        if (switcher != null) {
            // Clears the listeners of the grid that is shown, so its cells no longer call into
            // this fragment.
            LinearLayout currentView = (LinearLayout) switcher.getCurrentView();
            if (currentView != null) {
                bindClickListener(currentView, null);
                bindTouchListener(currentView, null);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Depends on rootView from onCreateView, which runs before this method.
        this.switcher = (ViewSwitcher) rootView.findViewById(R.id.colorSelectViewSwitcher);
        gestureDetector = new GestureDetector(getActivity(), new ColorTapListener());

        // createItemGrid sets currentGrid, so it must run before selectItem; colors are applied
        // before the grid is shown.
        LinearLayout grid = createItemGrid();
        applyColors(grid);
        showGrid(grid);
        selectItem(0);
    }

    public void setPanel(PanelCallback panel)
    {
        this.panel = panel;
    }

    private void selectItem(int index)
    {
        // Indices outside 0 to 8 are ignored, and the current selection is left as it is.
        if (index < 0 || index >= pageSize) {
            return;
        }
        clearSelection();
        if (currentGrid != null) {
            FrameLayout item = (FrameLayout) currentGrid.getChildAt(index);
            item.setSelected(true);
        }
    }

    private void clearSelection()
    {
        if (currentGrid != null) {
            for (int i = 0; i < currentGrid.getChildCount(); i++) {
                FrameLayout item = (FrameLayout) currentGrid.getChildAt(i);
                item.setSelected(false);
            }
        }
    }

    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            clearSelection();
            FrameLayout item = (FrameLayout) view;
            item.setSelected(true);
            // Reads the color back from the background that applyColors set through
            // setBackgroundColor, so its alpha is 255. When the panel is null or is not a
            // GeneralBeautifierPanel, the click only changes the selection.
            ColorDrawable drawable = (ColorDrawable) item.getBackground();
            int color = drawable.getColor();

            if (panel instanceof GeneralBeautifierPanel) {
                ((GeneralBeautifierPanel) panel).setColor(color);
            }
        }
    };
    View.OnTouchListener itemTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            Log.debug("BC_LOG", "color item onTouch");
            // pressedView is set only for the duration of the detector call and then cleared. When
            // the detector does not consume the event, false lets the view's own touch handling
            // run.
            if (pressedView == null) {
                pressedView = view;
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    // only process click as a single tap, otherwise that's a long click / drag event
                    pressedView = null;
                    return true;
                }
                pressedView = null;
            }
            return false;
        }
    };

    /**
     * Passing null removes the listener; every child must be a FrameLayout, or the cast throws.
     */
    private void bindClickListener(LinearLayout gridView, View.OnClickListener listener)
    {
        for (int i = 0; i < gridView.getChildCount(); i++) {
            FrameLayout item = (FrameLayout) gridView.getChildAt(i);
            item.setOnClickListener(listener);
        }
    }

    private void bindTouchListener(LinearLayout gridView, View.OnTouchListener listener)
    {
        for (int i = 0; i < gridView.getChildCount(); i++) {
            FrameLayout item = (FrameLayout) gridView.getChildAt(i);
            item.setOnTouchListener(listener);
        }
    }

    private LinearLayout createItemGrid()
    {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        // The switcher is passed only for layout params; attachToRoot is false, so showGrid adds
        // the grid itself.
        LinearLayout grid = (LinearLayout) factory.inflate(R.layout.color_select_items, switcher, false);
        currentGrid = grid;

        if (grid != null) {
            bindTouchListener(grid, itemTouchListener);
            bindClickListener(grid, itemClickListener);
        }
        return grid;
    }

    private void applyColors(LinearLayout gridView)
    {
        // Clamps the offset so nine consecutive colors fit. With a 12-color palette and offset 5,
        // it becomes 3 and the cells show colors 3 to 11.
        if (pageOffset < 0) {
            pageOffset = 0;
        } else if (pageOffset > ColorPalette.PRESET_COLORS.length - pageSize) {
            pageOffset = ColorPalette.PRESET_COLORS.length - pageSize;
        }
        int startColorIndex = pageOffset;
        int colorListSize = ColorPalette.PRESET_COLORS.length;

        for (int i = 0; i < pageSize; i++) {
            int index = startColorIndex + i < colorListSize ? startColorIndex + i : (startColorIndex + i) % colorListSize;
            DianaHelper.RgbColor color = ColorPalette.PRESET_COLORS[index];

            FrameLayout item = (FrameLayout) gridView.getChildAt(i);
            item.setBackgroundColor(Color.argb(255, color.getRed(), color.getGreen(), color.getBlue()));
        }
    }

    private void showGrid(LinearLayout gridView)
    {
        // A ViewSwitcher accepts at most two children, so the hidden one is removed before the new
        // grid is added. showNext then brings the new grid into view.
        LinearLayout oldGrid = (LinearLayout) switcher.getNextView();
        switcher.removeView(oldGrid);

        switcher.addView(gridView);
        switcher.showNext();
    }

    class ColorTapListener extends GestureDetector.SimpleOnGestureListener
    {
        final String TAG = ColorTapListener.class.getSimpleName();

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            Log.debug("BC_LOG", "onSingleTapConfirmed");
            // Clicks only when called during itemTouchListener's detector call, which is the only
            // time pressedView is non-null.
            if (pressedView != null) {
                Log.debug("BC_LOG", "onSingleTapConfirmed performClick");
                return pressedView.performClick();
            }
            return false;
        }
    }
}
