/*
 * Shows product SKU items in a list, each either as a thumbnail image or as a tinted color swatch
 * with its name. getDisplayType makes that choice from the item's data, and bindItemView and
 * getLayoutResId both follow it, so a layout and its binding stay consistent. getView inflates the
 * layout given to the constructor and hands the row to bindItemView. Because those three methods
 * are static, other views can bind SKU items the same way without an adapter instance.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Sku;

import w.TintableImageView;

public class SkuItemAdapter extends ArrayAdapter<Sku.SkuItem> {
    protected Activity activity;
    protected LayoutInflater inflater;
    protected int layoutResId;

    public SkuItemAdapter(Activity context, int layoutId){
        super(context, layoutId);
        this.activity = context;
        // Kept so getView can inflate this layout itself and then do its own binding.
        this.layoutResId = layoutId;
        this.inflater = this.activity.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with parent but not attached, so the parent's layout params apply and the
            // list adds the row itself.
            convertView = inflater.inflate(layoutResId, parent, false);
        }
        Sku.SkuItem item = getItem(position);
        return bindItemView(convertView, item);
    }

    /**
     * Expects the view to contain sku_item_thumb, color_palette and color_name. Each branch sets
     * every view's visibility, so a reused row never keeps the previous item's form.
     */
    public static View bindItemView(View view, Sku.SkuItem item) {
        ImageView thumb = (ImageView)view.findViewById(R.id.sku_item_thumb);
        TintableImageView colorPalette = (TintableImageView)view.findViewById(R.id.color_palette);
        TextView colorName = (TextView)view.findViewById(R.id.color_name);
        skuDisplayType type = getDisplayType(item);
        if (type == skuDisplayType.type_thumb){
            // The row is tagged with its item so click handlers can read it. Unknown items get a
            // null tag.
            view.setTag(item);
            thumb.setVisibility(View.VISIBLE);
            thumb.setImageURI(item.imgUrl);
            colorPalette.setVisibility(View.GONE);
            colorName.setText(item.nameS);
            colorName.setVisibility(View.VISIBLE);
        } else if (type == skuDisplayType.type_color_palette){
            view.setTag(item);
            thumb.setVisibility(View.GONE);
            // parseColor may return null, in which case a null ColorStateList is passed to the
            // swatch.
            Integer color = item.parseColor();
            ColorStateList colorState = color != null ? ColorStateList.valueOf(color) : null;
            colorPalette.setColorFilter(colorState);
            colorPalette.setVisibility(View.VISIBLE);
            colorName.setText(item.nameS);
            colorName.setVisibility(View.VISIBLE);
        } else {
            view.setTag(null);
            thumb.setVisibility(View.GONE);
            colorPalette.setVisibility(View.GONE);
            colorName.setVisibility(View.GONE);
        }

        return view;
    }

    public enum skuDisplayType {
        type_unknown,
        type_color_palette,
        type_thumb
    }

    /**
     * An image URL wins over colors: an item with a non-empty URL is a thumbnail even if it also
     * has colors. An item with only a non-empty color list is a swatch, and a null item or one
     * with neither is unknown.
     */
    public static skuDisplayType getDisplayType(Sku.SkuItem item){
        skuDisplayType type = skuDisplayType.type_unknown;
        if (item == null) {
            type = skuDisplayType.type_unknown;
        } else if(item.imgUrl != null && !item.imgUrl.toString().isEmpty()) {
            type = skuDisplayType.type_thumb;
        } else if(item.colors != null && !item.colors.isEmpty()) {
            type = skuDisplayType.type_color_palette;
        }
        return type;
    }

    /**
     * Unknown items fall back to the color layout, the same as swatch items.
     */
    public static int getLayoutResId(Sku.SkuItem item){
        int layoutResId = R.layout.bc_view_product_color;
        skuDisplayType type = getDisplayType(item);
        if (type == skuDisplayType.type_thumb) {
            layoutResId = R.layout.bc_view_product_rectangle;
        } else if(type == skuDisplayType.type_color_palette){
            layoutResId = R.layout.bc_view_product_color;
        }
        return layoutResId;
    }
}
