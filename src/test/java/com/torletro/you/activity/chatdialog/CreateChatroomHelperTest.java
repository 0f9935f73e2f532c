package com.torletro.you.activity.chatdialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;

import com.pf.common.PfCommon;
import com.torletro.you.AppSession;
import com.torletro.you.MessageManager;
import com.torletro.you.UmoduleControllerTest;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.stub.ChatApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A group chat is created and its avatar photo uploaded to the stand-in chat API.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateChatroomHelperTest {

    private ChatApiServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PfCommon.init(activity.getApplication(), Collections.<String>emptyList());
        server = new ChatApiServer(0);
        server.addUser("tokA", 1, "alice");
        server.addUser("tokB", 2, "bob");
        server.addUser("tokC", 3, "carol");
        FriendManager.setDomainUrl(server.baseUrl());
        AppSession.getInstance().setUserId("tokA");
    }

    @After
    public void tearDown() {
        MessageManager.getInstance().clear();
        server.stop();
    }

    @Test
    public void aGroupChatIsCreatedWithItsAvatarUploaded() throws Exception {
        File avatar = new File(activity.getCacheDir(), "avatar.jpg");
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        CreateChatroomHelper helper = new CreateChatroomHelper(activity, new FriendManager(), new ArrayList<>(Arrays.asList(2L, 3L, 3L)));
        helper.setGroupName("trip");
        helper.setImagePath(avatar.getPath());
        AtomicReference<Group> created = new AtomicReference<>();
        helper.setListener(new CreateChatroomHelper.ResultListener() {
            @Override
            public void onSuccess(Group group) {
                created.set(group);
            }

            @Override
            public void onFailure(String errorMsg) {
                throw new AssertionError(errorMsg);
            }
        });
        helper.submit();

        UmoduleControllerTest.await(() -> created.get() != null);
        assertEquals("trip", created.get().displayName);
        assertEquals("Circle", created.get().groupType);
        assertEquals(3, created.get().memberCount);
        assertEquals(2, server.fileCount());
    }

    /**
     * What submit reports without a group: no one picked, more people than the server allows, a
     * request the server refuses.
     */
    @Test
    public void noOneTooManyPeopleAndARefusalEachReportAFailure() throws Exception {
        List<String> failures = new ArrayList<>();
        ArrayList<Long> many = new ArrayList<>();
        for (long id = 2; id < 3 + FriendManager.getMaxParticipants(); id++) many.add(id);
        AppSession.getInstance().setUserId("unknown");
        for (List<Long> people : Arrays.<List<Long>>asList(new ArrayList<Long>(), many, new ArrayList<>(Arrays.asList(2L)))) {
            CreateChatroomHelper helper = new CreateChatroomHelper(activity, new FriendManager(), people);
            helper.setListener(new CreateChatroomHelper.ResultListener() {
                @Override
                public void onSuccess(Group group) {
                    throw new AssertionError("created " + group);
                }

                @Override
                public void onFailure(String errorMsg) {
                    failures.add(String.valueOf(errorMsg));
                }
            });
            helper.submit();
        }
        UmoduleControllerTest.await(() -> failures.size() == 3);
        assertEquals(Arrays.asList("null", "Too many participants", "null"), failures);
    }
}
