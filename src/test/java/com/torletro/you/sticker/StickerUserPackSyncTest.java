package com.torletro.you.sticker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pf.common.PfCommon;
import com.torletro.you.AppSession;
import com.torletro.you.MessageManager;
import com.torletro.you.R;
import com.torletro.you.UmoduleControllerTest;
import com.torletro.you.database.StickerPackObj;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.stub.ChatApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's sticker packs sync from the stand-in chat API, and the sticker pager shows a pack.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerUserPackSyncTest {

    private ChatApiServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PfCommon.init(activity.getApplication(), Collections.<String>emptyList());
        server = new ChatApiServer(0);
        server.addUser("tokA", 1, "alice");
        server.addPack(12, "Cats", 2, false);
        server.addPack(11, "Dogs", 1, true);
        FriendManager.setDomainUrl(server.baseUrl());
        AppSession.getInstance().setUserId("tokA");
    }

    @After
    public void tearDown() {
        MessageManager.getInstance().clear();
        server.stop();
    }

    @Test
    public void syncsTheUsersPacksInTheirOrderAndShowsOne() throws Exception {
        final List<StickerPackObj> loaded = new ArrayList<>();
        new StickerUserPackSync().syncUserPacks(new FriendManager(), new StickerUserPackSync.SyncCallback() {
            @Override
            public void onLoaded(List<StickerPackObj> packs) {
                loaded.addAll(packs);
            }

            @Override
            public void onFailure() {
            }
        });
        UmoduleControllerTest.await(() -> loaded.size() == 2);
        assertEquals("[11,12]", AppSession.getInstance().getUserPackIds());
        assertEquals("[11]", AppSession.getInstance().getVisiblePackIds());
        assertEquals(true, MessageManager.getStickerPackDao().get(12).isShowed());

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
        StickerPageAdapter adapter = new StickerPageAdapter(activity,
                new ArrayList<>(Collections.singletonList(new StickerPage(page, "12", MessageManager.getStickerPackDao().get(12)))), false);
        adapter.instantiateItem(new FrameLayout(activity), 0);
        assertEquals("Cats", name.getText().toString());
        assertEquals("downloadBtn_12", download.getTag());
    }
}
