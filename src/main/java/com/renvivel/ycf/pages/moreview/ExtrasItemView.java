/*
 * Compound view that inflates view_item_extras into itself and shows a label, an icon and a "new"
 * badge. The XML constructors read the label, mode (default 1), icon and text colour from the
 * ExtrasItemViewArgs attributes into fields before initView applies them to the child views.
 */
package com.renvivel.ycf.pages.moreview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvivel.ycf.R;

public class ExtrasItemView extends RelativeLayout {
    /**
     * Set in every constructor before initView, which uses it to get the layout inflater.
     */
    protected final Context context;
    protected int displayMode;
    protected Drawable icon;
    protected TextView nameView;
    protected ImageView imageView;
    protected ImageView newIconView;
    protected String title;
    protected ColorStateList textColor;
    
    /**
     * Reads no attributes, so title, icon and textColor stay null: initView sets null text and
     * drawable and leaves the text colour unchanged.
     */
    public ExtrasItemView(Context context) { 
        super(context); 
        this.context = context;
        initView();
    }
    
    public ExtrasItemView(Context context, AttributeSet attrs){ 
        super(context, attrs);
        // The attributes must be read before initView, which uses them.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtrasItemViewArgs);
        title = a.getString(R.styleable.ExtrasItemViewArgs_extrasLabel);
        displayMode = a.getInteger(R.styleable.ExtrasItemViewArgs_extrasMode, 1);
        icon = a.getDrawable(R.styleable.ExtrasItemViewArgs_extrasIcon);
        textColor = a.getColorStateList(R.styleable.ExtrasItemViewArgs_extrasTextColor);
        this.context = context;
        initView();
        // Recycled only after initView, although every value was already copied into fields.
        a.recycle();
    }
    
    /**
     * Same attribute handling as the two-argument constructor, with defStyle passed only to the
     * superclass.
     */
    public ExtrasItemView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtrasItemViewArgs);
        title = a.getString(R.styleable.ExtrasItemViewArgs_extrasLabel);
        displayMode = a.getInteger(R.styleable.ExtrasItemViewArgs_extrasMode, 1);
        icon = a.getDrawable(R.styleable.ExtrasItemViewArgs_extrasIcon);
        textColor = a.getColorStateList(R.styleable.ExtrasItemViewArgs_extrasTextColor);
        this.context = context;
        initView();
        a.recycle();
    }
    
    protected void initView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_item_extras, this);
        // In the layout editor preview the children are looked up by tag, and otherwise by id;
        // both branches then apply the same title, colour and icon.
        if (isInEditMode()) {
            nameView = (TextView) view.findViewWithTag("extrasItemName");
            imageView = (ImageView) view.findViewWithTag("extrasItemImage");
            newIconView = (ImageView) view.findViewWithTag("extrasItemNewIcon");
            nameView.setText(title);
            if(textColor != null) {
                nameView.setTextColor(textColor);
            }
            imageView.setImageDrawable(icon);
        } else {
            nameView = (TextView) view.findViewById(R.id.extrasItemName);
            imageView = (ImageView) view.findViewById(R.id.extrasItemImage);
            newIconView = (ImageView) view.findViewById(R.id.extrasItemNewIcon);
            nameView.setText(title);
            if(textColor != null) {
                nameView.setTextColor(textColor);
            }
            imageView.setImageDrawable(icon);
        }
    }
    
    /**
     * Takes an android.view.View visibility constant and applies it to the badge as given.
     */
    public void setNewIconVisibility(int visibility) {
        newIconView.setVisibility(visibility);
    }
}
