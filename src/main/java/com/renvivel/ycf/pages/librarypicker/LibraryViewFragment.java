/*
 * Switches the picker body among three views by updating a serializable Status (view type, album
 * id, photo id), StatusManager's buffer id, the visibility of the album and photo views, the
 * hidden state of the zoom fragment, and the top bar. showAlbum, showAlbumList and showZoomView
 * are the transitions; refresh, onTitleClicked and navigateBack choose one from the current
 * Status. Status is saved in onSaveInstanceState and restored in onCreateView, whose views must
 * exist before any transition runs.
 */
package com.renvivel.ycf.pages.librarypicker;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.pages.librarypicker.albumpage.AlbumView;
import com.renvivel.ycf.pages.librarypicker.libraryviewfragment.Status;
import com.renvivel.ycf.pages.librarypicker.photopage.PhotoView;
import com.renvivel.ycf.pages.librarypicker.photozoompage.PhotoZoomFragment;
import com.renvivel.ycf.utility.SampleDownloader;

/**
 * The picker's body: the album list, the photos of one album, or one photo zoomed. The shown
 * album is StatusManager's buffer id; -1 means the album list.
 */
public class LibraryViewFragment extends Fragment {
    private static final String KEY_STATUS = "LibraryViewFragment_STATUS";

    public enum ViewType {
        AlbumView, PhotoView, PhotoZoomView
    }

