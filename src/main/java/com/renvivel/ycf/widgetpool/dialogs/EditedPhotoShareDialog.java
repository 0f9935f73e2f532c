/*
 * Shows a result dialog after an edit, with a full-resolution preview of the edited image, back,
 * home and create-more buttons, and a row of share targets. Fixed share buttons and targets picked
 * from the ShareHelper sheet both go through onShareButtonClick. That method sends a result-page
 * event and passes the current shareResult to the matching ShareHelper call. shareResult is set
 * from outside through onShareResult, which also reveals the saved-to-album hint. The host
 * activity must implement ClickThrottle.ThrottleOwner, and a create-more click also expects it to
 * be an EditViewActivity.
 */
package com.renvivel.ycf.widgetpool.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialogs.BaseDialog;

import com.torletro.youcammakeup.core.ImageBufferBridge;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.Intents;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.clflurry.CrossType;
import com.renvivel.ycf.clflurry.YCF_LiveCamEvent;
import com.renvivel.ycf.clflurry.YCF_Result_PageEvent;
import com.renvivel.ycf.clflurry.YCF_Select_PhotoEvent;
import com.renvivel.ycf.funcam.ShareHelper;
import com.renvivel.ycf.kernelctrl.ShareActionProvider;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.pf.common.android.ActivityLifecycleWatcher;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.ClickThrottle;

/**
 * 做完Photo Fun的效果後，分享照片的DIALOG
 */
public final class EditedPhotoShareDialog extends BaseDialog {
    private final ShareActionProvider shareActionProvider;
    private final ShareHelper shareSheet;
    /**
     * Holds the latest data passed to onShareResult. It is null until the first call, and every
     * share branch passes whatever it holds at click time.
     */
    private ShareHelper.ShareData shareResult;

    private EditedPhotoShareDialog(Builder builder) {
        super(builder.activity, R.layout.dialog_edited_photo_share);

        // Must be assigned before createShareSheet runs on the next line, because the sheet
        // builder reads this field. Swapping the two lines would hand the builder null.
        shareActionProvider = new ShareActionProvider(builder.activity, ShareActionProvider.ShareFilterType.single, "image/*");
        shareSheet = createShareSheet();
    }

    private ShareHelper createShareSheet() {
        // Builds the target row inside shareAppContainer with at most two targets, the image MIME
        // type, a target list chosen by region, and YMK_TARGETS skipped. A selected target goes to
        // onShareButtonClick with its view id and package name. An id with no case there falls to
        // the generic-app branch, which uses that package name.
        return ShareHelper.builder(getActivity(), findViewById(R.id.shareAppContainer), shareActionProvider)
                .setMaxCount(2)
                .setListener(new ShareHelper.ShareTargetListener() {
                    @Override
                    public void onTargetSelected(ShareHelper.ShareTarget shareTarget) {
                        onShareButtonClick(shareTarget.viewId, shareTarget.packageName);
                    }
                })
                .setMimeType("image/*")
                .setTargets(ShareHelper.isChinaRegion() ? ShareHelper.CHINA_MOMENT_TARGETS : ShareHelper.ALT_TARGETS)
                .setSkipTargets(ShareHelper.YMK_TARGETS)
                .build();
    }

    /**
     * 取得編輯完成後的照片
     */
    private static Bitmap getEditedBitmap() {
        final StatusManager statusMngr = StatusManager.getInstance();
        // The image id comes from the StatusManager singleton, so the preview shows whichever
        // image it currently points to.
        final long id = statusMngr.getImageId();
        // 原解析度(1)
        return ImageBufferBridge.toBitmap(ViewEngine.getInstance().getImageBuffer(id, 1.0, null).getBuffer());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();

        // The SHOW event is sent once per dialog creation, after all views are wired.
        new YCF_Result_PageEvent(YCF_Result_PageEvent.Operation.SHOW).send();

        // Each time the host activity resumes, the create-more listener is set again, replacing
        // the one set in initViews.
        new ActivityLifecycleWatcher(getActivity()) {
            @Override
            protected void onResumed() {
                setupCreateMoreButton();
            }
        };
    }

