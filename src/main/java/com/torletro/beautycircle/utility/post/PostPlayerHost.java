package com.torletro.beautycircle.utility.post;

import com.torletro.beautycircle.controller.fragment.PlayerFragment;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.view.widgetpool.video.VideoPlayCtrl;

/**
 * A screen that can play a post's video for its post pages.
 */
public interface PostPlayerHost {
    default void playPostVideo(Post post) { }
    default void refreshPostState() { }
    default PlayerFragment getPlayerFragment() { return null; }
    default VideoPlayCtrl getVideoPlayCtrl() { return null; }
}
