/*
 * A grid of the current album's photos, topped by an intro header that cannot be selected.
 * loadPhotos hands the album and a scroll position to PhotoAdapter, which fills the grid in the
 * background. When pickMode is set, a tap on a photo cell opens the zoom view. Otherwise the image
 * is checked first, then added to the picked list in multi-select mode or opened for editing in
 * single-select mode.
 */
package com.renvivel.ycf.pages.librarypicker.photopage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.database.PhotoRecord;
import com.renvivel.ycf.database.Utility;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.pages.librarypicker.LibraryViewFragment;
import com.renvivel.ycf.pages.librarypicker.PickedFragment;
import com.pf.common.utility.Log;

import java.lang.ref.WeakReference;

import w.HeaderGridView;

/**
 * photo list view
 * 顯示目前在相簿下所有圖片
 */
public final class PhotoView extends HeaderGridView {
    private PhotoAdapter photoAdapter;

    /**
     * When true, taps open the zoom view instead of picking or editing.
     */
    public boolean pickMode;

    public PhotoView(Context context) {
        super(context);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        if (isInEditMode()) {
            return;
        }

        // The context must be a LibraryPickerActivity. The click handler uses it for the throttle,
        // the fragments, the selection state and editing.
        final LibraryPickerActivity activity = (LibraryPickerActivity)context;
        View guideView = activity.getLayoutInflater()
                .inflate(R.layout.fun_cam_picker_intro, this, false);
        // The header carries no data and is not selectable.
        addHeaderView(guideView, null, false);

        photoAdapter = new PhotoAdapter(activity, this);
        this.setAdapter(photoAdapter);

        this.setOnItemClickListener(activity.getThrottle().throttleItemClick(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The photo is read from the tapped cell rather than looked up by position. A tap
                // on any view that is not a photo cell is logged and ignored.
                if(!(view instanceof PhotoItemView)){
                    Log.wtf(PhotoView.class.getSimpleName(), "View isn't instance of PhotoItemView."
                        + " parent=" + parent
                        + ", view=" + view
                        + ", position=" + position
                        + ", id=" + id);
                    return;
                }

                final PhotoItemView itemView = ((PhotoItemView) view);
                final long photoLuid = itemView.getItem().getPhotoId();
                if(pickMode){
                    LibraryViewFragment libraryViewFragment = (LibraryViewFragment) activity.getFragmentManager().
                            findFragmentById(R.id.fragment_library_view);
                    // In pick mode, the zoom view opens on the buffer id that StatusManager holds,
                    // with no validity check.
                    libraryViewFragment.showZoomView(StatusManager.getInstance().getBufferId(), photoLuid);
                }else {
                    // An invalid image is logged and the tap ignored before any status is cleared.
                    if (!Utility.isValidImage(context, photoLuid)) {
                        Log.error(PhotoView.class.getSimpleName(), "Image is invalid: " + photoLuid);
                        return;
                    }
                    // Image states are cleared and the first visible position is stored as
                    // progress, both before picking or editing.
                    StatusManager.getInstance().clearImageStates();
                    StatusManager.getInstance().setProgress(getFirstVisiblePosition());

                    if (activity.getState().isMultiSelect()) {  //多選模式
                        // The cell is added to the picked fragment only when
                        // validateMaxSelection(1) returns true.
                        if (activity.validateMaxSelection(1)) {
                            PickedFragment pickedFragment = (PickedFragment) activity.getFragmentManager()
                                    .findFragmentById(R.id.fragment_picker_picked);
                            pickedFragment.addPickedItem(itemView);
                        }
                    } else {
                        final PhotoRecord imageObj = Utility.getPhotoRecord(photoLuid);
                        // With no photo record for this id, the tap is logged and ignored, and the
                        // listener stays in place.
                        if (imageObj == null) {
                            Log.error(PhotoView.class.getSimpleName(), "imageObj == null");
                            return;
                        }

                        // The listener is removed before editing starts, so later taps on this
                        // grid do nothing. Only init sets it again.
                        setOnItemClickListener(null);
                        final long imageId = imageObj.getImageId();
                        activity.startEditForImage(imageId);
                    }
                }
            }
        }));
    }

    /**
     * feedbackPosition is where the grid scrolls once the new photos are shown.
     */
    public void loadPhotos(long albumLuid, int feedbackPosition) {
        PhotoAdapter.loadPhotos(albumLuid, feedbackPosition, new WeakReference<>(photoAdapter));
    }
}
