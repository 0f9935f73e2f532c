package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CollageEditorActivityTest {
    private static final String SERVER = "http://127.0.0.1:8080";

    private static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String get(String path) throws Exception {
        return read((HttpURLConnection) new URL(SERVER + path).openConnection());
    }

    private static int listed(String page) {
        return page.split("tinyPreview", -1).length - 1;
    }

    /** A collage template package as the editor's upload takes it: metadata, layout and thumbnail in one folder. */
    private static byte[] templateZip() throws Exception {
        String asset = "src/main/assets/collage/two_frames/";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("two/"));
            zip.putNextEntry(new ZipEntry("two/collage_modern.json"));
            zip.write("{\"version\":1.0,\"sourceAmount\":2}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("two/layout.xml"));
            zip.write(Files.readAllBytes(Paths.get(asset + "two_frames.xml")));
            zip.putNextEntry(new ZipEntry("two/thumb.png"));
            zip.write(Files.readAllBytes(Paths.get(asset + "thumb.png")));
        }
        return bytes.toByteArray();
    }

    private static HttpURLConnection upload(byte[] zip, String type) throws Exception {
        String boundary = "----collage";
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/upload?type=" + type).openConnection();
        connection.setReadTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"two.zip\"\r\n"
                    + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(zip);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    @Test
    public void localTemplateServerListsTemplatesAndTakesAnUpload() throws Exception {
        ActivityController<CollageEditorActivity> controller = Robolectric.buildActivity(CollageEditorActivity.class).setup();
        try {
            String page = get("/");
            assertTrue(page.contains("Collage Editor Center"));
            int before = listed(page);

            // A package of a type the editor does not know is refused with a reply, not left waiting.
            assertEquals(400, upload(templateZip(), "frame").getResponseCode());
            assertEquals("two.zip", read(upload(templateZip(), "collage")));
            // The package is unpacked and registered when its body ends; the list reloads on the main thread.
            for (int i = 0; i < 300 && listed(page) == before; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                page = get("/");
            }
            assertEquals(before + 1, listed(page));
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
