/*
 * Builds the list of share targets shown in a share view and carries out the share the user picks.
 * The constructor fills shareItems once: fixed share actions from ShareActionProvider come first,
 * followed by one entry per activity the package manager finds for the media type. getView draws
 * each entry's icon and label. shareAt or shareItem sends the chosen entry either to a branch for
 * its action type or, for a plain resolved activity, to shareWithActivity. Results come back as
 * ListenableFuture values, which fail with an exception instead of throwing when the input does
 * not fit the chosen target.
 */
package com.renvivel.ycf.pages.shareview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.beautycircle.BeautyCircleUtils;
import com.torletro.beautycircle.controller.activity.WbShareActivity;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.activity.SceneActivity;
import com.renvivel.ycf.database.MediaStoreHelper;
import com.renvivel.ycf.funcam.ShareHelper;
import com.renvivel.ycf.kernelctrl.ShareActionProvider;
import com.renvivel.ycf.kernelctrl.ShareActionProvider.ShareActionType;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.utility.PackageUtils;
import com.renvivel.ycf.utility.StoreUtils;
import com.renvivel.ycf.utility.ViewName;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

public class ShareAdapter2 extends BaseAdapter {
    private ShareActionProvider shareProvider;
    private List<ResolveInfo> resolveInfos;

    private Context context;
    private PackageManager packageManager;
    /**
     * Created once per process and shared by every adapter instance; it is the session key passed
     * to StatusManager when the collage and scene branches set image ids.
     */
    final public static UUID sessionId = UUID.randomUUID();

    /**
     * Positions in this list are the adapter positions used by getItem, getView and shareAt.
     */
    private List<ShareItem> shareItems;
    private ShareActionProvider.ShareFilterType filterType;
    /**
     * The exact string "video/mp4" selects the video handling in populateItems, the WeChat branch
     * and shareWithActivity; any other value takes the image paths.
     */
    private String mimeType;


    @Override
    public Object getItem(int i) {
        return this.shareItems.get(i);
    }

    /**
     * Several share branches cast context to Activity, so it must be an Activity for them to work.
     * Items are built here and not rebuilt, so the list stays fixed for the adapter's lifetime.
     */
    public ShareAdapter2(final Context context, final String mimeType, ShareActionProvider.ShareFilterType filterType) {
        this.context = context;
        this.filterType = filterType;

        this.packageManager = this.context.getPackageManager();
        // The provider must exist before populateItems runs, because that method reads its share
        // types and package names.
        this.shareProvider = new ShareActionProvider(context, this.filterType, mimeType);
        this.mimeType = mimeType;

        this.populateItems();
    }

    /**
     * Action entries are added first. With three share types and five resolved activities the list
     * holds eight items, and position 3 is the first activity.
     */
    private void populateItems() {

        shareItems = new ArrayList<ShareItem>();

        for (ShareActionProvider.ShareActionType actionType: shareProvider.getShareTypes()) {
            ShareItem item = new ShareItem();
            item.setItemType(ShareItem.ShareItemType.ShareAction);
            item.setActionType(actionType);

            // Weibo entries also carry a ResolveInfo that wraps the activity found for this mime
            // type.
            if (ShareActionType.Weibo == actionType) {
                ActivityInfo actInfo = ShareActionProvider.findShareActivityInfo(actionType, this.mimeType);
                ResolveInfo resolveInfo = new ResolveInfo();
                resolveInfo.activityInfo = actInfo;

                item.setResolveInfo(resolveInfo);
            }

            shareItems.add(item);
        }

        // The query runs only while no target list is set; populateItems is called only from the
        // constructor, so it runs once per adapter.
        if (resolveInfos == null) {
            if ("video/mp4".equals(this.mimeType)) {
                resolveInfos = this.shareProvider
                        .queryShareTargets(
                                "video/mp4",
                                ShareActionProvider.ShareFilterType.single,
                                this.shareProvider.getPackageNames());
            } else {
                resolveInfos = this.shareProvider
                        .queryShareTargets(
                                "image/*",
                                this.filterType,
                                this.shareProvider.getPackageNames());
            }
        }

        // Add one item for each activity that can receive the share intent
        for (ResolveInfo info : resolveInfos) {
            ShareItem item = new ShareItem();
            item.setItemType(ShareItem.ShareItemType.IntentActivity);
            item.setResolveInfo(info);

            shareItems.add(item);
        }

    }

