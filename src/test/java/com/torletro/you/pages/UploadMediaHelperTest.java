/*
 * Uploads a video, a voice clip, a doodle and photos through UploadMediaHelper with alice signed
 * in. Each test then checks the helper's step status and the bytes the server stored. The static
 * run method installs an UploadStateListener, starts the upload and blocks until the listener sees
 * an end, or fails after 20 seconds. Setting failPut or noETag on the server, or an unknown user
 * id, makes chosen steps fail. A failed video upload is resumed by building a new helper from the
 * first one's upload context.
 */
package com.torletro.you.pages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.torletro.you.AppSession;
import com.torletro.you.ChatServerRule;
import com.torletro.you.chat.ChatMessageUtils;
import com.torletro.you.database.MessageObj;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.stub.ChatApiServer;
import com.torletro.you.utility.FileUtility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Media uploads through UploadMediaHelper against the stand-in chat API: chunked, and resumed
 * from the helper's saved context after a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadMediaHelperTest {

    @Rule
    public final ChatServerRule chatServer = new ChatServerRule();
    private ChatApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = chatServer.app;
        server = chatServer.server;
        chatServer.signIn("alice");
    }

    /**
     * Runs the upload as the chat's upload queue does, until it reports its end.
     */
    static void run(UploadMediaHelper helper, String medium) throws Exception {
        // The latch has one count, so the first end seen releases the wait and later callbacks
        // change nothing.
        CountDownLatch done = new CountDownLatch(1);
        helper.setCallback(new UploadMediaHelper.UploadStateListener() {
            @Override
            public void onStep1Complete(UploadMediaHelper task) {
                // Step 1 ends the run only when it failed, because a success goes on to the later
                // steps.
                if (status(task) == UploadUtils.UploadResultType.STEP_1_FAIL) done.countDown();
            }

            @Override
            public void onStep2Complete(UploadMediaHelper task) {
                // Any step-2 status whose name ends in "_FAIL" ends the run, for example
                // STEP_2_VIDEO_FAIL.
                if (status(task).name().endsWith("_FAIL")) done.countDown();
            }

            @Override
            public void onStep3Complete(UploadMediaHelper task) {
                // Without a message, the small image's end is reported here too, before the big one.
                if (status(task) != UploadUtils.UploadResultType.STEP_1_SUCCESS) done.countDown();
            }

            @Override
            public void onProgress(UploadMediaHelper task) {
            }

            private UploadUtils.UploadResultType status(UploadMediaHelper task) {
                // medium picks the status to read: "video" reads the video status, "voice" reads
                // the voice status, and anything else reads the photo status.
                return "video".equals(medium) ? task.getVideoStatus() : "voice".equals(medium) ? task.getVoiceStatus() : task.getPhotoStatus();
            }
        });
        helper.startUpload();
        // await returns false on timeout, and the assertion turns that into a failure instead of a
        // hang.
        assertTrue("upload did not end", done.await(20, TimeUnit.SECONDS));
    }

    private File file(String name, byte[] data) throws Exception {
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    private File jpeg(String name) throws Exception {
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    @Test
    public void aVideoGoesUpInChunksAndResumesAfterAFailedPart() throws Exception {
        // maxChunkSize + 1000 bytes forces more than one chunk. For example, with a 5 MB chunk
        // size the file splits into one full 5 MB chunk and a 1000-byte rest.
        byte[] data = new byte[(int) (UploadMediaHelper.maxChunkSize + 1000)];
        // The seeded random bytes make any lost or misordered chunk show up in the byte comparison
        // at the end.
        new Random(7).nextBytes(data);
        File video = file("v.mp4", data);
        VideoItem item = new VideoItem("", 7, video.getPath(), jpeg("t.jpg").getPath(), "v.mp4", 3000, false, 40, 30);
        MessageObj message = ChatMessageUtils.generateMessage("1", MessageObj.MessageType.Video, "{}");

        // With failPut set to "_o2", the first run must stop at STEP_2_VIDEO_FAIL.
        server.failPut = "_o2";
        UploadMediaHelper first = new UploadMediaHelper("album1", null, null, null, "album1", item, message, "1");
        run(first, "video");
        assertEquals(UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL, first.getVideoStatus());

        // The resumed helper is built only from first's upload context, so that context alone has
        // to let the upload go on.
        UploadMediaHelper resumed = new UploadMediaHelper(first.getUploadContext());
        run(resumed, "video");
        assertEquals(UploadUtils.UploadResultType.STEP_3_SUCCESS, resumed.getVideoStatus());
        long mediaId = resumed.getVideoMediaObj().getMediaId();
        assertEquals("Video", server.media(mediaId).getString("mediaType"));
        // The server's file named by the media id plus "_o" must equal the whole input, so all
        // chunks arrived in order.
        assertArrayEquals(data, server.file(mediaId + "_o"));
    }

    @Test
    public void aVoiceClipAndADoodleGoUp() throws Exception {
        byte[] clip = new byte[3000];
        new Random(3).nextBytes(clip);
        File voice = file("clip.m4a", clip);
        // The voice path is the fourth argument, and the slots left null are unused for a voice
        // clip.
        UploadMediaHelper voiceUpload = new UploadMediaHelper("album1", null, "album1", voice.getPath(), null, null, null, "1");
        run(voiceUpload, "voice");
        assertEquals(UploadUtils.UploadResultType.STEP_3_SUCCESS, voiceUpload.getVoiceStatus());
        assertArrayEquals(clip, server.file(voiceUpload.getVoiceMediaObj().getMediaId() + "_o"));

        File doodle = jpeg("doodle.jpg");
        byte[] drawn = Files.readAllBytes(doodle.toPath());
        JSONObject item = new JSONObject().put("path", doodle.getPath()).put("thumb", jpeg("doodle_s.jpg").getPath()).put("color", "#ff0000");
        // The doodle upload is described by a JSON string. Its doodleItem is itself a nested JSON
        // string holding path, thumb and color.
        UploadMediaHelper doodleUpload = new UploadMediaHelper(new JSONObject().put("albumId", "album1").put("hasDoodle", true)
                .put("doodleItem", item.toString()).toString());
        run(doodleUpload, "photo");
        assertEquals(UploadUtils.UploadResultType.STEP_3_SUCCESS, doodleUpload.getPhotoStatus());
        long mediaId = doodleUpload.getPhotoMediaObj().getMediaId();
        assertArrayEquals(drawn, server.file(mediaId + "_o"));
    }

    @Test
    public void anUploadAnsweredWithoutAnETagFailsInsteadOfHanging() throws Exception {
        // With noETag set to "_s", the photo ends at STEP_3_SMALL_FAIL, and run's timeout would
        // catch a hang.
        server.noETag = "_s";
        UploadMediaHelper photo = new UploadMediaHelper("album1", FileUtility.createImageItem(app, jpeg("p.jpg").getPath()));
        run(photo, "photo");
        assertEquals(UploadUtils.UploadResultType.STEP_3_SMALL_FAIL, photo.getPhotoStatus());

        // The chunked case is the same with "_o1", and it must end at STEP_2_VIDEO_FAIL.
        server.noETag = "_o1";
        File video = file("v.mp4", new byte[(int) (UploadMediaHelper.maxChunkSize + 1000)]);
        VideoItem item = new VideoItem("", 7, video.getPath(), jpeg("t.jpg").getPath(), "v.mp4", 3000, false, 40, 30);
        UploadMediaHelper chunked = new UploadMediaHelper("album1", null, null, null, "album1", item,
                ChatMessageUtils.generateMessage("1", MessageObj.MessageType.Video, "{}"), "1");
        run(chunked, "video");
        assertEquals(UploadUtils.UploadResultType.STEP_2_VIDEO_FAIL, chunked.getVideoStatus());
    }

    @Test
    public void anUploadTheServerRefusesStopsAtStepOne() throws Exception {
        // With the session's user id set to "unknown", step 1 must fail, and a fileCount of 0
        // shows that no file reached the server.
        AppSession.getInstance().setUserId("unknown");
        UploadMediaHelper refused = new UploadMediaHelper("album1", FileUtility.createImageItem(app, jpeg("p.jpg").getPath()));
        run(refused, "photo");
        assertEquals(UploadUtils.UploadResultType.STEP_1_FAIL, refused.getPhotoStatus());
        assertEquals(0, server.fileCount());
    }
}
