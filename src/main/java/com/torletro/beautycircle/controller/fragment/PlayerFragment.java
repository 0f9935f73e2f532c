/*
 * Hosts a video area and drives a VideoPlayerHelper through the fragment lifecycle. onCreateView
 * reads the arguments CONTENT_URI, CONTENT_TYPE (default 3) and VIEW_TYPE. onActivityCreated
 * installs a process-wide cookie manager and creates the player on the inflated video frame.
 * Playback is prepared in onStart on SDK above 23 and in onResume otherwise. onPause pauses,
 * onStop (SDK above 23) hands off to handleBackground and onDestroyView releases. State and error
 * callbacks are forwarded to an optional listener, and captureFrame saves the current frame as a
 * JPEG under the app's files directory.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.utility.VideoPlayerHelper;
import com.google.android.pfexoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.pfexoplayer2.ui.PlayerControl;
import com.google.android.pfexoplayer2.util.Util;
import com.pf.common.PfCommon;
import com.pf.common.io.IO;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class PlayerFragment extends Fragment implements VideoPlayerHelper.VideoPlayerListener {
    protected VideoPlayerHelper videoPlayer;
    /**
     * Shared by all instances and built once in the static block; it accepts cookies only from the
     * server that served the request.
     */
    protected static final CookieManager cookieManager;

    private Uri contentUri;
    private int contentType;
    private boolean viewType;
    private VideoPlayerHelper.VideoPlayerListener listener;
    private View view;

    static {
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.bc_layout_unit_replay_video_area, container, false);
        Bundle bundle = getArguments();
        // getArguments must be non-null here; a missing CONTENT_URI leaves contentUri null.
        contentUri = bundle.getParcelable("CONTENT_URI");
        contentType = bundle.getInt("CONTENT_TYPE", 3);
        viewType = bundle.getBoolean("VIEW_TYPE", false);
        return view;
    }


    /**
     * Requires initPlayer to have run. The video is prepared with playWhenReady false, so it waits
     * paused.
     */
    protected final void prepareVideo() {
        if (getActivity() != null) {
            videoPlayer.prepare(getActivity(), false, contentUri, contentType);
            videoPlayer.setPlayWhenReady(false);
        }
    }

    protected final void releasePlayer() {
        if (videoPlayer.isActive()) {
            videoPlayer.release();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.debug("Lifecycle: onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // The default handler is replaced only when it differs, so repeated activity creation does
        // not reset it.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
        initPlayer(getActivity());
    }

    /**
     * view must already be inflated. The status view is looked up in the activity's layout, not
     * the fragment's.
     */
    public void initPlayer(Activity activity) {
        videoPlayer = VideoPlayerHelper.create(activity,
                (AspectRatioFrameLayout) view.findViewById(R.id.video_frame), null, this, viewType);
        videoPlayer.setStatusView(activity.findViewById(R.id.status_view));
    }

    @Override
    public void onPause() {
        Log.debug("Lifecycle: onPause");
        super.onPause();
        if (videoPlayer != null && videoPlayer.getPlayer() != null) {
            videoPlayer.getPlayer().pause();
        }
    }

    @Override
    public void onStop() {
        Log.debug("Lifecycle: onStop");
        super.onStop();
        // Above SDK 23 the start/stop pair drives playback; at 23 and below, onResume starts it
        // and onStop does nothing here.
        if (Util.SDK_INT > 23) {
            handleBackground();
        }
    }

    @Override
    public void onStart() {
        Log.debug("Lifecycle: onStart");
        super.onStart();
        if (Util.SDK_INT > 23) {
            startPlayback();
        }
    }

    @Override
    public void onResume() {
        Log.debug("Lifecycle: onResume");
        super.onResume();
        if (Util.SDK_INT <= 23) {
            startPlayback();
        }
    }

    @Override
    public void onDestroyView() {
        Log.debug("Lifecycle: onDestroyView");
        super.onDestroyView();
        releaseView();
    }

    /**
     * Prepares an inactive player. An already active one is set not to play when ready, so this
     * method never starts playback by itself.
     */
    public void startPlayback() {
        if (videoPlayer != null) {
            if (!videoPlayer.isActive()) {
                prepareVideo();
            } else {
                videoPlayer.setPlayWhenReady(false);
            }
        }
    }

    public void handleBackground() {
        if (videoPlayer != null && videoPlayer.isActive()) {
            // Both profiles defined here set enableBackgroundAudio false, so with them an active
            // player is always released.
            if (!getProfile().enableBackgroundAudio) {
                releasePlayer();
            } else {
                videoPlayer.setPlayWhenReady(true);
            }
        }
    }

    protected void releaseView() {
        releasePlayer();
    }

    /**
     * Subclasses can override this to choose a different profile.
     */
    protected PlayerProfile getProfile() {
        return PlayerProfile.FULL_SCREEN;
    }

    enum PlayerProfile {
        EMBEDDED(false, true),
        FULL_SCREEN(false, false);

        boolean enableBackgroundAudio;
        boolean alwaysMute;

        PlayerProfile(boolean enableBackgroundAudio, boolean alwaysMute) {
            this.enableBackgroundAudio = enableBackgroundAudio;
            this.alwaysMute = alwaysMute;
        }
    }

    @Override
    public void onError(int screenMode, IOException e, int sourceId) {
        if (listener != null) {
            listener.onError(screenMode, e, sourceId);
        }
    }

    /**
     * Any state not listed maps to "?".
     */
    public static String stateName(int playbackState) {
        String text = "?";
        switch (playbackState) {
            case VideoPlayerHelper.STATE_BUFFERING:
                text = "Buffering";
                break;
            case VideoPlayerHelper.STATE_ENDED:
                text = "Ended";
                break;
            case VideoPlayerHelper.STATE_IDLE:
                text = "Idle";
                break;
            case VideoPlayerHelper.STATE_READY:
                text = "Ready";
                break;
        }
        return text;
    }

    @Override
    public void onStateChanged(int playbackState) {
        if (playbackState == VideoPlayerHelper.STATE_BUFFERING) {
            Log.debug(stateName(playbackState));
        }
        if (playbackState == VideoPlayerHelper.STATE_READY) {
            // With EMBEDDED, the player is muted every time it becomes ready.
            if (getProfile().alwaysMute) {
                videoPlayer.setMuted(true);
            }
        }
        if (listener != null) {
            listener.onStateChanged(playbackState);
        }
    }

    public PlayerControl getPlayerControl() {
        return (videoPlayer != null) ? videoPlayer.getPlayer() : null;
    }

    public void setListener(VideoPlayerHelper.VideoPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Requires videoPlayer to exist. No frame gives Uri.EMPTY.
     */
    public final Uri captureFrame() {
        final Bitmap frame = videoPlayer.getCurrentFrame();
        return (frame == null) ? Uri.EMPTY : saveFrame(frame);
    }

    /**
     * Deletes and recreates the videoframe directory on every call, so only the newest frame file
     * survives and earlier returned Uris stop pointing to a file. The name is the current time in
     * milliseconds plus ".jpg", saved at JPEG quality 90. Any throwable gives Uri.EMPTY.
     */
    private synchronized Uri saveFrame(Bitmap frame) {
        FileOutputStream fos = null;
        File downloadDir;
        try {
            String downloadDirPath = PfCommon.getContext().getFilesDir().getAbsolutePath() + "/videoframe";
            if (downloadDirPath != null) {
                downloadDir = new File(downloadDirPath);
                if (downloadDir.exists()) {
                    FileUtils2.delete(downloadDir);
                }
                downloadDir.mkdir();
            }
            File image = new File(downloadDirPath, Long.toString(System.currentTimeMillis()) + ".jpg");
            fos = new FileOutputStream(image);
            frame.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            return Uri.fromFile(image);
        } catch (Throwable t) {
            Log.debug(t);
            return Uri.EMPTY;
        } finally {
            IO.closeQuietly((Closeable) fos);
        }
    }
}
