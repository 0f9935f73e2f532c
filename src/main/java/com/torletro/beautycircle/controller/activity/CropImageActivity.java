/*
 * Reads the first URI of the "Uris" extra and the crop setting, decodes the picture and cuts its
 * centre to the setting's aspect. It then chains three steps: the upload of the cropped image, a
 * user update that sets the new file id as avatar or cover, and a reload of the user info. The
 * chain's outcome picks the result code before the screen finishes. Missing input cancels at once,
 * before any network call.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.utility.ImageUtils;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

/**
 * Crops the picked photo for the profile (a square avatar, or a wide cover), uploads it and sets
 * it on the account; answers RESULT_OK once the profile has it.
 */
public class CropImageActivity extends BaseActivity {

    /**
     * Each setting pairs the width/height ratio used by crop with the file type the upload is
     * tagged with: Avatar is square, Cover is 16:9.
     */
    public enum CropSettings {
        Avatar(1f, NetworkFile.FileType.Avatar), Cover(16f / 9f, NetworkFile.FileType.Cover);

        final float aspect;
        final NetworkFile.FileType fileType;

        CropSettings(float aspect, NetworkFile.FileType fileType) {
            this.aspect = aspect;
            this.fileType = fileType;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_crop_image);
        initTopBar(getString(R.string.bc_crop_title));
        ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra("Uris");
        CropSettings settings = (CropSettings) getIntent().getSerializableExtra("CropSettings");
        // Only the first URI is used; a null or empty list, or a decode that returns null, leaves
        // picked null.
        Bitmap picked = uris == null || uris.isEmpty() ? null : ImageUtils.decodeBitmap(this, uris.get(0));
        if (picked == null || settings == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        upload(crop(picked, settings.aspect), settings);
    }

    /** The centre of the picture in the aspect (width / height). */
    static Bitmap crop(Bitmap picture, float aspect) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        // A picture wider than the aspect keeps its height and loses width; otherwise it keeps its
        // width and loses height. Example: 1600x1600 with Avatar stays square, while Cover gives
        // height round(1600 / 1.7778) = 900, so the box is 1600x900 at y = (1600 - 900) / 2 = 350.
        if ((float) width / height > aspect) {
            width = Math.round(height * aspect);
        } else {
            height = Math.round(width / aspect);
        }
        // Integer division centres the box; with an odd leftover the spare pixel falls on the
        // right or bottom edge.
        return Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2, width, height);
    }

    private void upload(Bitmap cropped, final CropSettings settings) {
        // The token is read once, so the upload and the user update use the same one.
        final String token = AccountManager.getAccountToken();
        NetworkFile.UploadInfo info = NetworkFile.prepareUpload(cropped, ImageUtils.CompressSetting.Resize1024, null, null);
        showBusyIndicator();
        NetworkFile.uploadFile(token, settings.fileType, info.fileName, info.checksum, info.metadata.toString(), info.data)
                .then(new PromisedTask<NetworkFile.UploadFileResult, Void, Void>() {
                    @Override
                    protected Void run(NetworkFile.UploadFileResult uploaded) throws TaskError {
                        // Only the field for the chosen setting gets the new file id; the other
                        // one is passed as -1.
                        long avatar = settings == CropSettings.Avatar ? uploaded.fileId : -1L;
                        long cover = settings == CropSettings.Cover ? uploaded.fileId : -1L;
                        // Each get() blocks this task until the call ends, so the user info is
                        // reloaded only after the update; any exception is rethrown as a
                        // TaskError, wrapped unless it already is one.
                        try {
                            NetworkUser.updateUser(token, null, cover, avatar, null, null, null, null, null, null, null, null, null, null, null).get();
                            AccountManager.refreshUserInfo(true, false, null).get();
                        } catch (Exception e) {
                            throw e instanceof TaskError ? (TaskError) e : new TaskError(e);
                        }
                        return null;
                    }
                })
                .then(new PromisedTask.PromisedTaskCallback<Void>() {
                    @Override
                    protected void onDone(Void result) {
                        hideBusyIndicator();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    protected void onError(int errorCode) {
                        hideBusyIndicator();
                        showError(errorCode);
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                });
    }
}
