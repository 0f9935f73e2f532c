/*
 * Wraps an Android MediaPlayer that draws into a TextureView filling the given aspect-ratio frame.
 * prepare releases any earlier player, then builds a new player and its PlayerControl. It hooks
 * the prepared, completion and error callbacks, attaches a Surface once the texture exists, and
 * starts asynchronous preparation. The prepared callback sizes the frame, hides the status view
 * and starts playback if playWhenReady is still set. release tears down the player, control and
 * surface together and reports idle, so isActive and getPlayer show whether a prepare is in
 * effect.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.pfexoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.pfexoplayer2.ui.PlayerControl;

import java.io.IOException;

/**
 * Plays a post's video in a frame: prepares the player for a URI, tells the listener the playback
 * state (1 idle, 2 buffering, 3 ready, 4 ended) and errors, and gives the current frame.
 */
public class VideoPlayerHelper {
    public static final int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;

    public interface VideoPlayerListener {
        /**
         * screenMode is 1 for a full-screen helper and 0 otherwise; sourceId is 0 from every call
         * here, and e carries both player error codes and exceptions thrown while setting the
         * source.
         */
        void onError(int screenMode, IOException e, int sourceId);

        void onStateChanged(int playbackState);
    }

    private final AspectRatioFrameLayout frame;
    private final VideoPlayerListener listener;
    private final int screenMode;
    private final TextureView textureView;
    /**
     * Null whenever no prepare is in effect; isActive, setMuted and setPlayWhenReady check it.
     */
    private MediaPlayer mediaPlayer;
    private PlayerControl control;
    private View statusView;
    /**
     * Read by the prepared callback, so a setPlayWhenReady call made during buffering still
     * decides whether playback starts.
     */
    private boolean playWhenReady;
    /**
     * Set only by the prepared callback and cleared by release; start and pause are held back
     * until it is set because MediaPlayer does not accept them before preparation completes.
     */
    private boolean prepared;
    /**
     * Owned here: released when replaced by attachSurface and in release.
     */
    private Surface surface;

    private VideoPlayerHelper(Activity activity, AspectRatioFrameLayout frame, VideoPlayerListener listener, boolean fullScreen) {
        this.frame = frame;
        this.listener = listener;
        this.screenMode = fullScreen ? 1 : 0;
        textureView = new TextureView(activity);
        frame.addView(textureView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static VideoPlayerHelper create(Activity activity, AspectRatioFrameLayout frame, View controls, VideoPlayerListener listener, boolean fullScreen) {
        return new VideoPlayerHelper(activity, frame, listener, fullScreen);
    }

    /** A view shown while the video buffers. */
    public void setStatusView(View view) {
        statusView = view;
    }

    public void prepare(Context context, boolean playWhenReady, Uri uri, int contentType) {
        // Releasing first means a repeated prepare reports STATE_IDLE before buffering and never
        // keeps two players or surfaces alive.
        release();
        this.playWhenReady = playWhenReady;
        mediaPlayer = new MediaPlayer();
        control = new PlayerControl(mediaPlayer);
        mediaPlayer.setOnPreparedListener(mp -> {
            // Skipped when the height is zero or unknown, so the ratio never divides by zero; a
            // 1280x720 video gives 1.777.
            if (mp.getVideoHeight() > 0) {
                frame.setAspectRatio((float) mp.getVideoWidth() / mp.getVideoHeight());
            }
            showStatus(false);
            prepared = true;
            listener.onStateChanged(STATE_READY);
            // The field, not the parameter, so a later setPlayWhenReady(false) during buffering
            // wins.
            if (this.playWhenReady) {
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> listener.onStateChanged(STATE_ENDED));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            listener.onError(screenMode, new IOException("media error " + what + "/" + extra), 0);
            return true;
        });
        // A texture that already exists will not fire onSurfaceTextureAvailable again, so the
        // surface is attached at once.
        if (textureView.isAvailable()) {
            attachSurface(textureView.getSurfaceTexture());
        }
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The texture can become available after release, when there is no player to
                // attach to.
                if (mediaPlayer != null) {
                    attachSurface(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        try {
            mediaPlayer.setDataSource(context, uri);
            // Buffering is shown and reported before prepareAsync, so the prepared callback's hide
            // and STATE_READY always follow it.
            showStatus(true);
            listener.onStateChanged(STATE_BUFFERING);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            listener.onError(screenMode, e instanceof IOException ? (IOException) e : new IOException(e), 0);
        }
    }

    private void attachSurface(SurfaceTexture texture) {
        if (surface != null) {
            surface.release();
        }
        surface = new Surface(texture);
        mediaPlayer.setSurface(surface);
    }

    private void showStatus(boolean buffering) {
        if (statusView != null) {
            statusView.setVisibility(buffering ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Before preparation the value is only stored for the prepared callback; a later prepare
     * overwrites it with its own argument.
     */
    public void setPlayWhenReady(boolean play) {
        playWhenReady = play;
        if (mediaPlayer != null && control != null && prepared) {
            if (play) {
                control.start();
            } else {
                control.pause();
            }
        }
    }

    public boolean isActive() {
        return mediaPlayer != null;
    }

    /**
     * Does nothing without a player, so STATE_IDLE is reported once per player, not on every call.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            control = null;
            prepared = false;
            if (surface != null) {
                surface.release();
                surface = null;
            }
            listener.onStateChanged(STATE_IDLE);
        }
    }

    public PlayerControl getPlayer() {
        return control;
    }

    public void setMuted(boolean muted) {
        if (mediaPlayer != null) {
            // Setting is not kept: a player made by a later prepare starts at full volume.
            mediaPlayer.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
        }
    }

    public Bitmap getCurrentFrame() {
        // TextureView returns null here while its texture is not available.
        return textureView.getBitmap();
    }
}
