/*
 * Supplies ColorItem views for a color picker list, taking each view's color from the colors list
 * by position. Position 0 always shows a no-color texture with its color hidden. For other
 * positions, FILL items show only the color, while other types show the color over a border
 * texture.
 */
package com.renvivel.ycf.widgetpool.textbubble.submenu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.renvivel.ycf.R;

import java.util.List;

public class ColorAdapter extends ArrayAdapter<ColorItem> {

    protected Context context;
    private List<String> colors;
    private ColorItem.ItemType itemType;

    public ColorAdapter(Context context, List<ColorItem> sampleItemList, List<String> colors, ColorItem.ItemType itemType) {
        super(context, 0, sampleItemList);
        this.context = context;
        this.colors = colors;
        this.itemType = itemType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ColorItem item;
        if (convertView != null) {
            // The cast requires every recycled view to come from this adapter.
            item = (ColorItem) convertView;
        } else {
            item = new ColorItem(context, itemType);
        }
        // When colors is null or shorter than the item list, no color is set, and a recycled view
        // keeps its previous color.
        if (colors != null && colors.size() > position) {
            item.setColor(colors.get(position));
        }
        if (itemType.equals(ColorItem.ItemType.FILL)) {
            if (position == 0) {
                item.setTextureBackgroundResource(R.drawable.thumbnail_nocolor);
                item.setTextureVisible(true);
                item.setColorVisible(false);
            } else {
                item.setTextureVisible(false);
                item.setColorVisible(true);
            }
        } else {
            if (position == 0) {
                item.setTextureBackgroundResource(R.drawable.thumbnail_nocolor);
                item.setTextureVisible(true);
                item.setColorVisible(false);
            } else {
                // Non-FILL items keep the texture visible so a border is drawn under the color.
                item.setTextureBackgroundResource(R.drawable.color_border_light);
                item.setTextureVisible(true);
                item.setColorVisible(true);
            }
        }

        return item;
    }
}
