package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.renvivel.ycf.R;
import com.renvivel.ycf.masteraccess.Exporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FunPlayActivityTest {

    @Test
    public void theRecordedVideoPlaysIsSavedAsANewFileAndOffersTheShareTargets() throws Exception {
        FunGifActivityTest.mountStorage();

        Activity saving = recordedThenOpened("take1.mp4");
        File folder = new File(Exporter.getVideoFolder());
        int before = FunGifActivityTest.count(folder);
        saving.findViewById(R.id.saveButton).performClick();
        FunGifActivityTest.awaitFinishing(saving);
        assertEquals(before + 1, FunGifActivityTest.count(folder));

        Activity sharing = recordedThenOpened("take2.mp4");
        FunGifActivityTest.assertShareOffered(sharing);
    }

    /** What the camera hands over after a recording: the temp video's save info. */
    private static Activity recordedThenOpened(String name) throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Exporter.VideoSaveInfo info = new Exporter.VideoSaveInfo.Builder().setPath(video.getPath())
                .setWidth(64).setHeight(48).setFps(30).build();
        return Robolectric.buildActivity(FunPlayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FunPlayActivity.class).putExtra("INTENT_VIDEO_SAVE_INFO", info))
                .setup().get();
    }
}
