/*
 * Gathers photo URIs from three intent sources into one list and fills the content and link fields
 * from extras. On submit it first asks for an account token, then runs a chain of steps. One task
 * decodes and uploads each photo in turn and records its file id on the post. The next task
 * creates the post through PointActions. The final callback notifies the post listeners and closes
 * the screen with RESULT_OK. An error is shown and the form stays open.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.PointActions;
import com.torletro.beautycircle.utility.RefreshManager;
import com.renvivel.utility.ImageUtils;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.util.ArrayList;

/**
 * Writes a post: its photos (the "FilePath" extra, or the stream of a share intent), a title, a
 * text and a link. Posting uploads each photo, then creates the post with them.
 */
public class WritePostActivity extends BaseActivity {
    /**
     * Photos from "FilePath" come first, then the shared streams; uploads and attachments follow
     * this order.
     */
    private final ArrayList<Uri> photos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_write_post);
        initTopBar(getString(R.string.bc_write_post_title));
        Intent intent = getIntent();
        ArrayList<String> paths = intent.getStringArrayListExtra("FilePath");
        if (paths != null) {
            for (String path : paths) {
                // A path that contains "://" is parsed as a URI string; a bare path becomes a file
                // URI.
                photos.add(path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path)));
            }
        }
        // Paths and shared streams add up: ACTION_SEND adds its single stream, and
        // ACTION_SEND_MULTIPLE adds its whole list.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            photos.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> shared = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (shared != null) {
                photos.addAll(shared);
            }
        }
        ((TextView) findViewById(R.id.bc_write_post_photo_count)).setText(getResources().getQuantityString(
                R.plurals.bc_write_post_photo_count, photos.size(), photos.size()));
        // The "Content" extra wins over shared text.
        String content = intent.getStringExtra("Content") != null ? intent.getStringExtra("Content") : intent.getStringExtra(Intent.EXTRA_TEXT);
        ((EditText) findViewById(R.id.bc_write_post_content)).setText(content);
        ((EditText) findViewById(R.id.bc_write_post_link)).setText(intent.getStringExtra("Link"));
        // The token is requested on each tap, and post runs only from onSuccess with the token it
        // gets.
        findViewById(R.id.bc_write_post_submit).setOnClickListener(v -> AccountManager.requestAccountToken(this,
                getString(R.string.bc_promote_register_title_write_posts), new AccountManager.AccountCallback() {
                    @Override
                    public void onSuccess(String token) {
                        post(token);
                    }
                }));
    }

    private void post(final String token) {
        final Post post = new Post();
        post.title = ((EditText) findViewById(R.id.bc_write_post_title_text)).getText().toString();
        post.content = ((EditText) findViewById(R.id.bc_write_post_content)).getText().toString();
        post.extractTags();
        // The link is read now and captured for the task that follows.
        final String link = ((EditText) findViewById(R.id.bc_write_post_link)).getText().toString();
        showBusyIndicator();
        new PromisedTask<Void, Void, Post>() {
            @Override
            protected Post run(Void v) throws TaskError {
                // The attachments are rebuilt on each run, so a retry uploads every photo again
                // instead of reusing earlier uploads.
                post.attachments = new PostBase.PostAttachments();
                post.attachments.files = new ArrayList<>();
                for (Uri photo : photos) {
                    Bitmap bitmap = ImageUtils.decodeBitmap(WritePostActivity.this, photo);
                    NetworkFile.UploadInfo info = NetworkFile.prepareUpload(bitmap, ImageUtils.CompressSetting.Resize1024, null, null);
                    // A photo for which prepareUpload returns null is skipped, so the post can end
                    // up with fewer files than photos, or none.
                    if (info == null) {
                        continue;
                    }
                    // A non-empty link is written into every photo's metadata as its redirect URL.
                    if (!link.isEmpty()) {
                        info.metadata.redirectUrl = link;
                    }
                    NetworkFile.UploadFileResult uploaded;
                    try {
                        // Uploads run one at a time and block; the first failure stops the loop
                        // and the whole chain, and photos uploaded before it are not attached to
                        // any post.
                        uploaded = NetworkFile.uploadFile(token, NetworkFile.FileType.Photo, info.fileName,
                                info.checksum, info.metadata.toString(), info.data).get();
                    } catch (Exception e) {
                        throw e instanceof TaskError ? (TaskError) e : new TaskError(e);
                    }
                    PostBase.PostAttachmentFile file = new PostBase.PostAttachmentFile();
                    file.fileId = uploaded.fileId;
                    file.fileType = "Photo";
                    // The attachment carries the same metadata string that was uploaded, link
                    // included.
                    file.metadata = info.metadata.toString();
                    post.attachments.files.add(file);
                }
                return post;
            }
        }.start(null).then(new PromisedTask<Post, Void, NetworkPost.CreatePostsResult>() {
            @Override
            protected NetworkPost.CreatePostsResult run(Post ready) throws TaskError {
                try {
                    // The post, its files already set, is created with the fixed "native_posting"
                    // and "Normal" values; a failure is rethrown as a TaskError.
                    return PointActions.createPost(token, "native_posting", "Normal", ready, null).get();
                } catch (Exception e) {
                    throw e instanceof TaskError ? (TaskError) e : new TaskError(e);
                }
            }
        }).then(new PromisedTask.PromisedTaskCallback<NetworkPost.CreatePostsResult>() {
            @Override
            protected void onDone(NetworkPost.CreatePostsResult result) {
                hideBusyIndicator();
                // Post listeners are notified before the screen finishes, so the lists can reload
                // with the new post.
                RefreshManager.postRefreshEvent.notifyListeners(null);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onError(int errorCode) {
                // On error the busy indicator goes and the form stays filled, so tapping submit
                // again starts the whole chain over.
                hideBusyIndicator();
                showError(errorCode);
            }
        });
    }
}
