/*
 * Shows a paged list of users in a RecyclerView, where the list kind (userListType) picks both the
 * server call that fetches each page and the way each row is bound. The superclass drives paging
 * through loadPage, which switches on the list kind to one of the private loaders. Each loader
 * chains a PromisedTask onto a network call, blocks on get() and returns null when the task fails.
 * bindUserItem then fills each row: it reads the static followStates map to override a user's
 * follow flag and wires the follow button through FollowClickHelper. The constructor, and
 * setSearchKeyword for searches, build the key handed to setCacheKey from the list kind and the
 * ids that scope the list.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BeautyCircleUtils;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.BrandPageTracker;
import com.torletro.beautycircle.controller.clflurry.RecommendFollower;
import com.torletro.beautycircle.controller.clflurry.StarOfTheWeek;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.network.CircleRequestApi;
import com.torletro.beautycircle.model.network.NetworkCircle;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkCommon.ListResponse;
import com.torletro.beautycircle.model.network.NetworkEvent;
import com.torletro.beautycircle.model.network.NetworkSearch;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.model.network.NetworkUser.UserListType;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.FollowClickHelper;
import com.renvivel.model.Model;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class PfUserListAdapter extends PfPagingArrayAdapter {
    protected Activity activity;
    /**
     * User whose followers or followings are listed. It is part of the key for FOLLOWER, FOLLOWING
     * and CIRCLE_FOLLOWER lists and is also passed to the circle follower request.
     */
    protected long ownerId;
    /**
     * Circle that scopes CIRCLE_FOLLOWER lists. EVENT_SELECTED_USER and NOTIFY_REFERENCE lists
     * also pass it as the first argument of their requests and fold it into their key.
     */
    protected long circleId;
    /**
     * Receives follow changes and retries only from rows outside the four curated kinds
     * (CELEBRITIES, WEEKLY_STARS, BRAND, EDITORIAL). It may be null, and every call site checks
     * for that.
     */
    protected FollowClickHelper.FollowActionListener userActionListener;
    /**
     * Fixed at construction; it picks the cache key, the loader used in loadPage and the way each
     * row is bound.
     */
    private UserListType userListType;
    /**
     * Only read for SEARCH lists. While it is null, searchUsers sends no request and returns null.
     */
    private String searchKeyword;
    /**
     * Static, so one map is shared by every instance of this adapter for the life of the process.
     * When a user's id has an entry, bindUserItem copies it over that user's isFollowed before
     * wiring the follow button, so the map outranks the flag loaded from the server.
     */
    public static LongSparseArray<Boolean> followStates = new LongSparseArray<>();

    public PfUserListAdapter(Activity activity, ViewGroup container, int layoutResId, long ownerId, long circleId,
                              UserListType userListType, PostActionListener listener,
                              FollowClickHelper.FollowActionListener userActionListener) {
        super(activity, container, layoutResId, 20, null, listener, true);

        this.activity = activity;
        this.ownerId = ownerId;
        this.circleId = circleId;
        this.userActionListener = userActionListener;
        this.userListType = userListType;
        // Each key built here starts with the class name and the list kind, then adds the ids that
        // tell one list apart from another. For FOLLOWER with ownerId 42 and current user 7 the
        // key ends in _FOLLOWER_42_7, and CIRCLE_FOLLOWER with circle 9 also appends _9. A null
        // current user id is concatenated as the text null. SEARCH has no case here; its key is
        // set in setSearchKeyword.
        switch (this.userListType) {
            case FOLLOWER:
            case FOLLOWING:
                setCacheKey(PfUserListAdapter.class.getName() + "_" + userListType + "_" + ownerId + "_" + AccountManager.getCurrentUserId());
                break;
            case CIRCLE_FOLLOWER:
                setCacheKey(PfUserListAdapter.class.getName() + "_" + userListType + "_" + ownerId + "_" + AccountManager.getCurrentUserId()
                + "_" + circleId);
                break;
            case EVENT_SELECTED_USER:
            case NOTIFY_REFERENCE:
                setCacheKey(PfUserListAdapter.class.getName() + "_" + userListType + "_" + AccountManager.getCurrentUserId()
                        + "_" + circleId);
                break;
            case BRAND:
            case CELEBRITIES:
            case WEEKLY_STARS:
            case EDITORIAL:
            case FACEBOOK_FRIEND:
                setCacheKey(PfUserListAdapter.class.getName() + "_" + userListType + "_" + AccountManager.getCurrentUserId());
                break;
        }
    }

    @Override
    protected void bindItemView(Model item, final int position, RecyclerView.ViewHolder holder) {
        // Rows are assumed to be UserInfo items held in ItemViewHolder instances; any other model
        // or holder type fails the cast.
        bindUserItem((UserInfo) item, position, (ItemViewHolder) holder);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(context);
    }

    @Override
    protected void onItemSelected(Model item) {
        // Selecting a row opens the profile, while a plain click goes to onUserInfoUpdated
        // instead.
        openUserProfile((UserInfo) item);
    }

    @Override
    protected void onItemClicked(Model item) {
        onUserInfoUpdated((UserInfo) item);
    }

    /**
     * Empty hook reached through onItemClicked; subclasses override it to react to a tapped user.
     */
    protected void onUserInfoUpdated(UserInfo userInfo) {
    }

    /**
     * Does nothing for a null item, when clicks are disabled, or when there is no activity.
     * Tracking runs before the user page is opened: weekly stars log a StarOfTheWeek event, and
     * brand lists set a static source value on BrandPageTracker.
     */
    protected void openUserProfile(final UserInfo item) {
        if (item != null && !isClickDisabled() && activity != null) {
            if (UserListType.WEEKLY_STARS == this.userListType) {
                new StarOfTheWeek("click_user");
            }
            // Set only for BRAND before opening a profile.
            if (UserListType.BRAND == this.userListType) {
                BrandPageTracker.source = "brand_page_all";
            }
            Intents.openUserPage(activity, item.id, MeTabItem.MeListMode.Unknown);
        }
    }


    protected void bindUserItem(final UserInfo userInfo, final int position, final ItemViewHolder holder) {
        if (userInfo == null)
            return;

        // Search rows use their own layout fields and skip the follow button, followStates and the
        // weekly star styling.
        if (userListType == UserListType.SEARCH) {
            bindSearchResult(userInfo, holder);
        } else{
            // Ui reference
            View celebrityInfo = holder.celebrityInfoView;
            View avatarFrame = holder.avatarFrameView;
            ImageView avatarImage = holder.avatarImage;
            if (avatarImage != null) {
                avatarImage.setImageURI(userInfo.avatarUrl);
            }
            BeautyCircleUtils.bindImage(holder.avatarCrownImage, userInfo.userType);
            final View followButton = holder.followButton;
            final TextView followText = holder.followTextView;
            // The index check leaves users who are absent from the map on their loaded isFollowed
            // value, so they never take the map's missing-key result.
            if(followStates.indexOfKey(userInfo.id) >= 0){
                userInfo.isFollowed = followStates.get(userInfo.id);
            }
            // The curated kinds handle follow changes inside the adapter and show title,
            // description and follower count; userActionListener is not called for them.
            if (userListType == UserListType.CELEBRITIES || userListType == UserListType.WEEKLY_STARS || userListType == UserListType.BRAND || userListType == UserListType.EDITORIAL){
                FollowClickHelper.setupFollowButton(followButton, followText, userInfo, new FollowClickHelper.FollowActionListener() {
                    @Override
                    public void onFollowChanged(UserInfo userInfo, boolean follow) {
                        refreshFollowStates();
                        if (UserListType.WEEKLY_STARS == userListType) {
                            new StarOfTheWeek("click_follow");
                        }
                    }

                    @Override
                    public void onRetry() {
                        // Retry clicks the same follow button again, so FollowClickHelper runs the
                        // follow action once more.
                        followButton.performClick();
                    }
                });
                TextView titleText = holder.titleView;
                if (titleText != null) {
                    titleText.setText(userInfo.displayName);
                }
                TextView descriptionText = holder.subtitleView;
                if (descriptionText != null) {
                    descriptionText.setText(userInfo.description);
                }
                TextView followCountTextView = holder.followCountView;
                if (followCountTextView != null){
                    // followerCount is boxed and may be null, in which case the view's text is
                    // left unchanged. With Locale.US, %,d groups thousands by comma whatever the
                    // device locale, so 1234567 reads 1,234,567.
                    if (userInfo.followerCount != null) {
                        followCountTextView.setText(String.format(Locale.US, "%,d", userInfo.followerCount));
                    }
                }
            } else {
                // Other kinds forward changes to userActionListener and, for two of them, log a
                // recommendation event.
                FollowClickHelper.setupFollowButton(followButton, followText, userInfo, new FollowClickHelper.FollowActionListener() {
                    @Override
                    public void onFollowChanged(UserInfo userInfo, boolean follow) {
                        if (userActionListener != null) {
                            userActionListener.onFollowChanged(userInfo, follow);
                        }

                        // The analytics index is one-based, so the row at position 0 is logged as
                        // 1. Only NOTIFY_REFERENCE and FACEBOOK_FRIEND lists log it, each with its
                        // own source text.
                        Integer idx = position + 1;
                        if (UserListType.NOTIFY_REFERENCE == userListType){
                            new RecommendFollower("follow", "notification_you", idx.toString(), null);
                        }
                        if (userListType == UserListType.FACEBOOK_FRIEND){
                            new RecommendFollower("follow", "invite_friends", idx.toString(), null);
                        }
                    }

                    @Override
                    public void onRetry() {
                        if (userActionListener != null) {
                            userActionListener.onRetry();
                        }
                    }
                });
                TextView displayNameText = holder.displayNameView;
                if (displayNameText != null) {
                    // A null name is set as empty text so that a recycled row does not keep the
                    // previous user's name.
                    if (userInfo.displayName != null) {
                        displayNameText.setText(userInfo.displayName);
                    } else {
                        displayNameText.setText("");
                    }
                }
                View userItemView = holder.userItemView;
                if (userItemView != null) {
                    // visible is changed through setUserVisible. A hidden user's row collapses
                    // with GONE but stays among the items.
                    if (userInfo.visible) {
                        userItemView.setVisibility(View.VISIBLE);
                    } else {
                        userItemView.setVisibility(View.GONE);
                    }
                }
            }

            // Rows 0 to 2 of weekly stars get the top-three background and a shown avatar frame.
            // Later rows clear the background with resource 0, which matters because a recycled
            // top-three row can be rebound further down the list.
            if (userListType == UserListType.WEEKLY_STARS) {
                if (celebrityInfo != null) {
                    if (position < 3) {
                        int disableColor = ContextCompat.getColor(context, R.color.bc_weekly_stars_top3_bg);
                        avatarFrame.setVisibility(View.VISIBLE);
                        celebrityInfo.setBackgroundColor(disableColor);
                    } else {
                        celebrityInfo.setBackgroundResource(0);
                    }
                }
            }
        }
    }


    /**
     * Assumes the search layout has display_name, avatar_image and display_description, because
     * those views are used without null checks. The description joins up to three parts, uniqueId,
     * follower text and post text, placing the separator string only between parts that are not
     * empty.
     */
    private void bindSearchResult(UserInfo userInfo, ItemViewHolder holder) {
        holder.displayNameView.setText(userInfo.displayName);
        holder.avatarImage.setImageURI(userInfo.avatarUrl);
        BeautyCircleUtils.bindImage(holder.avatarCrownImage, userInfo.userType);

        String separator = activity.getResources().getString(R.string.bc_search_suggestion_desciption_separator);
        String descString = userInfo.uniqueId;
        String followerString = "";
        String postString = "";
        if (userInfo.followerCount != null) {
            // intValue picks the plural form, while the boxed count fills the format argument.
            followerString = activity.getResources().getQuantityString(R.plurals.bc_search_suggestion_desciption_user_follower_count, userInfo.followerCount.intValue(), userInfo.followerCount);
        }
        if (userInfo.postCount != null) {
            postString = activity.getResources().getQuantityString(R.plurals.bc_search_suggestion_desciption_post_count, userInfo.postCount.intValue(), userInfo.postCount);
        }

        // Traced with separator S: uniqueId u, a follower text F and a post text P give uSFSP. An
        // empty uniqueId gives FSP. With no uniqueId and no follower count the builder starts
        // empty, so only P remains. With nothing at all, the view gets empty text.
        StringBuilder description;
        if (TextUtils.isEmpty(descString)) {
            description = new StringBuilder(followerString);
        } else {
            description = new StringBuilder(descString);
            if (!followerString.isEmpty()) {
                description.append(separator).append(followerString);
            }
        }
        // The length check keeps a leading separator off when the first two parts are both empty.
        if (description.length() > 0 && !postString.isEmpty()) {
            description.append(separator);
        }
        description.append(postString);
        holder.descriptionView.setText(description);
    }

    @Override
    protected NetworkCommon.ListResponse<UserInfo> loadPage(int pageNumber, int pageSize, boolean getTotalCount) {
        ListResponse<UserInfo> response = null;
        if (userListType != null) {
            switch (userListType) {
                case FOLLOWER:
                    response = loadFollowers(pageNumber, pageSize);
                    break;
                case FOLLOWING:
                    response = loadFollowing(pageNumber, pageSize);
                    break;
                case CIRCLE_FOLLOWER:
                    response = loadCircleFollowers(pageNumber, pageSize);
                    break;
                case SEARCH:
                    response = searchUsers(pageNumber, pageSize);
                    break;
                case EVENT_SELECTED_USER:
                    // Event lists fetch users in either of the two statuses, Selected or Redeemed.
                    response = loadEventSelectedUsers(pageNumber, pageSize, new String[]{"Selected", "Redeemed"});
                    break;
                case NOTIFY_REFERENCE:
                    response = loadNotifyReferenceUsers(pageNumber, pageSize);
                    break;
                case BRAND:
                case CELEBRITIES:
                case WEEKLY_STARS:
                case EDITORIAL:
                    response = loadTypedUsers(pageNumber, pageSize, userListType);
                    break;
                case FACEBOOK_FRIEND:
                    response = loadFacebookFriends("Facebook", pageNumber, pageSize);
                    break;
            }
        }
        return response;
    }

    /**
     * Scans the loaded items in order and returns the first user with the id, skipping null
     * entries. It returns null when no items are loaded or none match.
     */
    public UserInfo findUserById(long targetUserId) {
        ArrayList<UserInfo> results = getItems();
        if (results != null) {
            for (UserInfo user : results) {
                if (user != null && user.id == targetUserId) {
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * Returns false when the id is not among the loaded items. Only rows bound in the non-curated
     * branch of bindUserItem read visible, so curated and search rows ignore the change.
     */
    public boolean setUserVisible(long id, boolean isVisible) {
        UserInfo user = findUserById(id);
        if (user != null) {
            user.visible = isVisible;
            refreshFollowStates();
            return true;
        } else {
            return false;
        }
    }

    /**
     * On cancellation, interruption or failure the stack trace is printed and null is returned.
     * onError casts activity to BaseActivity, so the hosting activity must be one. An error code of
     * 0 shows no error.
     */
    private ListResponse<UserInfo> loadFollowers(int pageNumber, int pageSize) {
        ListResponse<UserInfo> followers = null;
        try {
            // run passes the page through unchanged, and the result of the chained task is what
            // get returns.
            followers = NetworkUser.listFollower(ownerId, AccountManager.getCurrentUserId(), pageNumber, pageSize)
                    .then(new PromisedTask<ListResponse<UserInfo>, Void, ListResponse<UserInfo>>() {
                        @Override
                        protected ListResponse<UserInfo> run(ListResponse<UserInfo> responsePage) {
                            return responsePage;
                        }

                        @Override
                        protected void onError(com.pf.common.utility.PromisedTask.TaskError error) { int errorCode = error.errorCode;
                            super.onError(error);
                            if (activity != null && errorCode != 0) {
                                ((BaseActivity) activity).showError(errorCode);
                            }
                        }
                    }).get();
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return followers;
    }


    /**
     * Same pattern as loadFollowers, with the listing filtered to the User type. Here the server
     * wraps the users inside a ListFollowingResult, which run unwraps.
     */
    private ListResponse<UserInfo> loadFollowing(int pageNumber, int pageSize) {
        ListResponse<UserInfo> following = null;
        try {
            following = NetworkUser.listFollowing(ownerId, AccountManager.getCurrentUserId(), "User", pageNumber, pageSize)
                    .then(new PromisedTask<NetworkUser.ListFollowingResult, Void, ListResponse<UserInfo>>() {
                        @Override
                        protected ListResponse<UserInfo> run(NetworkUser.ListFollowingResult listFollowingResult) {
                            // A new ListResponse copies only totalSize and results from the users
                            // field. A missing result or a missing users field yields null, which
                            // loadPage then returns.
                            ListResponse<UserInfo> result = null;
                            if (listFollowingResult != null && listFollowingResult.users != null) {
                                result = new ListResponse<>();
                                result.totalSize = listFollowingResult.users.totalSize;
                                result.results = listFollowingResult.users.results;
                            }
                            return result;
                        }

                        @Override
                        protected void onError(com.pf.common.utility.PromisedTask.TaskError error) { int errorCode = error.errorCode;
                            super.onError(error);
                            if (activity != null && errorCode != 0) {
                                ((BaseActivity) activity).showError(errorCode);
                            }
                        }
                    }).get();
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return following;
    }

    /**
     * Unlike the two follower loaders, onError here and in the loaders below casts activity
     * without a null check. For any nonzero error code, the adapter therefore needs a non-null
     * BaseActivity.
     */
    private ListResponse<UserInfo> loadCircleFollowers(int pageNumber, int pageSize) {
        ListResponse<UserInfo> circleFollowers = null;
        try {
            circleFollowers = NetworkCircle.listCircleFollower(circleId, ownerId, AccountManager.getCurrentUserId(), pageNumber, pageSize)
                    .then(new PromisedTask<ListResponse<UserInfo>, Void, ListResponse<UserInfo>>() {
                        @Override
                        protected ListResponse<UserInfo> run(ListResponse<UserInfo> response) {
                            return response;
                        }

                        @Override
                        protected void onError(com.pf.common.utility.PromisedTask.TaskError error) { int errorCode = error.errorCode;
                            super.onError(error);
                            if (errorCode != 0) {
                                ((BaseActivity) activity).showError(errorCode);
                            }
                        }
                    }).get();
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return circleFollowers;
    }

    /**
     * Sends no request while searchKeyword is null and returns null, so setSearchKeyword must run
     * before the first page loads.
     */
    private ListResponse<UserInfo> searchUsers(int pageNumber, int pageSize) {
        ListResponse<UserInfo> circleFollowers = null;
        try {
            if (searchKeyword != null) {
                circleFollowers = NetworkSearch.searchUser(searchKeyword, AccountManager.getCurrentUserId(), pageNumber, pageSize, false)
                        .then(new PromisedTask<ListResponse<UserInfo>, Void, ListResponse<UserInfo>>() {
                            @Override
                            protected ListResponse<UserInfo> run(ListResponse<UserInfo> listResponse) {
                                return listResponse;
                            }

                            @Override
                            protected void onError(com.pf.common.utility.PromisedTask.TaskError error) { int errorCode = error.errorCode;
                                super.onError(error);
                                if (errorCode != 0) {
                                    ((BaseActivity) activity).showError(errorCode);
                                }
                            }
                        }).get();
            }
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return circleFollowers;
    }

    /**
     * The keyword is stored for every kind, but only SEARCH lists rebuild the key. For example,
     * the keyword lip gives a key ending in _SEARCH_lip, and the current user id is not part of
     * it.
     */
    public void setSearchKeyword(String keyword) {
        searchKeyword = keyword;
        if (userListType == UserListType.SEARCH) {
            setCacheKey(PfUserListAdapter.class.getName() + "_" + userListType + "_" + searchKeyword);
        }
    }

    private ListResponse<UserInfo> loadEventSelectedUsers(int pageNumber, int pageSize, String[] targetStatus) {
        ListResponse<UserInfo> eventUsers = null;
        try {
            eventUsers = NetworkEvent.listEventUsers(circleId, AccountManager.getCurrentUserId(), targetStatus, pageNumber, pageSize)
                    .then(new PromisedTask<ListResponse<UserInfo>, Void, ListResponse<UserInfo>>() {
                        @Override
                        protected ListResponse<UserInfo> run(ListResponse<UserInfo> response) {
                            return response;
                        }

                        @Override
                        protected void onError(com.pf.common.utility.PromisedTask.TaskError error) { int errorCode = error.errorCode;
                            super.onError(error);
                            if (errorCode != 0) {
                                ((BaseActivity) activity).showError(errorCode);
                            }
                        }
                    }).get();
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return eventUsers;
    }


    /**
     * Maps each curated kind to a request. CELEBRITIES, BRAND and EDITORIAL each query users by
     * one type string, while WEEKLY_STARS uses its own endpoint and leaves types empty. Any other
     * kind returns null before any request is made.
     */
    private ListResponse<UserInfo> loadTypedUsers(int pageNumber, int pageSize, UserListType targetUserType) {
        ListResponse<UserInfo> userList = null;
        try {
            ArrayList<String> types = new ArrayList<>();
            PromisedTask task = null;
            if (targetUserType == UserListType.CELEBRITIES) {
                types.add("Expert");
                task = NetworkUser.listUsersByType(AccountManager.getCurrentUserId(), pageNumber, pageSize, types);
            } else if (targetUserType == UserListType.WEEKLY_STARS) {
                task = NetworkUser.listWeeklyStars(AccountManager.getCurrentUserId(), pageNumber, pageSize);
            } else if (targetUserType == UserListType.BRAND) {
                types.add("Brand");
                task = NetworkUser.listUsersByType(AccountManager.getCurrentUserId(), pageNumber, pageSize, types);
            } else if (targetUserType == UserListType.EDITORIAL) {
                types.add("Publisher");
                task = NetworkUser.listUsersByType(AccountManager.getCurrentUserId(), pageNumber, pageSize, types);
            } else {
                return userList;
            }
            // task is a raw PromisedTask, so the result of the paging task from createPagingTask
            // is cast unchecked to a page of users.
            userList = (ListResponse<UserInfo>) task.then(createPagingTask(activity)).get();
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return userList;
    }

    /**
     * With no signed-in account id, it returns null without making a request.
     */
    private ListResponse<UserInfo> loadNotifyReferenceUsers(int pageNumber, int pageSize) {
        ListResponse<UserInfo> referenceUsers = null;
        Long accountId = AccountManager.getCurrentUserId();
        if (accountId == null) {
            return referenceUsers;
        }
        try {
            referenceUsers = CircleRequestApi.listReferencedUsers(circleId, accountId, pageNumber, pageSize)
                    .then(new PromisedTask<ListResponse<UserInfo>, Void, ListResponse<UserInfo>>() {
                        @Override
                        protected ListResponse<UserInfo> run(ListResponse<UserInfo> response) {
                            return response;
                        }

                        @Override
                        protected void onError(com.pf.common.utility.PromisedTask.TaskError error) { int errorCode = error.errorCode;
                            super.onError(error);
                            if (errorCode != 0) {
                                ((BaseActivity) activity).showError(errorCode);
                            }
                        }
                    }).get();
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return referenceUsers;
    }

    /**
     * type arrives from loadPage as Facebook. A null account id returns null without a request,
     * and failures are logged through Log.e instead of printStackTrace.
     */
    private ListResponse<UserInfo> loadFacebookFriends(String type, int pageNumber, int pageSize) {
        ListResponse<UserInfo> referenceUsers = null;
        Long accountId = AccountManager.getCurrentUserId();
        if (accountId == null) {
            return referenceUsers;
        }
        try {
            referenceUsers = NetworkUser.listFriends(accountId.longValue(), type, pageNumber, pageSize)
                    .then(new PromisedTask<ListResponse<UserInfo>, Void, ListResponse<UserInfo>>() {
                        @Override
                        protected ListResponse<UserInfo> run(ListResponse<UserInfo> response) {
                            return response;
                        }

                        @Override
                        protected void onError(com.pf.common.utility.PromisedTask.TaskError error) { int errorCode = error.errorCode;
                            super.onError(error);
                            if (errorCode != 0) {
                                ((BaseActivity) activity).showError(errorCode);
                            }
                        }
                    }).get();
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
            Log.e(e);
        }
        return referenceUsers;
    }

    /**
     * Looks up every view once per row. findViewById returns null for ids absent from the inflated
     * layout, which is why bindUserItem checks most fields before using them.
     */
    static class ItemViewHolder extends SimpleViewHolder {
        TextView displayNameView;
        ImageView avatarImage;
        ImageView avatarCrownImage;
        TextView descriptionView;
        View celebrityInfoView;
        View avatarFrameView;
        View followButton;
        TextView followTextView;
        TextView titleView;
        TextView subtitleView;
        TextView followCountView;
        View userItemView;

        public ItemViewHolder(View item) {
            super(item);
            this.displayNameView = (TextView) item.findViewById(R.id.display_name);
            this.avatarImage = (ImageView) item.findViewById(R.id.avatar_image);
            this.avatarCrownImage = (ImageView) item.findViewById(R.id.avatar_crown);
            this.descriptionView = (TextView) item.findViewById(R.id.display_description);
            this.celebrityInfoView = item.findViewById(R.id.celebrity_info);
            this.avatarFrameView = item.findViewById(R.id.avatar_frame);
            this.followButton = item.findViewById(R.id.follow);
            this.followTextView = (TextView) item.findViewById(R.id.follow_text);
            this.titleView = (TextView) item.findViewById(R.id.title);
            // subtitleView maps to the description id, while descriptionView maps to
            // display_description. The curated branch uses the first, and search rows use the
            // second.
            this.subtitleView = (TextView) item.findViewById(R.id.description);
            this.followCountView = (TextView) item.findViewById(R.id.follow_count);
            this.userItemView = item.findViewById(R.id.userItem);
        }
    }

}
