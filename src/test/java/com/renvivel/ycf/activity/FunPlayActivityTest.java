/*
 * Records a video through FunCamActivity's video mode on a fake camera and a shadow AVC encoder,
 * then builds FunPlayActivity on the recorded file to save it and then to share it. The recorded
 * helper feeds preview frames until the camera starts the play screen, or until the end button
 * enables when the user is to end it. It then checks that the file's length covers at least half
 * of the frames fed, and registers the file with ShadowMediaPlayer so the play screen can prepare
 * it. Storage setup, finishing, counting and the share check come from FunGifActivityTest.
 */
package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;

import com.renvivel.ycf.R;
import com.renvivel.ycf.funcam.FunCamTestSupport;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.widgetpool.EditorTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** A video recorded in the camera's video mode, ended by the user or at 15 s, plays, saves and shares on the play screen. */
@RunWith(RobolectricTestRunner.class)
public class FunPlayActivityTest {

    @Test
    public void theRecordedVideoPlaysIsSavedAsANewFileAndOffersTheShareTargets() throws Exception {
        FunCamTestSupport.prepareDevice();
        FunGifActivityTest.mountStorage();
        // The device's H.264 encoder: one byte out per frame in.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setIsEncoder(true).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build()).build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(4 << 20, 16, (in, out) -> out.put(in.get())));
        ActivityController<FunCamActivity> camera = FunCamTestSupport.build();
        FunCamTestSupport.open(camera);
        // Checked before clicking because performClick fires on a view even when it is not shown.
        EditorTestSupport.assertOnScreen(camera.get().findViewById(R.id.videoRecModeBtn));
        camera.get().findViewById(R.id.videoRecModeBtn).performClick();

        // The first recording is ended by the user and the second by the camera's own stop, so
        // both ways of ending reach the play screen.
        Activity saving = recorded(camera, true);
        // Uses the video folder, not the picture save folder that FunGifActivityTest counts.
        File folder = new File(Exporter.getVideoFolder());
        int before = FunGifActivityTest.count(folder);
        saving.findViewById(R.id.saveButton).performClick();
        FunGifActivityTest.awaitFinishing(saving);
        assertEquals(before + 1, FunGifActivityTest.count(folder));

        Activity sharing = recorded(camera, false);
        FunGifActivityTest.assertShareOffered(sharing);
    }

    /**
     * Record, camera frames as they come, then the end button once it enables (2 s recorded) or, untouched, the
     * camera's own stop at 15 s; the play screen the camera opens, on the file it recorded.
     */
    private static Activity recorded(ActivityController<FunCamActivity> camera, boolean userEnds) throws Exception {
        FunCamActivity activity = camera.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.videoRecBtn).performClick();
        View end = activity.findViewById(R.id.videoRecPauseBtn);
        // The camera object is private inside funCamCtrl, so it is read by reflection; renaming
        // either field breaks this line.
        Camera device = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "funCamCtrl"), "camera");
        Camera.Size size = device.getParameters().getPreviewSize();
        long started = System.nanoTime();
        Intent play = null;
        int frames = 0;
        // Ends when the camera has started the play screen, after 30 s of real time (twice the 15
        // s stop), or, when the user ends it, as soon as the end button enables.
        while (play == null && System.nanoTime() - started < 30_000_000_000L && !(userEnds && end.isEnabled())) {
            // A preview frame of width*height*3/2 bytes, the size of a YUV 4:2:0 frame; a 1280x720
            // preview gives 1382400 bytes.
            shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            frames++;
            Thread.sleep(30);
            FunCamTestSupport.idle();
            // Polled after every frame, so the loop notices at once when the camera's own stop
            // starts the play screen.
            play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Elapsed real time in milliseconds; for example, 2.3e9 ns gives 2300 ms, which the
        // asserts below compare with 2000 or 15000.
        long recorded = (System.nanoTime() - started) / 1_000_000;
        if (userEnds) {
            assertTrue(end.isEnabled());
            assertTrue(recorded >= 2000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            end.performClick();
            // After the click, up to 300 idle rounds for the play screen's intent, since the
            // recording is stopped and written before the camera starts it.
            for (int i = 0; i < 300 && play == null; i++) {
                FunCamTestSupport.idle();
                play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        } else {
            assertTrue(recorded >= 15000);
        }
        assertNotNull(play);
        assertEquals(FunPlayActivity.class.getName(), play.getComponent().getClassName());
        // The path of the recorded file comes from the save info that the camera put into the play
        // intent.
        Exporter.VideoSaveInfo info = play.getParcelableExtra("INTENT_VIDEO_SAVE_INFO");
        // One byte a frame (the encoder above): most of the frames given while recording are in the file, at any pace of this machine.
        assertTrue(new File(info.path).length() + " of " + frames, new File(info.path).length() >= frames / 2);
        // Registers the path with a duration equal to the measured recording time, because
        // ShadowMediaPlayer only prepares data sources that have info added.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(info.path), new ShadowMediaPlayer.MediaInfo((int) recorded, 0));
        return Robolectric.buildActivity(FunPlayActivity.class, play).setup().get();
    }
}
