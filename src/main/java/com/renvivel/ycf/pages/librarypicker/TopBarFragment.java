/*
 * Top toolbar of the library picker. It shows the current album's name as a title with an arrow
 * drawable that animates between levels, plus back, apply and camera buttons whose handlers are
 * wrapped by the host activity's ClickThrottle. While its view exists, it listens to StatusManager
 * counter changes and refreshes the title and arrow only for the current buffer id. Clicks are
 * forwarded to LibraryViewFragment, PickedFragment, PhotoZoomFragment or LibraryPickerActivity,
 * each looked up through the fragment manager. Other code reconfigures the bar by building a
 * TopBarState and passing it to applyState.
 */
package com.renvivel.ycf.pages.librarypicker;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.database.Album;
import com.renvivel.ycf.database.PhotoRecord;
import com.renvivel.ycf.database.Utility;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.pages.librarypicker.photozoompage.PhotoZoomFragment;
import com.pf.common.utility.ClickThrottle;

import java.util.UUID;

public class TopBarFragment extends Fragment implements StatusManager.CounterListener {

    /**
     * Generated once when the class is initialized, so every instance in the process shares the
     * same value.
     */
    public static final UUID instanceId = UUID.randomUUID();

    /**
     * The host activity, cast in onCreateView. It must implement ThrottleOwner, or the cast throws
     * ClassCastException.
     */
    private ClickThrottle.ThrottleOwner host;
    private TextView titleView;
    private View normalToolBar;
    private View backBtnContainer;
    private TextView backTextBtn;
    private ImageView applyBtnContainer;
    private ImageView cameraBtnContainer;
    /**
     * Start and end levels for the next arrow animation. The pair is swapped after each run, so
     * animations alternate between 0 to 10000 and 10000 to 0.
     */
    private Pair<Integer, Integer> levelRange;

