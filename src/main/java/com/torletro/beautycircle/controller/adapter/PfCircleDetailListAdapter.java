/*
 * Shows a user's circles, the circles they follow, or circle search results as a paged grid, and
 * adds synthetic tiles for liked posts, the viewer's own circle and a create-new entry. The base
 * paging adapter calls loadPage, which picks one of three blocking network loaders based on
 * listType and returns null on failure. On the first page of the user list, loadCircles prepends
 * the cached liked-posts tile and starts an asynchronous fetch of the own-circle tile, which is
 * inserted at the top when it arrives. setLikedPostCount builds, updates or removes the
 * liked-posts tile; updateExtraItems keeps the create-new tile at the end. Both the holder-based
 * binder and the static view binder map the same CircleDetail fields onto the item layout.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BeautyCircleUtils;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.PostListActivity;
import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCircle;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkSearch;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.CircleActionHelper;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Items with id -1, -2 and -3 are synthetic tiles rather than real circles; the binders and click
 * handlers test for these ids before treating an item as an ordinary circle.
 */
public class PfCircleDetailListAdapter extends PfPagingArrayAdapter<CircleDetail, RecyclerView.ViewHolder> {
    protected Activity activity;
    /**
     * Cleared whenever a like or own-circle tile update finishes, and public so outside code can
     * read or reset it.
     */
    public boolean loading = false;
    /**
     * Whose circles or followed circles are listed; compared with the signed-in user id to decide
     * whether owner-only tiles appear.
     */
    protected long creatorId;
    /**
     * 1 lists the creator's circles, 2 the circles they follow, 3 search results; any other value
     * makes loadPage return null and leaves the cache key unset.
     */
    protected final int listType;
    /**
     * Liked-posts tile (id -2), kept across page reloads so loadCircles can prepend it again on
     * offset 0 without a new request.
     */
    private CircleDetail likeCircle;
    /**
     * Last own-circle tile received from loadOwnCircle.
     */
    private CircleDetail ownCircle;
    /**
     * Stays null until setSearchKeyword is called; while it is null, searchCircles returns null
     * without making a request.
     */
    private String searchKeyword = null;

    /**
     * Page size is 20. The cache key includes both the listed creator and the signed-in user, so
     * different viewers of the same profile do not share cached pages; search starts uncached
     * because it has no keyword yet.
     */
    public PfCircleDetailListAdapter(Activity context, ViewGroup parent, long creatorId, int listType, PostActionListener listener) {
        super(context, parent, R.layout.bc_view_item_circle, 20, null, listener, true);
        this.activity = context;
        this.creatorId = creatorId;
        this.listType = listType;
        switch (this.listType) {
            case 1:
                setCacheKey(PfCircleDetailListAdapter.class.getName() + "_User_" + creatorId + "_" +
                        AccountManager.getUserId());
                break;
            case 2:
                setCacheKey(PfCircleDetailListAdapter.class.getName() + "_Following_" + creatorId + "_" +
                        AccountManager.getUserId());
                break;
            case 3:
                setCacheKey(null);
                break;
        }
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Tiles use the compact column count; only full-span view types stretch across every
        // column.
        GridLayoutManager layoutManager = new GridLayoutManager(context, BeautyCircleUtils.getCompactColumnCount());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = getItemViewType(position);
                return isFullSpan(type) ? BeautyCircleUtils.getCompactColumnCount() : 1;
            }

