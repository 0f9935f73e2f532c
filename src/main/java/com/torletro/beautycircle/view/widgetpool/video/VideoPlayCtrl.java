/*
 * A controller that plays a video through a PlayerFragment, built with VideoPlayCtrlBuilder. start
 * installs a player listener. On the first READY state it seeks to the start time, plays if
 * autoPlay is set, and reports onReady. A later READY does nothing, an ENDED state reports
 * onClose, and so does any error. pause and getPosition read the fragment's current PlayerControl
 * on each call and tolerate its absence.
 */
package com.torletro.beautycircle.view.widgetpool.video;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;

import com.torletro.beautycircle.controller.fragment.PlayerFragment;

import java.io.IOException;

import com.google.android.pfexoplayer2.ui.PlayerControl;
import com.torletro.beautycircle.utility.VideoPlayerHelper;

/**
 * Drives a video screen: starts the player fragment's playback at the start time, tells the
 * listener when the video is ready and when it ended (closing), and gives the position.
 */
public class VideoPlayCtrl {
    public enum ViewType {
        FULLSCREEN, EMBEDDED
    }

    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    public enum DisplayType {
        FULL_PAGE, IN_PAGE
    }

    public interface VideoPlayCtrlListener {
        void onReady();

        void onClose();
    }

    private final Activity activity;
    private final View rootView;
    private final Uri uri;
    private final PlayerFragment playerFragment;
    private final VideoPlayCtrlListener listener;
    private final boolean autoPlay;
    private final int startTime;
    private final Orientation orientation;
    /**
     * Set on the first READY state, so the seek to startTime and onReady happen only once per
     * controller.
     */
    private boolean started;

    private VideoPlayCtrl(VideoPlayCtrlBuilder b) {
        activity = b.activity;
        rootView = b.rootView;
        uri = b.uri;
        playerFragment = b.playerFragment;
        listener = b.listener;
        autoPlay = b.autoPlay;
        startTime = b.startTime;
        orientation = b.orientation;
    }

    /** Plays once the player is ready, from the start time. */
    public void start() {
        // Without a player fragment, start does nothing and neither listener call is ever made.
        if (playerFragment == null) {
            return;
        }
        // Replaces the fragment's listener, so only the latest controller started on that fragment
        // gets its events.
        playerFragment.setListener(new VideoPlayerHelper.VideoPlayerListener() {
            @Override
            public void onError(int screenMode, IOException e, int sourceId) {
                // Any player error ends the video screen, through the same onClose as the end of
                // playback.
                if (listener != null) {
                    listener.onClose();
                }
            }

            @Override
            public void onStateChanged(int playbackState) {
                PlayerControl control = playerFragment.getPlayerControl();
                // Later READY states, after a seek or buffering, fail the started check and do not
                // move the position again.
                if (playbackState == VideoPlayerHelper.STATE_READY && !started && control != null) {
                    started = true;
                    control.seekTo(startTime);
                    // Without autoPlay, the player is left at the start time, not playing, and
                    // onReady still fires.
                    if (autoPlay) {
                        control.start();
                    }
                    if (listener != null) {
                        listener.onReady();
                    }
                } else if (playbackState == VideoPlayerHelper.STATE_ENDED && listener != null) {
                    listener.onClose();
                }
            }
        });
    }

    public void pause() {
        PlayerControl control = playerFragment != null ? playerFragment.getPlayerControl() : null;
        if (control != null) {
            control.pause();
        }
    }

    public int getPosition() {
        PlayerControl control = playerFragment != null ? playerFragment.getPlayerControl() : null;
        // Gives 0 when there is no fragment or no control yet.
        return control != null ? control.getCurrentPosition() : 0;
    }

    /** The layout follows the new orientation; playback goes on. */
    public void onConfigurationChanged(Configuration newConfig) {
        if (rootView != null) {
            rootView.requestLayout();
        }
    }

    public static class VideoPlayCtrlBuilder {
        private final Activity activity;
        private final View rootView;
        private final Uri uri;
        private PlayerFragment playerFragment;
        private VideoPlayCtrlListener listener;
        private boolean autoPlay;
        private int startTime;
        /**
         * Portrait unless setOrientation is called.
         */
        private Orientation orientation = Orientation.PORTRAIT;

        /**
         * The activity, root view and URI are fixed at construction. Everything else is optional
         * and set through the chained setters.
         */
        public VideoPlayCtrlBuilder(Activity activity, View rootView, Uri uri) {
            this.activity = activity;
            this.rootView = rootView;
            this.uri = uri;
        }

        public VideoPlayCtrlBuilder setViewType(ViewType type) { return this; }
        public VideoPlayCtrlBuilder setDisplayType(DisplayType type) { return this; }
        public VideoPlayCtrlBuilder setShowControls(boolean show) { return this; }
        public VideoPlayCtrlBuilder setAspectRatioWidth(long width) { return this; }
        public VideoPlayCtrlBuilder setAspectRatioHeight(long height) { return this; }
        public VideoPlayCtrlBuilder setCoverUri(Uri cover) { return this; }

        public VideoPlayCtrlBuilder setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        public VideoPlayCtrlBuilder setOrientation(Orientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public VideoPlayCtrlBuilder setStartTime(int startTime) {
            this.startTime = startTime;
            return this;
        }

        public VideoPlayCtrlBuilder setPlayerFragment(PlayerFragment fragment) {
            this.playerFragment = fragment;
            return this;
        }

        public VideoPlayCtrlBuilder setListener(VideoPlayCtrlListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The controller copies the builder's values here. Setters called on the builder
         * afterwards do not reach it, and playback begins only once start is called.
         */
        public VideoPlayCtrl build() {
            return new VideoPlayCtrl(this);
        }
    }
}
