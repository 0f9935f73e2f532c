/*
 * A checkable tag chip inflated from a layout resource. create stores the tag string both as the
 * displayed name and as the view tag, so one shared click listener can tell chips apart through
 * getTag. Activation switches the name color between white and the default tag color.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.R;

public class TagItemView extends CheckableLayout {
    /**
     * root supplies the context and layout parameters only; the caller must add the returned view
     * itself.
     */
    public static TagItemView create(ViewGroup root, String tag, View.OnClickListener listener) {
        TagItemView view = (TagItemView)LayoutInflater.from(root.getContext()).inflate(R.layout.bc_view_item_post_tag, root, false);
        view.setOnClickListener(listener);
        view.setName(tag);
        view.setTag(tag);
        return view;
    }

    public TagItemView(Context context) {
        super(context);
    }

    public TagItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The text color follows the activated state: white when activated, the resource color
     * otherwise.
     */
    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        ((TextView)findViewById(R.id.name)).setTextColor(
                activated ? Color.WHITE :
                ContextCompat.getColor(getContext(), R.color.bc_tag_default_color));
    }

    public void setName(String value) {
        ((TextView)findViewById(R.id.name)).setText(value);
    }
}
