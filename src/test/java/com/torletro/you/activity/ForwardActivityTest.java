/*
 * Exercises the forwarding screen with a signed-in user and a second account on a plain XMPP
 * connection whose inbox shows what arrives. forwardToFirstChat is the shared path: it builds the
 * screen for a given intent, answers the storage permission request if the app does not hold that
 * permission yet, selects the first chat row under any header, and taps done. The tests check the
 * type and fields of the JSON body the other side receives, the hint shown when storage is
 * refused, a forward whose chat creation stalls, people search, and a share without a stream.
 */
package com.torletro.you.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.branefen.RxPermissionsFragment;
import com.torletro.you.R;
import com.torletro.you.ChatServerRule;
import com.torletro.you.UmoduleControllerTest;
import com.torletro.you.chat.ChatMessageUtils;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;
import com.torletro.you.fragment.SearchPeopleFragment;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.stub.ChatApiServer;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * ForwardActivity sends a shared photo, then a forwarded beauty-circle post, to the chat picked in
 * its list; with storage refused it shows its hint and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardActivityTest {

    /**
     * A fresh rule for each test provides the app, the server and the signed-in user.
     */
    @Rule
    public final ChatServerRule chatServer = new ChatServerRule();

    /**
     * Opens the screen, picks the first chat of its list and taps done.
     */
    private void forwardToFirstChat(Intent intent) {
        // Share intents are built without a component, so the class is set here; the caller's
        // intent object is changed in place.
        intent.setClass(chatServer.app, ForwardActivity.class);
        ActivityController<ForwardActivity> controller = Robolectric.buildActivity(ForwardActivity.class, intent).setup();
        ForwardActivity activity = controller.get();
        // The permission branch runs only while the app lacks storage access. In the first test
        // the first forward comes after the refusal and takes it, and the second forward finds the
        // permission granted and skips it.
        if (chatServer.app.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The screen asks the system for storage, and the user allows it.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
            // The shadow grant comes first so that any check the fragment makes after the result
            // sees the permission held.
            shadowOf(chatServer.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ((RxPermissionsFragment) activity.getFragmentManager().findFragmentByTag("RxPermissions")).onRequestPermissionsResult(42,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        SearchPeopleFragment people = (SearchPeopleFragment) activity.getSupportFragmentManager().findFragmentByTag("tagSearchPeople");
        // Child 0 of the fragment's layout is the chats list and child 1 the people found by
        // search.
        ListView chats = (ListView) ((LinearLayout) people.getView()).getChildAt(0);
        // Picks row 1 when the first adapter shows a header at position 0, otherwise row 0.
        int row = people.getAdapters().get(0).isHeaderPosition(0) ? 1 : 0;
        chats.performItemClick(null, row, 0);
        // Exactly one item must be selected before done, so no earlier pick leaks in.
        assertEquals(1, people.getSelectedItems().size());
        activity.findViewById(R.id.done).performClick();
    }

    @Test
    public void aSharedPhotoAndAForwardedPostReachThePickedChat() throws Exception {
        chatServer.signIn("alice");
        ChatApiServer.User b = chatServer.user("bob");
        BlockingQueue<Message> bobInbox = new LinkedBlockingQueue<>();
        XMPPTCPConnection bob = UmoduleControllerTest.otherSide(chatServer.server, b.name, b.token, bobInbox);
        try {
            Group chat = new FriendManager().createGroup(new ArrayList<>(Collections.singletonList(b.userId)), null, "Dual");

            // The photo lives in shared storage, which is why the screen needs storage access; the
            // folder must already exist or be created.
            File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shared.jpg");
            assertTrue(photo.getParentFile().isDirectory() || photo.getParentFile().mkdirs());
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The shared image travels as a file URI in EXTRA_STREAM.
            Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
            // Storage refused: the screen shows its hint, and leaving it closes the screen.
            ForwardActivity refused = Robolectric.buildActivity(ForwardActivity.class, new Intent(share).setClass(chatServer.app, ForwardActivity.class)).setup().get();
            ((RxPermissionsFragment) refused.getFragmentManager().findFragmentByTag("RxPermissions")).onRequestPermissionsResult(42,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
            // The latest dialog is the hint raised by the refused permission result.
            AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Sharing needs access to your storage.", shadowOf(hint).getMessage().toString());
            // The negative button dismisses the hint, and the screen then finishes.
            hint.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            UmoduleControllerTest.await(refused::isFinishing);
            // The original share intent is reused; the refused screen got a copy, so this one
            // still has no class until forwardToFirstChat sets it.
            forwardToFirstChat(share);
            UmoduleControllerTest.await(() -> !bobInbox.isEmpty());
            JSONObject first = new JSONObject(bobInbox.poll().getBody());
            assertEquals("Photo", first.getString("type"));
            // The photo reaches the existing Dual chat, the first row in the list.
            assertEquals(String.valueOf(chat.groupId), first.getString("groupId"));

            MessageObj post = ChatMessageUtils.generateMessage("9", MessageObj.MessageType.BCPost,
                    ChatMessageUtils.generateBCPostContent("https://bc.example/post/7"));
            // The post is passed as a parcelable list extra instead of a share stream.
            forwardToFirstChat(new Intent().putParcelableArrayListExtra("forwardMesageList", new ArrayList<>(Collections.singletonList(post))));
            UmoduleControllerTest.await(() -> !bobInbox.isEmpty());
            JSONObject second = new JSONObject(bobInbox.poll().getBody());
            assertEquals("BCPost", second.getString("type"));
            // content is nested JSON, and the post's link is carried in postLink.
            assertEquals("https://bc.example/post/7", new JSONObject(second.getString("content")).getString("postLink"));
        } finally {
            bob.disconnect();
        }
    }

    /**
     * A chat and a person are picked; while the person's chat can't be made, the post still
     * reaches the picked chat.
     */
    @Test
    public void aPostReachesThePickedChatWhenAPickedPersonsChatCantBeMade() throws Exception {
        chatServer.signIn("alice");
        ChatApiServer.User b = chatServer.user("bob");
        // carol is registered on the server but has no chat yet, so picking her means a chat must
        // be made.
        chatServer.user("carol");
        BlockingQueue<Message> bobInbox = new LinkedBlockingQueue<>();
        XMPPTCPConnection bob = UmoduleControllerTest.otherSide(chatServer.server, b.name, b.token, bobInbox);
        try {
            new FriendManager().createGroup(new ArrayList<>(Collections.singletonList(b.userId)), null, "Dual");
            // Granting storage first keeps the screen from asking, so the lists can be used right
            // away.
            shadowOf(chatServer.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            MessageObj post = ChatMessageUtils.generateMessage("9", MessageObj.MessageType.BCPost,
                    ChatMessageUtils.generateBCPostContent("https://bc.example/post/7"));
            ForwardActivity activity = Robolectric.buildActivity(ForwardActivity.class, new Intent(chatServer.app, ForwardActivity.class)
                    .putParcelableArrayListExtra("forwardMesageList", new ArrayList<>(Collections.singletonList(post)))).setup().get();
            SearchPeopleFragment people = (SearchPeopleFragment) activity.getSupportFragmentManager().findFragmentByTag("tagSearchPeople");
            ((ListView) ((LinearLayout) people.getView()).getChildAt(0)).performItemClick(null, 1, 0);
            ((EditText) activity.findViewById(R.id.SearchEditText)).setText("carol");
            // Search results load asynchronously; the wait ends once the people adapter has any
            // row.
            UmoduleControllerTest.await(() -> people.getAdapters().get(1).getCount() > 0);
            ((ListView) ((LinearLayout) people.getView()).getChildAt(1)).performItemClick(null, 1, 0);
            // One chat and one person are selected.
            assertEquals(2, people.getSelectedItems().size());
            // The test thread holds the server object's monitor through the tap and the wait, so
            // the post must reach bob while that lock is held; await keeps idling the main looper
            // meanwhile.
            synchronized (chatServer.server) {
                // The chat API answers nothing until carol's chat is given up.
                activity.findViewById(R.id.done).performClick();
                UmoduleControllerTest.await(() -> !bobInbox.isEmpty());
            }
            // Only the picked chat's post is checked; nothing is asserted about carol.
            assertEquals("BCPost", new JSONObject(bobInbox.poll().getBody()).getString("type"));
        } finally {
            bob.disconnect();
        }
    }

    /**
     * A typed name lists the people found under it.
     */
    @Test
    public void aTypedNameListsThePeopleFound() throws Exception {
        chatServer.signIn("alice");
        chatServer.user("carol");
        shadowOf(chatServer.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ForwardActivity activity = Robolectric.buildActivity(ForwardActivity.class, new Intent(chatServer.app, ForwardActivity.class)).setup().get();
        SearchPeopleFragment people = (SearchPeopleFragment) activity.getSupportFragmentManager().findFragmentByTag("tagSearchPeople");
        ((EditText) activity.findViewById(R.id.SearchEditText)).setText("carol");
        ListView found = (ListView) ((LinearLayout) people.getView()).getChildAt(1);
        // Two rows are expected, and carol's name is read from the second one.
        UmoduleControllerTest.await(() -> found.getChildCount() == 2);
        assertEquals("carol", ((TextView) found.getChildAt(1).findViewById(R.id.GroupCreateMemberName)).getText().toString());
    }

    /**
     * An image shared without a stream, whose real path can't be had, still opens the screen.
     */
    @Test
    public void anImageSharedWithoutItsStreamStillOpensTheScreen() throws Exception {
        // Storage is granted up front so the permission branch plays no part here.
        shadowOf(chatServer.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The share intent carries a MIME type but no EXTRA_STREAM, so there is no URI to resolve
        // to a file path.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").setClass(chatServer.app, ForwardActivity.class);
        ForwardActivity activity = Robolectric.buildActivity(ForwardActivity.class, share).setup().get();
        // The screen stays open instead of finishing on the missing image.
        assertFalse(activity.isFinishing());
    }
}
