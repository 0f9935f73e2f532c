/*
 * Plays one video full screen from intent extras and hands the playback position back to the
 * caller when it closes. onCreate reads the URI, cover, view type, orientation, aspect ratio and
 * start time. It then attaches a PlayerFragment carrying the URI and its inferred content type,
 * and builds and starts a VideoPlayCtrl bound to that same fragment. The close button and the
 * controller's onClose both go through finishWithResult, which pauses playback and returns the
 * current position as "MP4VideoStartTime". Configuration changes are forwarded to the controller.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.PlayerFragment;
import com.torletro.beautycircle.view.widgetpool.video.VideoPlayCtrl;
import com.google.android.pfexoplayer2.ui.PlayerControl;
import com.google.android.pfexoplayer2.util.Util;
import com.pf.common.utility.ToastUtils;

public class VideoPlayActivity extends BaseActivity{
    /**
     * Created together with the activity so that finishWithResult can query it even if playback
     * never started; its player control may still be null.
     */
    PlayerFragment playerFragment = new PlayerFragment();
    private VideoPlayCtrl videoPlayCtrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on during playback. onPause clears the flag and onResume sets it again.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        // Without an intent, only a debug toast is shown: no layout is set and videoPlayCtrl stays
        // null.
        if (null != intent) {
            Uri videoPlayUri = intent.getParcelableExtra("MP4VideoUri");
            Uri coverPlayUri = intent.getParcelableExtra("CoverUri");
            VideoPlayCtrl.ViewType viewType = (VideoPlayCtrl.ViewType) intent.getSerializableExtra("MP4VideoViewType");
            VideoPlayCtrl.Orientation orientation = (VideoPlayCtrl.Orientation) intent.getSerializableExtra("MP4VideoOrientation");
            // Aspect extras that are absent default to 1, which gives a 1:1 ratio.
            long aspectRatioWidth = intent.getLongExtra("MP4VideoAspectatioWidth", 1);
            long aspectRatioHeight = intent.getLongExtra("MP4VideoAspectRatioHeight", 1);
            int startTime = intent.getIntExtra("MP4VideoStartTime", 0);

            setContentView(R.layout.bc_activity_video_play);
            setRequestedOrientation(orientation == VideoPlayCtrl.Orientation.LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            View rootView = findViewById(R.id.videoPlayRoot);

            // The content type is inferred from the URI path and passed to the fragment in its
            // arguments together with the URI.
            int type = Util.inferContentType(videoPlayUri.getPath());
            Bundle bundle = new Bundle();
            bundle.putParcelable("CONTENT_URI", videoPlayUri);
            bundle.putInt("CONTENT_TYPE", type);
            playerFragment.setArguments(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.videoPlayerFragment, playerFragment);
            ft.commit();

            // The controller is given the same fragment that was just committed, so both work on
            // one player.
            videoPlayCtrl = new VideoPlayCtrl.VideoPlayCtrlBuilder(this, rootView, videoPlayUri)
                    .setViewType(viewType)
                    .setDisplayType(VideoPlayCtrl.DisplayType.FULL_PAGE)
                    .setAutoPlay(true)
                    .setShowControls(true)
                    .setOrientation(orientation)
                    .setAspectRatioWidth(aspectRatioWidth)
                    .setAspectRatioHeight(aspectRatioHeight)
                    .setStartTime(startTime)
                    .setPlayerFragment(playerFragment)
                    .setCoverUri(coverPlayUri)
                    .setListener(new VideoPlayCtrl.VideoPlayCtrlListener(){

                        @Override
                        public void onReady() {

                        }

                        @Override
                        public void onClose() {
                            finishWithResult();
                        }
                    })
                    .build();
            videoPlayCtrl.start();

            findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithResult();
                }
            });
        } else {
            ToastUtils.showDebugText("Need video uri !!");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected boolean finishWithResult() {
        PlayerControl playerControl = playerFragment.getPlayerControl();
        int playStartTime = 0;
        if (playerControl != null) {
            playerControl.pause();
            playStartTime = playerControl.getCurrentPosition();
        }
        Intent intent = new Intent();
        intent.putExtra("MP4VideoStartTime", playStartTime);
        setResult(RESULT_OK, intent);
        super.finishWithResult();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forwards the new configuration to the controller.
        videoPlayCtrl.onConfigurationChanged(newConfig);
    }
}
