/*
 * Provides the row view for one share entry by inflating view_item_share into itself, so the
 * adapter can find shareItemIcon and shareItemLabel by id.
 */
package com.renvivel.ycf.pages.shareview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.renvivel.ycf.R;

public class ShareItemView extends RelativeLayout {
    protected final Context context;

    public ShareItemView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public ShareItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    /**
     * Both constructors call this after storing context, because inflation uses it. The layout's
     * children attach to this RelativeLayout as their root.
     */
    protected void initView() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_item_share, this);
    }
}
