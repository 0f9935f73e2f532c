/*
 * Checks, under Robolectric, that signing in through the chat server rule fills AppSession's pack
 * id lists and the sticker pack DAO from the packs put on the server. It then hands the stored
 * pack to a StickerPageAdapter over a page built by hand, and reads what the adapter bound into
 * that page's views.
 */
package com.torletro.you.sticker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torletro.you.AppSession;
import com.torletro.you.ChatServerRule;
import com.torletro.you.MessageManager;
import com.torletro.you.R;
import com.torletro.you.UmoduleControllerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The user's sticker packs sync from the stand-in chat API, and the sticker pager shows a pack.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerUserPackSyncTest {

    /**
     * A JUnit rule, so JUnit sets it up and tears it down around each test. It holds the server
     * the packs are added to and the signIn call used below.
     */
    @Rule
    public final ChatServerRule chatServer = new ChatServerRule();

    /**
     * The sign-in syncs the user's packs, in their order, the hidden one kept hidden; the sticker
     * pager shows a pack.
     */
    @Test
    public void theSignInSyncsTheUsersPacksInTheirOrderAndOneShows() throws Exception {
        chatServer.server.addPack(12, "Cats", 2, false);
        // Pack 12 is added before pack 11, yet the list awaited below is [11,12]. So the order
        // checked is not the order in which the packs were added.
        chatServer.server.addPack(11, "Dogs", 1, true);
        chatServer.signIn("alice");
        UmoduleControllerTest.await(() -> "[11,12]".equals(AppSession.getInstance().getUserPackIds())
                && "[11]".equals(AppSession.getInstance().getVisiblePackIds()) && MessageManager.getStickerPackDao().get(12) != null);
        // Pack 12 is missing from the visible ids but is still expected to be stored with
        // isShowed() true.
        assertEquals(true, MessageManager.getStickerPackDao().get(12).isShowed());

        // The activity is only a Context for the views built below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The page is assembled from plain views carrying the adapter's ids (icon, name, progress,
        // error text, download button), so no layout is inflated. The name view and the download
        // button keep their references so the test can read them afterwards.
        LinearLayout page = new LinearLayout(activity);
        ImageView icon = new ImageView(activity);
        icon.setId(R.id.downloadPackImageView);
        TextView name = new TextView(activity);
        name.setId(R.id.downloadPackNameView);
        ProgressBar progress = new ProgressBar(activity);
        progress.setId(R.id.downloadStickerProgress);
        TextView error = new TextView(activity);
        error.setId(R.id.errorText);
        Button download = new Button(activity);
        download.setId(R.id.btnDownload);
        page.addView(icon);
        page.addView(name);
        page.addView(progress);
        page.addView(error);
        page.addView(download);
        // The only page is keyed "12" and carries the pack read back from the DAO.
        StickerPageAdapter adapter = new StickerPageAdapter(activity,
                new ArrayList<>(Collections.singletonList(new StickerPage(page, "12", MessageManager.getStickerPackDao().get(12)))), false);
        // Position 0 is the only page. The FrameLayout is a throwaway container, and this call is
        // what binds the pack into the page's views.
        adapter.instantiateItem(new FrameLayout(activity), 0);
        assertEquals("Cats", name.getText().toString());
        // The tag joins "downloadBtn_" with the page key "12".
        assertEquals("downloadBtn_12", download.getTag());
    }
}