    /**
     * Assumes the library view fragment is present in the activity's layout.
     */
    private final View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LibraryViewFragment libraryViewFragment = (LibraryViewFragment) getActivity().getFragmentManager().findFragmentById(R.id.fragment_library_view);
            libraryViewFragment.onTitleClicked();
        }
    };

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            goBack();
        }
    };

    private final View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            applyPick();
        }
    };

    /**
     * In the photo zoom view, goes back to the album grid for the current buffer id. It does
     * nothing once the fragment is detached from its activity.
     */
    private final View.OnClickListener photoZoomBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Activity activity = getActivity();
            if (activity != null) {
                LibraryViewFragment libraryViewFragment = (LibraryViewFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_library_view);
                libraryViewFragment.showAlbum(StatusManager.getInstance().getBufferId());
            }
        }
    };

    /**
     * Behaves the same as the back button by calling goBack.
     */
    private final View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            goBack();
        }
    };

    /**
     * Needs the fragment to be attached, because it looks up LibraryViewFragment through the
     * activity.
     */
    public void goBack() {
        LibraryViewFragment libraryViewFragment = (LibraryViewFragment) getActivity().getFragmentManager().findFragmentById(R.id.fragment_library_view);
        libraryViewFragment.navigateBack();
    }

    /**
     * Outside the zoom view, hands the picked ids to the activity only when both selection checks
     * pass; otherwise the click does nothing. In the zoom view, it shows an unsupported-format
     * message if the zoomed photo has no database record, and otherwise starts editing that photo.
     */
    public void applyPick() {
        LibraryPickerActivity activity = (LibraryPickerActivity) getActivity();
        LibraryViewFragment libraryViewFragment = (LibraryViewFragment) getFragmentManager().findFragmentById(R.id.fragment_library_view);
        if (libraryViewFragment.getViewType() != LibraryViewFragment.ViewType.PhotoZoomView) {

            // Both the minimum-selection rule and canAddOne must hold before the picked ids are
            // delivered.
            boolean readyToPick = (activity.isMinSelectionMet() && activity.canAddOne());
            if (readyToPick) {
                PickedFragment pickedFragment = (PickedFragment) getFragmentManager().findFragmentById(R.id.fragment_picker_picked);
                activity.onImagesPicked(pickedFragment.getPickedIds());
            }

        } else {
            long photoId = ((PhotoZoomFragment) activity.getFragmentManager().findFragmentById(R.id.PhotoZoomFragment)).getPhotoId();
            PhotoRecord photo = DatabaseProvider.getImageDao().getPhoto(photoId);
            if (photo == null) {
                // The dialog's callback is a no-op, so dismissing it only closes the message.
                Globals.getInstance().getSharedHelper().showMessage(getActivity(), R.string.Message_Dialog_Unsupport_Format, new Runnable() {
                    @Override
                    public void run() {
                        // DO NOTHING
                    }
                });
                return;
            }
            // Editing starts only if this second lookup also returns a record; its image id, not
            // the photo id, is passed on.
            PhotoRecord photoRecord = Utility.getPhotoRecord(photoId);
            if (photoRecord != null) {
                activity.startEditForImage(photoRecord.getImageId());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        host = (ClickThrottle.ThrottleOwner) getActivity();
        View v = inflater.inflate(R.layout.fragment_top_bar, container, false);
        normalToolBar = v.findViewById(R.id.normalTopToolBar);

        // The first arrow animation runs from level 0 up to 10000.
        levelRange = new Pair<>(0, 10000);

        titleView = (TextView) v.findViewById(R.id.moduleTitle);
        titleView.setOnClickListener(titleClickListener);

        /* Update Title */
        long bufferId = StatusManager.getInstance().getBufferId();
        // Sets the title once from the current buffer id. Later changes arrive through
        // onCounterChanged.
        updateTitle(bufferId);

        // Paired with removeCounterListener in onDestroyView, so StatusManager stops calling into
        // views that no longer exist.
        StatusManager.getInstance().addCounterListener(this);

        backBtnContainer = v.findViewById(R.id.topToolBarBackBtnContainer);
        backBtnContainer.setOnClickListener(host.getThrottle().throttle(backClickListener));

        backTextBtn = (TextView) v.findViewById(R.id.topToolBarBackTextBtn);
        backTextBtn.setOnClickListener(host.getThrottle().throttle(backClickListener));

        applyBtnContainer = (ImageView) v.findViewById(R.id.topToolBarApplyBtnContainer);
        applyBtnContainer.setOnClickListener(host.getThrottle().throttle(applyClickListener));

        cameraBtnContainer = (ImageView) v.findViewById(R.id.zoomTopToolBarBackCameraContainer);
        cameraBtnContainer.setOnClickListener(host.getThrottle().throttle(cameraClickListener));
        return v;
    }

    @Override
    public void onDestroyView() {
        StatusManager.getInstance().removeCounterListener(this);
        super.onDestroyView();
    }


    @Override
    public void onCounterChanged(long bufferId) {
        // Counter changes for any buffer other than the current one are ignored.
        if (StatusManager.getInstance().getBufferId() == bufferId) {
            updateTitle(bufferId);
            animateLevel(bufferId);
        }
    }

    /**
     * Skipped before the view is created or when the buffer id is -1. It falls back to the All
     * Photos string when the album is not found or has an empty name.
     */
    private void updateTitle(long bufferId) {
        if (titleView != null && bufferId != -1L) {
            String bucketDisplayName = null;
            Album album = DatabaseProvider.getAlbumDao().getAlbum(bufferId);

            if (album != null) {
                bucketDisplayName = album.getDisplayName();
            }
            if (bucketDisplayName != null && !bucketDisplayName.isEmpty()) {
                titleView.setText(bucketDisplayName);
            } else {
                titleView.setText(getActivity().getString(R.string.common_All_Photos));
            }

        }
    }

    /**
     * Index 2 of getCompoundDrawables is the right-hand drawable, which is the arrow.
     */
    private void animateLevel(long bufferId) {
        Drawable drawable = titleView.getCompoundDrawables()[2];

        // Do we need to rotate the arrow
        if (drawable.getLevel() == 0 && bufferId != -1L) {
            return;
        }

        //  Rotate arrow
        ObjectAnimator animator = ObjectAnimator.ofInt(drawable, "level", levelRange.first, levelRange.second);
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Redraws the title once the level animation ends so the final level is shown.
                titleView.invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // Swaps the range for the next call. After a run from 0 to 10000, the next run goes from
        // 10000 to 0.
        levelRange = new Pair<>(levelRange.second, levelRange.first);
    }

    /**
     * Applies the visibilities, camera icon and background first. It then resets all three buttons
     * to backClickListener before overriding them for the zoom view, so no handler carries over
     * from an earlier state.
     */
    public void applyState(TopBarState state) {
        titleView.setVisibility(state.titleVisibility);
        cameraBtnContainer.setVisibility(state.cameraVisibility);
        cameraBtnContainer.setImageResource(state.cameraImageRes);
        backTextBtn.setVisibility(state.backTextVisibility);
        backBtnContainer.setVisibility(state.backBtnVisibility);
        normalToolBar.setBackgroundResource(state.backgroundRes);

        // Restore the default click listeners.
        backBtnContainer.setOnClickListener(host.getThrottle().throttle(backClickListener));
        backTextBtn.setOnClickListener(host.getThrottle().throttle(backClickListener));
        cameraBtnContainer.setOnClickListener(host.getThrottle().throttle(backClickListener));

        // In the zoom view, both back buttons return to the album, while the camera button calls
        // goBack.
        if (state.viewType == LibraryViewFragment.ViewType.PhotoZoomView) {
            backBtnContainer.setOnClickListener(host.getThrottle().throttle(photoZoomBackClickListener));
            backTextBtn.setOnClickListener(host.getThrottle().throttle(photoZoomBackClickListener));
            cameraBtnContainer.setOnClickListener(host.getThrottle().throttle(cameraClickListener));
        }
    }

    /**
     * Immutable toolbar settings. The constructor is private, so instances come only from Builder,
     * and the constructor overwrites every field default with the builder's values.
     */
    public static final class TopBarState {
        private int titleVisibility = View.VISIBLE;
        private int cameraVisibility = View.VISIBLE;
        private int backBtnVisibility = View.GONE;
        private int backTextVisibility = View.GONE;
        private int backgroundRes = R.color.white;
        private int cameraImageRes = R.drawable.image_selector_top_bar_fun_cam_btn;
        private LibraryViewFragment.ViewType viewType = LibraryViewFragment.ViewType.PhotoView;

        private TopBarState(final Builder builder) {
            titleVisibility = builder.titleVisibility;
            cameraVisibility = builder.cameraVisibility;
            backBtnVisibility = builder.backBtnVisibility;
            backTextVisibility = builder.backTextVisibility;
            backgroundRes = builder.backgroundRes;
            cameraImageRes = builder.cameraImageRes;
            viewType = builder.viewType;
        }

        /**
         * Starts from the bar's default look: title and camera visible, back controls hidden, a
         * white background and the PhotoView type. Each setter returns the builder so calls can be
         * chained.
         */
        public static final class Builder {
            private int titleVisibility = View.VISIBLE;
            private int cameraVisibility = View.VISIBLE;
            private int backBtnVisibility = View.GONE;
            private int backTextVisibility = View.GONE;
            private int backgroundRes = R.color.white;
            private int cameraImageRes = R.drawable.image_selector_top_bar_fun_cam_btn;
            private LibraryViewFragment.ViewType viewType = LibraryViewFragment.ViewType.PhotoView;


            public Builder setTitleVisibility(int titleVisibility) {
                this.titleVisibility = titleVisibility;
                return this;
            }

            public Builder setCameraVisibility(int cameraVisibility) {
                this.cameraVisibility = cameraVisibility;
                return this;
            }

            public Builder setBackTextVisibility(int backTextVisibility) {
                this.backTextVisibility = backTextVisibility;
                return this;
            }

            public Builder setBackgroundRes(int backgroundRes) {
                this.backgroundRes = backgroundRes;
                return this;
            }

            public Builder setCameraImageRes(int cameraImageRes) {
                this.cameraImageRes = cameraImageRes;
                return this;
            }

            public Builder setViewType(LibraryViewFragment.ViewType viewType) {
                this.viewType = viewType;
                return this;
            }

            public TopBarState build() {
                return new TopBarState(this);
            }
        }
    }

}
