/*
 * Row for a notice list that inflates notice_grid_item into itself and keeps references to its up
 * and down arrows, date, version and feature texts, and "new" badge. The setters write straight to
 * those views, and showArrowUp and showArrowDown each show one arrow while hiding the other.
 */
package com.renvivel.ycf.pages.moreview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvivel.ycf.R;

public class NoticeGridItem extends RelativeLayout {
    protected final Context context;
    /**
     * Both arrows keep the visibility given in the layout until showArrowUp or showArrowDown is
     * first called.
     */
    private ImageView arrowUp,arrowDown;
    private TextView dateText;
    private TextView versionText;
    private TextView featureText;
    private View newIcon;

    public NoticeGridItem(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public NoticeGridItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    /**
     * Relies on context being assigned first, which both constructors do before calling it.
     */
    protected void initView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.notice_grid_item, this);
        newIcon = view.findViewById(R.id.NoticeItemNewIcon);
        arrowUp = (ImageView) view.findViewById(R.id.NoticeItemArrowUp);
        arrowDown = (ImageView) view.findViewById(R.id.NoticeItemArrowDown);
        dateText = (TextView) view.findViewById(R.id.NoticeItemDate);
        versionText = (TextView) view.findViewById(R.id.NoticeItemVersion);
        featureText = (TextView) view.findViewById(R.id.NoticeItemFeature);
    }

    public void showArrowUp(){
        arrowUp.setVisibility(View.VISIBLE);
        arrowDown.setVisibility(View.GONE);
    }

    public void showArrowDown(){
        arrowUp.setVisibility(View.GONE);
        arrowDown.setVisibility(View.VISIBLE);
    }

    /**
     * Takes a View visibility constant, such as View.GONE, and applies it unchanged.
     */
    public void setNewIconVisibility(int visibility) {
        newIcon.setVisibility(visibility);
    }

    public void setDate(String date){
        dateText.setText(date);
    }

    public void setVersion(String version){
        versionText.setText(version);
    }

    public void setFeature(String feature){
        featureText.setText(feature);
    }


}