    @Override
    public int getCount() {
        return shareItems.size();
    }

    public ResolveInfo getResolveInfo(int iPos) {
        return resolveInfos.get(iPos);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int iPos, View view, ViewGroup viewGroup) {
        Drawable drawable = null;
        CharSequence label = null;

        // An out-of-range position leaves drawable and label null, so the row is cleared instead
        // of an exception being thrown.
        if (iPos < shareItems.size()) {
            final ShareItem item = shareItems.get(iPos);

            if (item.getItemType() == ShareItem.ShareItemType.ShareAction) {
                ShareActionProvider.ShareActionType actionType = item.getActionType();

                if (actionType != null) {
                    // The icon comes from the installed activity when one is found, otherwise from
                    // a bundled drawable; the label always comes from the string resource.
                    if (actionType == ShareActionProvider.ShareActionType.Facebook) {
                        ActivityInfo actInfo = ShareActionProvider.findShareActivityInfo(actionType, this.mimeType);

                        if (actInfo != null) {
                            drawable = actInfo.loadIcon(this.packageManager);
                        }
                        else {
                            drawable = Globals.getDrawableCompat(R.drawable.icon_katana);
                        }

                        label = Globals.getInstance().getText(R.string.share_Facebook);
                    }
                    else if (actionType == ShareActionProvider.ShareActionType.Collage) {
                        drawable = Globals.getDrawableCompat(R.drawable.btn_share_collage_n);
                        label = Globals.getInstance().getText(R.string.common_Collage);
                    }
                    else if (actionType == ShareActionProvider.ShareActionType.YouCamMakeup) {
                        // When the edit activity is installed, both its icon and its label are
                        // used; otherwise both come from resources.
                        ActivityInfo actInfo = ShareActionProvider.getEditActivityInfo();
                        if (actInfo != null) {
                            drawable = actInfo.loadIcon(this.packageManager);
                            label = actInfo.loadLabel(packageManager);
                        }
                        else {
                            drawable = Globals.getDrawableCompat(R.drawable.btn_share_ycm_n);
                            label = Globals.getInstance().getText(R.string.share_makeup);
                        }
                    }
                    else if (actionType == ShareActionProvider.ShareActionType.Scene) {
                        drawable = Globals.getDrawableCompat(R.drawable.icon_share_scene);
                        label = Globals.getInstance().getText(R.string.common_Scene);
                    }
                    else if (actionType == ShareActionProvider.ShareActionType.U) {
                        ActivityInfo actInfo = PackageUtils.resolveActivityInfo(
                                this.context.getPackageManager(),
                                "com.torletro.U",
                                Intent.ACTION_SEND,
                                Intent.CATEGORY_DEFAULT,
                                "image/*"
                        );

                        if (actInfo != null) {
                            drawable = actInfo.loadIcon(this.packageManager);
                        }
                        else {
                            drawable = Globals.getDrawableCompat(R.drawable.icon_share_u);
                        }

                        label = Globals.getInstance().getText(R.string.share_list_title_U);
                    }
                    else if (actionType == ShareActionType.WechatMoments) {
                        drawable = Globals.getDrawableCompat(R.drawable.ico_sns_wechat_moment);
                        label = Globals.getInstance().getText(R.string.share_wechat_moments);
                    }
                    else if (actionType == ShareActionType.BeautyCircle) {
                        drawable = Globals.getDrawableCompat(R.drawable.icon_share_bc);
                        label = Globals.getInstance().getText(R.string.Beauty_Circle);
                    }
                    else {
                        // The remaining action types take icon and label only from the activity
                        // found for them. If none is found, both stay null and the row shows
                        // empty.
                        ActivityInfo actInfo = ShareActionProvider.findShareActivityInfo(actionType, this.mimeType);

                        if (actInfo != null) {
                            drawable = actInfo.loadIcon(this.packageManager);
                            label = actInfo.loadLabel(packageManager);
                        }
                    }
                }
            }
            else {
                // IntentActivity entries draw directly from the ResolveInfo returned by the query.
                final ResolveInfo info = item.getResolveInfo();

                if (info != null) {
                    drawable = info.loadIcon(this.packageManager);
                    label = info.loadLabel(packageManager);
                }
            }
        }

        // A recycled view is reused as it is. The icon and label are set on every call, even to
        // null, so a reused row never keeps the previous entry's content.
        if (view == null) {
            view = new ShareItemView(this.context);
        }

        ImageView iconImageView = (ImageView)view.findViewById(R.id.shareItemIcon);
        TextView nameTextView = (TextView)view.findViewById(R.id.shareItemLabel);

        iconImageView.setImageDrawable(drawable);
        nameTextView.setText(label);


        return view;
    }