    private Status status = new Status();
    private AlbumView albumView;
    private PhotoView photoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_library_view, container, false);
        albumView = (AlbumView) v.findViewById(R.id.albumView);
        albumView.setLibraryViewFragment(this);
        photoView = (PhotoView) v.findViewById(R.id.photoView);
        // Checking the stored value keeps the fresh default Status when the bundle lacks the key,
        // so status is never set to null.
        if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_STATUS) != null) {
            status = (Status) savedInstanceState.getSerializable(KEY_STATUS);
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_STATUS, status);
    }

    public ViewType getViewType() {
        return status.mViewType;
    }

    /** Shows again what was shown, with fresh data. */
    public void refresh() {
        final long bufferId = StatusManager.getInstance().getBufferId();
        // Zoom is restored only when a photo id was recorded. Otherwise the buffer id decides, so
        // a zoom state without a photo falls back to the album or the album list.
        if (status.mViewType == ViewType.PhotoZoomView && status.mImageId != null) {
            showZoomView(status.mAlbumId, status.mImageId);
        } else if (bufferId == -1L) {
            showAlbumList();
        } else {
            showAlbum(bufferId);
        }
    }

    public void reload() {
        refresh();
    }

    /** The title opens the album list, or goes back to the album from it. */
    public void onTitleClicked() {
        // In the album list the title reopens the last album unless its id is -2. From the zoom
        // view neither branch runs, so the title does nothing.
        if (status.mViewType == ViewType.AlbumView && status.mAlbumId != -2L) {
            showAlbum(status.mAlbumId);
        } else if (status.mViewType == ViewType.PhotoView) {
            showAlbumList();
        }
    }

    public void navigateBack() {
        // Back steps from zoom to album, then to the album list, then closes the Activity.
        if (status.mViewType == ViewType.PhotoZoomView) {
            showAlbum(status.mAlbumId);
        } else if (status.mViewType == ViewType.PhotoView) {
            showAlbumList();
        } else {
            getActivity().finish();
        }
    }

    public void openAlbum(long albumId) {
        showAlbum(albumId);
    }

    /** Downloads the sample photos, then opens the album they are exported into. */
    public void openSampleAlbum() {
        final Activity activity = getActivity();
        Globals.getInstance().getSharedHelper().showQuickMessage(activity);
        SampleDownloader.startDownload(new SampleDownloader.DownloadListener() {
            @Override
            public void onStart(int total) {
            }

            @Override
            public void onProgress(int remaining) {
            }

            @Override
            public void onComplete() {
                // Posting to the UI thread lets the dialog and views be touched whatever thread
                // calls onComplete. isAdded skips opening the album if the fragment has left its
                // Activity meanwhile, while the dialog is still hidden.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Globals.getInstance().getSharedHelper().hideDialog(activity);
                        if (isAdded()) {
                            // The album id is the hash code of the lower-cased export path, so
                            // paths differing only in case give the same id.
                            openAlbum(Exporter.getExportPath().toLowerCase().hashCode());
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                // Failure and error only hide the dialog, and the current view stays as it was.
                hideProgress();
            }

            @Override
            public void onError(String errorMessage) {
                hideProgress();
            }

            private void hideProgress() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Globals.getInstance().getSharedHelper().hideDialog(activity);
                    }
                });
            }
        });
    }

    public void showAlbum(long albumId) {
        // Status and the buffer id are set first, so refresh and navigation after this call see
        // the album.
        status.mViewType = ViewType.PhotoView;
        status.mAlbumId = albumId;
        StatusManager.getInstance().setBufferId(albumId);
        // Hides the zoom fragment, since navigateBack reaches the album from zoom.
        showZoom(false);
        albumView.setVisibility(View.GONE);
        photoView.setVisibility(View.VISIBLE);
        photoView.loadPhotos(albumId, StatusManager.getInstance().getProgress());
        applyTopBar(new TopBarFragment.TopBarState.Builder().setViewType(ViewType.PhotoView).build());
    }

    private void showAlbumList() {
        // mAlbumId is left as it was, so onTitleClicked can reopen the last album from the list.
        status.mViewType = ViewType.AlbumView;
        StatusManager.getInstance().setBufferId(-1L);
        showZoom(false);
        photoView.setVisibility(View.GONE);
        albumView.setVisibility(View.VISIBLE);
        albumView.reload();
        applyTopBar(new TopBarFragment.TopBarState.Builder().setViewType(ViewType.AlbumView).build());
    }

    /**
     * Unlike the other transitions, this leaves the buffer id and the album and photo views as
     * they are; the zoom fragment is only unhidden.
     */
    public void showZoomView(long bufferId, long photoId) {
        status.mViewType = ViewType.PhotoZoomView;
        status.mAlbumId = bufferId;
        status.mImageId = photoId;
        final PhotoZoomFragment zoom = showZoom(true);
        // Without a zoom fragment in the layout, only Status and the top bar change.
        if (zoom != null) {
            zoom.setPhotoId(photoId);
        }
        applyTopBar(new TopBarFragment.TopBarState.Builder()
                .setViewType(ViewType.PhotoZoomView)
                .setTitleVisibility(View.GONE)
                .setBackTextVisibility(View.VISIBLE)
                .setBackgroundRes(R.color.black)
                .build());
    }

    private PhotoZoomFragment showZoom(boolean show) {
        final PhotoZoomFragment zoom = (PhotoZoomFragment) getFragmentManager().findFragmentById(R.id.PhotoZoomFragment);
        // Commits only when the hidden state differs from the wanted one: showZoom(true) on a
        // hidden fragment shows it, while on a visible one it does nothing.
        // commitAllowingStateLoss lets this run after state is saved, and the change may then be
        // lost if the Activity is recreated.
        if (zoom != null && zoom.isHidden() == show) {
            if (show) {
                getFragmentManager().beginTransaction().show(zoom).commitAllowingStateLoss();
            } else {
                getFragmentManager().beginTransaction().hide(zoom).commitAllowingStateLoss();
            }
        }
        return zoom;
    }

    private void applyTopBar(TopBarFragment.TopBarState state) {
        final TopBarFragment topBar = (TopBarFragment) getFragmentManager().findFragmentById(R.id.fragment_top_bar);
        // The top bar is skipped until its view exists, so transitions before that leave it
        // unstyled.
        if (topBar != null && topBar.getView() != null) {
            topBar.applyState(state);
        }
    }
}
