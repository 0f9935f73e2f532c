/* Stand-in for the app's video player fork (pfexoplayer2, an ExoPlayer fork that no registry serves): plays through Android's MediaPlayer. */
package com.google.android.pfexoplayer2.ui;

import android.media.MediaPlayer;

/** Play, pause and position of a player. */
public class PlayerControl {
    private final MediaPlayer player;

    public PlayerControl(MediaPlayer player) {
        this.player = player;
    }

    public void start() {
        player.start();
    }

    public void pause() {
        if (player.isPlaying()) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public void seekTo(int positionMs) {
        player.seekTo(positionMs);
    }
}