            // The special row types -200 and -201 take the whole row
            private boolean isFullSpan(int viewType) {
                return viewType == -200 || viewType == VIEW_TYPE_FOOTER;
            }
        });
        return layoutManager;
    }

    /**
     * Empty hook reached through onItemSelected; subclasses override it to react to a selection.
     */
    protected void onCircleSelected(CircleDetail model) {
    }

    /**
     * Ignored while the adapter reports busy, so taps during a load do nothing; synthetic ids
     * route to their own screens and any other id opens the circle detail.
     */
    protected void openCircle(CircleDetail model) {
        if (model != null && !isBusy()) {
            if (model.id == -1) // Create new
                Intents.openEditCircle(activity, null, false);
            else if (model.id == -2) // Post Like
                Intents.openLikedPosts(activity, model.circleCreatorId);
            else if (model.id == -3) // Training
                Intents.openPostList(activity, PostListActivity.PostListType.BRAND_TRAINING, false);
            else
                Intents.openCircleDetail(activity, model);
        }
    }

    /**
     * Every branch resets the view it touches (text, visibility, images, listeners), which matters
     * because holders are recycled between ordinary and synthetic tiles.
     */
    protected void bindCircleView(final CircleDetail model, final int position, final ItemViewHolder holder) {
        View view = holder.rootView;

        view.setTag(model);

        View panelCircle = holder.circlePanel;
        View panelAdd = holder.addPanel;

        // The create-new tile only shows the add panel; none of the circle fields are bound.
        if (model.id == -1) {
            panelCircle.setVisibility(View.GONE);
            panelAdd.setVisibility(View.VISIBLE);
        } else {
            panelCircle.setVisibility(View.VISIBLE);
            panelAdd.setVisibility(View.GONE);

            TextView name = holder.nameText;
            if (name != null)
                name.setText(model.circleName);

            TextView count = holder.countText;
            // A null postCount leaves whatever text the recycled view already had.
            if (count != null && model.postCount != null)
                count.setText(model.postCount.toString());

            View lock = holder.lockIcon;
            if (lock != null && model.isSecret != null)
                lock.setVisibility(model.isSecret ? View.VISIBLE : View.GONE);

            TextView edit = holder.editButton;
            if (edit != null) {
                // Liked-posts, training and "R_ON" circles get a view-only button; editable
                // circles get an edit button; all others get the follow-style action from
                // CircleActionHelper.
                if (model.id == -2 || model.id == -3 || "R_ON".equals(model.gAttr)) {
                    edit.setText(R.string.bc_circle_view_button);
                    edit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intents.openCircleDetail(activity, model);
                        }
                    });
                } else if (model.isEditable != null && model.isEditable) {
                    edit.setText(R.string.bc_edit_circle_edit_button);
                    edit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intents.openEditCircle(activity, model, true);
                        }
                    });
                } else {
                    CircleActionHelper.setupActionButton(edit, edit, model);
                }
            }

            // A null thumbnail list counts as zero, so all three slots are cleared and the
            // placeholder is shown rather than skipped.
            int thumbCount = model.postThumbnails != null ? model.postThumbnails.size() : 0;
            {
                ImageView imageOne = holder.imageOne;
                View imageOnePlus = holder.imageOnePlus;
                // The first slot shows the placeholder whenever there is no first thumbnail; for
                // example, with two thumbnails, slots one and two get images, slot three is
                // cleared and the placeholder is hidden.
                if (imageOne != null && imageOnePlus != null && thumbCount > 0) {
                    imageOne.setImageURI(model.postThumbnails.get(0));
                    imageOnePlus.setVisibility(View.GONE);
                } else {
                    if (imageOne != null)
                        imageOne.setImageURI(null);
                    if (imageOnePlus != null)
                        imageOnePlus.setVisibility(View.VISIBLE);
                }

                ImageView imageTwo = holder.imageTwo;
                if (imageTwo != null && thumbCount > 1)
                    imageTwo.setImageURI(model.postThumbnails.get(1));
                else if (imageTwo != null)
                    imageTwo.setImageURI(null);

                ImageView imageThree = holder.imageThree;
                if (imageThree != null && thumbCount > 2)
                    imageThree.setImageURI(model.postThumbnails.get(2));
                else if (imageThree != null)
                    imageThree.setImageURI(null);
            }

            // Runs after the edit-button setup, so for the -2 and -3 tiles this listener replaces
            // the one set above on both the button and the whole tile.
            if (model.id == -2) {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intents.openLikedPosts(activity, model.circleCreatorId);
                    }
                };
                view.setOnClickListener(onClickListener);
                if (edit != null)
                    edit.setOnClickListener(onClickListener);
            } else if (model.id == -3) {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intents.openPostList(activity, PostListActivity.PostListType.BRAND_TRAINING, false);
                    }
                };
                view.setOnClickListener(onClickListener);
                if (edit != null)
                    edit.setOnClickListener(onClickListener);
            }
        }
    }

    @Override
    protected void onItemClick(CircleDetail model) {
        openCircle(model);
    }

    @Override
    protected void onBindItem(CircleDetail model, int position, RecyclerView.ViewHolder holder) {
        bindCircleView(model, position, (ItemViewHolder) holder);
    }

    @Override
    protected void onItemSelected(CircleDetail model) {
        onCircleSelected(model);
    }

    /**
     * Dispatches on listType; a null return signals that the page could not be loaded.
     */
    @Override
    protected NetworkCommon.ListResponse<CircleDetail> loadPage(int offset, int pageSize, boolean hasLoadMargin) {
        NetworkCommon.ListResponse<CircleDetail> result = null;
        switch (listType) {
            case 1:
                result = loadCircles(offset, pageSize);
                break;
            case 2:
                result = loadFollowingCircles(offset, pageSize);
                break;
            case 3:
                result = searchCircles(offset, pageSize);
                break;
        }
        return result;
    }

    /**
     * Blocks on get(), so it must run off the UI thread; cancellation or a task error is printed
     * and leaves result null.
     */
    private NetworkCommon.ListResponse<CircleDetail> loadCircles(int offset, int pageSize) {
        NetworkCommon.ListResponse<CircleDetail> result = null;
        Long uid = AccountManager.getUserId();
        try {
            result = NetworkCircle.listCircle(creatorId, uid, offset, pageSize).then(new PromisedTask<NetworkCommon.ListResponse<CircleDetail>, Void, NetworkCommon.ListResponse<CircleDetail>>() {
                @Override
                protected NetworkCommon.ListResponse<CircleDetail> run(NetworkCommon.ListResponse<CircleDetail> result) {
                    return result;
                }

                @Override
                protected void onError(com.pf.common.utility.PromisedTask.TaskError error) { int errorCode = error.errorCode;
                    super.onError(error);
                    if (errorCode != 0)
                        ((BaseActivity) activity).showError(errorCode);
                }
            }).get();
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
            e.printStackTrace();
        }

        boolean fetchOwnCircle = false;
        // Only the first page gets the extras. For example, if the server returns 5 circles with
        // totalSize 5 and likeCircle has postCount 3, results become 6 items with the like tile
        // first, and totalSize becomes 6.
        if (offset == 0 && result != null && result.results != null) {
            if (likeCircle != null && likeCircle.postCount != null && likeCircle.postCount > 0) {
                result.results.add(0, likeCircle);
                ++result.totalSize;
            }

            fetchOwnCircle = true;
        }

        // Only reached for a successful first page; loadOwnCircle also checks that the viewer is
        // the creator.
        if (fetchOwnCircle)
            loadOwnCircle();

        return result;
    }

    /**
     * Applies only when the signed-in user is viewing their own circle list. Once paging has
     * ended, the create-new tile (id -1) is appended if at least one other item exists, and
     * removed otherwise.
     */
    @Override
    protected void updateExtraItems(boolean hasMoreData) {
        Long uid = AccountManager.getUserId();
        if (uid != null && uid == creatorId && listType == 1) {
            int hasCreateNew = containsId(-1L) ? 1 : 0;
            // The footer is excluded from the count. For example, 3 items plus a footer and no
            // create tile gives 4 - 1 = 3 > 0, so the tile is added; only the create tile plus a
            // footer gives 2 - 1 = 1, which is not > 1, so it is removed.
            if (!hasMoreData && getCount() - (footer == null ? 0 : 1) > hasCreateNew) {
                if (hasCreateNew == 0) {
                    CircleDetail createNew = new CircleDetail();
                    createNew.id = -1L;
                    addItem(createNew);
                }
            } else if (!hasMoreData) {
                removeById(-1L);
            }
        }
    }

    /**
     * A positive count updates an existing -2 tile or loads a new one; zero or a negative count
     * removes the tile if present; otherwise nothing changes.
     */
    public void setLikedPostCount(int likePostCount) {
        boolean addLikeCircle = likePostCount > 0;
        boolean hasLikeCircle = containsId(-2L);
        if (addLikeCircle) {
            if (hasLikeCircle) {
                applyLikeCount(likePostCount);
            } else {
                loadLikeCircle(likePostCount);
            }
        } else if (hasLikeCircle) {
            removeById(-2L);
        }
    }

    /**
     * Falls back to a full load when no tile has been built yet, because thumbnails and the other
     * tile fields would be missing.
     */
    private void applyLikeCount(int count) {
        if (likeCircle != null) {
            loading = false;
            likeCircle.postCount = (long) count;
            refreshItems();
        } else {
            loadLikeCircle(count);
        }
    }

    /**
     * Requests followed items of type "All" and keeps only the circles section of the response,
     * copied into the common list shape.
     */
    private NetworkCommon.ListResponse<CircleDetail> loadFollowingCircles(int offset, int pageSize) {
        NetworkCommon.ListResponse<CircleDetail> result = null;
        Long uid = AccountManager.getUserId();
        try {
            result = NetworkUser.listFollowing(creatorId, uid, "All", offset, pageSize).then(new PromisedTask<NetworkUser.ListFollowingResult, Void, NetworkCommon.ListResponse<CircleDetail>>() {
                @Override
                protected NetworkCommon.ListResponse<CircleDetail> run(NetworkUser.ListFollowingResult result) {
                    NetworkUser.ListFollowingResult.Circles res = result.circles;
                    NetworkCommon.ListResponse<CircleDetail> r = new NetworkCommon.ListResponse<>();
                    r.results = res.results;
                    r.totalSize = res.totalSize;
                    return r;
                }

                @Override
                protected void onError(com.pf.common.utility.PromisedTask.TaskError error) { int errorCode = error.errorCode;
                    super.onError(error);
                    if (errorCode != 0)
                        ((BaseActivity) activity).showError(errorCode);
                }
            }).get();
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The keyword is forwarded unchanged; any exception is printed and yields a null page.
     */
    private NetworkCommon.ListResponse<CircleDetail> searchCircles(int offset, int pageSize) {
        NetworkCommon.ListResponse<CircleDetail> result = null;
        try {
            if (searchKeyword != null)
                result = NetworkSearch.searchCircle(searchKeyword, AccountManager.getUserId(), offset, pageSize).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches the creator's liked posts through a temporary LikedPostAdapter. When that load
     * finishes, the adapter builds or updates the -2 tile from those posts and inserts it at the
     * top.
     */
    public void loadLikeCircle(final int likePostCount) {
        Long[] userIds = {creatorId};
        final LikedPostAdapter likedPostAdapter = new LikedPostAdapter(activity, null, 0, userIds, null) {
            @Override
            protected void onLoadFinished() {
                ArrayList<Post> posts = getItems();
                if (posts != null) {
                    // An existing -2 item in this adapter takes priority over the cached field, so
                    // its object is reused.
                    for (CircleDetail circle : PfCircleDetailListAdapter.this.getItems()) {
                        if (circle.id.equals(-2L)) {
                            likeCircle = circle;
                            break;
                        }
                    }
                    // Built only when neither the list nor the cached field has a tile; the name
                    // comes from resources and the tile is never marked secret.
                    if (likeCircle == null) {
                        likeCircle = new CircleDetail();
                        likeCircle.id = -2L;
                        likeCircle.circleName = activity.getString(R.string.bc_post_like);
                        likeCircle.lastModified = new Date(System.currentTimeMillis());
                        likeCircle.isSecret = false;
                    }

                    likeCircle.circleCreatorId = creatorId;
                    likeCircle.postCount = (long) likePostCount;

                    // At most three thumbnails are shown
                    likeCircle.postThumbnails = new ArrayList<>();
                    for (Post p : posts) {
                        Uri thumb = p.getThumbnailUri();
                        likeCircle.postThumbnails.add(thumb);
                        if (likeCircle.postThumbnails.size() >= 3)
                            break;
                    }

                    // The count comes from the caller, not from the number of posts loaded, so a
                    // zero count removes the tile even if posts were returned.
                    if (likeCircle.postCount <= 0) {
                        PfCircleDetailListAdapter.this.removeById(-2L);
                    } else {
                        PfCircleDetailListAdapter.this.insertItem(likeCircle, 0);
                        PfCircleDetailListAdapter.this.refreshItems();
                        PfCircleDetailListAdapter.this.itemCountListener.onItemCountChanged(PfCircleDetailListAdapter.this.getCount());
                    }
                    // The own loading flag is cleared before the liked-post adapter's finish
                    // handling runs, and create-new placement is re-evaluated afterwards as if
                    // more data remained, so that tile is left alone.
                    PfCircleDetailListAdapter.this.loading = false;
                    super.onLoadFinished();
                    PfCircleDetailListAdapter.this.updateExtraItems(true);
                }
            }
        };
        likedPostAdapter.refresh();
    }

    /**
     * Does nothing unless the signed-in user is the creator. The result arrives asynchronously and
     * is placed at position 0, which puts it ahead of the like tile that loadCircles prepended.
     */
    private void loadOwnCircle() {
        Long uid = AccountManager.getUserId();
        if (uid != null && uid == creatorId) {
            CirclePostListAdapter2.newCircleDetailTask().then(new PromisedTask.PromisedTaskCallback() {
                @Override
                protected void onDone(Object result) {
                    bindOwnCircle((CircleDetail) result);
                }

                protected void bindOwnCircle(CircleDetail model) {
                    ownCircle = model;
                    // Inserted without checking for an earlier own-circle item.
                    PfCircleDetailListAdapter.this.insertItem(ownCircle, 0);
                    PfCircleDetailListAdapter.this.refreshItems();
                    PfCircleDetailListAdapter.this.itemCountListener.onItemCountChanged(PfCircleDetailListAdapter.this.getCount());
                    loading = false;
                    PfCircleDetailListAdapter.this.onLoadFinished();
                    PfCircleDetailListAdapter.this.updateExtraItems(true);
                }
            });
        }
    }

    /**
     * The keyword is part of the cache key, so each query caches separately; the next page load
     * uses the new keyword.
     */
    public void setSearchKeyword(String keyword) {
        this.searchKeyword = keyword;
        setCacheKey(PfCircleDetailListAdapter.class.getName() + "_Search_" + searchKeyword);
    }

    /**
     * Looks up every child view once per holder; any of them may be null if the layout lacks it,
     * which is why the binder null-checks each one.
     */
    static class ItemViewHolder extends SimpleViewHolder {
        View rootView;
        View circlePanel;
        View addPanel;
        TextView nameText;
        TextView countText;
        View lockIcon;
        TextView editButton;
        ImageView imageOne;
        View imageOnePlus;
        ImageView imageTwo;
        ImageView imageThree;

        public ItemViewHolder(View view) {
            super(view);
            rootView = view;
            circlePanel = view.findViewById(R.id.circle_panel);
            addPanel = view.findViewById(R.id.circle_add_panel);
            nameText = (TextView) view.findViewById(R.id.circle_name);
            countText = (TextView) view.findViewById(R.id.circle_count);
            lockIcon = view.findViewById(R.id.circle_lock);
            editButton = (TextView) view.findViewById(R.id.circle_edit);
            imageOne = (ImageView) view.findViewById(R.id.circle_image_one);
            imageOnePlus = view.findViewById(R.id.circle_image_one_plus);
            imageTwo = (ImageView) view.findViewById(R.id.circle_image_two);
            imageThree = (ImageView) view.findViewById(R.id.circle_image_three);
        }
    }

    /**
     * Static counterpart of bindCircleView for a plain view without a holder; it calls
     * findViewById on each bind and sets its own root click listener.
     */
    public static void bindCircleItemView(final Activity activity, final CircleDetail model, final View view) {
        view.setTag(model);

        View panelCircle = view.findViewById(R.id.circle_panel);
        View panelAdd = view.findViewById(R.id.circle_add_panel);

        if (model.id == -1) {
            panelCircle.setVisibility(View.GONE);
            panelAdd.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intents.openEditCircle(activity, null, false);
                }
            });
        } else {
            panelCircle.setVisibility(View.VISIBLE);
            panelAdd.setVisibility(View.GONE);
            // The listener reads the model from the view tag at click time, so a view that is
            // re-bound later opens its current circle.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null && v.getTag() instanceof CircleDetail)
                        Intents.openCircleDetail(activity, (CircleDetail)v.getTag());
                }
            });

            TextView name = (TextView) view.findViewById(R.id.circle_name);
            if (name != null)
                name.setText(model.circleName);

            TextView count = (TextView) view.findViewById(R.id.circle_count);
            if (count != null && model.postCount != null)
                count.setText(model.postCount.toString());

            View lock = view.findViewById(R.id.circle_lock);
            if (lock != null && model.isSecret != null)
                lock.setVisibility(model.isSecret ? View.VISIBLE : View.GONE);

            TextView edit = (TextView) view.findViewById(R.id.circle_edit);
            if (edit != null) {
                if (model.id == -2 || model.id == -3 || "R_ON".equals(model.gAttr)) {
                    edit.setText(R.string.bc_circle_view_button);
                    edit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intents.openCircleDetail(activity, model);
                        }
                    });
                } else if (model.isEditable != null && model.isEditable) {
                    edit.setText(R.string.bc_edit_circle_edit_button);
                    edit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intents.openEditCircle(activity, model, true);
                        }
                    });
                } else {
                    CircleActionHelper.setupActionButton(edit, edit, model);
                }
            }

            // Unlike bindCircleView, the image slots and placeholder are changed only when the
            // thumbnail list is non-null.
            if (model.postThumbnails != null) {
                ImageView imageOne = (ImageView) view.findViewById(R.id.circle_image_one);
                View imageOnePlus = view.findViewById(R.id.circle_image_one_plus);
                if (imageOne != null && imageOnePlus != null && model.postThumbnails.size() > 0) {
                    imageOne.setImageURI(model.postThumbnails.get(0));
                    imageOnePlus.setVisibility(View.GONE);
                } else {
                    if (imageOne != null)
                        imageOne.setImageURI(null);
                    if (imageOnePlus != null)
                        imageOnePlus.setVisibility(View.VISIBLE);
                }

                ImageView imageTwo = (ImageView) view.findViewById(R.id.circle_image_two);
                if (imageTwo != null && model.postThumbnails.size() > 1)
                    imageTwo.setImageURI(model.postThumbnails.get(1));
                else if (imageTwo != null)
                    imageTwo.setImageURI(null);

                ImageView imageThree = (ImageView) view.findViewById(R.id.circle_image_three);
                if (imageThree != null && model.postThumbnails.size() > 2)
                    imageThree.setImageURI(model.postThumbnails.get(2));
                else if (imageThree != null)
                    imageThree.setImageURI(null);
            }

            // Set last so that for the -2 and -3 tiles these listeners win over the generic root
            // and edit-button listeners set earlier.
            if (model.id == -2) {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intents.openLikedPosts(activity, model.circleCreatorId);
                    }
                };
                view.setOnClickListener(onClickListener);
                if (edit != null)
                    edit.setOnClickListener(onClickListener);
            } else if (model.id == -3) {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intents.openPostList(activity, PostListActivity.PostListType.BRAND_TRAINING, false);
                    }
                };
                view.setOnClickListener(onClickListener);
                if (edit != null)
                    edit.setOnClickListener(onClickListener);
            }
        }
    }
}
