/*
 * Runs CreateChatroomHelper against the chat server held by ChatServerRule, with alice signed in
 * before each test. Each test builds a helper from an activity, a FriendManager and a list of user
 * ids, then sets the name, image path and ResultListener, and calls submit. Results come through
 * the listener after submit returns, so every test polls with UmoduleControllerTest.await before
 * asserting. The assertions read the reported Group, the collected failure strings, the server's
 * stored files or the latest alert dialog.
 */
package com.torletro.you.activity.chatdialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;

import com.torletro.you.ChatServerRule;
import com.torletro.you.UmoduleControllerTest;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A group chat is created for the signed-in user, its avatar photo uploaded to the chat API and
 * shown as the room's avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateChatroomHelperTest {

    @Rule
    public final ChatServerRule chatServer = new ChatServerRule();
    /**
     * A plain Activity hosts the helper and supplies the cache directory where the avatar file is
     * written.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        chatServer.signIn("alice");
    }

    @Test
    public void aGroupChatIsCreatedWithItsAvatarUploaded() throws Exception {
        long bob = chatServer.user("bob").userId;
        long carol = chatServer.user("carol").userId;
        File avatar = new File(activity.getCacheDir(), "avatar.jpg");
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            // Compressing a 64x48 bitmap to JPEG gives a real image file. Its exact bytes are
            // later compared with what the server stored.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The id list has three entries, with carol in it twice, and the test pins memberCount at
        // 3 for it.
        CreateChatroomHelper helper = new CreateChatroomHelper(activity, new FriendManager(), new ArrayList<>(Arrays.asList(bob, carol, carol)));
        helper.setGroupName("trip");
        helper.setImagePath(avatar.getPath());
        // An AtomicReference carries the group set in the callback over to the polling await on
        // the test thread.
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
        // The server holds two files after this one creation.
        assertEquals(2, chatServer.server.fileCount());
        String url = created.get().avatarUrl;
        // The stored file is looked up by the part of avatarUrl after the last '/'. For example,
        // ".../abc" looks up "abc", and its bytes must match the JPEG on disk.
        assertArrayEquals(Files.readAllBytes(avatar.toPath()), chatServer.server.file(url.substring(url.lastIndexOf('/') + 1)));
    }

    /**
     * What submit reports without a group: no one picked, more people than the server allows, a
     * user the server does not know.
     */
    @Test
    public void noOneTooManyPeopleAndAnUnknownUserEachReportAFailure() throws Exception {
        List<String> failures = new ArrayList<>();
        ArrayList<Long> many = new ArrayList<>();
        // Ids run from 2 while id < 3 + max, so the list holds max + 1 people, one over the limit.
        // With a limit of 50, that is ids 2 to 52, 51 entries.
        for (long id = 2; id < 3 + FriendManager.getMaxParticipants(); id++) many.add(id);
        // There are three cases in submit order: an empty list, the oversized list, and the single
        // id 424242.
        for (List<Long> people : Arrays.<List<Long>>asList(new ArrayList<Long>(), many, new ArrayList<>(Arrays.asList(424242L)))) {
            CreateChatroomHelper helper = new CreateChatroomHelper(activity, new FriendManager(), people);
            helper.setListener(new CreateChatroomHelper.ResultListener() {
                @Override
                public void onSuccess(Group group) {
                    throw new AssertionError("created " + group);
                }

                @Override
                public void onFailure(String errorMsg) {
                    // String.valueOf turns a null message into "null". That is why the first and
                    // third cases are asserted as "null".
                    failures.add(String.valueOf(errorMsg));
                }
            });
            helper.submit();
        }
        // All three failures must arrive, and the assertion below also fixes their order to match
        // the order of the submits.
        UmoduleControllerTest.await(() -> failures.size() == 3);
        assertEquals(Arrays.asList("null", "Too many participants", "null"), failures);
    }

    /**
     * The room is made even when its photo is missing or fails to upload (with the server's error
     * shown): it is still reported made, so the caller opens it.
     */
    @Test
    public void aChatIsReportedMadeWhenItsPhotoIsMissingOrFailsToUpload() throws Exception {
        long bob = chatServer.user("bob").userId;
        File avatar = new File(activity.getCacheDir(), "avatar.jpg");
        List<Group> created = new ArrayList<>();
        // On the first pass nothing has been written at the avatar path yet, so the image is
        // missing. On the second pass a JPEG is written and failPut is set to "_s" before
        // submitting.
        for (boolean upload : new boolean[]{false, true}) {
            if (upload) {
                try (FileOutputStream out = new FileOutputStream(avatar)) {
                    Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                chatServer.server.failPut = "_s";
            }
            CreateChatroomHelper helper = new CreateChatroomHelper(activity, new FriendManager(), new ArrayList<>(Arrays.asList(bob)));
            helper.setImagePath(avatar.getPath());
            helper.setListener(new CreateChatroomHelper.ResultListener() {
                @Override
                public void onSuccess(Group group) {
                    created.add(group);
                }

                @Override
                public void onFailure(String errorMsg) {
                    throw new AssertionError(errorMsg);
                }
            });
            helper.submit();
            // created grows by one each pass, so the wait target is 1 and then 2. Both passes must
            // reach onSuccess, and onFailure fails the test.
            UmoduleControllerTest.await(() -> created.size() == (upload ? 2 : 1));
        }
        // After both passes, the latest dialog must carry this exact text.
        assertEquals("The server did not answer. Please try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
