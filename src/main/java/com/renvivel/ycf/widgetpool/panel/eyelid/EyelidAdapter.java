/*
 * Supplies the views for the eyelid choice grid. Row 0 shows a text label, and every later row
 * loads its thumbnail from the app's assets. The checked state comes from the parent
 * HorizontalGridView, so this adapter keeps no selection of its own. The list contents are never
 * read; only their count sets the number of rows.
 */
package com.renvivel.ycf.widgetpool.panel.eyelid;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.renvivel.ycf.kernelctrl.ActivityPhotoZoom;
import com.renvivel.ycf.pages.librarypicker.photozoompage.kernel.ImageCache;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;

import java.util.List;

public class EyelidAdapter extends ArrayAdapter<Object> {
    private final Context context;
    private final View.OnClickListener clickListener;
    /**
     * Each adapter keeps its own loader, tied to the Activity that created it.
     */
    private ActivityPhotoZoom imageLoader;


    public EyelidAdapter(Context context, List<Object> objects, View.OnClickListener addClickListener) {
        super(context, 0, objects);
        this.context = context;
        this.clickListener = addClickListener;

        imageLoader = ActivityPhotoZoom.forActivity((Activity) context);
        ImageCache.PhotoZoomConfig config = new ImageCache.PhotoZoomConfig(this.context, null);
        config.decodeWithFullSize = false;
        // Thumbnails are decoded at reduced size, and the memory cache is limited to 15% of
        // memory.
        config.setMemCacheSizePercent(0.15f);

        imageLoader.addImageCache(((Activity) this.context).getFragmentManager(), config);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EyelidItemView view;
        if (convertView == null) {
            view = new EyelidItemView(context, clickListener);
        } else {
            view = (EyelidItemView) convertView;
        }

        if (position == 0) {
            view.setTextVisible(true);
            view.setImageVisible(false);
        } else {
            view.setTextVisible(false);
            view.setImageVisible(true);
            String url = "assets://eyelid/"+EyelidAssets.getThumbnailPath(position);
            imageLoader.showAssetImage(url, view.getEyelidImage());
        }

        // The parent must be a HorizontalGridView, or this cast throws. Both the check mark and
        // the selected state of the image follow its checked position.
        HorizontalGridView gridView = (HorizontalGridView) parent;
        if (gridView.isItemChecked(position)) {
            view.setImageChecked(true);
            view.setCheckVisible(true);
        } else {
            view.setCheckVisible(false);
            view.setImageChecked(false);
        }

        return view;
    }

}
