package com.renvivel.ycf.pages.moreview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvivel.ycf.R;

/**
 * The expanded part of a notice: its description and its action button. The action listener gets
 * this view, whose tag is the notice's group position.
 */
public class NoticeGridItemChild extends RelativeLayout {
    private final TextView featureText;
    private final TextView actionButton;

    public NoticeGridItemChild(Activity activity) {
        super(activity);
        LayoutInflater.from(activity).inflate(R.layout.notice_grid_item_child, this);
        featureText = (TextView) findViewById(R.id.NoticeItemChildFeature);
        actionButton = (TextView) findViewById(R.id.NoticeItemChildAction);
    }

    public void setFeatureDescription(String description) {
        featureText.setText(description);
    }

    public void setActionName(String name) {
        actionButton.setText(name);
    }

    public void setActionVisible(boolean visible) {
        actionButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setActionOnclickListener(final OnClickListener listener) {
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(NoticeGridItemChild.this);
            }
        });
    }
}
