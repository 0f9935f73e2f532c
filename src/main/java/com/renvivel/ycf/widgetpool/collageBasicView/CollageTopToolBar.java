package com.renvivel.ycf.widgetpool.collageBasicView;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.CollageViewActivity;

/**
 * Top bar of the collage screen: the title with the number of photos, a back button, Apply and
 * Export. While the full template panel is open, back returns to the small panel instead of leaving.
 */
public class CollageTopToolBar extends Fragment
{
    /** The number of photos in the collage, set by the collage panel. */
    public static int imageCount;

    private View rootView;
    private boolean fullPanelMode;

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Activity activity = getActivity();
            if (!(activity instanceof CollageViewActivity)) {
                return;
            }
            if (fullPanelMode) {
                ((CollageViewActivity) activity).showPanel();
            } else {
                ((CollageViewActivity) activity).handleBackTarget();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_top_bar, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        View back = rootView.findViewById(R.id.topToolBarBackBtnContainer);
        if (back != null) {
            back.setOnClickListener(backClickListener);
        }
        rootView.findViewById(R.id.topToolBarApplyBtnContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ((CollageViewActivity) getActivity()).applyCollage(v);
            }
        });
        View export = rootView.findViewById(R.id.topToolBarExportBtn);
        export.setVisibility(View.VISIBLE);
        export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ((CollageViewActivity) getActivity()).exportCollage(v);
            }
        });
    }

    /** The collage panel counts the photos when the activity starts, before this resumes. */
    @Override
    public void onResume()
    {
        super.onResume();
        updateTitle();
    }

    public void setFullPanelMode(boolean fullPanelMode)
    {
        this.fullPanelMode = fullPanelMode;
        updateTitle();
    }

    private void updateTitle()
    {
        TextView title = rootView == null ? null : (TextView) rootView.findViewById(R.id.moduleTitle);
        if (title != null) {
            title.setText(imageCount + " " + getString(imageCount == 1 ? R.string.common_Frame : R.string.common_Frames));
        }
    }
}
