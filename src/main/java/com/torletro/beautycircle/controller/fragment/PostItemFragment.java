package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.SubPost;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.utility.ImageUtils;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.util.ArrayList;

/**
 * One photo of a post being written: the photo and its description. Uploading the photo
 * completes it (an item without a photo is complete at once); its sub post then carries the
 * uploaded file and the description.
 */
public class PostItemFragment {

    /** Told when the item's upload fails, when it becomes complete or not, and when it asks to go. */
    public interface Callback {
        void onUploadFailed(PostItemFragment item);

        void onCompletionChanged(PostItemFragment item, boolean isCompleted);

        void onRemoveRequested(PostItemFragment item);

        void onItemUpdated(PostItemFragment item);
    }

    private final Activity activity;
    private boolean first;
    private final boolean showRemove;
    private Callback callback;
    private View view;
    private Uri photoUri;
    private String description;
    private Long fileId;
    private String fileMetadata;
    private boolean editable = true;
    private int itemType;
    private boolean attached;

    public PostItemFragment(Activity activity, boolean first, boolean readOnly, boolean showRemove) {
        this.activity = activity;
        this.first = first;
        this.editable = !readOnly;
        this.showRemove = showRemove;
    }

    public void setItemType(int type) {
        itemType = type;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        refresh();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    public void markAsFirst() {
        first = true;
        refresh();
    }

    public View createView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.bc_view_post_item, parent, false);
        view.findViewById(R.id.bc_post_item_remove).setOnClickListener(v -> {
            if (callback != null) {
                callback.onRemoveRequested(this);
            }
        });
        // Kept as typed, so a refresh (a new photo, a new first item) shows the typed text again.
        ((EditText) view.findViewById(R.id.bc_post_item_description)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { description = s.toString(); }
        });
        refresh();
        return view;
    }

    public View getView() {
        return view;
    }

    /** The photo of the item: a file path or a URI. A new photo is to be uploaded again. */
    public void setPhoto(String path) {
        photoUri = path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        fileId = null;
        refresh();
        if (callback != null) {
            callback.onCompletionChanged(this, false);
            callback.onItemUpdated(this);
        }
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public void setDescription(String text) {
        description = text;
        refresh();
    }

    public boolean hasDescription() {
        return !currentDescription().isEmpty();
    }

    private String currentDescription() {
        if (view != null) {
            description = ((EditText) view.findViewById(R.id.bc_post_item_description)).getText().toString();
        }
        return description == null ? "" : description;
    }

    /** Shows the item's photo, description and remove button. */
    public void refresh() {
        if (view == null) {
            return;
        }
        ImageView photo = (ImageView) view.findViewById(R.id.bc_post_item_photo);
        photo.setImageURI(photoUri);
        EditText text = (EditText) view.findViewById(R.id.bc_post_item_description);
        text.setText(description);
        text.setEnabled(editable);
        view.findViewById(R.id.bc_post_item_remove).setVisibility(showRemove && !first ? View.VISIBLE : View.GONE);
    }

    /** Uploads the photo; the item is complete once it is up (or at once without a photo). */
    public void startUpload() {
        if (photoUri == null || fileId != null) {
            if (callback != null) {
                callback.onCompletionChanged(this, true);
            }
            return;
        }
        Bitmap bitmap = ImageUtils.decodeBitmap(activity, photoUri);
        final NetworkFile.UploadInfo info = NetworkFile.prepareUpload(bitmap, ImageUtils.CompressSetting.Resize1024, null, null);
        final Uri uploadingUri = photoUri;
        if (info == null) {
            if (callback != null) {
                callback.onUploadFailed(this);
            }
            return;
        }
        NetworkFile.uploadFile(AccountManager.getAccountToken(), NetworkFile.FileType.Photo, info.fileName, info.checksum,
                info.metadata.toString(), info.data).then(new PromisedTask.PromisedTaskCallback<NetworkFile.UploadFileResult>() {
            @Override
            protected void onDone(NetworkFile.UploadFileResult result) {
                if (uploadingUri != photoUri) {
                    return;
                }
                fileId = result.fileId;
                fileMetadata = info.metadata.toString();
                if (callback != null) {
                    callback.onCompletionChanged(PostItemFragment.this, true);
                }
            }

            @Override
            protected void onError(int errorCode) {
                if (callback != null) {
                    callback.onUploadFailed(PostItemFragment.this);
                }
            }
        });
    }

    /** The sub post of the item: its uploaded photo and description; null without either. */
    public SubPost buildSubPost(boolean isForSave) {
        String text = currentDescription();
        if (fileId == null && text.isEmpty()) {
            return null;
        }
        SubPost subPost = new SubPost();
        subPost.content = text;
        subPost.attachments = new PostBase.PostAttachments();
        subPost.attachments.files = new ArrayList<>();
        if (fileId != null) {
            PostBase.PostAttachmentFile file = new PostBase.PostAttachmentFile();
            file.fileId = fileId;
            file.fileType = "Photo";
            file.metadata = fileMetadata;
            subPost.attachments.files.add(file);
        }
        return subPost;
    }

    /** Shows a post's (or sub post's) photo and text, its photo already uploaded. */
    public void populate(PostBase post, boolean editable) {
        PostBase.PostAttachmentFile photo = post.attachments != null ? post.attachments.findPhotoFile() : null;
        if (photo != null) {
            photoUri = photo.fileUri;
            fileId = photo.fileId;
            fileMetadata = photo.metadata;
        }
        description = post.content;
        this.editable = editable;
        refresh();
    }

    /** A result for a request the item started: a picked photo. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            setPhoto(data.getData().toString());
        }
    }
}
