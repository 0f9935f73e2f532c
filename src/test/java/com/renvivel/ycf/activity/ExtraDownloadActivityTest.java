package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.renvivel.ycf.widgetpool.EditorTestSupport;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.networkmanager.ApiServerTestSupport;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.pages.moreview.DownloadGridItem;
import com.renvivel.ycf.pages.moreview.DownloadItemTag;
import com.renvivel.ycf.utility.ViewName;

import apiserver.AppApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class ExtraDownloadActivityTest {
    private static final long TID = 8101;

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(true, condition.call());
    }

    private static DownloadGridItem.DownloadState stateOf(GridView grid) {
        return grid.getChildCount() == 0 ? null : ((DownloadItemTag) grid.getChildAt(0).getTag()).getState();
    }

    /** A finger tap at the view's centre on the window's root. */
    private static void tap(View view) {
        EditorTestSupport.fingerTap(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cutoutTemplateDownloadsAndPresetPackIsListedRetriedAfterAFailedDownloadAndOpened() throws Exception {
        AppApiServer server = ApiServerTestSupport.server();
        String zipUrl = server.putFile("unused", new byte[0]).replace("unused", "preset8101.zip");
        server.addTemplate(new JSONObject().put("tid", TID).put("guid", "g8101").put("type", "EFFECTS").put("stamp", 1)
                .put("name", "Warm").put("downloadurl", zipUrl)
                .put("thumbnail", server.putFile("preset8101.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'})), null);
        Application app = RuntimeEnvironment.getApplication();
        // The app's API domain is the server's from now on.
        new NetworkManager(app);

        // The launcher's cutout tile's page: a finger on the second fun template's download button downloads and unpacks
        // the one the server serves; the third one's, which the server lacks, fails and shows its button again.
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(template)) {
            out.putNextEntry(new ZipEntry("fun02/template.ini"));
            out.write("[layer]\nimage=@cutout_background\n[layer]\nimage=@cutout_foreground\n".getBytes("UTF-8"));
        }
        server.putFile("fun02", template.toByteArray());
        Robolectric.buildActivity(LauncherActivity.class).setup().get().findViewById(R.id.cutoutButton).performClick();
        final GridView cutouts = Robolectric.buildActivity(ExtraDownloadActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get().findViewById(R.id.extraGridView);
        waitFor(() -> cutouts.getChildCount() > 2);
        tap(cutouts.getChildAt(1).findViewById(R.id.downloadBtn));
        File downloaded = new File(app.getFilesDir(), "cutout/fun02/template.ini");
        waitFor(() -> downloaded.exists() && !cutouts.getChildAt(1).findViewById(R.id.downloadBtn).isShown());
        int asked = server.getRequests().size();
        tap(cutouts.getChildAt(2).findViewById(R.id.downloadBtn));
        waitFor(() -> server.getRequests().subList(asked, server.getRequests().size()).contains("/service/V2/getDownloadItems")
                && cutouts.getChildAt(2).findViewById(R.id.downloadBtn).isShown()
                && !cutouts.getChildAt(2).findViewById(R.id.downloadItemProgressContainer).isShown());
        assertFalse(new File(app.getFilesDir(), "cutout/fun03").exists());

        // As the Extras page's preset tile opens it.
        final GridView grid = Robolectric.buildActivity(ExtraDownloadActivity.class,
                new Intent(app, ExtraDownloadActivity.class).putExtra("type", "presets")).setup().get().findViewById(R.id.extraGridView);
        waitFor(() -> stateOf(grid) == DownloadGridItem.DownloadState.CanDownload);

        // The pack's file is not on the server yet (it answers 404): the download fails and the cell
        // shows its button again, to retry.
        grid.getChildAt(0).findViewById(R.id.downloadBtn).performClick();
        waitFor(() -> stateOf(grid) == DownloadGridItem.DownloadState.Error);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.downloadBtn).getVisibility());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("preset8101/preset.json"));
            out.write("{\"version\":1.0}\n".getBytes("UTF-8"));
        }
        server.putFile("preset8101.zip", zip.toByteArray());
        grid.getChildAt(0).findViewById(R.id.downloadBtn).performClick();
        waitFor(() -> stateOf(grid) == DownloadGridItem.DownloadState.Downloaded);
        // The cutout page, open below all along, still shows its own cells as they were.
        assertEquals(View.GONE, cutouts.getChildAt(1).findViewById(R.id.downloadBtn).getVisibility());
        assertEquals(View.VISIBLE, cutouts.getChildAt(2).findViewById(R.id.downloadBtn).getVisibility());

        // With no photo open yet, the downloaded preset opens the picker on the way to the editor.
        grid.getChildAt(0).findViewById(R.id.downloadThumbnail).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LibraryPickerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ViewName.editView, ((LibraryPickerActivity.State) opened.getSerializableExtra("LibraryPickerActivity_STATE")).getDestView());
    }
}
