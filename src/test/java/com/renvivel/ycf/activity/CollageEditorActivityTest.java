package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageLayout;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageTemplateParser.Collage;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.widgetpool.EditorTestSupport;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        return templateZip(Files.readAllBytes(Paths.get("src/main/assets/collage/two_frames/two_frames.xml")));
    }

    private static byte[] templateZip(byte[] layout) throws Exception {
        String asset = "src/main/assets/collage/two_frames/";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("two/"));
            zip.putNextEntry(new ZipEntry("two/collage_modern.json"));
            zip.write("{\"version\":1.0,\"sourceAmount\":2}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("two/layout.xml"));
            zip.write(layout);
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

    /** A finger's tap at the view's centre, dispatched on its window's root. */
    private static void tap(View view) {
        EditorTestSupport.fingerTap(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int top(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    private static int bottom(View view) {
        return top(view) + view.getHeight();
    }

    /** Shown with a size, whole within its window. */
    private static void assertOnScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= root.getWidth() && at[1] + view.getHeight() <= root.getHeight());
    }

    @Test
    public void fromDeveloperSettingsTheToolServesTakesAndEditsTemplates() throws Exception {
        // The app starts at the launcher, which the user leaves for settings.
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(LauncherActivity.class).setup().pause().stop();
        // As developer settings open the tool: their Collage editor row.
        ExpertSettingActivity settings = Robolectric.buildActivity(ExpertSettingActivity.class, new Intent(app, ExpertSettingActivity.class)).setup().get();
        View row = settings.findViewById(R.id.collage_editor_button);
        row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        tap(row);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CollageEditorActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<CollageEditorActivity> controller = Robolectric.buildActivity(CollageEditorActivity.class, started).setup();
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

            // The message's OK slides the template grid in below the collage; the uploaded template has its cell there.
            CollageEditorActivity editor = controller.get();
            tap(editor.findViewById(R.id.MessageDialogButton1));
            HorizontalGridView grid = editor.findViewById(R.id.collage_list);
            View cell = grid.getChildAt(grid.getChildCount() - 1);
            assertOnScreen(cell);
            assertTrue(cell.getWidth() >= 90 * editor.getResources().getDisplayMetrics().density);
            // The two-frame template is upright: its cell shows the template's picture, and the X that deletes it.
            View upright = cell.findViewById(R.id.collagePanelItemPortrait);
            assertOnScreen(upright.findViewById(R.id.collagePanelItemPreviewImage));
            assertNotNull(((ImageView) upright.findViewById(R.id.collagePanelItemPreviewImage)).getDrawable());
            assertOnScreen(upright.findViewById(R.id.collagePanelItemCloseButton));
            CollageLayout collage = editor.findViewById(R.id.collageLayout);
            assertTrue(bottom(collage) <= top(grid));

            // Its tap puts the template on the collage and opens its attributes' panel below it.
            tap(cell);
            View panel = editor.findViewById(R.id.edit_panel_scroller);
            assertOnScreen(panel);
            assertTrue(bottom(collage) <= top(panel));
            assertEquals(2, collage.getTemplate().images.size());
            // The background colour's row: a colour that doesn't parse is refused, a good one is taken and shown.
            View colourRow = ((ViewGroup) editor.findViewById(R.id.edit_panel)).getChildAt(1);
            EditText colour = colourRow.findViewById(R.id.collage_editor_edit);
            ImageView swatch = colourRow.findViewById(R.id.collage_editor_edit_color);
            assertOnScreen(swatch);
            int shown = ((ColorDrawable) swatch.getDrawable()).getColor();
            colour.setText("blue-ish");
            colour.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(shown, ((ColorDrawable) swatch.getDrawable()).getColor());
            colour.setText("#ff336699");
            colour.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(0xff336699, ((ColorDrawable) swatch.getDrawable()).getColor());

            // Back saves the template and slides the grid in again.
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertOnScreen(grid);
            Collage saved = collage.getTemplate();
            assertTrue(new String(Files.readAllBytes(Paths.get(saved.templateInfo.basePath + saved.templateInfo.fileName)),
                    StandardCharsets.UTF_8).contains("#ff336699"));
            // ... and zips it into the upload folder; that zip is cleared here, to see whether a later Back zips it again.
            File folder = new File(saved.templateInfo.basePath);
            File zip = new File(NetworkManager.getDataFolder(), "collage_editor/upload/" + folder.getName() + ".zip");
            assertTrue(zip.delete());

            // The cell's X deletes the template and opens nothing: the collage and the grid stay, the attributes' panel stays off.
            tap(upright.findViewById(R.id.collagePanelItemCloseButton));
            assertFalse(folder.exists());
            EditorTestSupport.waitFor(() -> listed(get("/")) == before);
            assertSame(saved, collage.getTemplate());
            assertOnScreen(grid);
            assertTrue(top(panel) >= bottom(grid));
            // So Back saves no zip of the deleted template again.
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(zip.exists());

            // A template with a bold, centred text item: opening it keeps the item's style and alignment.
            String layout = "<collage guid=\"text\" version=\"1.0\" type=\"modern\" width=\"1000\" height=\"1500\" bgColor=\"#FFFFFF\" thumbImage=\"thumb.png\" thumbImageTiny=\"thumb.png\">"
                    + "<image zIndex=\"1\" type=\"dynamic\" layout=\"20,20,960,1200\"/>"
                    + "<text zIndex=\"2\" type=\"normal\" layout=\"20,1250,960,200\" fontFamily=\"sans-serif\" fontStyle=\"bold\" size=\"60\" color=\"#ff000000\""
                    + " align=\"center\" shadowColor=\"#00000000\" shadowOffset=\"0,0\" shadowRadius=\"0\" multiLineNumber=\"1\" multiLineSpace=\"0\">"
                    + "<normalText><def>Hello</def></normalText></text></collage>";
            assertEquals("two.zip", read(upload(templateZip(layout.getBytes(StandardCharsets.UTF_8)), "collage")));
            EditorTestSupport.waitFor(() -> listed(get("/")) == before + 1);
            shadowOf(Looper.getMainLooper()).idle();
            tap(grid.getChildAt(grid.getChildCount() - 1));
            Collage.Text text = collage.getTemplate().texts.get(0);
            assertEquals("bold", text.fontStyle.value);
            assertEquals("center", text.align.value);

            // Two packages dropped at once: the second arrives while the first is still being sent, and both are taken whole.
            byte[] first = templateZip();
            String head = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"first.zip\"\r\n\r\n", tail = "\r\n--b--\r\n";
            try (Socket socket = new Socket("127.0.0.1", 8080)) {
                OutputStream out = socket.getOutputStream();
                out.write(("POST /upload?type=collage HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: multipart/form-data; boundary=b\r\n"
                        + "Content-Length: " + (head.length() + first.length + tail.length()) + "\r\n\r\n" + head).getBytes(StandardCharsets.UTF_8));
                out.write(first, 0, 16);
                out.flush();
                EditorTestSupport.waitFor(() -> new File(NetworkManager.getDataFolder(), "collage_editor/upload/first.zip").exists());
                assertEquals("two.zip", read(upload(templateZip(), "collage")));
                out.write(first, 16, first.length - 16);
                out.write(tail.getBytes(StandardCharsets.UTF_8));
                out.flush();
                EditorTestSupport.waitFor(() -> listed(get("/")) == before + 3);
            }
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