    @Override
    public void onBackPressed() {
        new YCF_Result_PageEvent(YCF_Result_PageEvent.Operation.BACK).send();
        super.onBackPressed();
    }

    /**
     * 初始化所有的views
     */
    private void initViews() {
        setupBackButton();
        setupHomeButton();
        setupShareButtons();
        setupCreateMoreButton();
        setupImagePreview();
    }

    /**
     * 返回鍵, 實際上是把這個DIALOG關掉而已
     */
    private void setupBackButton() {
        View backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses onBackPressed so the on-screen back button sends the same BACK event as
                // the system back key.
                onBackPressed();
            }
        });
    }

    /**
     * 首頁鍵, 點了會回到LiveCam
     */
    private void setupHomeButton() {
        View homeButton = findViewById(R.id.homeButton);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new YCF_Result_PageEvent(YCF_Result_PageEvent.Operation.HOME).send();
                // The LiveCam source is recorded as RESULT_PAGE before the camera screen is
                // started.
                YCF_LiveCamEvent.setSource(YCF_LiveCamEvent.Source.RESULT_PAGE);
                Activity a = getActivity();
                // The intent handed to Intents.startFunCam carries FLAG_ACTIVITY_CLEAR_TOP. The
                // host activity is finished right after, so it does not remain in the back stack.
                Intents.startFunCam(a, new Intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                a.finish();
            }
        });
    }

    /**
     * 各分享目標按鈕的初始化
     */
    private void setupShareButtons() {
        // A host activity that does not implement ClickThrottle.ThrottleOwner makes this cast
        // throw ClassCastException while the dialog is created. All four buttons share the one
        // throttle it returns.
        final ClickThrottle throttle = ((ClickThrottle.ThrottleOwner) getActivity()).getThrottle();
        int[] ids = {
                R.id.facebookButton, R.id.makeupButton ,R.id.makeupBcMessageButton, R.id.moreButton};
        for (final int buttonId : ids) {
            final View shareButton = findViewById(buttonId);
            shareButton.setOnClickListener(throttle.throttle(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // These fixed buttons pass an empty package name. Each of their ids has its
                    // own case in onShareButtonClick, so that name is never read.
                    onShareButtonClick(buttonId, "");
                }
            }));
        }
        // In the China region the message button is hidden, though it still got a listener in the
        // loop above.
        findViewById(R.id.makeupBcMessageButton).setVisibility(ShareHelper.isChinaRegion() ? View.GONE : View.VISIBLE);
    }

    /**
     * 初始化 "創造更多" 按鈕, 把DIALOG關掉後開啟選照片的頁面
     */
    private void setupCreateMoreButton() {
        final View btn = findViewById(R.id.createMoreButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new YCF_Result_PageEvent(YCF_Result_PageEvent.Operation.CREATE_MORE).send();
                // The dialog is dismissed before the picker starts. The host is cast to
                // EditViewActivity, which throws for any other activity type, and a null host
                // skips the picker.
                dismiss();
                EditViewActivity activity = (EditViewActivity) getActivity();
                if (activity != null) {
                    Intent intent = activity.createLibraryPickerIntent();
                    // The CREATE_MORE source is passed under the "Source" key as its enum ordinal,
                    // so the receiver must map it back by ordinal.
                    intent.putExtra("Source", YCF_Select_PhotoEvent.Source.CREATE_MORE.ordinal());
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * 秀出編輯後照片的預覽
     */
    private void setupImagePreview() {
        ImageView editedImageView = (ImageView) findViewById(R.id.editedImageView);
        // The full-resolution bitmap is produced inline while the views are being set up in
        // onCreate.
        editedImageView.setImageBitmap(getEditedBitmap());
    }

    /**
     * 各分享目標按鈕的點擊處理
     * @param viewId 哪一個按鈕被點了
     */
    private void onShareButtonClick(int viewId, String packageName) {
        // Each known id sends its result-page event, then calls that target's ShareHelper method
        // with shareResult. The two YMK branches differ only in the post-type string and the
        // CrossType. The moment branch sends no event. Any other id goes to the generic-app share
        // using packageName.
        switch (viewId) {
            case R.id.facebookButton:
                new YCF_Result_PageEvent(YCF_Result_PageEvent.Operation.FACEBOOK).send();
                shareSheet.shareToFacebook(shareResult);
                break;
            case R.id.weiboButton:
                new YCF_Result_PageEvent(YCF_Result_PageEvent.Operation.WEIBO).send();
                shareSheet.shareToWeibo(shareResult);
                break;
            case R.id.weChatButton:
                new YCF_Result_PageEvent(YCF_Result_PageEvent.Operation.WECHAT).send();
                shareSheet.shareToWeChat(shareResult);
                break;
            case R.id.weChatMomentButton:
                shareSheet.shareToWeChatMoment(shareResult);
                break;
            case R.id.makeupBcMessageButton:
                new YCF_Result_PageEvent(YCF_Result_PageEvent.Operation.BC_MESSAGE).send();
                shareSheet.shareToYmk(shareResult, "U_MESSAGE", CrossType.YCF_SHARE_PHOTOFUN_BCM);
                break;
            case R.id.instagramButton:
                new YCF_Result_PageEvent(YCF_Result_PageEvent.Operation.INSTAGRAM).send();
                shareSheet.shareToGenericApp(shareResult, packageName);
                break;
            case R.id.makeupButton:
                new YCF_Result_PageEvent(YCF_Result_PageEvent.Operation.YMK_BC).send();
                shareSheet.shareToYmk(shareResult, "BC_POST", CrossType.YCF_SHARE_PHOTOFUN);
                break;
            case R.id.moreButton:
                new YCF_Result_PageEvent(YCF_Result_PageEvent.Operation.SHARE_MORE).send();
                shareSheet.createDialog(shareResult, false);
                break;
            default:
                shareSheet.shareToGenericApp(shareResult, packageName);
        }
    }

    /**
     * 分享的結果會送過來
     */
    public void onShareResult(ShareHelper.ShareData shareData) {
        // Stores the data for later share clicks, then shows the hint. A second call replaces the
        // earlier data.
        shareResult = shareData;

        showSavedToAlbumHint();
    }

    /**
     * 顯示照片已成功存到相簿的提示文字
     */
    private void showSavedToAlbumHint() {
        Resources res = Globals.getInstance().getResources();
        String savedTo = res.getString(com.renvivel.ycf.R.string.camera_navigator_saved_to);
        // Both strings come from the app-level resources. The formatted album label fills the
        // saved-to template.
        savedTo = String.format(savedTo, "YouCam Fun " + res.getString(com.renvivel.ycf.R.string.common_Album));
        ((TextView) findViewById(R.id.saveToAlbumTextView)).setText(savedTo);
        findViewById(R.id.savedHintContainer).setVisibility(View.VISIBLE);
    }

    public static final class Builder {
        private final Activity activity;

        /**
         * 建構子
         */
        public Builder(Activity activity) {
            this.activity = ObjectUtils.requireNonNullWithMessage(activity, "activity is null!!!");
        }

        /**
         * 產生EditedPhotoShareDialog物件
         */
        public EditedPhotoShareDialog build() {
            // Only constructs the dialog. Its views are wired in onCreate, which Android runs when
            // the dialog is first shown.
            return new EditedPhotoShareDialog(this);
        }

        /**
         * 產生內容後就馬上SHOW出來
         */
        public EditedPhotoShareDialog buildAndShow() {
            EditedPhotoShareDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
