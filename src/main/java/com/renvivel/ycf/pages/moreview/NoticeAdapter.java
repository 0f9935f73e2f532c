/*
 * Backs an expandable list with one group per notice and one child showing that notice's
 * description and action button. On construction it queues a status request, whose result decides
 * whether notices changed since the stored last-modified time and then requests the first page of
 * 15 notices. Later pages are requested from getGroupView when the last group is drawn, until a
 * page comes back empty. Network callbacks post their work to a Handler created on the
 * constructing thread, where they update the list, remove the waiting cursor, or show a retry
 * dialog or network alert through MoreViewHelper. Tapping an action sends an event and dispatches
 * the action URL by its prefix.
 */
package com.renvivel.ycf.pages.moreview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import app.dialogs.AlertDialog;

import com.torletro.beautycircle.Intents;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.clflurry.NoticeItemClicksEvent;
import com.renvivel.ycf.clflurry.NoticeItemUrlClicksEvent;
import com.renvivel.ycf.database.more.notice.NoticeItem;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.state.NewBadgeState;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetStatusResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetStatusTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetTemplatesTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.NoticeListResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.utility.PackageUtils;
import com.renvivel.ycf.utility.StoreUtils;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NoticeAdapter extends BaseExpandableListAdapter
{

    private Activity activity;
    private Handler handler;
    /**
     * Notice tids in list order; group positions index into this list through getGroupId.
     */
    private List<Long> groupIds = new ArrayList<>();
    /**
     * Set from each page result: false once a page returns no notices, which stops further paging
     * in getGroupView.
     */
    private boolean hasMoreNotices = true;
    private NetworkManager networkManager;
    private boolean newNoticeAvailable = false;
    /**
     * Notice data keyed by tid, looked up by getGroup through the tid at a group position.
     */
    private Map<Long, NoticeItem>noticesById;
    private View.OnClickListener retryClickListener;

    /**
     * Group count at the time of the last page request made from getGroupView; it keeps repeated
     * draws of the same last row from requesting the same page twice.
     */
    private int requestedGroupCount;
    /**
     * Total notice count sent with each page request. It is loaded from preferences when nothing
     * changed, and otherwise taken from the first page result.
     */
    private long savedTotalCount;
    /**
     * True until the total count has been saved once; the status result clears it when no notice
     * changed, so the stored count is reused instead.
     */
    private boolean needsTotalCountUpdate;

    private boolean autoRefresh;

    /**
     * Receives each page of notices. Every path posts to handler, so list state and fragments
     * change on the thread that built the adapter.
     */
    private GetTemplatesTask.TemplatesCallback templatesCallback = new GetTemplatesTask.TemplatesCallback() {

        @Override
        public void onError(TaskError error)
        {
            handleError(error);
        }

        @Override
        public void onCancel(Void aVoid)
        {
            handleCancel(aVoid);
        }

        @Override
        public void onResult(final NoticeListResponse resp)
        {
            NoticeAdapter.this.handler.post(new Runnable() {

                @Override
                public void run() {

                    Collection<NoticeItem> notices = resp.getNotices();

                    for(NoticeItem notice : notices) {
                        long tid = notice.getTid();
                        groupIds.add(tid);
                        noticesById.put(notice.getTid(), notice);
                    }

                    // An empty page marks the end of the list; a non-empty one lets paging
                    // continue.
                    hasMoreNotices = notices.size() > 0;

                    // Saved only on the first result after new notices were found, and only when
                    // the server count differs: for a stored 0 and a response total of 42, 42 is
                    // written to preferences and the flag is cleared.
                    if(needsTotalCountUpdate && savedTotalCount != resp.getTotalCount()) {
                        savedTotalCount = resp.getTotalCount();
                        PreferenceHelper.setNoticeTotalCount(activity, savedTotalCount);
                        needsTotalCountUpdate = false;
                    }

                    // Must follow the updates above so the list redraws with the new groups; the
                    // waiting cursor is removed afterwards.
                    notifyDataSetChanged();

                    removeWaitingCursor();
                }
            });
        }

        public void handleError(final TaskError error)
        {

            handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeWaitingCursor();
                            showRetry(NetworkManager.getErrorMessage(error.getException()));
                        }
                    });
        }

        public void handleCancel(final Void aVoid)
        {

            Log.e("NoticeItemAdapter", "ListNoticeTask cancel.");
            handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeWaitingCursor();
                            showRetry("");
                        }
                    });
        }
    };

    private void requestNotices(boolean localOnly) {

       // The start index is one-based: with no groups loaded the first request starts at 1, and
       // after 15 notices the next one starts at 16.
       int startGroupIndex = groupIds.size() + 1;
       int fetchCount = 15;

        // Queued without waiting; the result arrives through templatesCallback.
        networkManager.addTask(new GetTemplatesTask(new Date(0), startGroupIndex, fetchCount, localOnly, savedTotalCount, templatesCallback));

    }

    /**
     * The constructor starts loading at once. When NetworkManager exists it queues the status
     * request and shows the waiting cursor; otherwise the adapter stays empty, with no cursor or
     * retry dialog.
     */
    public NoticeAdapter(Activity activity, View.OnClickListener retryClickListener, boolean autoRefresh)
    {

        super();

        this.activity = activity;
        handler = new Handler();
        groupIds = new ArrayList<>();
        networkManager = NetworkManager.getInstance();
        noticesById = new HashMap<>();
        this.retryClickListener = retryClickListener;
        requestedGroupCount = 0;
        needsTotalCountUpdate = true;
        this.autoRefresh = autoRefresh;

        if (networkManager != null) {

            GetStatusTask.Callback callback = new GetStatusTask.Callback()
            {

                @Override
                public void onError(TaskError error)
                {
                    handleError(error);
                }

                @Override
                public void onCancel(Void aVoid)
                {
                    handleCancel(aVoid);
                }

                @Override
                public void onResult(final GetStatusResponse resp)
                {
                    Log.debug("NoticeItemAdapter", "RetrieveBeautyTipStatusResponse complete");
                    newNoticeAvailable = false;
                    long serverLastModified = resp.getNotice().getLastModified();
                    // The stored last-modified time defaults to 0, so on first use any positive
                    // server value counts as new and is saved.
                    if(Long.valueOf(PreferenceHelper.getNoticeLastModified(0)).longValue() < serverLastModified) {
                        newNoticeAvailable = true;
                        PreferenceHelper.setNoticeLastModified(serverLastModified);
                    }

                    // When nothing changed, the total count saved earlier is loaded and sent with
                    // page requests, and the first page result will not overwrite it.
                    if(!newNoticeAvailable) {
                        needsTotalCountUpdate = false;
                        savedTotalCount = PreferenceHelper.getNoticeTotalCount(activity, 0);
                    }

                    // The first page request receives newNoticeAvailable as its localOnly
                    // argument.
                    requestNotices(newNoticeAvailable);
                }

                public void handleError(final TaskError error)
                {
                    Log.e("NoticeItemAdapter", "RetrieveBeautyTipStatusResponse error");
                    handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeWaitingCursor();
                                    // With no network an alert is shown; otherwise the retry
                                    // dialog shows the server's error message. Both happen after
                                    // the cursor is removed.
                                    if (!NetworkManager.isNetworkAvailable()) {
                                        showNetworkError();
                                    } else {
                                        showRetry(NetworkManager.getErrorMessage(error.getException()));
                                    }
                                }
                            });
                }

                public void handleCancel(final Void aVoid)
                {
                    Log.e("NoticeItemAdapter", "RetrieveBeautyTipStatusResponse cancel");
                    handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeWaitingCursor();
                                    showRetry("");
                                }
                            });
                }
            };
            GetStatusTask task = new GetStatusTask(callback);

            networkManager.addTask(task);
            showWaitingCursor();

        }

    }

    @Override
    public int getGroupCount()
    {
        // Counts only loaded tids; getGroupView compares the drawn position with this count to
        // decide when to load the next page.
        return groupIds.size();
    }


    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Each notice has exactly one child, which shows the same NoticeItem as its group.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {

        long tid = getGroupId(groupPosition);
        // Returns null when the tid has no stored notice; getGroupView logs that case.
        return (noticesById.containsKey(tid) ? noticesById.get(tid) : null);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {

        // The expand event is sent only when a notice is stored for this tid.
        long tid = getGroupId(groupPosition);

        // Send notice item expand event to Flurry
        if (noticesById != null) {
            NoticeItem currentNotice = noticesById.get(tid);
            if (currentNotice != null) {
                NoticeItemClicksEvent noticeItemClicksEvent = new NoticeItemClicksEvent(currentNotice.getTid());
                noticeItemClicksEvent.send();
            }
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        return getGroup(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupIds.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public View getGroupView(
            int groupPosition,
            boolean isExpanded,
            View convertView,
            ViewGroup parent)
    {

        final NoticeItem noticeItem = (NoticeItem) getGroup(groupPosition);
        final Long tid = getGroupId(groupPosition);
        final NoticeGridItem item = converViewToNoticeGridItem(activity, convertView);

        // The group position is stored as the tag, and the child view stores the same position so
        // the action click handler can read it.
        item.setTag(groupPosition);

        // A notice whose tid is above the highest seen tid for the notice view gets the new icon:
        // with a seen maximum of 100, tid 105 shows it and tid 100 does not. INVISIBLE keeps the
        // icon's space so rows stay aligned.
        final long lastNoticeTid = networkManager.getNewBadgeState().getSeenMaxTid(NewBadgeState.BadgeViewType.NoticeView);
        final boolean showNewIcon = (tid > lastNoticeTid);
        item.setNewIconVisibility(showNewIcon ? View.VISIBLE : View.INVISIBLE);

        if (noticeItem != null) {
            item.setFeature(noticeItem.getTitle());
            item.setDate(noticeItem.getDate().toString());
        } else {
            Log.e("NoticeItemAdapter", "notice metadata is null!!!");
        }

        // Load the next page once the last group is shown
        if(hasMoreNotices) {
            // Runs when the last loaded group is drawn. With 15 groups, drawing position 14 sets
            // requestedGroupCount to 15 and requests the next page; drawing it again before the
            // reply finds 15 equal to 15 and skips the request.
            if(groupPosition >= getGroupCount() - 1) {
                if(requestedGroupCount != getGroupCount()) {
                    requestedGroupCount = getGroupCount();
                    requestNotices(false);
                }
            }
        }

        if(isExpanded) {

            item.showArrowUp();
        }
        else {

            item.showArrowDown();
        }

        return item;
    }

    @Override
    public View getChildView(
            int groupPosition,
            int childPosition,
            boolean isLastChild,
            View convertView,
            ViewGroup parent)
    {

        final NoticeItem notice = (NoticeItem) getChild(groupPosition, childPosition);
        // All children share actionClickListener, which is attached only when a new child view is
        // created.
        final NoticeGridItemChild child = converViewToNoticeGridItemChild(activity, convertView, actionClickListener);

        // The action click handler reads this tag to find which notice to act on.
        child.setTag(groupPosition);

        child.setFeatureDescription(notice.getDescription());
        child.setActionName(notice.getActionName());

        child.setActionVisible(true);

        return child;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return false;
    }


    /**
     * A recycled view is cast back without a type check, relying on the list to pass in only views
     * this method built for groups; children use their own converter.
     */
    private static NoticeGridItem converViewToNoticeGridItem(
        Activity activity,
        View convertView)
    {

        if (convertView != null) {

            return (NoticeGridItem) convertView;
        }

        return new NoticeGridItem(activity);
    }

    private NoticeGridItemChild converViewToNoticeGridItemChild(
            Activity activity,
            View convertView,
            View.OnClickListener actionClickListener)
    {

        // A recycled child keeps the listener it got when it was created, so the listener is set
        // only on new views.
        if (convertView != null) {

            return (NoticeGridItemChild) convertView;
        }

        // Connect the click handler
        NoticeGridItemChild item = new NoticeGridItemChild(activity);
        item.setActionOnclickListener(actionClickListener);

        return item;
    }

    public static String EXTRA_DOWNLOAD_ACTION = "com.torletro.action.EXTRA_DOWNLOAD";
    /**
     * Looks for an activity in the named package that handles EXTRA_DOWNLOAD_ACTION in the default
     * category; a null result makes doAction open the store page instead.
     */
    private static ActivityInfo getNoticeActivityInfo() {
        return PackageUtils.resolveActivityInfo(Globals.getInstance().getPackageManager(), "com.torletro.youcammakeup", EXTRA_DOWNLOAD_ACTION, Intent.CATEGORY_DEFAULT, null);
    }


    private final View.OnClickListener actionClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            final Activity noticeActivity = Globals.getInstance().getActivityByType(Globals.ActivityType.Notice);
            if (noticeActivity != null) {

                // The tag holds the group position set in getChildView.
                Integer position = (Integer) view.getTag();

                NoticeItem notice = (NoticeItem) NoticeAdapter.this.getGroup(position);
                String actionUrl = notice.getActionUrl();

                NoticeItemUrlClicksEvent noticeItemUrlClicksEvent = new NoticeItemUrlClicksEvent(notice.getTid());
                noticeItemUrlClicksEvent.send();

                // Only ActivityNotFoundException is handled here; doAction already catches
                // failures when starting market and web links.
                try {
                    NoticeAdapter.doAction(actionUrl, noticeActivity);
                } catch (ActivityNotFoundException e) {
                    // For a ymk-scheme link whose target package is not enabled, the store page is
                    // opened with the notice campaign; any other missing activity is only logged.
                    if (isYmkScheme(Uri.parse(actionUrl)) && !PackageUtils.isPackageEnabled("com.torletro.youcammakeup")) {
                        StoreUtils.openInStoreWithCampaign(noticeActivity, "com.torletro.youcammakeup", "notice");
                    } else {
                        Log.e("NoticeItemAdapter", "ActivityNotFound! actionUrl=" + actionUrl);
                    }
                }
            }
        }

        private boolean isYmkScheme(Uri uri) {
            return uri != null && Globals.getInstance().getString(R.string.appscheme_ymk).equals(uri.getScheme());
        }
    };

    /**
     * Dispatches by URL prefix in this order: ymk extra links, then market and web links, then ybc
     * links, then anything else as a plain ACTION_VIEW intent. Each indexOf(...) == 0 check is a
     * prefix test.
     */
    private static void doAction(String actionUrl, Activity activity)
    {

        if (activity != null) {

            Log.debug("NoticeItemAdapter", "doAction() actionUrl=" + actionUrl);
            if(actionUrl.indexOf("ymk://extra") == 0)
            {
                ActivityInfo activityInfo = getNoticeActivityInfo();
                if(activityInfo == null) {
                    StoreUtils.openInStoreWithCampaign(activity, "com.torletro.youcammakeup", "notice");
                } else {
                    // The three eye prefixes below override this default; a LOOKS link, or any
                    // other ymk extra path, keeps it.
                    Long categoryId = 1420011L; // LOOK
                    Intent intent = new Intent();
                    // An explicit intent naming the resolved activity, so it goes to that package
                    // rather than to any handler of the action.
                    intent.setClassName("com.torletro.youcammakeup", activityInfo.name);
                    if (actionUrl.indexOf(MoreViewHelper.ExtraUrls.EYE_SHADOWS) == 0) {
                        categoryId = 1420012L; // EYE_SHADOWS
                    } else if (actionUrl.indexOf(MoreViewHelper.ExtraUrls.EYE_LASHES) == 0) {
                        categoryId = 1420015L; // EYE_LASHES
                    } else if (actionUrl.indexOf(MoreViewHelper.ExtraUrls.EYE_LINES) == 0) {
                        categoryId = 1420013L; // EYE_LINES
                    }
                    intent.setAction(EXTRA_DOWNLOAD_ACTION);
                    intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", categoryId);
                    intent.putExtra("KEY_EXTRA_DOWNLOAD_SOURCE", "com.torletro.youperfect");
                    Log.debug("NoticeItemAdapter", "doAction() categoryID=" + categoryId);
                    activity.startActivity(intent);
                }
            }
            else if (actionUrl.indexOf("market://") == 0 || actionUrl.indexOf("http://") == 0 || actionUrl.indexOf("https://") == 0) {
                Uri uri = Uri.parse(actionUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Market links get FLAG_ACTIVITY_NEW_TASK so the store opens in its own task;
                // failures to start are printed, not rethrown.
                if(actionUrl.indexOf("market://") == 0){
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try{
                    activity.startActivity(intent);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            else if( actionUrl.indexOf("ybc://") == 0 )
            {
                Intents.openUri(activity, Uri.parse(actionUrl), null, null);
            }
            else {
                Uri uri;
                try {
                    uri = Uri.parse(actionUrl);
                }catch (NullPointerException e){
                    return;
                }
                // Not caught here, so an ActivityNotFoundException reaches the click handler.
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
        }
    }

    private void showWaitingCursor()
    {
        MoreViewHelper.showWaitingCursor(Globals.ActivityType.Notice, R.id.noticeWaitingCursorContainer);
    }

    private void removeWaitingCursor()
    {
        // When removal fails, the Notice type is registered so a later
        // removeWaitingCursorIfCurrent call for Notice can finish the removal.
        Boolean removed = MoreViewHelper.removeWaitingCursor(Globals.ActivityType.Notice);
        if(!removed) {
            MoreViewHelper.setCurrentType(Globals.ActivityType.Notice);
        }
    }

    private void showRetry(String error)
    {
        // Groups are cleared before the dialog appears, so the list is empty behind it and the
        // next page request starts again at index 1.
        clearGroups();
        MoreViewHelper.showRetryDialog(activity, retryClickListener, R.id.noticeRetryDialogContainer, error);
    }

    private void showNetworkError()
    {

        Activity activity = this.activity;
        // The alert is shown only while the activity is alive, so a late callback after the
        // activity has closed shows nothing.
        if (ActivityChecker.of(activity).isAlive()) {
            new AlertDialog.Builder(activity)
                    .setMessageRes(R.string.network_not_available)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .setPositiveButtonColor(Globals.getInstance().getResources().getColor(R.color.no_network_dialog_ok))
                    .setPositiveButtonStyle(AlertDialog.TextStyle.BOLD)
                    .show();
        }
    }

    /**
     * Only the group ids are cleared; noticesById keeps its entries, and hasMoreNotices and
     * requestedGroupCount keep their values.
     */
    public void clearGroups()
    {
        this.groupIds.clear();
        notifyDataSetChanged();
    }

}
