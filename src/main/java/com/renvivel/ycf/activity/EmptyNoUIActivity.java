/*
 * Takes a photo URI from the launching intent's "PHOTO_URI" extra, turns it into a media id and an
 * album id through the database helpers, then hands it to CollageViewActivity and finishes without
 * showing anything itself. onCreate checks the URI and the required storage permission first, and
 * either finishes or routes to the permission activity when one is missing. openCollageView resets
 * the shared editor, then resolveMedia either finds the photo in the media store or starts a media
 * scan, storing its results in mediaId, itemId and scanRequired. When a scan is needed,
 * prepareFaceDetect and showCollageItem run from the scan callback instead of from
 * openCollageView.
 */
package com.renvivel.ycf.activity;

import android.Manifest;
import android.media.MediaScannerConnection;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torletro.youperfect.jniproxy.EffectParams;
import com.torletro.youperfect.jniproxy.RoughFaceDetectState;
import com.renvivel.ycf.utility.RuntimePermissions;
import com.renvivel.ycf.BaseActivity;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.pages.librarypicker.PickedFragment;
import com.renvivel.ycf.utility.ViewName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class EmptyNoUIActivity extends BaseActivity {
    /**
     * Static, so it outlives the instance: an intent without the extra keeps the URI from an
     * earlier launch in the same process, and hasNoPhotoUri then passes.
     */
    private static Uri photoUri = null;

    private Long mediaId = null;
    private Long itemId = null;
    private int retryCount = 3;
    private boolean scanRequired = false;

    private HashMap<Long, PickedFragment.FaceDetectEntry> detectStates = new HashMap<>();

    private ArrayList<String> requiredPermissions = new ArrayList<String>();
    private ArrayList<String> optionalPermissions = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the intent and the extra must be non-null; otherwise photoUri is left as it was.
        if (getIntent() != null && getIntent().getStringExtra("PHOTO_URI") != null) {
            photoUri = Uri.parse(getIntent().getStringExtra("PHOTO_URI"));
        }

        if (hasNoPhotoUri()) {
            finish();
        } else {
            initPermissions();
            // Only WRITE_EXTERNAL_STORAGE is required; camera and coarse location go in as
            // optional and never block the collage.
            if (!RuntimePermissions.hasPermissions(this, requiredPermissions)) {
                Globals.startPermissionActivity(this, getString(R.string.bc_permission_fail_toast), requiredPermissions, optionalPermissions, getClass(), null, null);
                finish();
            } else {
                openCollageView();
            }
        }
    }

    // Activity started without photo uri
    private boolean hasNoPhotoUri() {
        return photoUri == null || photoUri.toString().isEmpty();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The lists are only read during onCreate, so they are dropped once the activity pauses.
        if (requiredPermissions != null) {
            requiredPermissions.clear();
            requiredPermissions = null;
        }
        if (optionalPermissions != null) {
            optionalPermissions.clear();
            optionalPermissions = null;
        }
    }

    private void initPermissions() {
        requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        optionalPermissions.add(Manifest.permission.CAMERA);
        optionalPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * The starting point of Collage view
     */
    private void openCollageView() {
        StatusManager.getInstance().setCurrentView(ViewName.collageView);

        // Runs before resolveMedia so the shared helper is reset before any new media ids are set
        // on StatusManager.
        resetEditorState();

        if (getIntent() != null) {
            resolveMedia();

            // We'll continue after media scan callback if necessary
            if (!scanRequired) {
                prepareFaceDetect(mediaId);
                showCollageItem();
            }
        }
    }

    private void resetEditorState() {
        Globals.getInstance().getSharedHelper().setEnabled(false);
        Globals.getInstance().getSharedHelper().openMedia(this, null, 0L);
    }

    private void resolveMedia() {
        // This local id comes from the media store and is used for the album lookup, while the
        // mediaId field gets the image DAO id that findMediaId maps it to.
        Long mediaId = DatabaseProvider.getMediaStoreHelper().findIdByUri(photoUri);
        if (mediaId != null) { // Already known to the media database
            scanRequired = false;
            itemId = DatabaseProvider.getMediaStoreHelper().getAlbumId(mediaId);
            this.mediaId = DatabaseProvider.getImageDao().findMediaId(mediaId);
        } else { // Not known yet, scan the file first
            scanRequired = true;
            MediaScannerConnection.scanFile(Globals.getInstance(),
                    new String[]{photoUri.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // A null uri from the scanner means the file could not be added, so
                            // the activity finishes without opening the collage.
                            final Long mediaId = uri != null ? DatabaseProvider.getMediaStoreHelper().findIdByUri(uri) : null;
                            if (mediaId == null) {
                                finish();
                                return;
                            }
                            EmptyNoUIActivity.this.mediaId = DatabaseProvider.getImageDao().findMediaId(mediaId);
                            // Only the scan path touches the DAO record; a photo already in the
                            // media store is left as it is.
                            DatabaseProvider.getImageDao().touch(EmptyNoUIActivity.this.mediaId);
                            itemId = DatabaseProvider.getMediaStoreHelper().getAlbumId(mediaId);

                            prepareFaceDetect(EmptyNoUIActivity.this.mediaId);
                            showCollageItem();
                        }
                    });
        }
    }

    /**
     * A cached entry that is DETECT_COMPLETE with a non-null result is handed to its listener and
     * the map is left alone; any other existing entry is put back unchanged, and a missing one is
     * created as DETECT_RUNNING.
     */
    private void prepareFaceDetect(long mediaId) {
        PickedFragment.FaceDetectEntry entry = detectStates.get(mediaId);

        if (entry != null) {
            EffectParams ep = detectStates.get(mediaId).getResult();

            if ((entry.getState() == RoughFaceDetectState.DETECT_COMPLETE) && (ep != null)) {
                if (entry.getListener() != null) {
                    entry.getListener().onResult(ep);
                }

                return;
            }
        } else {
            entry = new PickedFragment.FaceDetectEntry(RoughFaceDetectState.DETECT_RUNNING);
        }

        detectStates.put(mediaId, entry);
    }

    private void showCollageItem() {
        StatusManager.getInstance().setBufferId(itemId);
        StatusManager.getInstance().setProgress(0);

        final List<Long> imageIds = new ArrayList<Long>();
        // The collage gets a single-element list holding the resolved image id.
        Collections.addAll(imageIds, mediaId);

        StatusManager.getInstance().setImageIds(imageIds, CollageViewActivity.ownerId);
        // This screen shows nothing itself: the collage takes the photo over.
        startActivity(new Intent(this, CollageViewActivity.class));
        finish();
    }
}
