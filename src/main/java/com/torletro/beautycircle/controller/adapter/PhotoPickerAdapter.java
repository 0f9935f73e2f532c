/*
 * Feeds a RecyclerView grid of photos and videos, optionally led by a camera preview tile at
 * position 0. When the camera tile is shown, every photo position is shifted by one, and
 * getItemViewType, getPhoto, getItemId and getItemCount all apply that offset. In mode 1, every
 * photo tile shares one click listener that adds or removes the tile's path in selectedPaths,
 * counts photos and videos separately and numbers the checkmarks in selection order. In other
 * modes, taps go to the ItemClickListener with the adapter position. onBindViewHolder stores each
 * tile's path and video flag as view tags, and the shared listener reads them back from the tapped
 * view.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.CameraPreviewFragment;
import com.torletro.beautycircle.controller.utility.StorageChecker;
import com.torletro.beautycircle.controller.beans.Photo;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import w.PfImageView;

public class PhotoPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    private List<Photo> photos;
    private Activity activity;
    /**
     * Reassigned by every new CameraViewHolder, so it always points at the fragment of the most
     * recently created camera tile. Binding the camera tile opens the camera through it.
     */
    public CameraPreviewFragment cameraFragment;
    /**
     * When true, position 0 is the camera tile and photo i sits at position i + 1.
     */
    private boolean cameraVisible = false;
    // 1 = multiple selection mode
    private int mode = 0;
    private View.OnClickListener clickListener;
    private List<String> selectedPaths;
    /**
     * Applies to photos only, and only when a limit message has been set. Videos have their own
     * limit of one.
     */
    private int maxSelection = 10;
    private SelectionListener selectionListener;
    private String limitMessage;
    private ItemClickListener itemClickListener = null;

    /**
     * Kept in step with selectedPaths by the click listener. setMode(1) resets both to zero.
     */
    private int selectedVideoCount;
    private int selectedPhotoCount;

    public PhotoPickerAdapter(Activity activity, List<Photo> photos) {
        this.photos = photos;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // viewType 0 is the camera tile, matching getItemViewType.
        if(viewType == 0){
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.item_camera_layout, parent, false);
            holder = new CameraViewHolder(view, inflater, parent);
        }else{
            View view = LayoutInflater.from(activity).inflate(R.layout.item_photo_layout, parent, false);
            holder = new PhotoViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Camera tile: a tap reports its adapter position, read at click time, to the item click
        // listener. The camera is opened on each bind of this tile.
        if (getItemViewType(position) == 0 && holder instanceof CameraViewHolder) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(holder.getAdapterPosition());
                    }
                }
            });
            cameraFragment.openCamera(activity);
        } else if (holder instanceof PhotoViewHolder) {
            Photo photo=getPhoto(position);
            PhotoViewHolder photoViewHolder = (PhotoViewHolder)holder;
            if(photo.isVideo()){
                photoViewHolder.videoIcon.setVisibility(View.VISIBLE);
            }else{
                photoViewHolder.videoIcon.setVisibility(View.GONE);
            }
            // Tiles in selection mode share the listener built in initSelectionListener rather
            // than each getting its own.
            if(mode == 1) {
                // Multiple user selection mode
                photoViewHolder.wrapLayout.setOnClickListener(clickListener);
                // These tags are what the shared listener and updateCheckmarks read to learn the
                // tapped tile's path and whether it is a video.
                photoViewHolder.image.setTag(photo.getPath());
                photoViewHolder.videoIcon.setTag(photo.isVideo());

                // Restores selection state on reused views. A numbered TextView checkmark shows
                // the 1-based index in selectedPaths, so the third selected path shows 3.
                if(selectedPaths != null && selectedPaths.contains(photo.getPath())) {
                    if(photoViewHolder.checkmark instanceof ImageView) {
                        photoViewHolder.checkmark.setSelected(true);
                    } else if (photoViewHolder.checkmark instanceof TextView) {
                        ((TextView)photoViewHolder.checkmark).setText(String.valueOf(selectedPaths.indexOf(photo.getPath()) + 1));
                    }
                    photoViewHolder.checkmark.setVisibility(View.VISIBLE);
                    photoViewHolder.mask.setVisibility(View.VISIBLE);
                } else {
                    // ImageView checkmarks stay visible in their unselected state, while numbered
                    // ones are hidden until the tile is selected.
                    if(photoViewHolder.checkmark instanceof ImageView) {
                        photoViewHolder.checkmark.setVisibility(View.VISIBLE);
                        photoViewHolder.checkmark.setSelected(false);
                    } else if (photoViewHolder.checkmark instanceof TextView) {
                        photoViewHolder.checkmark.setVisibility(View.GONE);
                    }
                    photoViewHolder.mask.setVisibility(View.GONE);
                }
            } else {
                // Outside selection mode, taps report the adapter position, and the checkmark is
                // hidden.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(holder.getAdapterPosition());
                        }
                    }
                });
                photoViewHolder.checkmark.setVisibility(View.GONE);
            }

            // An IllegalStateException while setting the image is caught and printed, so binding
            // does not throw.
            try {
                photoViewHolder.image.setImageURI(Uri.fromFile(new File(photo.getPath())));
            } catch(IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 only for position 0, and only while the camera tile is shown.
        return (position == 0 && cameraVisible) ? 0 : 1;
    }

    public Photo getPhoto(int position) {
        if(cameraVisible) {
            // The camera tile has no photo and gives null. With the camera shown, position 3 maps
            // to photos index 2.
            return position == 0 ? null : photos.get(position - 1);
        } else {
            return photos.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        if(cameraVisible) {
            // The camera tile gets id 0. Photos use their own ids with the same one-position
            // offset.
            return position == 0 ? 0 : photos.get(position - 1).getId();
        } else {
            return photos.get(position).getId();
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the camera tile.
        return cameraVisible ? photos.size() + 1 : photos.size();
    }

    public void setCameraVisible(boolean visible) {
        cameraVisible = visible;
    }

    public boolean isCameraVisible() {
        return cameraVisible;
    }

    public void setMaxSelection(int maxSelection) {
        this.maxSelection = maxSelection;
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public List<String> getSelectedPaths() {
        return selectedPaths;
    }

    /**
     * Setting mode 1 creates a new selection list and listener, so calling it again clears any
     * earlier selection. Other modes leave selectedPaths as it was.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if(this.mode == 1) {
            initSelectionListener();
        }
    }

    public void setLimitMessage(String message) {
        limitMessage = message;
    }

    private void initSelectionListener() {
        selectedPaths = new ArrayList<>();
        selectedVideoCount = 0;
        selectedPhotoCount = 0;
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View imageView = v.findViewById(R.id.imageview_photo);
                String path = imageView.getTag().toString();
                View videoPlayIcon=v.findViewById(R.id.video_play_icon);
                // The tag holds a Boolean from onBindViewHolder, and equals(true) compares it with
                // the boxed true.
                boolean isVideo = videoPlayIcon.getTag().equals(true);
                // Deselect: lower the matching counter, remove the path and hide the mask.
                if(selectedPaths.contains(path)) {
                    if(isVideo){
                        selectedVideoCount -- ;
                    }else {
                        selectedPhotoCount -- ;
                    }
                    selectedPaths.remove(path);
                    v.findViewById(R.id.mask).setVisibility(View.GONE);
                    View checkmark = v.findViewById(R.id.checkmark);
                    // Check type of checkmark
                    if(checkmark instanceof ImageView) {
                        checkmark.setSelected(false);
                    } else if (checkmark instanceof TextView) {
                        checkmark.setVisibility(View.GONE);
                        // Removing a path shifts every later index down by one, so the numbered
                        // checkmarks among the tapped tile's siblings are renumbered.
                        updateCheckmarks((ViewGroup)v.getParent());
                    }
                } else {
                    if(isVideo){
                        // A video must first pass StorageChecker, and it is refused when one video
                        // is already selected.
                        if(!StorageChecker.check(activity, path, null)){
                            return;
                        }
                        if(selectedVideoCount>=1) {
                            Toast.makeText(activity, R.string.bc_photo_picker_video_restriction, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        selectedVideoCount++;
                    }else{
                        // With maxSelection 10 and 10 photos chosen, 10 + 1 > 10 refuses the
                        // eleventh photo and shows the message. Without a message, there is no
                        // limit.
                        if(selectedPhotoCount + 1 > maxSelection && limitMessage != null){
                            ToastUtils.showToast(activity, limitMessage, Toast.LENGTH_SHORT);
                            return;
                        }
                        selectedPhotoCount++;
                    }
                    // New paths go to the end, so the fourth pick is numbered 4.
                    selectedPaths.add(path);
                    v.findViewById(R.id.mask).setVisibility(View.VISIBLE);
                    // Check type of checkmark
                    View checkmark = v.findViewById(R.id.checkmark);
                    if(checkmark instanceof ImageView) {
                        checkmark.setSelected(true);
                    } else if (checkmark instanceof TextView) {
                        checkmark.setVisibility(View.VISIBLE);
                        ((TextView)checkmark).setText(String.valueOf(selectedPaths.indexOf(path) + 1));
                    }
                }
                // Runs after every select or deselect, but not when a selection is refused,
                // because those branches return early.
                if(selectionListener != null) {
                    selectionListener.onSelectionChanged();
                }
            }
        };
    }

    /**
     * Each new camera holder creates a new CameraPreviewFragment, calls its onCreateView directly
     * and adds the returned view to the bc_camera_preview_tile container. The adapter's
     * cameraFragment field then points at this fragment.
     */
    private class CameraViewHolder extends RecyclerView.ViewHolder {
        public CameraViewHolder(View itemView, LayoutInflater inflater, ViewGroup group) {
            super(itemView);
            itemView.setTag(null);
            cameraFragment = new CameraPreviewFragment();
            View view = cameraFragment.onCreateView(inflater, group, null);
            ((ViewGroup)itemView.findViewById(R.id.bc_camera_preview_tile)).addView(view);
        }
    }

    /**
     * Caches the tile's child views once, so binding does not look them up each time.
     */
    private class PhotoViewHolder extends RecyclerView.ViewHolder {
        private PfImageView image;
        private View checkmark;
        private View mask;
        private ImageView videoIcon;
        private FrameLayout wrapLayout;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            image = (PfImageView)itemView.findViewById(R.id.imageview_photo);
            videoIcon=(ImageView)itemView.findViewById(R.id.video_play_icon);
            checkmark = itemView.findViewById(R.id.checkmark);
            mask = itemView.findViewById(R.id.mask);
            wrapLayout = (FrameLayout)itemView.findViewById(R.id.wrap_layout);
        }
    }

    /**
     * Only children with id wrap_layout whose path is still selected get a new number. Their
     * checkmarks are cast to TextView, since this runs only for numbered checkmarks.
     */
    private void updateCheckmarks (ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); ++i) {
            View v = parent.getChildAt(i);
            if (v.getId() == R.id.wrap_layout) {
                View imageView = v.findViewById(R.id.imageview_photo);
                String path = imageView.getTag().toString();
                View checkmark = v.findViewById(R.id.checkmark);
                if(selectedPaths.contains(path)) {
                    ((TextView)checkmark).setText(String.valueOf(selectedPaths.indexOf(path) + 1));
                }
            }
        }
    }

    public interface SelectionListener {
        void onSelectionChanged();
    }
    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }
    /**
     * The dimension resource is turned into pixels once. Every item gets half of it on each side,
     * so neighbours end up the full amount apart: 10 px gives 5 px per side. Integer division
     * drops the odd pixel of an odd size.
     */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = ResourceUtils.getDimensionPixelSize(spacing);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing / 2;
            outRect.right = spacing / 2;
            outRect.bottom = spacing / 2;
            outRect.top = spacing / 2;
        }
    }
}
