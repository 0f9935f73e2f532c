/*
 * Lets the user pick chat recipients and forwards content to each of them: chat messages passed in
 * the launching intent, images and videos shared from other apps, and optional text. Once storage
 * permission is granted, initForwardContent fills forwardMessages, externalImages, externalVideos
 * and excludeList from the intent. The SearchPeopleFragment holds the selection, and an edit mode
 * lets the user remove selected entries. Sending starts in startForwardTask, which runs
 * ForwardSendTask on a pool thread behind a cancelable progress dialog. That task turns each
 * selected user into a chat group, sends everything, and then closes the activity.
 */
package com.torletro.you.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.you.AppHelper;
import com.torletro.you.AppSession;
import com.torletro.you.BaseFragmentActivity;
import com.torletro.you.MessageManager;
import com.torletro.you.R;
import com.torletro.you.activity.chatdialog.SendMessageHelper;
import com.torletro.you.adapter.searchpeople.SearchPeopleData;
import com.torletro.you.chat.ChatConnector;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;
import com.torletro.you.fragment.MessageInputFragment;
import com.torletro.you.fragment.SearchPeopleFragment;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.pages.photoimport.VideoItemLoader;
import com.torletro.you.utility.FileUtility;
import com.torletro.you.utility.Permission.StoragePermissionBuilder;
import com.google.common.collect.ImmutableList;
import com.pf.common.permission.PermissionRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.functions.Action1;
import rx.functions.Actions;

public class ForwardActivity extends BaseFragmentActivity {
    /**
     * The single permission checked before the intent's content is read; shared images and videos
     * are loaded from storage.
     */
    private static final List<String> storagePermissions = ImmutableList.of(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    private static final String logTag = ForwardActivity.class.getSimpleName();

    // UI Component
    private View backButton;
    private View doneButton;
    private TextView titleView;
    private EditText searchEditText;
    private View searchTextView;
    private View editLayout;
    private View editCancelButton;
    private Button editDoneButton;
    private ProgressDialog progressDialog;

    private SearchPeopleFragment peopleFragment;
    private MessageInputFragment messageInputFragment;

    /**
     * Creates a one-to-one group when a selected user has none yet. It is released in onDestroy.
     */
    private FriendManager groupCreator;
    /**
     * The send job that is running, if any. dismissListener cancels it when the progress dialog
     * closes.
     */
    private ForwardSendTask sendTask;

    /**
     * Replaced, not appended to, when the intent carries a forwarded message list. It is sent once
     * to all chosen groups together.
     */
    private List<MessageObj> forwardMessages = new ArrayList<>();
    /**
     * Images and videos that were shared in and passed the app-data-dir check. Each one is sent to
     * every chosen group.
     */
    private List<ImageItem> externalImages = new ArrayList<>();
    private List<VideoItem> externalVideos = new ArrayList<>();

    /**
     * Entries hidden from the people list, such as the chat the forward started from.
     */
    private ArrayList<SearchPeopleData> excludeList = new ArrayList<>();

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The search runs again on every edit, using the full current text, not only the
            // changed part.
            peopleFragment.search(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private MessageInputFragment.MessageInputListener messageInputListener = new MessageInputFragment.MessageInputListener() {
        @Override
        public void onMessageInputAction(String actionType, Map<String, Object> data) {
            // Only a "sendText" action that carries a "text" entry triggers a forward. Other
            // actions, or a payload without text, are ignored.
            if(actionType.equals("sendText")) {
                if(!data.containsKey("text"))
                    return;
                String text = (String) data.get("text");
                forwardMessage(text);
            }
        }
    };

    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Empty text means sendContent sends only the media and forwarded messages, because
            // its hasText check is false.
            forwardMessage("");
        }
    };

