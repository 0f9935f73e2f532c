/*
 * Checks the network, authorizes through the login helper, registers a share handler, then builds
 * a share message from the intent extras on an io thread and sends it from the main thread. The
 * outcome comes back through the WbShareCallback methods, which log and record points or store an
 * unlock key, set the activity result and finish. The mimeType extra read in buildMessage picks
 * between the two extra sets: an ordinary share with tracking extras, or an unlock share with
 * fixed text and a key id. onNewIntent passes the share result to the handler, and
 * onActivityResult passes authorization results to the login helper.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.ContestShareEvent;
import com.torletro.beautycircle.utility.WeiboLoginHelper;
import com.torletro.beautycircle.utility.PointActions;
import com.renvivel.utility.ImageUtils;
import com.pf.common.PfCommon;
import com.pf.common.utility.NamedPreferences;
import com.pf.common.utility.NetworkUtils;
import com.pf.common.utility.ToastUtils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;

import java.io.File;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 *  Shares the image and text passed in the intent extras to Weibo once authorization succeeds.
 */
public class WbShareActivity extends BaseActivity implements WbShareCallback{
    private WeiboLoginHelper weiboLoginHelper;
    private WbShareHandler shareHandler;
    /**
     * Null means an ordinary share; set by buildMessage on an io thread and read later in the
     * callbacks.
     */
    private String mimeType;
    private String unlockKeyId;

    /**
     * These four come from readShareExtras and are used only for logging and point recording.
     */
    private String shareAccount;
    private boolean isContest;
    /**
     * Holds 0 when the extra is missing, since Bundle.getLong returns 0 for absent keys.
     */
    private Long shareId;
    private String shareType;

