package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.renvivel.ycf.R;
import com.renvivel.ycf.funcam.ShareDialog2;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.masteraccess.MediaStoreTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FunPlayActivityTest {

    @Test
    public void theRecordedVideoPlaysIsSavedAsANewFileAndOffersTheShareTargets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreTestSupport.install();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        Activity saving = recordedThenOpened("take1.mp4");
        File folder = new File(Exporter.getVideoFolder());
        int before = count(folder);
        saving.findViewById(R.id.saveButton).performClick();
        for (int i = 0; i < 1000 && !saving.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(saving.isFinishing());
        assertEquals(before + 1, count(folder));

        Activity sharing = recordedThenOpened("take2.mp4");
        sharing.findViewById(R.id.shareButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        sharing.findViewById(R.id.moreButton).performClick();
        // "More" saves first, then opens the share dialog with the app targets.
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof ShareDialog2); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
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

    private static int count(File folder) {
        String[] names = folder.list();
        return names == null ? 0 : names.length;
    }
}
