/*
 * Keeps the picked photos as a list of PickedItem, rebuilding the strip's views after each change
 * and writing the image ids back to StatusManager under the activity's request id. refresh reloads
 * the list from StatusManager and sets the strip's visibility. The add, clear and close paths edit
 * the list, redraw it and then store it. onCreateView must have run first, since all of these use
 * its views. FaceDetectEntry is a separate holder for one photo's face-detection state, result and
 * listener.
 */
package com.renvivel.ycf.pages.librarypicker;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.pages.librarypicker.photopage.PhotoItemView;
import com.renvivel.ycf.pages.librarypicker.picked.PickedItem;
import com.renvivel.ycf.pages.librarypicker.picked.PickedItemView;
import com.torletro.youperfect.jniproxy.EffectParams;
import com.torletro.youperfect.jniproxy.RoughFaceDetectState;

import java.util.ArrayList;
import java.util.List;

/**
 * The strip of photos picked so far in multi-pick mode, under a hint of how many to pick. The
 * picked image ids are kept in StatusManager.
 */
public class PickedFragment extends Fragment {
    private TextView indicatorView;
    private LinearLayout pickedContainer;
    private final List<PickedItem> picked = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_picker_picked, container, false);
        indicatorView = (TextView) v.findViewById(R.id.pickerIndicatorText);
        pickedContainer = (LinearLayout) v.findViewById(R.id.pickedContainer);
        return v;
    }

    public void setIndicatorText(String text) {
        indicatorView.setText(text);
    }

    /** Shows the strip only in multi-pick mode, with the ids StatusManager holds. */
    public void refresh() {
        final LibraryPickerActivity activity = (LibraryPickerActivity) getActivity();
        // Hidden unless the activity has a state in multi-select mode; a null state counts as
        // single pick.
        getView().setVisibility(activity.getState() != null && activity.getState().isMultiSelect() ? View.VISIBLE : View.GONE);
        picked.clear();
        final List<Long> ids = StatusManager.getInstance().getImageIds();
        // A null id list from StatusManager leaves the strip empty.
        if (ids != null) {
            for (Long imageId : ids) {
                picked.add(newItem(imageId));
            }
        }
        showPicked();
    }

    /** The image ids of the picked photos, in the order they were picked. */
    public Long[] getPickedIds() {
        // A new array is built on each call, and an empty strip gives a zero-length array.
        final Long[] ids = new Long[picked.size()];
        for (int i = 0; i < ids.length; ++i) {
            ids[i] = picked.get(i).getImageId();
        }
        return ids;
    }

    public void clearPicked() {
        picked.clear();
        showPicked();
        storePicked();
    }

    public void addPicked(long imageId) {
        // Duplicates are not checked, so picking the same image twice shows it twice.
        picked.add(newItem(imageId));
        showPicked();
        storePicked();
    }

    public void addPickedItem(PhotoItemView itemView) {
        // Takes both ids from the item view, with no database lookup as in newItem.
        picked.add(new PickedItem(itemView.getItem().getImageId(), itemView.getItem().getPhotoId()));
        showPicked();
        storePicked();
    }

    private static PickedItem newItem(long imageId) {
        // An image with no MediaStore id gets -1. showPicked treats that as invalid and shows the
        // item without a thumbnail.
        final Long photoId = DatabaseProvider.getImageDao().getMediaStoreId(imageId);
        return new PickedItem(imageId, photoId != null ? photoId : -1L);
    }

    private void storePicked() {
        final List<Long> ids = new ArrayList<>();
        for (PickedItem item : picked) {
            ids.add(item.getImageId());
        }
        // Rewrites the whole id list on each change, keeping StatusManager in the strip's order.
        StatusManager.getInstance().setImageIds(ids, LibraryPickerActivity.requestId);
    }

    private void showPicked() {
        // All views are rebuilt on each change. Each close listener captures its own item, so
        // removal goes by equals on that item rather than by position.
        pickedContainer.removeAllViews();
        for (final PickedItem item : picked) {
            final PickedItemView view = new PickedItemView(getActivity(), item);
            view.setOnCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    picked.remove(item);
                    showPicked();
                    storePicked();
                }
            });
            pickedContainer.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Only items with a valid MediaStore id load a thumbnail, as a photo thumb with system
            // thumbnails off.
            if (ItemModel.isValidId(item.getPhotoId())) {
                PickerThumbnailWorker.getInstance(getActivity()).loadImage(new PickerThumbnailWorker.ThumbRequestBuilder()
                        .setImageId(item.getPhotoId()).setUseSystemThumb(false)
                        .setThumbType(PickerThumbnailWorker.ThumbType.PHOTO_THUMB).build(), view.getImageView());
            }
        }
    }

    /** The rough face detection of one picked photo: its state, its result and who waits for it. */
    public static class FaceDetectEntry {
        private final RoughFaceDetectState state;
        private EffectParams result;
        private Listener listener;

        public FaceDetectEntry(RoughFaceDetectState state) {
            this.state = state;
        }

        public RoughFaceDetectState getState() {
            return state;
        }

        public EffectParams getResult() {
            return result;
        }

        public Listener getListener() {
            return listener;
        }

        public interface Listener {
            void onResult(EffectParams result);
        }
    }
}