    public ListenableFuture<ArrayList<Uri>> shareAt(int iPos, ArrayList<Uri> mediaUris) {
        // Both bounds are checked. With eight items, positions 0 to 7 share, while 8 or -1 give a
        // failed future with NoSuchElementException.
        if (iPos < shareItems.size() && iPos >= 0) {
            final ShareItem shareItem = shareItems.get(iPos);

            return shareItem(shareItem, mediaUris);
        }

        return Futures.immediateFailedFuture (new NoSuchElementException("position not exists"));
    }

    public ListenableFuture<ArrayList<Uri>> shareItem(final ShareItem shareItem, ArrayList<Uri> mediaUris) {
        // Most branches start an activity and return an already-completed future holding
        // mediaUris, even when nothing could be launched. Only the WeChat video path returns a
        // future that completes later.
        if (shareItem.getItemType() == ShareItem.ShareItemType.ShareAction) {
            ShareActionProvider.ShareActionType actionType = shareItem.getActionType();
            if (actionType != null) {
                // share to Facebook
                if (actionType == ShareActionProvider.ShareActionType.Facebook) {
                    // Facebook checks for a null or empty list; only the first URI is shared.
                    if (mediaUris == null || mediaUris.size() < 1) {
                        Log.e("BC_LOG", "The media uris is empty");
                        return Futures.immediateFailedFuture (new InvalidParameterException("media uris can't be empty"));
                    }

                    // When Globals.betaBuild is set, a toast is shown and the future fails with
                    // UnsupportedOperationException instead of sharing.
                    if (Globals.betaBuild) {
                        Globals.showToast(("Facebook is malfunction on beta build. " +
                                "Because Facebook provider ID is conflicted with release build."));
                        return Futures.immediateFailedFuture (new UnsupportedOperationException("Beta build can't share to Facebook"));
                    } else {
                        ShareActionProvider.shareToFacebook(this.context, mediaUris.get(0), this.mimeType);
                    }
                } else if (actionType == ShareActionProvider.ShareActionType.Collage) {
                    // Exactly one URI is required; any other count fails with
                    // InvalidParameterException.
                    if (mediaUris.size() == 1) {
                        final Uri media0 = mediaUris.get(0);
                        final MediaStoreHelper store = DatabaseProvider.getMediaStoreHelper();
                        // The media store id is looked up by the URI's path. An id of -1 or less
                        // skips the collage, and a completed future is still returned.
                        final long id = store.getIdByPath(media0.getPath());
                        if (id > -1) {
                            // The album id becomes the StatusManager buffer id before the picker
                            // starts.
                            final long albumId2 = store.getAlbumId(id);
                            StatusManager.getInstance().setBufferId(albumId2);

                            List<Long> imageIds = null;
                            // A saved time of -1 means none, so the image ids are set to null;
                            // otherwise the saved time is the only image id.
                            if (Globals.getInstance().getSavedTime() != -1) {
                                imageIds = new ArrayList<Long>();
                                imageIds.add(Globals.getInstance().getSavedTime());
                            }
                            StatusManager.getInstance().setImageIds(imageIds, sessionId);

                            final LibraryPickerActivity.State addPhotoState = new LibraryPickerActivity.State(
                                    1,
                                    6,
                                    ViewName.collageView);
                            // The picker is started with CLEAR_TOP and then the hosting activity
                            // is finished, which requires context to be an Activity.
                            final Intent intent = new Intent(context, LibraryPickerActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("LibraryPickerActivity_STATE", addPhotoState);
                            this.context.startActivity(intent);
                            ((Activity) this.context).finish();
                        }
                    } else {
                        return Futures.immediateFailedFuture (new InvalidParameterException("media uris can't be empty"));
                    }
                } else if (actionType == ShareActionProvider.ShareActionType.YouCamMakeup) {
                    ActivityInfo actInfo = ShareActionProvider.getEditActivityInfo();
                    if (actInfo == null) {
                        StoreUtils.openInStoreWithCampaign((Activity) this.context, "com.torletro.youcammakeup", "share");
                    } else {
                        String packageName = actInfo.packageName;
                        String className = actInfo.name;

                        ShareActionProvider.startSendIntent((Activity) this.context, packageName, className, "image/*", mediaUris);
                    }
                } else if (actionType == ShareActionProvider.ShareActionType.Scene) {
                    if (mediaUris.size() == 1) {
                        final Uri media0 = mediaUris.get(0);
                        final MediaStoreHelper store = DatabaseProvider.getMediaStoreHelper();
                        final long id = store.getIdByPath(media0.getPath());
                        // Both a media store id and a saved time other than -1 are needed. The
                        // saved time becomes the current image id and the id list is cleared
                        // before SceneActivity starts. If either check fails, nothing is launched
                        // and a completed future is returned.
                        if (id > -1 && Globals.getInstance().getSavedTime() != -1) {
                            StatusManager.getInstance().setImageId(Globals.getInstance().getSavedTime(), sessionId);
                            StatusManager.getInstance().setImageIds(null, sessionId);

                            final Intent intent = new Intent(context, SceneActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            this.context.startActivity(intent);
                            ((Activity) this.context).finish();
                        }
                    } else {
                        return Futures.immediateFailedFuture (new InvalidParameterException("media uris can't be empty"));
                    }
                } else if (actionType == ShareActionProvider.ShareActionType.U) {
                    // The first package is tried, then the "_beta" package, each for an
                    // ACTION_SEND activity matching this mime type. If neither has one, the store
                    // page for the first package opens.
                    ActivityInfo activityInfo = PackageUtils.resolveActivityInfo(
                            this.context.getPackageManager(),
                            "com.torletro.U",
                            Intent.ACTION_SEND,
                            Intent.CATEGORY_DEFAULT,
                            this.mimeType);

                    if (activityInfo == null) {
                        activityInfo = PackageUtils.resolveActivityInfo(
                                this.context.getPackageManager(),
                                "com.torletro.U_beta",
                                Intent.ACTION_SEND,
                                Intent.CATEGORY_DEFAULT,
                                this.mimeType);
                    }

                    if (activityInfo != null) {
                        String packageName = activityInfo.packageName;
                        String className = activityInfo.name;

                        Intent intent = new Intent();
                        intent.setClassName(packageName, className);
                        intent.setType(this.mimeType);
                        intent.setAction(Intent.ACTION_SEND);

                        // Only the first URI is attached. A null or empty list still launches the
                        // activity, just without a stream.
                        if (mediaUris != null && mediaUris.size() > 0) {
                            intent.putExtra(Intent.EXTRA_STREAM, mediaUris.get(0));
                        }
                        intent.putExtra("ProductName", "YouCamFun");

                        this.context.startActivity(intent);
                    } else {
                        StoreUtils.openInStoreWithCampaign((Activity) this.context, "com.torletro.U", "share");
                    }
                }
                else if (actionType == ShareActionType.WeChat || actionType == ShareActionType.WechatMoments) {
                    // Exactly one URI is required, and its path must exist as a file on disk.
                    // Otherwise a toast shows the path and the future fails with
                    // FileNotFoundException.
                    if (mediaUris.size() == 1) {
                        String media0 = mediaUris.get(0).getPath();
                        File mediaFile = new File(media0);
                        if (!mediaFile.exists()) {
                            String errMsg = context.getString(R.string.Message_Dialog_File_Not_Found);
                            Toast.makeText(context, errMsg + " path = " + media0, Toast.LENGTH_LONG).show();
                            return Futures.immediateFailedFuture (new FileNotFoundException("media file not exists"));
                        }
                        // Video goes through shareWithTransform, and that future is returned.
                        // Images go straight to WeChat, flagged for moments when the action is
                        // WechatMoments.
                        if ("video/mp4".equals(this.mimeType)) {
                            return shareWithTransform((Activity)this.context, mediaUris, actionType == ShareActionType.WechatMoments);
                        } else {
                            ShareActionProvider.shareImageToWeChat((Activity)this.context, mediaUris.get(0), actionType == ShareActionType.WechatMoments);
                        }
                    } else {
                        return Futures.immediateFailedFuture (new InvalidParameterException("media uris can't be empty"));
                    }
                }
                else if (actionType == ShareActionType.Weibo) {
                    // Weibo also needs exactly one URI. The mime type and the file path reach
                    // WbShareActivity through the extras bundle.
                    if (mediaUris.size() != 1)
                        return Futures.immediateFailedFuture (new InvalidParameterException("media uris can't be empty"));

                    Intent intent = new Intent(this.context.getApplicationContext(), WbShareActivity.class);
                    Bundle args = new Bundle();
                    args.putString("WbShareMimeType", this.mimeType);
                    args.putString("wbShareImage", mediaUris.get(0).getPath());
                    intent.putExtras(args);
                    this.context.startActivity(intent);
                }
                else if (actionType == ShareActionType.BeautyCircle) {
                    // Only the first URI is passed, in its string form; an empty list throws
                    // IndexOutOfBoundsException here.
                    BeautyCircleUtils.openSelfieWithFallback(context, mediaUris.get(0).toString(), null);
                }
                else {
                    // Any other action type shares through the activity found for it. If none is
                    // found, nothing is sent and a completed future is still returned.
                    ActivityInfo actInfo = ShareActionProvider.findShareActivityInfo(actionType, this.mimeType);

                    if (actInfo != null) {
                        shareWithActivity(actInfo, mediaUris);
                    }
                }
            }
        }
        else {
            // A resolved activity receives the full URI list through shareWithActivity.
            final ResolveInfo info = shareItem.getResolveInfo();
            if (info != null) {
                shareWithActivity(info.activityInfo, mediaUris);
            }
        }

        return Futures.immediateFuture(mediaUris);
    }

    // Prepares the video first, then hands the result to WeChat
    private ListenableFuture<ArrayList<Uri>> shareWithTransform(final Activity activity,
                                                                final ArrayList<Uri> mediaUris,
                                                                final boolean shareTimeline) {
        // The WeChat share runs only after ShareHelper's upload future completes. If the upload
        // fails, the returned future fails with the same cause and WeChat is never called. With
        // directExecutor the function runs on whichever thread completes the upload, or at once if
        // it is already done.
        return Futures.transform(ShareHelper.uploadToBeautyCircle(mediaUris.get(0)),
                new Function<ShareHelper.ShareData, ArrayList<Uri>>() {
            @Override
            public ArrayList<Uri> apply(ShareHelper.ShareData input) {
                // shareTimeline is true for the moments action, which shares a video link; a chat
                // share sends a webpage link instead. Both use the web URI and thumbnail from the
                // upload result.
                if (shareTimeline) {
                    ShareActionProvider.shareVideoToWeChat(activity, input.webUri, input.thumbnail);
                } else {
                    ShareActionProvider.shareWebpageToWeChat(activity, input.webUri, input.thumbnail);
                }
                // The input list passes through unchanged as the future's result.
                return mediaUris;
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * For video only the first URI is used, passed as both arguments, so the list must hold at
     * least one. Images send the whole list.
     */
    public void shareWithActivity(ActivityInfo activityInfo, ArrayList<Uri> mediaUris) {
        if ("video/mp4".equals(this.mimeType)) {
            this.shareProvider.sendVideoToTarget(
                    activityInfo, mediaUris.get(0), mediaUris.get(0));
        } else {
            this.shareProvider.sendImageToTarget(
                    activityInfo, mediaUris);
        }
    }
}