    private View.OnClickListener editDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Drops the selected entries from the list before edit mode ends. Cancel follows the
            // same steps without this removal.
            peopleFragment.removeSelected();
            peopleFragment.exitEditMode();
            hideEditLayout();
            showSearchText();
            updateTitle();
            showMessageInput();
        }
    };

    private View.OnClickListener editCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            peopleFragment.exitEditMode();
            hideEditLayout();
            showSearchText();
            updateTitle();
            showMessageInput();
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Edit mode is read from editLayout's visibility, so a long press while already
            // editing changes nothing. Returning true consumes the long press.
            if (!isEditMode()) {
                peopleFragment.enterEditMode();
                hideMessageInput();
                showEditLayout();
                hideSearchText();
                updateTitle();
                updateDoneButton();
            }
            return true;
        }
    };

    private SearchPeopleFragment.OnPeopleSelectListener peopleSelectListener = new SearchPeopleFragment.OnPeopleSelectListener() {
        @Override
        public void onPeopleSelected(SearchPeopleData item, boolean isSelect) {
            // Keeps the edit-mode delete button's count and enabled state in step with the
            // selection.
            updateDoneButton();
        }
    };

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs whenever the dialog goes away, whether by back press (it is cancelable) or by
            // onDestroy dismissing it. Either way, the pending send is stopped.
            if (sendTask != null) {
                sendTask.cancel();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.u_activity_share_post);

        // Ensure that share activity's orientation is always portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(backClickListener);
        searchEditText = (EditText) findViewById(R.id.SearchEditText);
        searchEditText.addTextChangedListener(searchTextWatcher);
        editLayout = findViewById(R.id.editlayout);
        searchTextView = findViewById(R.id.search_text);
        editCancelButton = findViewById(R.id.edit_cancel);
        editCancelButton.setOnClickListener(editCancelClickListener);
        editDoneButton = (Button) findViewById(R.id.edit_done);
        editDoneButton.setOnClickListener(editDoneClickListener);
        doneButton = findViewById(R.id.done);
        doneButton.setOnClickListener(doneClickListener);
        doneButton.setVisibility(View.VISIBLE);
        titleView = (TextView) findViewById(R.id.title);
        // Edit mode is tied to editLayout's visibility, so hiding it here starts the screen in
        // normal mode before the title is set.
        hideEditLayout();
        updateTitle();
        findViewById(R.id.inputBarShadow).setBackgroundResource(R.drawable.bc_tab_shadow);

        groupCreator = new FriendManager(this);
        // The false argument means no MessageInputFragment is added, so messageInputFragment stays
        // null and showMessageInput and hideMessageInput do nothing.
        setupFragments(savedInstanceState, false);
        initContentWithPermission();
        initServices();
    }

    private void initContentWithPermission() {
        // If storage is already granted, the content loads right away. Otherwise it loads only
        // from the grant callback, and errors from the request are dropped by the no-op action.
        if (PermissionRequest.areAllGranted(this, storagePermissions))
            initForwardContent();
        else
            requestStoragePermission();
    }

    private void requestStoragePermission() {
        Action1<Throwable> noOp = Actions.empty();
        PermissionRequest request = createPermissionBuilder().build();
        request.observe().subscribe(new PermissionRequest.ResultCallback(request) {
            @Override
            public void onGranted() {
                initForwardContent();
            }
        }, noOp);
    }

    private PermissionRequest.Builder createPermissionBuilder() {
        // The builder is set with the storage-failure toast text and finishOnDeny, so a refusal
        // does not leave the screen open with no content.
        return StoragePermissionBuilder
                .with(this, R.string.u_permission_storage_fail_toast)
                .permissions(storagePermissions)
                .finishOnDeny();
    }


    private void initServices() {
        // Enables the chat connector and connects it with the session's chat account and token, so
        // that the sends later have a connection to use.
        ChatConnector.getInstance().setEnabled(true);
        AppHelper.getInstance().init(getApplication());
        ChatConnector.getInstance().connect(AppSession.getInstance().getChatAccount(), AppSession.getInstance().getChatToken(), false, null);
    }

    private void setupFragments(Bundle savedInstanceState, boolean enableMessageInput) {
        // On first creation both fragments are built and added under fixed tags. After a restore
        // the fragments already exist, so they are looked up by those tags and only the listeners,
        // which are not saved, are set again.
        if (savedInstanceState == null) {
            peopleFragment = new SearchPeopleFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean("enableMultiSelect", true);
            arguments.putBoolean("enableMutexUserGroup", false);
            arguments.putBoolean("hideBlockedUser", true);
            arguments.putParcelableArrayList("ExcludeList", excludeList);
            // Caps how many people or groups can be chosen for a single forward.
            arguments.putInt("selectionNumLimit", 100);
            peopleFragment.setArguments(arguments);
            peopleFragment.setOnItemLongClickListener(itemLongClickListener);
            peopleFragment.setOnPeopleSelectListener(peopleSelectListener);
            getSupportFragmentManager().beginTransaction().add(R.id.searchPeopleLayout, peopleFragment, "tagSearchPeople").show(peopleFragment).commitAllowingStateLoss();
            if (enableMessageInput) {
                messageInputFragment = new MessageInputFragment();
                Bundle messageInputArg = new Bundle();
                messageInputArg.putBoolean("enableEmptyInput", true);
                messageInputArg.putBoolean("enableSharePost", false);
                messageInputArg.putBoolean("enableChatPlus", false);
                messageInputArg.putBoolean("enableSticker", false);
                messageInputFragment.setArguments(messageInputArg);
                messageInputFragment.setMessageInputListener(messageInputListener);
                getSupportFragmentManager().beginTransaction().add(R.id.messageInputContainer, messageInputFragment, "tagMessageInput").show(messageInputFragment).commitAllowingStateLoss();
            }
        } else {
            peopleFragment = (SearchPeopleFragment) getSupportFragmentManager().findFragmentByTag("tagSearchPeople");
            peopleFragment.setOnItemLongClickListener(itemLongClickListener);
            peopleFragment.setOnPeopleSelectListener(peopleSelectListener);
            if (enableMessageInput) {
                messageInputFragment = (MessageInputFragment) getSupportFragmentManager().findFragmentByTag("tagMessageInput");
                messageInputFragment.setMessageInputListener(messageInputListener);
            }
        }
    }

    private void initForwardContent() {
        Log.d(logTag, "[initForwardContent] start");

        Intent intent = getIntent();
        String mimeType = intent.getType();
        String action = intent.getAction();

        // The extra key is spelled "forwardMesageList"; callers must use this exact spelling.
        if(intent.hasExtra("forwardMesageList"))
            forwardMessages = intent.getParcelableArrayListExtra("forwardMesageList");

        if(intent.hasExtra("excludeGroup")) {
            Group excludeGroup = (Group) intent.getParcelableExtra("excludeGroup");
            excludeList.add(SearchPeopleData.fromGroup(excludeGroup));
            // For a one-to-one ("Dual") group, the friend with the same jid is also excluded, so
            // the user can't pick that person directly instead of the group.
            if(excludeGroup.groupType.equals("Dual")) {
                Friend friend = MessageManager.friends().findByJid(excludeGroup.jid);
                if(friend != null)
                    excludeList.add(SearchPeopleData.fromFriend(friend));
            }
        }

        // The type is matched with contains, so any "image/..." or "video/..." subtype counts.
        // SEND reads one stream Uri. SEND_MULTIPLE and the custom post action read a list of Uris.
        if (mimeType != null && mimeType.contains("image/")) {
            if (Intent.ACTION_SEND.equals(action)) {
                Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                attachImage(uri);
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for (Uri uri : imageUris) {
                    attachImage(uri);
                }
            } else if("com.renvivel.action.BCPOST".equals(action)) {
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for (Uri uri : imageUris) {
                    attachImage(uri);
                }
            }
        }
        if (mimeType != null && mimeType.contains("video/")) {
            if (Intent.ACTION_SEND.equals(action)) {
                Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                attachVideo(uri);
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Uri> videoUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for (Uri uri : videoUris) {
                    attachVideo(uri);
                }
            } else if("com.renvivel.action.BCPOST".equals(action)) {
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for (Uri uri : imageUris) {
                    attachVideo(uri);
                }
            }
        }

        Log.d(logTag, "[initForwardContent] end. forward=" + forwardMessages.size() +
                " external image=" + externalImages.size() +
                " external video=" + externalVideos.size());
    }

    /**
     * Adds a shared image unless it points into this app's private data directory. That is checked
     * twice: on a file Uri's own path, and on the path FileUtility resolves. An ImageItem is built
     * from the real file when it exists, otherwise from the Uri. Items that cannot be built are
     * skipped silently.
     */
    private void attachImage(Uri uri) {

        ImageItem imageItem = null;

        if (uri != null && "file".equals(uri.getScheme()) && isInAppDataDir(uri.getPath())) {
            return;
        }

        String realFilePath = FileUtility.getRealPath(getApplicationContext(), uri);

        if (isInAppDataDir(realFilePath)) {
            return;
        }

        File file = realFilePath != null ? new File(realFilePath) : null;
        if (file != null && file.exists()) {
            imageItem = FileUtility.createImageItem(getApplicationContext(), file.getPath());
        }
        if (imageItem == null) {
            imageItem = FileUtility.createImageItemFromUri(getApplicationContext(), uri);
        }
        if (imageItem != null) {
            // Marked selected so the send helper treats it as chosen.
            imageItem.setSelected(true);
            externalImages.add(imageItem);
        }
    }

    /**
     * Loads a VideoItem for the Uri and skips it if either its path or the resolved playable path
     * lies in the app data directory.
     */
    private void attachVideo(Uri uri) {

        if (uri != null && "file".equals(uri.getScheme()) && isInAppDataDir(uri.getPath())) {
            return;
        }

        VideoItemLoader videoItemLoader = new VideoItemLoader(this);

        VideoItem videoItem = videoItemLoader.loadVideoItem(uri);

        if (videoItem != null) {

            String videoPath = videoItemLoader.getVideoPath(videoItem.getId());

            // If the loader's path for this id does not exist, a path is searched for from the
            // item's own path instead.
            if (!(new File(videoPath)).exists()) {
                videoPath = FileUtility.findVideoPath(videoItem.getPath());
            }

            if (isInAppDataDir(videoItem.getPath()) || isInAppDataDir(videoPath)) {
                return;
            }

            videoItem.setVideoPath(videoPath);

            String videoTitle = videoItem.getTitle();
            // A missing or empty title falls back to the file name, so "/sdcard/Movies/clip.mp4"
            // gets the title "clip.mp4".
            if (videoTitle == null || videoTitle.isEmpty()) {
                videoItem.setTitle((new File(videoItem.getPath())).getName());
            }

            externalVideos.add(videoItem);

        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks can't hide a path inside the data
     * dir. Adding the separator stops a sibling from matching by prefix: with dataDir
     * "/data/user/0/pkg", the path "/data/user/0/pkg2/a" is outside and "/data/user/0/pkg/a" is
     * inside. A null path counts as outside. A path that can't be resolved counts as inside, so
     * that item is skipped.
     */
    private boolean isInAppDataDir(String path) {
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private void updateTitle() {
        if (isEditMode()) {
            titleView.setText(getString(R.string.u_edit_contacts));
        }else {
            titleView.setText(getString(R.string.u_message_share_with));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the listeners and releases the group creator. Dismissing a dialog that is still
        // showing also fires dismissListener, which cancels any send still running.
        backButton.setOnClickListener(null);
        searchEditText.removeTextChangedListener(searchTextWatcher);
        editCancelButton.setOnClickListener(null);
        editDoneButton.setOnClickListener(null);
        doneButton.setOnClickListener(null);

        if(groupCreator != null)
            groupCreator.release();

        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void finish() {
        super.finish();
    }

    private void hideSearchText() {
        searchTextView.setVisibility(View.GONE);
    }

    private void showSearchText() {
        searchTextView.setVisibility(View.VISIBLE);
    }

    private void hideEditLayout() {
        editLayout.setVisibility(View.GONE);
    }

    private void showEditLayout() {
        editLayout.setVisibility(View.VISIBLE);
    }

    /**
     * editLayout's visibility is the only record of edit mode. The show and hide helpers for that
     * layout are what switch the mode.
     */
    public boolean isEditMode() {
        return editLayout.getVisibility() == View.VISIBLE;
    }

    private void showMessageInput() {
        if(messageInputFragment != null) {
            getSupportFragmentManager().beginTransaction().show(messageInputFragment).commitAllowingStateLoss();
        }
    }

    private void hideMessageInput() {
        if(messageInputFragment != null) {
            getSupportFragmentManager().beginTransaction().hide(messageInputFragment).commitAllowingStateLoss();
        }
    }

    private void forwardMessage(String text) {
        List<SearchPeopleData> selGroups = peopleFragment.getSelectedItems();
        Log.d(logTag, "[forwardMessage] start. group size=" + selGroups.size());
        // If nothing is selected, the done action does nothing, with no dialog and no message.
        if (!selGroups.isEmpty()) {
            startForwardTask(selGroups, text);
        }
    }

    /**
     * Runs on a pool thread. It resolves the selected entries into groups, sends to them, and
     * closes the activity. cancel() may be called from the UI thread at any time, and the volatile
     * flag is checked before sending starts and again before the final send.
     */
    private class ForwardSendTask implements Runnable {
        private List<SearchPeopleData> people;
        private String message;
        /**
         * Each wait is allowed this many seconds multiplied by the number of users being resolved.
         */
        private long timeoutSeconds = 10;
        private List<FutureTask<Group>> sendTasks = new ArrayList<>();
        private volatile boolean cancelled = false;

        public ForwardSendTask(List<SearchPeopleData> selectedGroups, String message) {
            this.people = selectedGroups;
            this.message = message;
        }

        @Override
        public void run() {
            List<Group> selectedGroups = collectGroups(people);

            if (!cancelled) {
                sendContent(selectedGroups);
                finish();
            }
        }

        /**
         * Images, videos and text are queued per group in that order, while forwarded messages are
         * queued once for the whole group list. Nothing is sent if the group list is null or
         * empty.
         */
        private void sendContent(List<Group> groups) {

            if (groups == null || groups.isEmpty()) {
                return;
            }

            SendMessageHelper sendMessageHelper = new SendMessageHelper();

            boolean hasText = message != null && !message.isEmpty();

            for (Group senGroup : groups) {
                if (!externalImages.isEmpty()) {
                    sendMessageHelper.sendPhotos(senGroup, externalImages);
                }
                if (!externalVideos.isEmpty()) {
                    sendMessageHelper.sendVideos(senGroup, externalVideos);
                }
                if (hasText) {
                    sendMessageHelper.sendText(senGroup, message);
                }

            }

            if (!forwardMessages.isEmpty()) {
                sendMessageHelper.addForwardMessages(groups, forwardMessages);
            }

            // The ack wait and the actual send happen only if no cancel came in while queueing.
            // The share ack is added only when media is present, with flags telling whether videos
            // and images are included.
            if (!cancelled) {
                sendMessageHelper.enableWaitAck(ForwardActivity.this);
                if (!externalVideos.isEmpty() || !externalImages.isEmpty()) {
                    sendMessageHelper.enableShareWaitAck(ForwardActivity.this, !externalVideos.isEmpty(), !externalImages.isEmpty(), false);
                }
                sendMessageHelper.send();
            }
        }

        /**
         * Group entries are used as they are. Each user entry gets a FutureTask that finds or
         * creates a one-to-one group on the app executor, so all users are resolved at the same
         * time. Results keep that order: groups first, then users in selection order.
         */
        private List<Group> collectGroups(List<SearchPeopleData> people) {
            List<Group> result = new ArrayList<>();
            for(SearchPeopleData person : people) {
                if(SearchPeopleData.Type.GROUP == person.type) {
                    result.add((Group) person.data);
                } else if(SearchPeopleData.Type.USER == person.type) {
                    FutureTask<Group> futureTask = new FutureTask<>(new ChatRoomCallable(person));
                    sendTasks.add(futureTask);
                }
            }

            for(FutureTask<Group> futureTask : sendTasks)
                AppSession.TASK_EXECUTOR.execute(futureTask);

            for (FutureTask<Group> futureTask : sendTasks) {
                try {
                    // With 3 users, each get may wait up to 10 × 3 = 30 seconds. All tasks run
                    // together, so the later gets usually return at once.
                    Group group = futureTask.get(timeoutSeconds * sendTasks.size(), TimeUnit.SECONDS);
                    if (group != null) {
                        result.add(group);
                        // A newly resolved group is stored locally, so the next forward finds it
                        // by jid and does not create it again.
                        MessageManager.groups().save(group);
                    }
                } catch (InterruptedException | TimeoutException | ExecutionException | CancellationException e) {
                    e.printStackTrace();
                    // A failure, timeout or cancel drops only that user; the other groups are
                    // still sent to unless cancelled.
                }
            }

            return result;
        }

        /**
         * Sets the flag before cancelling with interruption. Any get still waiting in
         * collectGroups then throws CancellationException, which is caught, and run skips sending.
         */
        public void cancel() {
            cancelled = true;
            for(FutureTask<Group> future : sendTasks)
                future.cancel(true);
        }
    }

    /**
     * Resolves one selected user to a chat group for collectGroups. It returns null for non-user
     * entries and when group creation fails.
     */
    private class ChatRoomCallable implements Callable {

        private SearchPeopleData person;

        public ChatRoomCallable(SearchPeopleData person) {
            this.person = person;
        }

        @Override
        public Object call() {
            return resolveGroup();
        }

        public Group resolveGroup() {
            if(SearchPeopleData.Type.USER == person.type) {
                Friend friend = (Friend) person.data;
                // An existing group found by the friend's jid is reused. Only if none exists is a
                // "Dual" group created with just this friend's userId.
                Group group = MessageManager.groups().findByJid(friend.jid);
                if (group == null) {
                    List<Long> friends = new ArrayList<>();
                    friends.add(friend.userId);
                    group = groupCreator.createGroup(friends, null, "Dual");
                    if (group == null) {
                        Log.d(logTag, "[CreateChatRoomCallable] create group fail.");
                    }
                }

                if(group != null)
                    return group;
            }
            return null;
        }
    }

    private void updateDoneButton() {
        int selectedPeopleCount = peopleFragment.getSelectedItems().size();
        // The count goes in brackets after the delete label. Three selected gives " (3)" and an
        // enabled button, while zero disables it.
        final String countStr = " (" + selectedPeopleCount + ")";
        editDoneButton.setText(getResources().getString(R.string.u_menu_delete) + countStr);
        if(selectedPeopleCount > 0)
            editDoneButton.setEnabled(true);
        else
            editDoneButton.setEnabled(false);
    }

    private void startForwardTask(List<SearchPeopleData> selGroups, String text) {
        // The dialog is indeterminate and cancelable. Dismissing it, for example with back,
        // cancels the task through dismissListener.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.u_loading), true);
        progressDialog.setCancelable(true);
        progressDialog.setOnDismissListener(dismissListener);
        sendTask = new ForwardSendTask(selGroups, text);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(sendTask);
    }
}
