/*
 * Shows a menu of ways to create content: a photo post, a link post and, when messaging is
 * enabled, a new message. Each option sets the static tracking fields and fires a usage event
 * before launching. The link and message options request an account token and finish right away,
 * and the target screen is started from the token callback. The category id and type from the
 * intent are passed on when a post is created from picked images or from a camera photo in
 * onActivityResult.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.BC_CreatePost_From_UsageEvent;
import com.torletro.beautycircle.controller.clflurry.Register;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;

import java.io.File;
import java.util.ArrayList;

public class WritePostOptionActivity extends BaseActivity {
    private String pendingImagePath = null;
    private Long categoryId = null;
    private String categoryType = null;

    /**
     * Returns true whatever the base class returns.
     */
    @Override
    protected boolean handleBackPressed() {
        super.handleBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_write_post_option);

        final RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.bc_write_post_option_background);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the background dismisses the menu with a short fade-out and no enter
                // animation.
                finish();
                overridePendingTransition(0, R.anim.bc_fade_out_short);
            }
        });
        // A centered layout has no close button.
        boolean isAlignCenter = getIntent().getBooleanExtra("alignCenter", false);
        if (isAlignCenter) {
            backLayout.setGravity(Gravity.CENTER);
            findViewById(R.id.bc_close_btn).setVisibility(View.GONE);
        }

        // Holds -1 when the extra is missing; it is passed as is to post creation.
        categoryId = getIntent().getLongExtra("CategoryId", -1);
        categoryType = getIntent().getStringExtra("CategoryType");
        findViewById(R.id.itemWritePost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These fields are static, so the values stay set for later events too.
                Register.sources = "create_post_bc";
                BC_CreatePost_From_UsageEvent.defaultSecondItem = "photo";
                new BC_CreatePost_From_UsageEvent("click_2nd");
                Intents.startWritePost(WritePostOptionActivity.this, 1);
            }
        });

        findViewById(R.id.itemAddLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Register.sources = "create_post_bc";
                BC_CreatePost_From_UsageEvent.defaultSecondItem = "link";
                new BC_CreatePost_From_UsageEvent("click_2nd");
                // The link post opens only after a token arrives; failure and cancel just show a
                // toast.
                AccountManager.requestAccountToken(WritePostOptionActivity.this, getString(R.string.bc_promote_register_title_write_posts), new AccountManager.AccountCallback() {
                    @Override
                    public void onSuccess(String accessToken) {
                        Intents.startCreateLinkPost(WritePostOptionActivity.this, "", 2);
                    }

                    @Override
                    public void onFailure() {
                        ToastUtils.showText("getAccountToken Fail");
                    }

                    @Override
                    public void onCancel() {
                        ToastUtils.showText("getAccountToken Cancel");
                    }
                }, null, 0L);
                // Finishes right away without waiting for the token callback, which starts the
                // link screen later.
                finish();
            }
        });

        // The message option stays hidden unless messaging is enabled.
        if (BcLib.hasBcMessage) {
            findViewById(R.id.itemSendMessage).setVisibility(View.VISIBLE);
            findViewById(R.id.itemSendMessage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BC_CreatePost_From_UsageEvent.defaultSecondItem = "message";
                    new BC_CreatePost_From_UsageEvent("click_2nd");
                    AccountManager.requestAccountToken(WritePostOptionActivity.this, getString(R.string.bc_promote_register_title_messages), new AccountManager.AccountCallback() {
                        @Override
                        public void onSuccess(String accessToken) {
                            // The chat screen is addressed by class name, so this class needs no
                            // compile-time reference to it.
                            Intent intent = new Intent().setClassName(WritePostOptionActivity.this, "com.torletro.you.activity.ChatDialogActivity");
                            intent.putExtra("createNewMessage", true);
                            WritePostOptionActivity.this.startActivity(intent);
                        }

                        @Override
                        public void onFailure() {
                            ToastUtils.showText("getAccountToken Fail");
                        }

                        @Override
                        public void onCancel() {
                            ToastUtils.showText("getAccountToken Cancel");
                        }
                    }, null, 0L);
                    finish();
                }
            });
        }

        // Logs the opening of the menu once per onCreate.
        new BC_CreatePost_From_UsageEvent("click");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 48170: // photo picker result
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<String> result = data.getStringArrayListExtra("picker_result");
                    // An empty or missing result starts nothing, but the menu still finishes.
                    if (!CollectionUtils.isEmpty(result))
                        Intents.startCreatePostFromImages(WritePostOptionActivity.this, categoryId, result, null, false, null, null, null, categoryType);
                    WritePostOptionActivity.this.finish();
                }
                break;
            case 48139: // camera result
                if (resultCode == Activity.RESULT_OK && pendingImagePath != null) {
                    // The photo is scanned so it shows up in the media store, then handed on as a
                    // file URI string.
                    MediaScannerConnection.scanFile(this, new String[]{pendingImagePath}, null, null);
                    Uri uri = Uri.fromFile(new File(pendingImagePath));
                    Log.debug("[PickFromCamera]", uri);
                    Intents.startCreatePostFromImage(WritePostOptionActivity.this, uri.toString(), categoryId, categoryType);
                }
                break;
        }
    }
}
