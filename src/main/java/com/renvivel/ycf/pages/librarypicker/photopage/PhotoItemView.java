/*
 * One square cell of the photo grid. It inflates the photo layout into itself, holds its photo
 * item, and wires an optional zoom button that opens the library fragment's zoom view for the
 * cell's photo. setPhoto rebinds a recycled cell after cancelling its previous image load.
 * showDebugSize writes a width-by-height text when the layout has a debug panel.
 */
package com.renvivel.ycf.pages.librarypicker.photopage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.pages.librarypicker.ItemView;
import com.renvivel.ycf.pages.librarypicker.LibraryViewFragment;

@SuppressLint("ViewConstructor")
public class PhotoItemView extends ItemView {
    protected PhotoItem photo;
    protected View zoomButton, selectIcon;
    protected TextView debugPanel;
    /**
     * Kept for the zoom handler, which casts it to LibraryPickerActivity.
     */
    private Context context;

    public PhotoItemView(Context context, PhotoItem photo) {
        super(context);

        this.photo = photo;
        this.context = context;

        final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.view_item_photo, this);

        imageView = (ImageView) view.findViewById(R.id.photoItemImage);

        zoomButton = view.findViewById(R.id.photoItemZoomBtn);
        // The zoom button and the debug panel may be missing from the layout, so each is checked
        // for null before use.
        if (zoomButton != null) {
            zoomButton.setOnClickListener(zoomListener);
        }
        selectIcon = view.findViewById(R.id.photoItemSelectIcon);

        debugPanel = (TextView) view.findViewById(R.id.PhotoDebugPanel);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to the given width, exactly, which makes each cell square: a 240 px
        // wide column gives a 240 x 240 cell.
        final int sizeLong = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpec = MeasureSpec.makeMeasureSpec(sizeLong, MeasureSpec.EXACTLY);
        super.onMeasure(heightSpec, heightSpec);
    }

    @Override
    public PhotoItem getItem() {
        return photo;
    }

    /**
     * A field initialiser runs before the constructor body, so this listener already exists when
     * the constructor attaches it to the zoom button.
     */
    OnClickListener zoomListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Assumes the context is a LibraryPickerActivity and that the library fragment is
            // present; if either is not true, this line fails.
            LibraryViewFragment pickerFrag = (LibraryViewFragment) ((LibraryPickerActivity) context).getFragmentManager().findFragmentById(R.id.fragment_library_view);
            // The buffer id is looked up by the photo's MediaStore id, as the zoom view gets it; a
            // null lookup result throws on longValue.
            long bufferId = DatabaseProvider.getMediaStoreHelper().getAlbumId(photo.getPhotoId()).longValue();
            pickerFrag.showZoomView(bufferId, photo.getPhotoId());
        }
    };

    public void setPhoto(PhotoItem photo) {
        cancelLoadImage();
        // There are no labels to refresh; the adapter starts the new thumbnail load after this
        // returns.
        this.photo = photo;
    }

    /**
     * The panel is shown and its text set, e.g. 640 and 480 give "640x480"; nothing happens when
     * there is no panel.
     */
    public void showDebugSize(long _w, long _h) {
        if (debugPanel != null) {
            debugPanel.setVisibility(VISIBLE);
            debugPanel.setText(_w + "x" + _h);
        }
    }
}
