/*
 * Shows the page that appears after a photo or video has been saved, with buttons for home,
 * library, sharing and continuing to edit, plus cards that lead to other apps. sourceName must be
 * set before onCreateView runs, because it decides whether the view gets video share cards or a
 * gallery of recent images. onImageSaved records the saved image id, shows the saved message,
 * makes sharing clickable and starts loadThumbnail. That task hands its bitmap to
 * ThumbTaskCallback, which fades the bitmap into whichever photo views exist. The lifecycle
 * overrides swap the window animation styles and cancel pending runnables, animations and the
 * thumbnail task.
 */
package com.renvivel.ycf.widgetpool.dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvivel.ycf.ConfigurableDialogFragment;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.database.MediaEntry;
import com.renvivel.ycf.flurry.SourceName;
import com.renvivel.ycf.funcam.ShareHelper;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.ShareActionProvider;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopCenter;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.utility.PackageUtils;
import com.renvivel.ycf.utility.StoreUtils;
import com.renvivel.ycf.utility.ViewAnimationUtils;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.widgetpool.common.GalleryHorizontalViewer;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import com.torletro.beautycircle.BeautyCircleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import app.dialogs.AlertDialog;

public final class ResultPageDialog extends ConfigurableDialogFragment
{
    private static final String TAG  = "ResultPageDialog";
    /**
     * Created once when the class loads, so every instance shares the same value; openLibrary
     * passes it to StatusManager.setImageIds.
     */
    public static final UUID    instanceId    = UUID.randomUUID();
    /**
     * Read by onCreateView and by several click handlers at click time; the default None takes the
     * image paths everywhere.
     */
    private             SourceName sourceName = SourceName.None;
    /**
     * Id of the last saved image in the image database, 0 until onImageSaved sets it. getImageUri
     * maps it to a file URI, and onSaveInstanceState stores it so onActivityCreated can replay
     * onImageSaved.
     */
    private long            LAST_SAVED_IMAGE_ID;
    private static final String LAST_SAVED_IMAGE_ID_STRING = "SAVED_IMAGE_ID";
    private View  homeButton;
    private TextView savedToText;
    private TextView topTipText;
    private View    libraryButton;
    private View    shareButton;
    private View    continueEditingButton;
    private View    ycpCard;
    /**
     * Only onImageSaved sets this; onActivityCreated uses it to decide whether the saved message
     * is visible and the share button clickable.
     */
    private boolean hasSavedImage  =false;
    private boolean showWaitCursor = false;
    private           View      waitCursorContainer;
    /**
     * Rotation in degrees, raised by one on each 33 ms tick of cursorRotateRunnable.
     */
    private           int       cursorRotation = 0;
    private           Handler   rotationHandler = null;
    private           long      lastResumeTime = 0;
    private           boolean   firstResume = true;
    /**
     * Set by ThumbTaskCallback even when no view exists yet, so onCreateView can show a thumbnail
     * that finished loading earlier; onDestroyView clears both fields.
     */
    private           Bitmap    thumbnail;
    /**
     * True with a null thumbnail means loading finished without a bitmap, and onCreateView then
     * shows the check icon instead.
     */
    private           boolean   hasThumbnail;
    private           ImageView facebookPhoto;
    private           ImageView wechatPhoto;
    private           ImageView ybcImage;
    private           View      facebookCard;
    private           View      wechatCard;
    /**
     * At most one load is kept: loadThumbnail cancels the previous task, and onDismiss and the
     * share dialog's dismiss listener cancel it as well.
     */
    private           PromisedTask<?, ?, Bitmap> thumbnailTask = null;

    private           View      messageContainer;

    private ImageView saveIcon;

    private           String    videoPath;
    private           boolean   dismissHandled = false;
    private           boolean   pendingShare = false;
    private           View      navigatorView;
    private           RelativeLayout nativeAdContainer;

    private           boolean   hasShareCard = false;
    private           boolean   shareCardVisible = false;

    private           ObjectAnimator animator;

    /**
     * Call this before the view is created; onCreateView reads the value only once, to pick the
     * video or image layout branch.
     */
    public void setSourceName(SourceName source){
        this.sourceName = source;
    }