    /*
        HINT: will dismiss this activity when all of thing happen for user.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no connection the activity finishes before any authorization starts.
        if(!NetworkUtils.isConnected()) {
            ToastUtils.showResource(R.string.bc_error_network_off);
            finish();
            return;
        }

        // Stored in the field so onActivityResult can forward authorization results to it.
        weiboLoginHelper = getWeiboLoginHelper();
        // Every outcome except onSuccess finishes the activity at once. onSuccess keeps it open
        // until a WbShareCallback method finishes it.
        weiboLoginHelper.authorize(new WeiboLoginHelper.WeiboAuthCallback() {
            @Override
            public void onSuccess() {
                shareHandler = new WbShareHandler(BaseActivity.getCurrentActivity());
                shareHandler.setProgressColor(0xff33b5e5);
                // Shown before the share; each WbShareCallback method hides it.
                showBusyIndicator();
                if (!shareHandler.registerApp()) {
                    /*  Registration with Weibo failed  */
                    ToastUtils.showResource(R.string.bc_dialog_title_error);
                    finish();
                } else {
                    shareFromIntent();
                }
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onFailure() {
                ToastUtils.showResource(R.string.bc_share_fail);
                finish();
            }
        });
    }

    /**
     * Created lazily, so onCreate and later callers share one helper.
     */
    private WeiboLoginHelper getWeiboLoginHelper(){
        if(weiboLoginHelper == null){
            weiboLoginHelper = new WeiboLoginHelper(this);
        }
        return weiboLoginHelper;
    }

    /**
     * Uses shareHandler, so call this only after onSuccess has assigned it.
     */
    public void shareFromIntent() {
        // Decoding and scaling the image run on an io thread; shareMessage runs on the main
        // thread, and any error in the chain ends in onWbShareFail.
        Observable.just(getIntent())
                .observeOn(Schedulers.io())
                .map(new Function<Intent, WeiboMultiMessage>() {
                    @Override
                    public WeiboMultiMessage apply(Intent shareIntent) {
                        return buildMessage(shareIntent);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<WeiboMultiMessage>() {
                    @Override
                    public void accept(WeiboMultiMessage message) {
                        shareHandler.shareMessage(message, false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        onWbShareFail();
                    }
                });
    }

    /**
     * Missing extras give an empty message; an exception is printed and the message keeps whatever
     * parts were set before it.
     */
    private WeiboMultiMessage buildMessage(Intent intent){
        WeiboMultiMessage message = new WeiboMultiMessage();
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                mimeType = extras.getString("WbShareMimeType");
                if(mimeType == null) {
                    message.imageObject = createImageObject(extras);
                    message.textObject = createTextObject(extras);
                    readShareExtras(extras);
                }else{
                    // Unlock shares take their text from a string resource and ignore wbShareText.
                    unlockKeyId = extras.getString("unlock_key_id");
                    message.imageObject = createImageObject(extras);
                    message.textObject = createTextObject(getString(R.string.share_created_4_weibo));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return message;
    }

    private void readShareExtras(Bundle extras){
        shareAccount = extras.getString("wbShareAccount");
        // getBoolean gives false for a missing key, so shares without the flag are not reported as
        // contest shares.
        isContest = extras.getBoolean("WbShareIsContest");
        shareId = extras.getLong("wbShareId");
        shareType = extras.getString("wbShareType");
    }

    private TextObject createTextObject(Bundle extras){
        return createTextObject(extras.getString("wbShareText"));
    }

    private TextObject createTextObject(String text){
        TextObject textObject = null;
        // A null text yields a null object, so the message carries no text part.
        if(text != null){
            textObject = new TextObject();
            textObject.text = text;
        }
        return textObject;
    }

    private ImageObject createImageObject(Bundle extras){
        // A text-only share has no image extra; null gives no image object. The extra is a file
        // path, which the content resolver opens only as a file URI.
        String image = extras.getString("wbShareImage");
        return createImageObject(
            image == null ? null : Uri.fromFile(new File(image))
        );
    }

    /**
     * Any failure while decoding or scaling drops the whole image object rather than sending a
     * partial one.
     */
    private ImageObject createImageObject(Uri uri){
        ImageObject imageObject = null;
        try{if(uri != null){
            imageObject = new ImageObject();
            imageObject.setImageObject( // downscale large images before sharing
                scaleBitmap( ImageUtils.decodeBitmap(PfCommon.getContext(), uri) )
            );
        }}catch(Exception e){e.printStackTrace(); imageObject = null;}
        return imageObject;
    }

    private Bitmap scaleBitmap(Bitmap bitmap){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width * height;
        final int maxSize = 512 * 512; // at most this many pixels, aspect ratio kept
        if(size > maxSize){
            // Scaling both sides by the square root of the pixel ratio keeps the aspect ratio.
            // Example: 2048x1536 is 3,145,728 pixels, the ratio is about 0.2887, and truncation
            // gives 591x443 = 261,813 pixels, just under 262,144.
            double ratio = Math.sqrt(maxSize / (size * 1.0));
            bitmap = Bitmap.createScaledBitmap(
                bitmap, (int)(width * ratio), (int)(height * ratio), false
            );
        }
        return bitmap;
    }

    public void logShare(){
        // Only contest shares are reported, with the values read by readShareExtras.
        if (isContest) {
            new ContestShareEvent(shareType, "share", shareAccount, "com.sina.weibo", shareId);
        }
    }

    public void saveUnlockedKey(String key) {
        // Marks the key as unlocked by storing a fixed marker value under it.
        NamedPreferences pref = new NamedPreferences("UnlockShareLookFile");
        pref.putString(key, "KEY__UNLOCKED");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The share result comes back as a new intent; before onSuccess creates the handler there
        // is nothing to dispatch it to.
        if(shareHandler != null){
            shareHandler.doResultIntent(intent, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWbShareSuccess() {
        if (mimeType == null) { // log share only without other type (e.g. unlock_share_look)
            logShare();
            // Points are recorded only for ordinary shares, using the share id from the extras.
            PointActions.recordSharePost(true, shareId);
        } else {
            if (unlockKeyId != null) {
                saveUnlockedKey(unlockKeyId);
            }
        }
        hideBusyIndicator();
        ToastUtils.showResource(R.string.bc_share_success);
        // Tells the caller that the share went through; cancel and failure both report
        // RESULT_CANCELED.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onWbShareCancel() {
        if (mimeType == null) { // log share only without other type (e.g. unlock_share_look)
            logShare();
        }
        hideBusyIndicator();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onWbShareFail() {
        if (mimeType == null) { // log share only without other type (e.g. unlock_share_look)
            logShare();
        }
        hideBusyIndicator();
        ToastUtils.showResource(R.string.bc_share_fail);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null!=weiboLoginHelper) {
            // Lets the helper finish authorization and call the callback passed to authorize.
            weiboLoginHelper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