    /**
     * Dismisses the dialog.
     */
    private final View.OnClickListener dismissClickListener = new View.OnClickListener()
    {
        // Attached to the save icon for image sources, so tapping the thumbnail closes this page
        // and returns to the screen underneath.
        @Override
        public void onClick(final View v)
        {
            ResultPageDialog.this.dismiss();
        }
    };

    View.OnClickListener ymkCardListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            final ActivityInfo info = ShareActionProvider.getEditActivityInfo();
            if(info == null) {
                StoreUtils.openInStoreWithCampaign(getActivity(), "com.torletro.youcammakeup", "cameraNavigator");
            }else{ //ymk installed in device
                // The saved item is a video here, and getImageUri resolves only saved images, so
                // nothing is sent along.
                if(sourceName == SourceName.Video) {
                    PackageUtils.launchPackage(getActivity(), "com.torletro.youcammakeup");
                }else {
                    final String packageToShare = info.packageName;
                    final String activityToShare = info.name;

                    final Uri imageUri = getImageUri();
                    // A null URI means no saved image resolves yet, or its entry is missing, in
                    // which case getImageUri has already shown a toast; nothing is sent.
                    if (imageUri != null) {
                        final ArrayList<Uri> uris = new ArrayList<>(1);
                        uris.add(imageUri);

                        final String mime = "image/*";
                        ShareActionProvider.startSendIntent(getActivity(), packageToShare, activityToShare, mime, uris);
                    }
                }
            }
        }
    };


    /**
     * Launches the app when its package is enabled, otherwise opens its store page; the installed
     * and non-installed cards share this listener, so it checks again at click time.
     */
    View.OnClickListener ycnCardListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            if(PackageUtils.isPackageEnabled("com.renvivel.ycn")) {
                PackageUtils.launchPackage(getActivity(), "com.renvivel.ycn");
            }else{
                StoreUtils.openInStoreWithCampaign(getActivity(), "com.renvivel.ycn", "cameraNavigator");
            }
        }
    };

    /**
     * Passes the saved image's file URI string as the source path; nothing happens while no saved
     * image resolves.
     */
    View.OnClickListener ybcCardListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            final Uri imageUri = getImageUri();
            if (imageUri != null)
            {
                final String sourceImagePath = imageUri.toString();
                BeautyCircleUtils.openSelfieWithFallback(getActivity(), sourceImagePath, null);
            }
        }
    };

    /**
     * shareTo ignores this tap unless the source is a video, which is also the only case in which
     * onCreateView shows this card.
     */
    View.OnClickListener facebookShareListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            shareTo(ShareActionProvider.ShareActionType.Facebook);
        }
    };

    View.OnClickListener wechatShareListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            shareTo(ShareActionProvider.ShareActionType.WeChat);
        }
    };

    /** Opens the library. */
    View.OnClickListener libraryListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
           openLibrary();
        }
    };

    View.OnClickListener galleryImageClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            openLibrary();
        }
    };

    /**
     * Like the library button and gallery taps, this goes through openLibrary, which finishes the
     * host activity.
     */
    View.OnClickListener ycpCardListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            openLibrary();
        }
    };

    /** Shows the library card only when the gallery viewer has prepared its images. */
    private final GalleryHorizontalViewer.OnPrepareListener galleryListener = new GalleryHorizontalViewer.OnPrepareListener()
    {
        // Any reported count, including zero, makes the card visible; only onImagesUnavailable
        // hides it.
        @Override
        public void onImageCountReady(int imageCount)
        {
            if (ycpCard != null) {
                ycpCard.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onImagesUnavailable()
        {
            if (ycpCard != null) {
                ycpCard.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Inflates the layout into the container, caches the views and then branches on sourceName. A
     * video source removes the thumbnail click, hides the ybc card and continue editing, and may
     * show one share card. An image source has the gallery load recent images, and the gallery
     * listener shows or hides the ycp card. Any thumbnail loaded before this view existed is
     * applied at the end.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        navigatorView = inflater.inflate(R.layout.camera_navigator, container);
        homeButton = navigatorView.findViewById(R.id.HomeBtn);
        savedToText = (TextView) navigatorView.findViewById(R.id.savedToTextView);
        topTipText = (TextView) navigatorView.findViewById(R.id.topTip);
        libraryButton = navigatorView.findViewById(R.id.LibraryBtn);
        shareButton = navigatorView.findViewById(R.id.ShareBtn);
        continueEditingButton = navigatorView.findViewById(R.id.continueEditing);
        waitCursorContainer = navigatorView.findViewById(R.id.cameraNavigatorDialogWaitingCursor);
        messageContainer = navigatorView.findViewById(R.id.dialogMessageContainer);
        saveIcon = (ImageView) navigatorView.findViewById(R.id.save_icon);

        ycpCard = navigatorView.findViewById(R.id.ycp_card);
        ycpCard.setOnClickListener(ycpCardListener);

        final View ybcCard = navigatorView.findViewById(R.id.ybc_card);
        ybcCard.setOnClickListener(ybcCardListener);
        ybcImage = (ImageView) navigatorView.findViewById(R.id.ybc_image);

        GalleryHorizontalViewer galleryHorizontalViewer = (GalleryHorizontalViewer) navigatorView.findViewById(R.id.gallery_viewer);

        nativeAdContainer = (RelativeLayout) navigatorView.findViewById(R.id.result_page_native_ad_container);
        // Starts hidden; onDestroyView also empties it.
        nativeAdContainer.setVisibility(View.GONE);

        // Reset because the view can be created again; otherwise references from an earlier view
        // would keep receiving thumbnails and flags.
        facebookPhoto = null;
        wechatPhoto = null;
        hasShareCard = false;
        shareCardVisible = false;
        if(sourceName == SourceName.Video){
            saveIcon.setOnClickListener(null); //disable thumbnail preview.
            ybcCard.setVisibility(View.GONE);
            continueEditingButton.setVisibility(View.INVISIBLE);
            topTipText.setText(R.string.video_navigator_tip);

            // In the China region only the WeChat card is offered, and elsewhere only the Facebook
            // card, and each only when its app package is enabled.
            if(Globals.isChinaRegion()) {
                if(PackageUtils.isPackageEnabled("com.tencent.mm")) {
                    wechatCard = navigatorView.findViewById(R.id.shareCardWeChat);
                    wechatCard.setVisibility(View.VISIBLE);
                    wechatCard.setOnClickListener(wechatShareListener);
                    wechatPhoto = (ImageView) wechatCard.findViewById(R.id.shareCardPhoto);

                    hasShareCard = true;
                }
            }else {
                if(PackageUtils.isPackageEnabled("com.facebook.katana")) {
                    facebookCard = navigatorView.findViewById(R.id.shareCardFacebook);
                    facebookCard.setVisibility(View.VISIBLE);
                    facebookCard.setOnClickListener(facebookShareListener);
                    facebookPhoto = (ImageView) facebookCard.findViewById(R.id.shareCardPhoto);

                    hasShareCard = true;
                }
            }
        }else{
            if (galleryHorizontalViewer != null)
            {
                galleryHorizontalViewer.loadRecentImages();
                galleryHorizontalViewer.setOnPrepareListener(galleryListener);
                galleryHorizontalViewer.setOnImageClickListener(galleryImageClickListener);
            }
        }

        // Covers a thumbnail that arrived between onImageSaved and this view's creation; with a
        // null bitmap the save icon shows the check drawable instead.
        if(hasThumbnail){
            if(saveIcon != null){
                saveIcon.setOnClickListener(dismissClickListener);
                if(thumbnail != null){
                    saveIcon.setImageBitmap(thumbnail);
                }else{
                    saveIcon.setBackgroundResource(R.drawable.icon_check);
                }
            }
            if(ybcImage != null){
                ybcImage.setImageBitmap(thumbnail);
            }
            if(facebookPhoto != null){
                facebookPhoto.setImageBitmap(thumbnail);
            }
            if(wechatPhoto != null){
                wechatPhoto.setImageBitmap(thumbnail);
            }
        }

        return navigatorView;
    }



    /**
     * Gives the dialog window the display animation style; onPause and onResume later swap styles
     * on the same window.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.windowAnimations = R.style.NavigatorDisplayAnimStyle;
        return dialog;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Persisting the id lets a re-created dialog replay onImageSaved, which reloads the
        // thumbnail and the share target.
        outState.putLong(LAST_SAVED_IMAGE_ID_STRING, LAST_SAVED_IMAGE_ID);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The root consumes every touch that no child handles, so such touches go no further.
        navigatorView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // saveEditState runs first, so it reads the current image id from StatusManager before
        // Globals.clearStatus runs; CLEAR_TOP brings back an existing home activity instead of
        // stacking a new one.
        homeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Save the current edit state.
                saveEditState();

                Intent intent;
                intent = new Intent(getActivity(), Globals.getHomeActivityClass()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Allows us to clear the context stack if it exists
                getActivity().startActivity(intent);

                Globals.getInstance();
                Globals.clearStatus();
            }
        });

        libraryButton.setOnClickListener(libraryListener);

        continueEditingButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                final View shareView = v;
                shareView.setEnabled(false);

                String mime;
                Uri imgUri;
                if(sourceName == SourceName.Video){
                    mime = "video/mp4";
                    if(videoPath == null){
                        shareView.setEnabled(true);
                        return;
                    }
                    imgUri = Uri.parse("file://" + videoPath);
                }else {
                    Globals.getInstance().setSavedTime(LAST_SAVED_IMAGE_ID);
                    mime = "image/*";
                    imgUri = getImageUri();
                    if(imgUri == null){
                        shareView.setEnabled(true);
                        return;
                    }
                }

                final ShareDialogFragment shareDialog =
                        ShareDialogFragment.newInstance(imgUri, mime);

                // Besides re-enabling the button, dismissing the share dialog cancels any
                // thumbnail load that is still running.
                shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(final DialogInterface dialog)
                    {
                        shareView.setEnabled(true);
                        lastResumeTime = System.currentTimeMillis();
                        if (thumbnailTask != null)
                        {
                            thumbnailTask.cancel();
                            thumbnailTask = null;
                        }
                    }
                });

                DialogManager.showDialogFragment(ResultPageDialog.this.getFragmentManager(), shareDialog, "ShareDialog");
            }
        });

        //Set the saved image directory.
        String savedTo = String.format(getResources().getString(R.string.camera_navigator_saved_to), "YouCam Fun");
        // The message is the formatted "saved to" text, a space, and the album word.
        final CharSequence album = getResources().getString(R.string.common_Album);
        final String message = savedTo + " " + album;
        savedToText.setText(message);

        // The message stays hidden until a save is known; if onImageSaved ran before this view
        // existed, hasSavedImage is already true and the message shows at once while the cursor is
        // removed.
        messageContainer.setVisibility(View.INVISIBLE);
        if (hasSavedImage)
        {
            waitCursorContainer.setVisibility(View.GONE);
            messageContainer.setVisibility(View.VISIBLE);
        } else {
            messageContainer.setVisibility(View.INVISIBLE);
        }
        // Only clickability changes here; the share click handler uses setEnabled on its own.
        setShareEnabled(hasSavedImage);
        onSetupComplete();

        // A nonzero id from saved state replays onImageSaved so the restored dialog loads the
        // thumbnail again; 0 means nothing had been saved.
        long lastImageId = 0;
        if(savedInstanceState != null){
            lastImageId = savedInstanceState.getLong(LAST_SAVED_IMAGE_ID_STRING, 0);
        }
        if (lastImageId != 0) {
            onImageSaved(lastImageId);
        }

        // Slides the view in from the right; when the animation ends, updateRateUsCounter is
        // posted to run on the view's queue.
        final Animation a = AnimationUtils.loadAnimation(Globals.getInstance().getApplicationContext(), R.anim.dialog_slide_in_right_to_left);

        a.setAnimationListener(new ViewAnimationUtils.EmptyAnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                super.onAnimationEnd(animation);
                if (getView() != null)
                {
                    // Runs on the UI thread after the current message queue is cleared.
                    getView().post(new java.lang.Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateRateUsCounter();
                        }
                    });
                }
            }
        });
        if (null != getView())
        {
            getView().setAnimation(a);
        }
        // Only ACTION_UP of the back key is handled, so one press acts once. The listener is
        // removed before dismissing so repeated events do not re-enter. A video source also
        // finishes the host activity. dismissAllowingStateLoss still dismisses after the state has
        // been saved.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
            {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
                {
                    final Dialog dlg = getDialog();
                    if (null != dlg)
                    {
                        dlg.setOnKeyListener(null);
                    }
                    if(sourceName == SourceName.Video){
                        Activity act = getActivity();
                        if(act != null)
                            act.finish();
                    }
                    dismissAllowingStateLoss();
                    return true;
                }
                return false;
            }
        });
    }

    public void onSetupComplete() {
        // Do nothing. This is a callback method for inherited dialog class.
    }

    public Uri getImageUri()
    {
        Uri ret = null;
        Long mediaStoreId = DatabaseProvider.getImageDao().getMediaStoreId(LAST_SAVED_IMAGE_ID);
        if (mediaStoreId != null)
        {
            MediaEntry entryFromMediaStore = DatabaseProvider.getMediaStoreDao().getEntry(mediaStoreId.longValue());
            if (entryFromMediaStore == null)
            {
                final String errorMessage = getResources().getString(R.string.Message_Dialog_File_Not_Found);
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
            else
            {
                ret = Uri.parse("file://" + entryFromMediaStore.getPath());
            }
        }
        return ret;
    }

    /**
     * The cursor is hidden first; after 1000 ms showCursorRunnable shows it only if showWaitCursor
     * is still set, and onDestroyView removes the pending callback.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        waitCursorContainer.setVisibility(View.INVISIBLE);
        waitCursorContainer.postDelayed(showCursorRunnable, 1000);
    }

    /**
     * Titles and card variants are refreshed on every resume, so installing or removing an app
     * while away switches between the installed and non-installed cards on return.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        lastResumeTime = System.currentTimeMillis();
        if(navigatorView != null) {
            ((TextView) navigatorView.findViewById(R.id.ymk_title_installed)).setText(Html.fromHtml(getString(R.string.ymk_installed_share_title)));
            ((TextView) navigatorView.findViewById(R.id.ymk_title_non_install)).setText(Html.fromHtml(getString(R.string.ymk_non_installed_share_title)));
            ((TextView) navigatorView.findViewById(R.id.ycn_title_installed)).setText(Html.fromHtml(getString(R.string.ycn_installed_share_title)));
            ((TextView) navigatorView.findViewById(R.id.ycn_title_non_install)).setText(Html.fromHtml(getString(R.string.ycn_non_installed_share_title)));
            ((TextView) navigatorView.findViewById(R.id.ybc_title)).setText(Html.fromHtml(getString(R.string.bc_installed_share_title)));

            boolean ymk_installed = PackageUtils.isPackageEnabled("com.torletro.youcammakeup");
            navigatorView.findViewById(R.id.ymk_card_installed).setOnClickListener(ymkCardListener);
            navigatorView.findViewById(R.id.ymk_card_non_install).setOnClickListener(ymkCardListener);
            navigatorView.findViewById(R.id.ymk_card_installed).setVisibility(ymk_installed ? View.VISIBLE : View.GONE );
            navigatorView.findViewById(R.id.ymk_card_non_install).setVisibility(ymk_installed ? View.GONE : View.VISIBLE);

            boolean ycn_installed = PackageUtils.isPackageEnabled("com.renvivel.ycn");
            navigatorView.findViewById(R.id.ycn_card_installed).setOnClickListener(ycnCardListener);
            navigatorView.findViewById(R.id.ycn_card_non_install).setOnClickListener(ycnCardListener);
            navigatorView.findViewById(R.id.ycn_hand_list).setOnClickListener(ycnCardListener);
            navigatorView.findViewById(R.id.ycn_card_installed).setVisibility(ycn_installed ? View.VISIBLE : View.GONE);
            navigatorView.findViewById(R.id.ycn_card_non_install).setVisibility(ycn_installed ? View.GONE : View.VISIBLE);

            if (firstResume) {
                firstResume = false;
            }
            // Restores the display animation style that onPause replaced with the no-display
            // style.
            final Dialog dlg = getDialog();
            if (null != dlg) {
                dlg.getWindow().setWindowAnimations(R.style.NavigatorDisplayAnimStyle);
            }
        }
    }

    /**
     * Acts only for a video source with a non-empty path, an attached activity and an existing
     * file; a missing file is logged and shown as a toast including the path. WeChat goes through
     * an upload first, Facebook receives the local file directly, and other types do nothing.
     */
    private void shareTo(ShareActionProvider.ShareActionType type){
        if(sourceName != SourceName.Video)
            return;

        if(videoPath == null || videoPath.isEmpty()) {
            Log.debug(TAG, "The video path is null or empty");
            return;
        }

        final Activity activity = getActivity();
        if (activity == null)
            return;

        final File file = new File(videoPath);
        if (!file.exists()) {
            final String msg = activity.getString(R.string.Message_Dialog_File_Not_Found) + "(" + videoPath + ")";
            Log.e(TAG, msg);
            Globals.showToast((CharSequence) msg);
            return;
        }

        final String mime = "video/mp4";
        final Uri imgUri = Uri.parse("file://" + videoPath);

        if (type == ShareActionProvider.ShareActionType.WeChat){
            shareVideoWithUpload(activity, imgUri);
        } else if (type == ShareActionProvider.ShareActionType.Facebook){
            ShareActionProvider.shareToFacebook(activity, imgUri, mime);
        }
    }

    /**
     * Uploads the video and then shares the returned web URI and thumbnail to WeChat. The callback
     * is wrapped with ActivityChecker bound to the activity; failure shows an alert with an OK
     * button, and onComplete sets the cursor container to GONE either way.
     */
    private void shareVideoWithUpload(final Activity activity, final Uri videoUri){
        waitCursorContainer.setVisibility(View.INVISIBLE);
        FutureCallbacks.addCallback(ShareHelper.uploadToBeautyCircle(videoUri), ActivityChecker.wrap(ActivityChecker.of(activity), new AbstractFutureCallback<ShareHelper.ShareData>()
        {
            @Override
            public void onSuccess(final ShareHelper.ShareData shareData)
            {
                ShareActionProvider.shareVideoToWeChat(activity, shareData.webUri, shareData.thumbnail);
            }

            @Override
            public void onFailure(final Throwable t)
            {
                new AlertDialog.AndroidStyleBuilder(activity).applyNoTitleStyle().setPositiveButton(R.string.dialog_Ok, null).setMessageRes(R.string.share_upload_error).show();
            }

            @Override
            public void onComplete()
            {
                waitCursorContainer.setVisibility(View.GONE);
            }
        }));
    }

    /**
     * Clears the selected id with -1 and the image ids stored for instanceId, then starts the
     * library picker. The picker targets the edit view, with the launcher as back target, and the
     * host activity is finished, so this page does not stay underneath.
     */
    private void openLibrary()
    {
        // Clear out any previous selection
        StatusManager.getInstance().setSelectedId(-1L);

        StatusManager.getInstance().setImageIds(null, instanceId);

        Globals.getInstance().setPendingFlag(false);
        final LibraryPickerActivity.State state = new LibraryPickerActivity.State(ViewName.editView);

        final Intent intent = new Intent(getActivity(), LibraryPickerActivity.class);

        intent.putExtra("LibraryPickerActivity_STATE", state);
        intent.putExtra("BaseActivity_BACK_TARGET", ViewName.launcher);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * The style is switched before super.onPause so the window does not replay its display
     * animation while pausing; onResume switches it back.
     */
    @Override
    public void onPause()
    {
        final Dialog dlg = getDialog();
        if (null != dlg)
        {
            dlg.getWindow().setWindowAnimations(R.style.NavigatorNoDisplayAnimStyle);
        }
        super.onPause();
    }

    /**
     * Pending cursor runnables are removed so they do not touch views after they are gone. The
     * thumbnail fields are cleared, so a view created again shows nothing until a new load
     * finishes.
     */
    @Override
    public void onDestroyView()
    {
        if (waitCursorContainer != null)
            waitCursorContainer.removeCallbacks(showCursorRunnable);
        if (rotationHandler != null)
            rotationHandler.removeCallbacks(cursorRotateRunnable);
        if(animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        if(nativeAdContainer != null) {
            nativeAdContainer.removeAllViews();
        }
        hasThumbnail = false;
        thumbnail = null;
        super.onDestroyView();
    }

    /**
     * Detaches the key listener, resets the flags and cancels the thumbnail task, whose
     * onCancelled also resets the thumbnails. It then clears the images and the save icon click,
     * and tells an EditViewActivity host to record the action time.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        final Dialog dlg = getDialog();
        if (null != dlg)
        {
            dlg.setOnKeyListener(null);
        }

        super.onDismiss(dialog);
        dismissHandled = false;
        pendingShare = false;
        firstResume = true;

        if (thumbnailTask != null)
        {
            thumbnailTask.cancel();
            thumbnailTask = null;
        }
        if(saveIcon != null) {
            saveIcon.setBackgroundResource(0);
            saveIcon.setImageBitmap(null);
            saveIcon.setOnClickListener(null);
        }
        if(ybcImage != null){
            ybcImage.setImageBitmap(null);
        }

        final Activity activity = getActivity();
        if (null != activity && activity instanceof EditViewActivity)
        {
            ((EditViewActivity)activity).recordActionTime();
        }
    }

    /**
     * This is called after the image save is complete.
     *
     * @param id the id of the saved image
     */
    public void onImageSaved(final long id) {
        // May run before the view exists, for example when replayed from saved state, so only the
        // fields are set unconditionally.
        LAST_SAVED_IMAGE_ID = id;
        showWaitCursor = false;
        hasSavedImage = true;
        // Without views, onActivityCreated applies hasSavedImage later instead; the thumbnail load
        // below starts in either case, always as an image load.
        if (null != waitCursorContainer)
        {
            waitCursorContainer.setVisibility(View.GONE);
            messageContainer.setVisibility(View.VISIBLE);

            setShareEnabled(hasSavedImage);
        }

        loadThumbnail(false, LAST_SAVED_IMAGE_ID, null);
    }

    /**
     * Needs shareButton, so it may only run after onCreateView.
     */
    private void setShareEnabled(boolean enabled){
        shareButton.setClickable(enabled);
    }

    /**
     * Displays the wait cursor when finishing the save.
     */
    private final Runnable showCursorRunnable = new Runnable()
    {
        // When shown, a new Handler is created on this thread, and the first rotation follows
        // after 16 ms.
        @Override
        public void run()
        {
            if (showWaitCursor)
            {
                waitCursorContainer.setVisibility(View.VISIBLE);
                rotationHandler = new Handler();
                rotationHandler.postDelayed(cursorRotateRunnable, 16);
            }
        }
    };

    /**
     * Rotates the wait cursor.
     */
    private final Runnable cursorRotateRunnable = new Runnable() {
        @Override
        public void run()
        {
            // Each tick adds one degree and reposts itself 33 ms later, about 30 degrees per
            // second, for example about 90 degrees after 3 s; only onDestroyView stops it.
            ++cursorRotation;
            waitCursorContainer
                .findViewById(R.id.stillwaitcursor).setRotation(cursorRotation);
            rotationHandler.postDelayed(this, 33);
        }
    };

    /** Save the current edit state. */
    private void saveEditState()
    {
        final DevelopCenter developCenter;
        developCenter = DevelopCenter.getInstance();
        // Saves the develop state for the image id StatusManager currently holds.
        developCenter.saveState(StatusManager.getInstance().getImageId());
    }

    /** Updates the rate us counter. */
    private void updateRateUsCounter()
    {
        // Runs only for non-China builds. It adds one to the stored count on each entry to this
        // page and stores it again. When the count reaches exactly 3 and the flag is still unset,
        // it sets HAS_SHOWN_RATE_US_DIALOG; for example the counts go 1, 2, then 3 sets the flag,
        // and later entries only raise the count.
        if (!Globals.getInstance().getBuildConfig().isChinaBuild)
        {
            final boolean hasShownRateUsDlg =
                    PreferenceHelper.getBoolean("HAS_SHOWN_RATE_US_DIALOG", false);

            final int counter =
                    PreferenceHelper.getInt("ENTER_SAVE_PAGE_COUNT", 0) + 1;

            if (!hasShownRateUsDlg && counter == 3)
            {
                PreferenceHelper.setBoolean("HAS_SHOWN_RATE_US_DIALOG", true);
            }

            PreferenceHelper.setInt("ENTER_SAVE_PAGE_COUNT", counter);
        }
    }

    /**
     * Receives the task result in onDone and casts it to a Bitmap; a null result is possible when
     * no thumbnail could be made.
     */
    private class ThumbTaskCallback extends PromisedTask.PromisedTaskCallback {
        @Override
        protected void onDone(Object result){
            applyThumbnail((Bitmap) result);
        }

        /**
         * Stores the photo even if no view exists, so onCreateView can apply it later. A bitmap is
         * set on each photo view that exists, and all of them fade from alpha 0 to 1 together.
         * After the fade the save icon gets no click for video and the dismiss click for images. A
         * null photo falls back to resetThumbnails.
         */
        protected void applyThumbnail(Bitmap photo) {
            hasThumbnail = true;
            thumbnail = photo;
            if(photo != null) {
                final ArrayList<Animator> animators = new ArrayList<Animator>();
                final AnimatorSet set = new AnimatorSet();

                if(saveIcon != null) {
                    saveIcon.setBackgroundResource(0);
                    saveIcon.setImageBitmap(photo);

                    final ObjectAnimator saveIconAnim = ObjectAnimator.ofFloat(saveIcon, "alpha", 0f, 1f);
                    animators.add(saveIconAnim);
                }
                if(ybcImage != null) {
                    ybcImage.setImageBitmap(photo);

                    final ObjectAnimator ybcPhotoAnim = ObjectAnimator.ofFloat(ybcImage, "alpha", 0f, 1f);
                    animators.add(ybcPhotoAnim);
                }
                if(facebookPhoto != null) {
                    facebookPhoto.setImageBitmap(photo);

                    final ObjectAnimator fbPhotoAnim = ObjectAnimator.ofFloat(facebookPhoto, "alpha", 0f, 1f);
                    animators.add(fbPhotoAnim);
                }
                if(wechatPhoto != null){
                    wechatPhoto.setImageBitmap(photo);

                    final ObjectAnimator wechatPhotoAnim = ObjectAnimator.ofFloat(wechatPhoto, "alpha", 0f, 1f);
                    animators.add(wechatPhotoAnim);
                }


                set.addListener(new ViewAnimationUtils.EmptyAnimatorListener()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        if (saveIcon != null) {
                            if(sourceName == SourceName.Video)
                                saveIcon.setOnClickListener(null);
                            else
                                saveIcon.setOnClickListener(dismissClickListener);
                        }
                    }
                });

                // playTogether is called only when at least one photo view exists to animate.
                if(animators.size() > 0){
                    set.playTogether(animators);
                }
                set.start();
            } else {
                resetThumbnails();
            }
        }
    }

    /**
     * Puts the check drawable on the save icon and clears every photo view; it is used for a null
     * result, a task error and a cancelled task.
     */
    private void resetThumbnails(){
        if(saveIcon != null) {
            saveIcon.setBackgroundResource(R.drawable.icon_check);
            saveIcon.setImageBitmap(null);
        }
        if(facebookPhoto != null) {
            facebookPhoto.setImageBitmap(null);
        }
        if(wechatPhoto != null){
            wechatPhoto.setImageBitmap(null);
        }
        if(ybcImage != null) {
            ybcImage.setImageBitmap(null);
        }
    }

    /**
     * Cancels any earlier load, then starts a task whose run makes the bitmap. For video, a
     * MINI_KIND thumbnail comes from a non-empty path. For images, a MICRO_KIND thumbnail comes
     * from the media store id of imgId, and only if getImageUri resolves. Otherwise the result is
     * null.
     */
    private void loadThumbnail(final boolean isVideo, final long imgId, final String path) {

        if(thumbnailTask != null) {
            thumbnailTask.cancel();
            thumbnailTask = null;
        }

        thumbnailTask = new PromisedTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap run(Void param) {
                Bitmap bmp = null;
                if (isVideo) {
                    if(path != null && !path.isEmpty()) {
                        bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                    }
                } else {
                    Uri uri = getImageUri();
                    if (uri != null) {
                        // getImageUri looks up LAST_SAVED_IMAGE_ID while this uses imgId; the only
                        // caller passes LAST_SAVED_IMAGE_ID, so both lookups use the same id.
                        Long mediaStoreId = DatabaseProvider.getImageDao().getMediaStoreId(imgId);
                        bmp = MediaStore.Images.Thumbnails.getThumbnail(Globals.getInstance().getContentResolver(), mediaStoreId.longValue(), MediaStore.Images.Thumbnails.MICRO_KIND, null);
                    }
                }
                return bmp;
            }

            @Override
            protected void onError(TaskError error) {
                super.onError(error);
                resetThumbnails();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                resetThumbnails();
            }
        }.start(null);
        // The result is delivered to ThumbTaskCallback.onDone; errors and cancellation are handled
        // by the overrides above.
        thumbnailTask.then(new ThumbTaskCallback());
    }
}
