/*
 * Binds pages of posts into list rows and routes taps on them to detail pages, links, live
 * streams, likes, comments and circle-it editors. Subclasses supply data through fetchPosts.
 * requestPostsPage calls it, records the cursors and dynamic tags of an EventResultList response,
 * and preloads cover images. bindPost then fills a PostListViewHolder, checking each view for
 * null, and finishes with bindEngagement. Like toggles keep the liked flag in the tapped view's
 * tag, change the Post after an account token arrives, and redraw on the UI thread, while
 * followStates, seenPostIds and the cursors are shared by all rows of one adapter.
 */
package com.torletro.beautycircle.controller.adapter;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.BeautyCircleUtils;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.EventPostsActivity;
import com.torletro.beautycircle.controller.activity.PfProductReviewActivity;
import com.torletro.beautycircle.controller.clflurry.AllAppAdvertisementEvent;
import com.torletro.beautycircle.controller.clflurry.BHome;
import com.torletro.beautycircle.controller.clflurry.BrandPageTracker;
import com.torletro.beautycircle.controller.clflurry.BrandPageViewEvent;
import com.torletro.beautycircle.controller.clflurry.EditorialPageViewEvent;
import com.torletro.beautycircle.controller.clflurry.LiveSourceTracker;
import com.torletro.beautycircle.controller.clflurry.LooksalonPageViewEvent;
import com.torletro.beautycircle.controller.clflurry.MediaShowEvent;
import com.torletro.beautycircle.controller.clflurry.PicClickLog;
import com.torletro.beautycircle.controller.clflurry.PostEngagement;
import com.torletro.beautycircle.controller.clflurry.PostIdEvent;
import com.torletro.beautycircle.controller.clflurry.Register;
import com.torletro.beautycircle.controller.clflurry.TryItEvent;
import com.torletro.beautycircle.model.AdPost;
import com.torletro.beautycircle.model.BCTileImage;
import com.torletro.beautycircle.model.DynamicTextTag;
import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkLook;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.FeatureStubs;
import com.torletro.beautycircle.utility.FollowClickHelper;
import com.torletro.beautycircle.utility.HashTagHelper;
import com.torletro.beautycircle.utility.ImageBinder;
import com.torletro.beautycircle.utility.LinkUtils;
import com.torletro.beautycircle.utility.LiveStubs;
import com.torletro.beautycircle.utility.PointActions;
import com.torletro.beautycircle.utility.RefreshManager;
import com.torletro.beautycircle.utility.TextFormatUtils;
import com.torletro.beautycircle.utility.UserBadgeHelper;
import com.torletro.beautycircle.utility.post.PostUtils;
import com.torletro.beautycircle.view.widgetpool.common.PostContentTextView;
import com.renvivel.utility.PriceFormatter;
import com.pf.common.PfCommon;
import com.pf.common.android.DeveloperMode;
import com.pf.common.android.DeviceUtils;
import com.pf.common.glide.GlideUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.CountFormatter;
import com.pf.common.utility.HtmlUtils;
import com.pf.common.utility.NetRequest;
import com.pf.common.utility.ObjectUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import w.PfImageView;
import w.TintableImageView;

/**
 * Abstract base: a subclass must implement fetchPosts. The analytics fields, list type, tracking
 * id and shop-look flag are read when a row is tapped, so the values they hold at tap time decide
 * which events are logged and which screen opens.
 */
public abstract class PfBasePostListAdapter extends PostPagingAdapter<PfBasePostListAdapter.PostListViewHolder> implements PostDataSource {

    /**
     * Set only through setUserListType. When it is non-null, openPost logs an editorial page-view
     * event for EDITORIAL lists and a brand one for BRAND lists; any other type logs nothing
     * there.
     */
    private NetworkUser.UserListType userListType;

    /**
     * One holder per inflated row. A layout that lacks an id leaves the matching field null, which
     * is why every use in bindPost and bindEngagement is guarded.
     */
    static class PostListViewHolder extends SimpleViewHolder {
        public View                         post_host_panel;
        public View                         post_visit_btn;
        public View                         root;
        public View                         following_container;
        public TextView                     post_index;
        public View                         post_banner_mask;
        public View                         post_info_bar;
        public PfImageView                  post_avatar;
        public ImageView avatar_crown;
        public TextView                     post_author;
        public TextView circle_name;
        public View                         author_div;
        public View                         post_top_panel;
        public View                         post_cover_adjusted_panel;
        public View                         post_item;
        public View                         post_box;
        public TextView                     post_host;
        public ImageView                    post_cover_background;
        public PfImageView                  post_cover;
        public View                         post_live_icon;
        public ImageView post_live_preview;
        public View                         post_live_status;
        public TextView                     post_live_watch;
        public TextView                     post_live_like;
        public View                         post_play_icon;
        public TextView                     post_title;
        public TextView                     post_time_ago;
        public TextView                     post_buyable_price;
        public TextView                     post_promotion;
        public View                         post_buyable_sold_out;
        public View like_ico;
        public TextView like_text;
        public TextView post_description;
        public View post_description_divider, post_bottom_padding;
        public View post_description_more;

        public View issue_bottom_option;
        public View issue_btn_like, issue_btn_comment, issue_btn_circle_it;
        public TextView issue_btn_comment_text, issue_btn_circle_it_text;
        public TextView issue_btn_view_count;
        public View                         post_like_comment_outter;
        public View post_like_icon;
        public View post_comment_icon;
        public View post_repost_icon;
        public View post_download_icon;
        public TextView                     post_like_count;
        public TextView                     post_comment_count;
        public TextView                     post_repost_count;
        public TextView                     post_download_count;
        public View post_like_panel;
        public TextView post_try_it_action;
        public View post_try_it;
        public PostContentTextView post_engagement_text;
        public View post_engagement_divider;

        /**
         * Looks up each view once when the row is created, so binding a recycled row needs no
         * further findViewById calls for these fields.
         */
        public PostListViewHolder(View view) {
            super(view);
            root = view;
            following_container = view.findViewById(R.id.following_post_container);
            post_index = (TextView) view.findViewById(R.id.post_index);
            post_banner_mask = view.findViewById(R.id.post_banner_mask);
            post_info_bar = view.findViewById(R.id.post_info_bar);
            post_avatar = (PfImageView) view.findViewById(R.id.post_avatar);
            avatar_crown = (ImageView) view.findViewById(R.id.avatar_crown);
            post_author = (TextView) view.findViewById(R.id.post_author);
            circle_name = (TextView) view.findViewById(R.id.circle_name);
            author_div = view.findViewById(R.id.author_div);
            post_top_panel = view.findViewById(R.id.post_top_panel);
            post_cover_adjusted_panel = view.findViewById(R.id.post_cover_adjusted_panel);
            post_item = view.findViewById(R.id.post_item);
            post_box = view.findViewById(R.id.post_box);
            post_host = (TextView) view.findViewById(R.id.post_host);
            post_cover_background = (ImageView) view.findViewById(R.id.post_cover_background);
            post_cover = (PfImageView) view.findViewById(R.id.post_cover);
            post_live_icon = view.findViewById(R.id.post_live_icon);
            post_live_preview = (ImageView) view.findViewById(R.id.post_live_preview);
            post_live_status = view.findViewById(R.id.post_live_status);
            post_live_watch = (TextView) view.findViewById(R.id.post_live_watch);
            post_live_like = (TextView) view.findViewById(R.id.post_live_like);
            post_play_icon = view.findViewById(R.id.post_play_icon);
            post_title = (TextView) view.findViewById(R.id.post_title);
            post_time_ago = (TextView) view.findViewById(R.id.post_time_ago);
            post_buyable_price = (TextView) view.findViewById(R.id.post_buyable_price);
            post_promotion = (TextView) view.findViewById(R.id.post_promotion);
            post_buyable_sold_out = view.findViewById(R.id.post_buyable_sold_out);
            like_ico = view.findViewById(R.id.like_ico);
            like_text = (TextView) view.findViewById(R.id.like_text);
            post_description = (TextView) view.findViewById(R.id.post_description);
            post_description_divider = view.findViewById(R.id.post_description_divider);
            post_bottom_padding = view.findViewById(R.id.post_bottom_padding);
            post_description_more = view.findViewById(R.id.post_description_more);

            issue_bottom_option = view.findViewById(R.id.issue_bottom_option);
            issue_btn_like = view.findViewById(R.id.issue_btn_like);
            issue_btn_comment = view.findViewById(R.id.issue_btn_comment);
            issue_btn_circle_it = view.findViewById(R.id.issue_btn_circle_it);
            issue_btn_comment_text = (TextView) view.findViewById(R.id.issue_btn_comment_text);
            issue_btn_circle_it_text = (TextView) view.findViewById(R.id.issue_btn_circle_it_text);
            issue_btn_view_count = (TextView) view.findViewById(R.id.issue_btn_view_count);
            post_like_comment_outter = view.findViewById(R.id.post_like_comment_outter);
            post_like_icon = view.findViewById(R.id.post_like_icon);
            post_comment_icon = view.findViewById(R.id.post_comment_icon);
            post_repost_icon = view.findViewById(R.id.post_repost_icon);
            post_download_icon = view.findViewById(R.id.post_download_icon);
            post_like_count = (TextView) view.findViewById(R.id.post_like_count);
            post_comment_count = (TextView) view.findViewById(R.id.post_comment_count);
            post_repost_count = (TextView) view.findViewById(R.id.post_repost_count);
            post_download_count = (TextView) view.findViewById(R.id.post_download_count);
            post_like_panel = view.findViewById(R.id.post_like_panel);
            post_try_it_action = (TextView) view.findViewById(R.id.post_try_it_action);
            post_try_it = view.findViewById(R.id.post_try_it);
            post_engagement_text = (PostContentTextView) view.findViewById(R.id.post_engagement_text);
            post_engagement_divider = view.findViewById(R.id.post_engagement_divider);
        }
    }

    /**
     * Writes the count through formatCount only when the view exists and the value is non-null and
     * zero or more. Example: 0 prints a single space and 1500 prints 1K; a null or negative value
     * leaves the view's text as it was.
     */
    static void bindCount(TextView textView, Long countValue) {
        if (textView != null && countValue != null && countValue >= 0) {
            textView.setText(formatCount(countValue));
        }
    }

    /**
     * Sets the in-list like panel. Its Boolean tag is what toggleLikeInList reads back as the
     * current state, and the icon and count share the selected state so their selectors switch
     * together. With applyEffect the icon pulses to 1.5x and back over 300 ms and all rows are
     * refreshed; toggleLikeInList sets no count text itself and relies on that refresh.
     */
    private void bindPostLikeState(View container, boolean isLiked, boolean applyEffect) {
        if(container != null) {
            container.setTag(isLiked);

            View icon = container.findViewById(R.id.post_like_icon);
            if (icon != null) {
                icon.setSelected(isLiked);
                if (applyEffect) {
                    PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.5f, 1.0f);
                    PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.5f, 1.0f);
                    ObjectAnimator.ofPropertyValuesHolder(icon, scaleX, scaleY).setDuration(300).start();
                }
            }

            View text = container.findViewById(R.id.post_like_count);
            if (text != null) {
                text.setSelected(isLiked);
            }

            //Refresh all cells.
            if (applyEffect)
                notifyItemsChanged();

        }
    }

    // Utilities
    static void bindLikeState(View likesContainer, boolean isLiked, boolean applyEffect) {
        // Same scheme as bindPostLikeState but for the bottom bar's like button: it uses the
        // like_ico and like_text ids, pulses to 2x and refreshes no rows, because toggleLike sets
        // the count text itself. toggleLike unboxes the tag set here, so this must run on a button
        // before it can be tapped.
        if (likesContainer != null) {
            likesContainer.setTag(isLiked);

            View icon = likesContainer.findViewById(R.id.like_ico);
            if (icon != null) {
                icon.setSelected(isLiked);
                if (applyEffect) {
                    PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 2.0f, 1.0f);
                    PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 2.0f, 1.0f);
                    ObjectAnimator.ofPropertyValuesHolder(icon, scaleX, scaleY).setDuration(300).start();
                }
            }

            View text = likesContainer.findViewById(R.id.like_text);
            if (text != null) {
                text.setSelected(isLiked);
            }
        }
    }

    // ids of the posts bound so far
    public final Set<Long> seenPostIds = new HashSet<>();

    // follow state of each creator, by user id
    public HashMap<Long, Boolean> followStates = new HashMap<>();
    /**
     * Counts taps that openPost sent to a link, stream or detail screen. Taps on ads and on type-1
     * links with a URI are not counted.
     */
    public long clickCount;
    /**
     * Also sets listLabel to Editorial or Brand for those two types; any other type leaves the
     * label unchanged. The stored type later picks the page-view event in openPost.
     */
    public void setUserListType(NetworkUser.UserListType userListType) {
        this.userListType = userListType;
        switch(userListType){
            case EDITORIAL:
                this.listLabel = "Editorial";
                break;
            case BRAND:
                this.listLabel = "Brand";
                break;
        }
    }

    /**
     * Passed as the tracking id of the looksalon, editorial and brand page-view events logged in
     * openPost; it stays 0 unless the owner assigns it.
     */
    public long trackingId;

    // looksalon override post detail for different clflurry
    void setOverrideSource(String overrideSource) {
        // Once called, the override stays on for the life of the adapter. openPost then logs a
        // looksalon click_item event with this source instead of the related, editorial and brand
        // events, and the try-it register prompt reports look_salon_popup.
        this.overrideEnabled = true;
        this.overrideSource = overrideSource;
    }

    /**
     * Forwarded as the entry point of the related-post PostIdEvent logged in openPost.
     */
    public String entryPoint = "in_app";

    String defaultSource = "YMK";

    private boolean overrideEnabled = false;

    private String overrideSource =  "YMK";

    /**
     * Each subclass loads one page here. requestPosts passes isInitPage as false, requestPostsPage
     * forwards the caller's flag, and both pass their offset as the first argument. On an empty
     * list, a null result or a null results list makes requestPostsPage return null.
     */
    protected abstract NetworkCommon.ListResponse<Post> fetchPosts(int page, int pageSize, boolean isInitPage);

    /**
     * Taken from the groupId of an EventResultList response. It is sent with every PostEngagement
     * event and returned by getFirstUrl, and clearPageCursor sets it back to null.
     */
    String pageCursor;
    /**
     * Taken from seq2 of an EventResultList response; a null seq2 also turns off further paging.
     * reset clears it before the base reset runs.
     */
    String nextCursor;

    /**
     * getNextUrl returns this as a string, or null when it is unset, and that value goes into the
     * related-post PostIdEvent.
     */
    Long sourceId;

    /**
     * Returned unchanged by getSourceUrl, which passes it into the related-post PostIdEvent.
     */
    String sourceKeyword;

    /**
     * Built lazily by setTimeWithIcon and then reused, so one span instance is attached to the
     * time text of many rows.
     */
    private DynamicDrawableSpan timeSpan;
    /**
     * Set by enableShopLook. It only changes the label that openPost sends to the detail page, and
     * only when listLabel is null.
     */
    private boolean shopLook;

    /**
     * Rebuilt from dynamicTextTags2 on each EventResultList page, replacing the map from the
     * previous page.
     */
    Map<String, String> dynamicTags;

    /**
     * Null until setBannerTint is called; after that, bindPost tints each banner mask that is a
     * TintableImageView.
     */
    private ColorStateList bannerTint;

    public PfBasePostListAdapter(Activity activity, ViewGroup scroller, int layoutId,
                                 String defaultSource,
                                 PostActionListener postActionListener,
                                 boolean enableAutoFetchMore
    ) {
        super(activity, scroller, layoutId, 20,
                defaultSource, postActionListener,
                enableAutoFetchMore);

    }

    /**
     * Hook with an empty default; subclasses may override it.
     */
    protected void onPostBound(Post post){
        //do nothing
    }

    /**
     * Plain relative time, used for every layout other than the following-post layout. A null view
     * or time leaves the text untouched.
     */
    private static void setTimeText(TextView timeTextView, Date postTime) {
        if (timeTextView != null && postTime != null) {
            timeTextView.setText(TextFormatUtils.formatTimeAgo(postTime));
        }
    }

    private void setTimeWithIcon(TextView timeTextView, Date postTime) {
        if (timeTextView != null && postTime != null) {
            // The icon is 80 percent of the text size, so 40 px text gives a 32 px icon. The span
            // below is built once and keeps the size from its first call, so later rows reuse that
            // size even if their text size differs.
            int iconSize = (int)(timeTextView.getTextSize()*0.8);
            if (timeSpan == null) {
                timeSpan = new DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_BASELINE) {
                    @Override
                    public Drawable getDrawable() {
                        Drawable drawable = PfCommon.getContext().getResources().getDrawable(R.drawable.bc_issue_comment_time);
                        if (drawable != null) {
                            drawable.setBounds(0, 0, iconSize, iconSize);
                        }
                        return drawable;
                    }
                };
            }
            // There are two leading spaces: the span covers index 0 only and draws the icon in
            // place of the first space, while the second space keeps a gap before the time text.
            SpannableString sp = new SpannableString("  "+TextFormatUtils.formatTimeAgo(postTime));
            sp.setSpan(timeSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            timeTextView.setText(sp);
        }
    }

    /**
     * Does nothing unless all eight views exist, so a layout missing any one of them shows no
     * counts. A count of 0 hides its icon and text; any other count shows both and sets the text
     * through formatCount, so 2500 comments read 2K.
     */
    private static void bindEngagementCounts(
                                             View likeIcon, TextView likeTextView,
                                             View commentIcon, TextView commentTextView,
                                             View repostIcon, TextView repostTextView,
                                             View downloadIcon, TextView downloadTextView,
                                             boolean isLiked, long likeCount, long commentCount,
                                             long repostCount, long downloadCount
                                             ) {
        //Like
        if( likeIcon != null &&
                likeTextView != null &&
                commentIcon != null &&
                commentTextView != null &&
                repostIcon != null  &&
                repostTextView != null  &&
                downloadIcon != null&&
                downloadTextView != null
                ) {
            // While hidden, the like text still gets the formatted zero (a single space) and the
            // liked state, but the icon's selected state is not changed in this branch.
            if(likeCount == 0){
                likeIcon.setVisibility(View.GONE);
                likeTextView.setVisibility(View.GONE);
                likeTextView.setText(formatCount(likeCount));
                likeTextView.setSelected(isLiked);
            } else {
                likeIcon.setVisibility(View.VISIBLE);
                likeTextView.setVisibility(View.VISIBLE);
                likeIcon.setSelected(isLiked);
                likeTextView.setText(formatCount(likeCount));
                likeTextView.setSelected(isLiked);
            }

            if(commentCount == 0){
                commentIcon.setVisibility(View.GONE);
                commentTextView.setVisibility(View.GONE);
            } else {
                commentIcon.setVisibility(View.VISIBLE);
                commentTextView.setVisibility(View.VISIBLE);
                commentTextView.setText(formatCount(commentCount));
            }

            if(repostCount == 0) {
                repostIcon.setVisibility(View.GONE);
                repostTextView.setVisibility(View.GONE);
            } else {
                repostIcon.setVisibility(View.VISIBLE);
                repostTextView.setVisibility(View.VISIBLE);
                repostTextView.setText(formatCount(repostCount));
            }

            if(downloadCount==0) {
                downloadIcon.setVisibility(View.GONE);
                downloadTextView.setVisibility(View.GONE);
            } else {
                downloadIcon.setVisibility(View.VISIBLE);
                downloadTextView.setVisibility(View.VISIBLE);
                downloadTextView.setText(formatCount(downloadCount));
            }
        }
    }

    //format the input into k format if larger than 1000
    private static String formatCount(long num){
        // Values above 1000 are divided by 1000, truncated and grouped: 1000 prints 1,000, 1001
        // prints 1K, 2999 prints 2K and 1234567 prints 1,234K. Zero prints a single space, and a
        // negative value keeps its minus sign. Locale.US fixes the comma as the grouping
        // separator.
        if(num > 1000) {
            return String.format(Locale.US, "%,dK", (num / 1000));
        }else if(num==0){
            return " ";
        }
        else {
            return String.format(Locale.US, "%,d", num);
        }
    }

    /**
     * Fills every view the row's layout provides, in a fixed order. The try-it block must run
     * before the follow-button block, because the follow button reuses the try-it action view only
     * when try-it left it hidden. The description views are hidden here, and the method ends with
     * bindEngagement.
     */
    protected void bindPost(final Post post, int position, final PostListViewHolder holder) {
        // Each bound post id is added, including on rebinds; the set ignores duplicates.
        seenPostIds.add(post.postId);
        // Bind the click event
        final View.OnClickListener onTitleClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPost(post);
            }
        };

        // Banner
        if (holder.post_banner_mask != null) {
            // Removes any touch handler and clickable state from the mask, so the mask itself does
            // not respond to taps after binding.
            holder.post_banner_mask.setOnTouchListener(null);
            holder.post_banner_mask.setClickable(false);

            if(bannerTint != null && holder.post_banner_mask instanceof TintableImageView) {
                ((TintableImageView)holder.post_banner_mask).setColorFilter(bannerTint);
            }
        }

        // Creator
        if( holder.post_info_bar != null )
            holder.post_info_bar.setVisibility(View.VISIBLE);
        if( holder.post_top_panel != null)
            holder.post_top_panel.setVisibility(View.VISIBLE);
        if( holder.author_div != null)
            holder.author_div.setVisibility(View.VISIBLE);

        UserInfo avatarInfo;
        // A missing creator gets a placeholder with id -1, an empty name and user type Unknown.
        // The avatar and author handlers open a profile only for ids above 0, so taps on the
        // placeholder do nothing.
        if (post.creator != null) {
            avatarInfo = post.creator.toUserInfo();
            // The map is seeded only the first time a creator id appears, so a state stored
            // earlier by setFollowState or by another row wins over the isFollowed flag of later
            // posts by the same creator.
            if (!followStates.containsKey(avatarInfo.id)) {
                setFollowState(avatarInfo.id, avatarInfo.isFollowed);
            }
        } else {
            avatarInfo = new UserInfo();
            avatarInfo.id = -1L;
            avatarInfo.avatarUrl = null;
            avatarInfo.displayName = "";
            avatarInfo.userType = "Unknown";
        }

        // Avatar
        if (holder.post_avatar != null) {
            holder.post_avatar.setImageURI(avatarInfo.avatarUrl);
            final UserInfo finalAvatarInfo = avatarInfo;
            holder.post_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalAvatarInfo.id > 0) {
                        if ("following".equals(analyticsSource)) {
                            BrandPageTracker.source =  "following" ; // following in feed, use "following"
                        }
                        Intents.openUserProfile(activity, finalAvatarInfo.id, MeTabItem.MeListMode.Unknown);
                    }
                }
            });

        }

        //Try it
        if (holder.post_try_it != null) {
            // When the post has no try-look URI, both try-it views are hidden. The action view may
            // then be turned into a follow button further down.
            final Uri tryItUri = post.getTryLookUri();
            if (tryItUri != null) {
                final View.OnClickListener onTryItClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // contestId is always -1 here, and the shop-look source is set from
                        // listLabel before the TryItEvent is logged.
                        String codeName = post.lookType != null ? post.lookType.codeName : null;
                        Long contestId = -1L;
                        PostIdEvent.setShopLookSource(listLabel, null);
                        new TryItEvent("click", "waterfall", codeName, analyticsSource, post.postId, contestId, post.getSourceInfo(), null, null);

                        // In developer mode the raw try-look URI is copied to the clipboard before
                        // any other step runs.
                        if (DeveloperMode.isEnabled()) {
                            ClipboardManager clipboard = (ClipboardManager) PfCommon.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                clipboard.setPrimaryClip(ClipData.newPlainText(null, tryItUri.toString()));
                            }
                        }
                        // When PostUtils says the creator type and attachments require
                        // registration, the looks page opens with a register prompt instead of the
                        // look; Register.sources records which popup led there.
                        if(PostUtils.needsRegisterToTryLook(post.creator.userType, post.attachments)) {
                            Register.sources = overrideEnabled ? "look_salon_popup" : "try_it_popup";
                            Intents.openLooksPage(activity, "looks", ResourceUtils.getString(R.string.bc_promote_register_title_try_look));
                        }else {
                            boolean isLookUrl = PostUtils.isLookUrl(tryItUri.toString());
                            // Record the look try count
                            if (isLookUrl) {
                                // The local try count goes up by one and is redrawn at once, so 4
                                // becomes 5 and shows the plural try-count text.
                                // NetworkLook.tryLook runs for every look URL, even when there is
                                // no count view or the count is null.
                                if( holder.issue_btn_view_count!=null && post.lookDownloadCount != null) {
                                    post.lookDownloadCount++;
                                    int count = post.lookDownloadCount.intValue();
                                    String countText = activity.getResources().getQuantityString(R.plurals.bc_countpattern_try_count_capital, count, count);
                                    holder.issue_btn_view_count.setText(countText);
                                }
                                NetworkLook.tryLook(post.postId);
                            }

                            // The URI is rebuilt with a SourceType parameter taken from the post
                            // type, plus editMode=Live when the URL contains action_getShareLook,
                            // and the result is opened with the try_it label.
                            String url = tryItUri.toString();
                            NetRequest netRequest = new NetRequest(url);
                            netRequest.addParam("SourceType", post.postType);
                            if(url.contains("action_getShareLook")){
                                netRequest.addParam("editMode", "Live");
                            }
                            Uri uriLinks = Uri.parse(netRequest.buildUrl());
                            Intents.openUri(activity, uriLinks, "BeautyCircle", "try_it");
                        }
                    }
                };

                // The row area and the action text both start the same try-it flow, and the action
                // view is styled as a white-text button with the style1 background.
                holder.post_try_it.setOnClickListener(onTryItClick);
                holder.post_try_it.setVisibility(View.VISIBLE);
                if (holder.post_try_it_action != null) {
                    holder.post_try_it_action.setText(appContext.getString(R.string.bc_try_it));
                    holder.post_try_it_action.setVisibility(View.VISIBLE);
                    holder.post_try_it_action.setOnClickListener(onTryItClick);
                    holder.post_try_it_action.setTextColor(appContext.getResources().getColorStateList(R.color.bc_color_white));
                    holder.post_try_it_action.setBackgroundResource(R.drawable.bc_general_radius_new_button_style1_background);
                }
            } else {
                holder.post_try_it.setVisibility(View.GONE);
                if (holder.post_try_it_action != null) {
                    holder.post_try_it_action.setVisibility(View.GONE);
                }
            }
        }
        // When the action view is not showing try-it and a follow state is known for the creator,
        // the same view becomes a follow button. The cached state is first copied into the
        // creator, so the button starts from followStates and not from the flag in the post data.
        if( holder.post_try_it_action != null && holder.post_try_it_action.getVisibility()!=View.VISIBLE &&
                post.creator != null && followStates.get(post.creator.userId) != null) {
            post.creator.isFollowed = followStates.get(post.creator.userId);

            holder.post_try_it_action.setVisibility(View.VISIBLE);
            new FollowClickHelper.FollowButtonBinder(holder.post_try_it_action, holder.post_try_it_action, post.creator.toUserInfo()).bind(new FollowClickHelper.FollowCallback() {
                @Override
                public void onFollow() {
                    if("following".equals(analyticsSource)) {
                        //b.Home clflurry - Follow from Like
                        new BHome("click", "following", "follow_like", true, 0);
                    }
                }
            }).start();
            // The follow styling uses the follow text selector and the style2 background, which
            // replace the try-it styling on this shared view.
            holder.post_try_it_action.setTextColor(appContext.getResources().getColorStateList(R.color.bc_follow_text_selector));
            holder.post_try_it_action.setBackgroundResource(R.drawable.bc_general_radius_new_button_style2_background);
        }

        //Crown
        if (holder.avatar_crown != null) {
            // The crown first gets the image for the user type, then UserBadgeHelper binds the
            // creator's badges into the same view. For a missing creator, only the placeholder
            // type Unknown is used.
            if (avatarInfo.userType != null) {
                BeautyCircleUtils.bindImage(holder.avatar_crown, avatarInfo.userType);
            }
            if (post.creator != null) {
                UserBadgeHelper.bindUserBadges(post.creator.toUserInfo(), null, holder.avatar_crown);
            }
        }

        if( holder.post_index != null){
            // Developer-mode aid: shows the position with a # prefix, for example #7, and is
            // hidden outside developer mode.
            holder.post_index.setVisibility(DeveloperMode.isEnabled()?View.VISIBLE:View.GONE);
            if(DeveloperMode.isEnabled()){
                holder.post_index.setText("#"+position);
            }
        }

        // The author name opens the same profile as the avatar and uses the same id-above-0 check.
        if (holder.post_author != null && avatarInfo != null) {
            holder.post_author.setText(avatarInfo.displayName);
            final UserInfo finalAvatarInfo1 = avatarInfo;
            holder.post_author.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalAvatarInfo1.id > 0) {
                        if ("following".equals(analyticsSource)) {
                            BrandPageTracker.source =  "following" ; // following in feed, use "following"
                        }
                        Intents.openUserProfile(activity, finalAvatarInfo1.id, MeTabItem.MeListMode.Unknown);
                    }
                }
            });
        }

        if (holder.circle_name != null) {
            // Only the first circle's name is shown. An ad with no circles shows the sponsored
            // label, and any other post hides the view.
            if (post.circles != null && !post.circles.isEmpty()) {
                String circleName = post.circles.get(0).circleName;
                holder.circle_name.setText(circleName);
                holder.circle_name.setVisibility(View.VISIBLE);
            } else if (post instanceof AdPost) {
                holder.circle_name.setText(R.string.bc_circle_name_sponsored);
                holder.circle_name.setVisibility(View.VISIBLE);
            } else {
                holder.circle_name.setVisibility(View.GONE);
            }
        }

        if (holder.post_box != null) {
            // The post is stored as the box's tag in both cases. Only link posts get the redirect
            // background; other posts have their background cleared with resource id 0.
            if (post.getLinkUri() != null) {
                holder.post_box.setBackgroundResource(R.color.bc_issue_redirect);
                holder.post_box.setTag(post);
            } else {
                holder.post_box.setBackgroundResource(0);
                holder.post_box.setTag(post);
            }
        }

        if (holder.post_host != null) {
            // The host label uses the metadata domain name and falls back to extracting the domain
            // from the link URI. When neither gives a domain, only a debug toast appears and the
            // label keeps its earlier text and visibility.
            if (post.getLinkUri() != null) {
                String domain;
                if (!TextUtils.isEmpty(post.getMetadata().domainName)) {
                    domain = post.getMetadata().domainName;
                } else {
                    domain = HtmlUtils.extractDomain(post.getLinkUri().toString(), true);
                }
                if (domain == null)
                    ToastUtils.showDebugText("redirect post with empty url, post ID: " + post.postId);
                else {
                    holder.post_host.setText(domain);
                    holder.post_host.setVisibility(View.VISIBLE);
                    if (holder.post_host_panel != null) {
                        final boolean isLinkVideo = LinkUtils.isVideoUri(post.getLinkUri());
                        holder.post_host_panel.setVisibility(isLinkVideo ? View.GONE : View.VISIBLE);
                    }
                }
            } else {
                holder.post_host.setText("");
                holder.post_host.setVisibility(View.GONE);
                if (holder.post_host_panel != null) {
                    holder.post_host_panel.setVisibility(View.GONE);
                }
            }
        }

        if (holder.post_visit_btn != null) {
            if( isLinkPost(post) ){
                holder.post_visit_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = post.getLinkUri();
                        new PicClickLog(post.postId.toString(), post.getLinkUri().toString(), "visit_btn");
                        if (!LinkUtils.tryOpenInApp(activity, uri)) {
                            Intents.openUri(activity, uri, "", "");
                        }
                    }
                });

                holder.post_visit_btn.setVisibility(View.VISIBLE);
            }
            else {
                holder.post_visit_btn.setVisibility(View.GONE);
            }
        }

        if (holder.post_cover_background != null) {
            holder.post_cover_background.setVisibility(View.GONE);
        }

        if (holder.post_cover != null) {
            // Width, height and dominant color come from the metadata. A missing dimension counts
            // as 0, and a 0 in either one turns off the aspect-ratio sizing further down.
            FileMetadata metadata = post.getMetadata();

            Uri coverUri = null;
            String color = null;
            int originalWidth = 0;
            int originalHeight = 0;
            if(metadata != null) {
                coverUri = metadata.originalUrl;
                originalWidth = (metadata.width != null) ? metadata.width.intValue() : 0;
                originalHeight = (metadata.height != null) ? metadata.height.intValue() : 0;
                // For a started live post, the snapshot size, when present, replaces the metadata
                // size.
                if( isLiveStarted(post) && post.tags!=null && post.tags.liveTag!=null &&
                        post.tags.liveTag.snapshotSize!=null){
                    originalHeight = post.tags.liveTag.snapshotSize.height;
                    originalWidth = post.tags.liveTag.snapshotSize.width;
                }
                color = metadata.dominantedColor;
            }

            if (coverUri != null) {
                // Show image/video cover
                Uri imageUri = (BcLib.isNoImageMode()) ? null : coverUri;
                holder.post_cover.setVisibility(View.VISIBLE);
                holder.post_cover.loadImage(imageUri, originalWidth, originalHeight, "#00000000");
                // The tag lets the shared postClickListener find the post for this cover.
                holder.post_cover.setTag(post);
                holder.post_cover.setOnClickListener(postClickListener);
                // Once the listener has been told about the long press, the cover's click listener
                // is removed, so releasing the same press no longer opens the post; the cover then
                // stays without a click handler until it is rebound. Returning false leaves the
                // long press unconsumed.
                holder.post_cover.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (listener != null) {
                            listener.onPostSelected(post);
                            holder.post_cover.setOnClickListener(null);
                        }
                        return false;
                    }
                });

            } else {
                holder.post_cover.setVisibility(View.GONE);
                holder.post_cover.setOnClickListener(null);
                holder.post_cover.setOnLongClickListener(null);
            }
            // A started live post shows the live icon and a preview bound from its live id; any
            // other post hides both and clears the preview's background.
            if (holder.post_live_icon != null && holder.post_live_preview != null) {
                if (isLiveStarted(post)) {
                    //post_live_icon + live_preview feature.
                    holder.post_live_icon.setVisibility(View.VISIBLE);
                    holder.post_live_preview.setVisibility(View.VISIBLE);
                    if (holder.post_live_preview != null &&
                            post.tags != null &&
                            post.tags.liveTag != null) {
                        ImageBinder.bindImage(post.tags.liveTag.liveId, holder.post_live_preview);

                        // Without V2 snapshots, the snapshot size replaces the dimensions that the
                        // margin offsets below use.
                        if( post.tags.liveTag.snapshotsV2 == null && post.tags.liveTag.snapshotSize!=null){
                            originalWidth = post.tags.liveTag.snapshotSize.width;
                            originalHeight = post.tags.liveTag.snapshotSize.height;
                        }
                    }

                    // Only the following-post layout offsets the preview. When the image would be
                    // taller than four fifths of the screen width, both margins turn negative;
                    // otherwise they are 0.
                    if (layoutId == R.layout.bc_view_item_following_post ) {
                        int offsetY = 0, offsetHeight = 0;
                        // Example on a 1080 px wide screen with a 1080x1920 image: the display
                        // height is 1920 and the cap is 864, so centerOffsetY is -211.2, the top
                        // margin is -422 and the bottom margin is -633.
                        if( originalWidth!=0 && originalHeight!=0) {
                            float displayHeight = ((float) originalHeight) * com.pf.common.utility.ResourceUtils.getScreenWidth() / originalWidth;
                            float realMaxHeight = com.pf.common.utility.ResourceUtils.getScreenWidth() * 4.0f / 5.0f;
                            if( displayHeight > realMaxHeight) {
                                float centerOffsetY = -1.0f * (displayHeight - realMaxHeight)/5.0f;
                                offsetY = (int)(2.0f*centerOffsetY);
                                offsetHeight = (int)(3.0f*centerOffsetY);
                            }
                        }
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.post_live_preview.getLayoutParams();
                        layoutParams.setMargins(0, offsetY, 0, offsetHeight);
                        holder.post_live_preview.setLayoutParams(layoutParams);
                    }
                } else {
                    //remove preview
                    holder.post_live_icon.setVisibility(View.GONE);
                    holder.post_live_preview.setVisibility(View.GONE);

                    if (holder.post_live_preview != null) {
                        holder.post_live_preview.setBackground(null);
                    }
                }
            }
            if (holder.post_live_status != null) {
                // For an ended live stream, the watch label shows the post's videoViewCount and
                // the like label shows the live tag's totalLikes, both formatted by
                // CountFormatter; a null counts as 0.
                if (isLiveEnded(post)) {
                    holder.post_live_status.setVisibility(View.VISIBLE);

                    Long liveNum = 0L;
                    Long viewerNum = 0L;

                    if (post.tags != null && post.tags.liveTag != null) {
                        viewerNum = post.tags.liveTag.totalLikes == null ? 0L : post.tags.liveTag.totalLikes;
                    }
                    liveNum = post.videoViewCount == null ? 0L : post.videoViewCount;

                    if (holder.post_live_watch != null) {
                        holder.post_live_watch.setText(CountFormatter.formatCount(liveNum));
                    }
                    if (holder.post_live_like != null) {
                        holder.post_live_like.setText(CountFormatter.formatCount(viewerNum));
                    }
                } else {
                    //remove
                    holder.post_live_status.setVisibility(View.GONE);
                }
            }
            if (holder.post_item != null) {
                // The dominant color, when present, fills the item behind the cover; otherwise the
                // default background resource is used.
                if (color != null) {
                    holder.post_item.setBackgroundColor(ResourceUtils.parseColor(color));
                } else {
                    holder.post_item.setBackgroundResource(R.color.default_background);
                }
            }
            if(holder.post_cover_adjusted_panel!=null ){
                // The default size is the full screen width by the f240dp dimension. Live posts,
                // started or ended, drop the image dimensions and use a height of four fifths of
                // the screen width instead.
                int height = ResourceUtils.getDimensionPixelSize(R.dimen.f240dp);
                int width = com.pf.common.utility.ResourceUtils.getScreenWidth();
                if( isLiveEnded(post) || isLiveStarted(post)){
                    originalWidth = 0;
                    originalHeight = 0;
                    height = (int)(com.pf.common.utility.ResourceUtils.getScreenWidth()*4.0f/5.0f);
                }
                // Example on a 1080 px screen with a 600x1200 image: the scaled height is 2160 and
                // the ratio 0.5 is raised to 0.5625, so the width becomes 759. The height is then
                // capped at 1350, five fourths of the screen width. A 1080x1080 image gives
                // 1080x1080.
                if( originalWidth!=0 && originalHeight!=0) {
                    int maxHeight = (int)(com.pf.common.utility.ResourceUtils.getScreenWidth()*5.0f/4.0f);
                    width = com.pf.common.utility.ResourceUtils.getScreenWidth();
                    height = (int)(((float)originalHeight)*com.pf.common.utility.ResourceUtils.getScreenWidth()/originalWidth);
                    float proportion = ((float)originalWidth)/originalHeight;
                    // Only images narrower than 4:5 get a narrower panel. Their width is 1.25
                    // times the screen width times the ratio, with the ratio never below 0.5625.
                    if( proportion < 0.8f) {
                        if( proportion< 0.5625f) {
                            proportion = 0.5625f;
                        }
                        width = (int)(1.25f*com.pf.common.utility.ResourceUtils.getScreenWidth()*proportion);
                    }

                    if( height > maxHeight ) {
                        height = maxHeight;
                    }
                }

                ViewGroup.LayoutParams layoutParams = holder.post_cover_adjusted_panel.getLayoutParams();
                layoutParams.height = height;
                layoutParams.width = width;

                holder.post_cover_adjusted_panel.setLayoutParams(layoutParams);
            }
        }

        if (holder.post_play_icon != null) {
            // The play icon shows for a playable link, or for a playable post whose live icon is
            // not visible, so live rows do not show both icons.
            if (LinkUtils.isPlayableUri(post.getLinkUri()) || (LinkUtils.isPlayablePost(post) && !(holder.post_live_icon != null && holder.post_live_icon.getVisibility() == View.VISIBLE))) {
                holder.post_play_icon.setVisibility(View.VISIBLE);
            } else {
                holder.post_play_icon.setVisibility(View.GONE);
            }
        }

        if (holder.post_title != null) {
            holder.post_title.setVisibility(View.VISIBLE);
            holder.post_title.setText(post.title);
            holder.post_title.setOnClickListener(onTitleClick);
        }

        // Price
        if (holder.post_buyable_price != null) {
            String price = null;
            // Tag value 0 is formatted by PriceFormatter. Without it, the buyable tag's price
            // string is shown as it is; with neither, the price is hidden.
            if (post.tags != null && (price = post.tags.getTagValue(0)) != null) {
                holder.post_buyable_price.setText(PriceFormatter.formatPrice(price));
                holder.post_buyable_price.setVisibility(View.VISIBLE);
            } else if (post.tags != null && post.tags.buyableTag != null && !TextUtils.isEmpty(post.tags.buyableTag.price)) {
                holder.post_buyable_price.setText(post.tags.buyableTag.price);
                holder.post_buyable_price.setVisibility(View.VISIBLE);
            } else {
                holder.post_buyable_price.setVisibility(View.GONE);
            }
        }

        if (holder.post_promotion != null) {
            if (post.tags != null) {
                // Tag value 1 supplies the promotion text. The view is hidden when there are no
                // tags or the value is null.
                String promotion = post.tags.getTagValue(1);
                if (promotion != null) {
                    holder.post_promotion.setText(promotion);
                    holder.post_promotion.setVisibility(View.VISIBLE);
                } else {
                    holder.post_promotion.setVisibility(View.GONE);
                }
            } else {
                holder.post_promotion.setVisibility(View.GONE);
            }
        }

        //Sold Out
        if (holder.post_buyable_sold_out != null) {
            if (post.isSoldOut()) {
                holder.post_buyable_sold_out.setVisibility(View.VISIBLE);
            } else {
                holder.post_buyable_sold_out.setVisibility(View.GONE);
            }
        }

        // Every description view is hidden here. bindDescription is what shows them, and it never
        // hides the more button, so it depends on this reset running first.
        if (holder.post_description_more != null) {
            holder.post_description_more.setVisibility(View.GONE);
        }

        if (holder.post_description != null) {
            holder.post_description.setVisibility(View.GONE);
        }

        if (holder.post_bottom_padding != null) {
            holder.post_bottom_padding.setVisibility(View.GONE);
        }

        if (holder.post_description_divider != null) {
            holder.post_description_divider.setVisibility(View.GONE);
        }

        // Bottom option bar: like, comment and circle-it buttons
        if (holder.issue_bottom_option != null) {
            holder.issue_bottom_option.setVisibility(View.VISIBLE);
            if( holder.issue_btn_like != null ){
                // The like button's tag gets the liked flag here, without animation, and
                // toggleLike reads it back when the button is tapped.
                bindLikeState(holder.issue_btn_like, ObjectUtils.unboxBoolean(post.isLiked), false);
                holder.issue_btn_like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if("following".equals(analyticsSource)) {
                            //b.Home clflurry
                            new BHome("click", "following", "follow_like", true, 0);
                        }
                        // record post engagement
                        new PostEngagement(0,1, 0,0, 0, post.postId, "pageview", pageCursor);
                        toggleLike(activity, v, post);
                    }
                });

                // like_text sits inside the like button, and bindLikeState sets its selected state
                // to match.
                bindCount(holder.like_text, post.likeCount);
            }

            if( holder.issue_btn_comment != null ) {
                holder.issue_btn_comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if("following".equals(analyticsSource)) {
                            //b.Home clflurry
                            new BHome("click", "following", "follow_comment", true, 0);
                        }
                        // record post engagement
                        new PostEngagement(0,0,1,0,0, post.postId, "pageview", pageCursor);
                        openComments(activity, v,post);
                    }
                });

                bindCount(holder.issue_btn_comment_text, post.commentCount);
            }

            if( holder.issue_btn_circle_it != null	 ) {
                holder.issue_btn_circle_it.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if("following".equals(analyticsSource)) {
                            //b.Home clflurry
                            new BHome("click", "following", "follow_circlein", true, 0);
                        }
                        // record post engagement
                        new PostEngagement(0,0, 0, 1,0, post.postId, "pageview", pageCursor);
                        openCircleIt(activity, v,post);
                    }
                });

                bindCount(holder.issue_btn_circle_it_text, post.circleInCount);
            }
        }

        // Try count, or view count for video links
        if (holder.issue_btn_view_count != null) {
            // Hidden first, and shown again only for posts that are not ended live streams. A
            // positive try count takes priority; otherwise a video link shows its view count if it
            // is positive. For example, 0 tries and 3 views show the 3-views text.
            holder.issue_btn_view_count.setVisibility(View.GONE);
            int count = 0;
            if (post.lookDownloadCount != null) {
                count = post.lookDownloadCount.intValue();
            }

            if( !isLiveEnded(post) ){
                if (count > 0) {
                    String countText = activity.getResources().getQuantityString(R.plurals.bc_countpattern_try_count_capital, count, count);
                    holder.issue_btn_view_count.setText(countText);
                    holder.issue_btn_view_count.setVisibility(View.VISIBLE);
                } else if (post.getLinkUri() != null && LinkUtils.isVideoUri(post.getLinkUri())) {
                    if (post.videoViewCount != null) {
                        count = post.videoViewCount.intValue();
                    }
                    if (count > 0) {
                        String countText = activity.getResources().getQuantityString(R.plurals.bc_countpattern_video_view_count_capital, count, count);
                        holder.issue_btn_view_count.setText(countText);
                        holder.issue_btn_view_count.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // bindEngagement fills the counts row, the time label and the in-list like panel after
        // everything else.
        bindEngagement(post, holder);
    }

    protected void bindAdPost(AdPost adPost, final int position, final PfPagingArrayAdapter.AdViewHolder holder) {
        // A view can have only one parent, so the ad view is first detached from any earlier row
        // and then added to this holder. A show event is logged on every bind that has an ad view;
        // an ad with no view leaves the container unchanged.
        View adView = adPost != null ? adPost.mAdView : null;
        if (adView != null) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            holder.container.addView(adView);
            new AllAppAdvertisementEvent("show", analyticsLabel);
        }
    }

    protected void openPost(Post post) {
        // Null posts and ads are ignored. A type-1 link with a URI opens directly and skips all
        // analytics and the click count.
        if (post != null && !(post instanceof AdPost)) {
            final Integer linkType = post.getLinkType();
            final Uri linkUri = post.getLinkUri();
            if (linkType != null && linkType == 1 && linkUri != null) {
                Intents.openUri(activity, linkUri, "", "");
            }
            else  {
                // The override event replaces all other page-view logging. Without the override,
                // the related-post event and the editorial or brand event can both be logged for
                // one tap.
                if (overrideEnabled) {
                    //create clflruury l.pageview click_item
                    new LooksalonPageViewEvent("click_item", overrideSource
                            , trackingId, false, 0);
                }else {
                    if("related_post".equals(analyticsSource)||"related_search".equals(analyticsSource)) {
                        new PostIdEvent(
                                "pageview", "related_post",
                                post.postId, post.creator != null ? post.creator.userId : null,
                                "click", analyticsSource, getNextUrl(),
                                getSourceUrl(), entryPoint, null, null, post, post.isSoldOut(), post.getFeedSource());
                        MediaShowEvent.pageName = "bc_related_post";
                    }
                    if (userListType != null) {
                        switch (userListType) {
                            case EDITORIAL:
                                new EditorialPageViewEvent("click_item", trackingId);
                                break;
                            case BRAND:
                                new BrandPageViewEvent("click_item", trackingId);
                                break;
                        }
                    }
                }
                // True when the host activity is the library's search activity or an
                // EventPostsActivity; the value is forwarded to the post detail screen.
                boolean isSearch = BcLib.getSearchActivityClass().isInstance(activity) || activity instanceof EventPostsActivity ? true : false;

                // Link posts in the following feed try an in-app handler first. If none accepts
                // the URI, the click is logged, video links open in post detail, and other links
                // go through Intents.openUri.
                if (isLinkPost(post)) {
                    if (!LinkUtils.tryOpenInApp(activity, post.getLinkUri())) {
                        new PicClickLog(post.postId.toString(), post.getLinkUri().toString(), "pic");
                        // Video case
                        final Uri uri2 = post.getLinkUri();
                        final boolean isLinkVideo = uri2 != null && LinkUtils.isVideoUri(uri2);
                        if (isLinkVideo) {
                            Intents.openPostDetail(activity, post, true, this, 1, pageType, isSearch, listLabel, listSubLabel);
                        }
                        else {
                            Intents.openUri(activity, uri2, "", "");
                        }
                    }
                }
                else if (isLiveStarted(post)) {
                    // isLiveStarted has already checked that tags and liveTag are non-null, so
                    // only the live id can be null, and then nothing opens. The source maps
                    // following to Following, profile_posts to Profile, a null or trending source
                    // to Trending and any other source to Others.
                    Long liveId = post.tags.liveTag.liveId;
                    if (liveId != null) {
                        if (analyticsSource != null && ! "trending".equals(analyticsSource)) {
                            if ("following".equals(analyticsSource)) {
                                LiveSourceTracker.setSource("Following");
                            } else if ("profile_posts".equals(analyticsSource)) {
                                LiveSourceTracker.setSource("Profile");
                            } else {
                                LiveSourceTracker.setSource("Others");
                            }
                        } else {
                            LiveSourceTracker.setSource("Trending");
                        }
                        final Long liveId2 = liveId;
                        LiveStubs.newRequestBuilder(activity).setAutoPlay(true).setLiveId(liveId2.longValue()).start();
                    }
                }
                else if (isLiveEnded(post)){
                    // An ended live stream opens inside the list view with this adapter and its
                    // label instead of in post detail.
                    Intents.openPostInList(activity, post, this, this.listLabel);
                } else {
                    // In the product review screen, the SKU tag's rating is logged first, or null
                    // when the post has no SKU tag.
                    if (activity instanceof PfProductReviewActivity) {
                        String ratingNum = post.tags != null && post.tags.skuTag != null
                                ? Integer.toString(post.tags.skuTag.rate) : null;
                        ((PfProductReviewActivity) activity).logEventWithRating("review_see_more",ratingNum);
                    }
                    // A shopping list without a label reports "Shop_Look_Page".
                    String listLabel = this.listLabel;
                    if (shopLook) {
                        if (this.listLabel == null) {
                            listLabel = "Shop_Look_Page";
                        }
                    }
                    Intents.openPostDetail(activity, post, true, this, 1, pageType, isSearch, listLabel, listSubLabel);
                }
                // Reached by every branch after the analytics step, including a live post with a
                // null id that opened nothing.
                this.clickCount++;
            }
        }
    }

    /**
     * Shared by every cover. It reads the post from the tag that bindPost set; a view without that
     * tag gives openPost null, which openPost ignores.
     */
    private View.OnClickListener postClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Post post = (Post) view.getTag();
            openPost(post);
        }
    };

    /**
     * Like toggle for the bottom option bar. It runs only after an account token is obtained, and
     * a failed or cancelled request shows a debug toast and changes nothing.
     */
    public static void toggleLike(final Activity activity, View v, final Post post) {
        if (v == null || post == null) {
            return;
        }
        Register.sources = "like";
        // The current state comes from the tag that bindLikeState set; the tag must hold a
        // Boolean, because it is unboxed here.
        final boolean liked = (Boolean) v.getTag();
        AccountManager.requestToken(activity, ResourceUtils.getString(R.string.bc_promote_register_title_like),new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(String accountToken) {
                if (activity == null) return;
                // A null count is treated as 0 before it changes. Unliking a post with 4 likes
                // gives 3, and liking a post with no count gives 1.
                if (post.likeCount == null) post.likeCount = 0L;
                if (liked) {
                    NetworkPost.unlikePost(accountToken, "Post", post.postId.longValue());
                    post.isLiked = false;
                    post.likeCount--;
                } else {
                    PointActions.likePost(accountToken, "Post", post.postId.longValue());

                    BCTileImage.addPhoto(post);
                    post.isLiked = true;
                    post.likeCount++;
                }

                // The view updates go through runOnUiThread, so they run on the UI thread
                // whichever thread runs the token callback.
                final TextView likeCount = (TextView) v.findViewById(R.id.like_text);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // !liked is the new state, and true plays the 2x pulse on the icon.
                        bindLikeState(v, !liked, true);
                        bindCount(likeCount, post.likeCount);
                    }
                });

                // The refresh event fires after each successful toggle, with a null argument.
                RefreshManager.likeRefreshEvent.fire(null);
            }

            @Override
            public void onFail() {
                ToastUtils.showDebugText("Get AccountToken Fail");
            }

            @Override
            public void onCancel() {
                ToastUtils.showDebugText("Get AccountToken Cancel");
            }
        });

    }

    /**
     * Stores the follow state of a creator.
     * @param creatorId Creator Id key
     * @param followState Follow state
     */
    public void setFollowState(Long creatorId, Boolean followState) {
        // Overwrites any stored state. bindPost reads this map to seed states and to set up follow
        // buttons on the try-it action view.
        followStates.put(creatorId, followState);
    }

    /**
     * Same flow as toggleLike but for the in-list like panel. The panel's tag comes from
     * bindPostLikeState, and no count text is set here.
     */
    private void toggleLikeInList(final View v, final Post post) {

        if (v == null || post == null) {
            return;
        }
        Register.sources = "like";
        final boolean liked = (Boolean) v.getTag();
        AccountManager.requestToken(activity, ResourceUtils.getString(R.string.bc_promote_register_title_like),new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(String accountToken) {
                if (activity == null) return;
                if (post.likeCount == null) post.likeCount = 0L;

                if (liked) {
                    NetworkPost.unlikePost(accountToken, "Post", post.postId.longValue());
                    post.isLiked = false;
                    post.likeCount--;
                } else {
                    PointActions.likePost(accountToken, "Post", post.postId.longValue());

                    BCTileImage.addPhoto(post);
                    post.isLiked = true;
                    post.likeCount++;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // bindPostLikeState with the effect on also refreshes all rows, and that
                        // refresh shows the changed like count.
                        bindPostLikeState(v, !liked, true);
                    }
                });

                RefreshManager.likeRefreshEvent.fire(null);
            }

            @Override
            public void onFail() {
                ToastUtils.showDebugText("Get AccountToken Fail");
            }

            @Override
            public void onCancel() {
                ToastUtils.showDebugText("Get AccountToken Cancel");
            }
        });

    }



    /**
     * The comment editor opens without requesting an account token here; Register.sources is set
     * to comment first.
     */
    static void openComments(final Activity activity, final View v, final Post post) {
        Register.sources = "comment";
        Intents.openCommentEditor(activity, post, null, true, 2);
    }

    /**
     * Circle-it needs an account token. The editor opens on the UI thread only after a successful
     * token request, and failure or cancel shows only a debug toast.
     */
    static void openCircleIt(final Activity activity, final View v, final Post post) {
        Register.sources = "circle";

        AccountManager.requestToken(activity, ResourceUtils.getString(R.string.bc_promote_register_title_circle_it),new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(String accountToken) {
                if (activity == null) return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intents.openCircleItEditor(activity, post);
                    }
                });
            }

            @Override
            public void onFail() {
                ToastUtils.showDebugText("Get AccountToken Fail");
            }

            @Override
            public void onCancel() {
                ToastUtils.showDebugText("Get AccountToken Cancel");
            }
        });

    }

    /**
     * A post counts as live only when its type is LIVE, the point system is supported and it has a
     * live tag. Because of this, tags and liveTag are non-null whenever the two checks below
     * return true.
     */
    private boolean isLivePost(Post post){
        return "LIVE".equals(post.postType) && FeatureStubs.isPointSystemSupported() &&
                post.tags!=null && post.tags.liveTag!=null;
    }

    /**
     * A live post whose tag status is neither Started nor Ended matches neither check and is bound
     * and opened like an ordinary post.
     */
    private boolean isLiveStarted(Post post){
        return isLivePost(post) && "Started".equals(post.tags.liveTag.status);
    }

    private boolean isLiveEnded(Post post){
        return isLivePost(post) && "Ended".equals(post.tags.liveTag.status);
    }

    private void bindEngagement(final Post post, PostListViewHolder holder){
        if( post!=null ){
            if( holder.post_like_comment_outter != null ){
                // The repost slot shows circleInCount and the download slot shows
                // lookDownloadCount; ObjectUtils unboxes the possibly null counts and liked flag.
                bindEngagementCounts(
                        holder.post_like_icon, holder.post_like_count,
                        holder.post_comment_icon, holder.post_comment_count,
                        holder.post_repost_icon, holder.post_repost_count,
                        holder.post_download_icon, holder.post_download_count,
                        ObjectUtils.unboxBoolean(post.isLiked), ObjectUtils.unboxLong(post.likeCount),
                        ObjectUtils.unboxLong(post.commentCount), ObjectUtils.unboxLong(post.circleInCount),
                        ObjectUtils.unboxLong(post.lookDownloadCount));
            }

            if (holder.post_time_ago != null) {
                holder.post_time_ago.setVisibility(View.VISIBLE);
                // In the following-post layout the time carries an icon, except in the
                // Launcher_Feed list, where the time label is hidden. Every other layout shows
                // plain relative time.
                if( this.layoutId == R.layout.bc_view_item_following_post ){
                    if( "Launcher_Feed".equals(listLabel) ){
                        holder.post_time_ago.setVisibility(View.GONE);
                    } else {
                        setTimeWithIcon(holder.post_time_ago, post.lastModified);
                    }

                }else{
                    setTimeText(holder.post_time_ago, post.lastModified);
                }

            }

            // The like panel is hidden for ads and for posts with likes disabled; otherwise it is
            // bound without animation and taps go to toggleLikeInList.
            if (holder.post_like_panel != null) {
                if (post instanceof AdPost) {
                    holder.post_like_panel.setVisibility(View.GONE);
                } else {
                    if( !post.isLikeDisabled() ){
                        holder.post_like_panel.setVisibility(View.VISIBLE);
                        bindPostLikeState(holder.post_like_panel, ObjectUtils.unboxBoolean(post.isLiked), false);
                        holder.post_like_panel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // record post engagement
                                new PostEngagement(0,1, 0,0, 0, post.postId, "pageview", pageCursor);
                                toggleLikeInList(v, post);
                            }
                        });
                    } else {
                        holder.post_like_panel.setVisibility(View.GONE);
                    }
                    // The count is bound even when the panel is hidden because likes are disabled.
                    bindCount(holder.post_like_count, post.likeCount);
                }
            }
        }
    }

    /**
     * Fetches a page with isInitPage set to false, and without the cursor handling, image
     * preloading or empty-list check of requestPostsPage.
     */
    @Override
    public NetworkCommon.ListResponse<Post> requestPosts(int offset, int limit) {
        return fetchPosts(offset, limit, false);
    }

    @Override
    public NetworkCommon.ListResponse<Post> requestPostsPage(int offset, int pageSize, boolean isInitPage) {
        // onRelease runs before every page fetch.
        onRelease();
        @SuppressWarnings("unchecked")
        NetworkCommon.ListResponse<Post> response = fetchPosts(offset, pageSize, isInitPage);

        if (response instanceof NetworkCommon.EventResultList) {
            final NetworkCommon.EventResultList list = (NetworkCommon.EventResultList)response;
            // A null seq2 means there is no next cursor, so paging stops; the group id becomes the
            // page cursor used by engagement events and getFirstUrl.
            if (list.seq2 == null) {
                setHasMore(false);
            }
            this.nextCursor = list.seq2;
            this.pageCursor = list.groupId;

            dynamicTags = DynamicTextTag.toMap((Collection) list.dynamicTextTags2);
        }

        // Covers are preloaded before the page is returned. On an empty list, a missing response
        // or results list returns null instead of an empty response.
        preloadImages(response);
        if (isEmptyPage() && (response == null || response.results == null)) {
            response = null;
        }
        return response;
    }

    /**
     * Preloads the image URI of each non-null post through Glide; null or empty results, null
     * posts and empty URIs are skipped.
     */
    protected void preloadImages(NetworkCommon.ListResponse<Post> response) {
        if (response != null && !CollectionUtils.isEmpty(response.results)) {
            for (Post post : response.results) {
                if (post != null) {
                    final Uri coverUri = post.getImageUri();
                    if (!HtmlUtils.isEmpty(coverUri)) {
                        GlideUtils.preload(activity, coverUri.toString());
                    }
                }
            }
        }
    }

    @Override
    public void reset() {
        // The next cursor is cleared before the base reset.
        nextCursor = null;
        super.reset();
    }

    /**
     * Redraws the current rows from the Post objects already held, without fetching.
     */
    public void refresh() {
        this.notifyItemsChanged();
    }

    /*
    * Post fetching Callback
    * */
    @Override
    public String getNextUrl() {
        return sourceId != null ? sourceId.toString() : null;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public String getSourceUrl() {
        return sourceKeyword;
    }

    private boolean isLinkPost(Post post) {
        // Counts as a link post only in the following feed, and only when the post has a link and
        // no text content. This decides both the visit button and the link branch of openPost.
        return "following".equals(analyticsSource) && post != null && post.getLinkUri() != null && post.content == null;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public static int measureLines(int lines, float textSize, int width, int spacingAdd) {
        String testText = "Py我";
        int numLines = lines-1;
        for(int i=0; i<numLines; ++i)
            testText += "\n" + "Py我";
        return measureTextHeight(testText, textSize, width, spacingAdd);
    }

    /**
     * Lays out the text at the given width and size and returns its height in pixels.
     */
    public static int measureTextHeight(CharSequence text, float textSize, int width, int spacingAdd) {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        // Uses a spacing multiplier of 1.0; font padding is included only when extra spacing is
        // requested, and every call here passes 0.
        StaticLayout layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, spacingAdd, spacingAdd != 0);
        return layout.getHeight();
    }

    /**
     * Holds the pixel height of three sample lines, not a line count; -1 marks it as not yet
     * measured.
     */
    private int maxDescriptionLines = -1;

    /**
     * Shows the description only for posts with content. It relies on bindPost having hidden all
     * description views first, and it uses the divider and bottom padding views without null
     * checks.
     */
    protected void bindDescription(final PostListViewHolder holder, final Post post) {
        final View.OnClickListener onExpandClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPost(post);
            }
        };

        // text
        if (holder.post_description != null) {
            String content;
            // An empty or null content hides the text, divider and bottom padding; any other
            // content shows all three.
            if (TextUtils.isEmpty(post.content)) {
                content = null;
                holder.post_description.setVisibility(View.GONE);
                holder.post_description_divider.setVisibility(View.GONE);
                holder.post_bottom_padding.setVisibility(View.GONE);
            } else {
                String noTagContent = HashTagHelper.removeTags(post.content);
                content = noTagContent;
                holder.post_description.setVisibility(View.VISIBLE);
                holder.post_description_divider.setVisibility(View.VISIBLE);
                holder.post_bottom_padding.setVisibility(View.VISIBLE);
                // Hashtags are removed first, then the strong and b tags are stripped and the text
                // trimmed before HTML parsing, so the description shows no bold runs.
                Spanned sp = Html.fromHtml(content.replace("<strong>", "").replace("</strong>", "").replace("<b>", "").replace("</b>", "").trim());
                holder.post_description.setText(sp);
                holder.post_description.setOnClickListener(onExpandClick);

                // text more
                if (holder.post_description_more != null) {
                    // More than 300 parsed characters shows the more button without measuring the
                    // text.
                    if (sp.length() > 300) {
                        holder.post_description_more.setVisibility(View.VISIBLE);
                    }
                    else {
                        // compare the text height with the height of three lines
                        int maxWidth = com.pf.common.utility.ResourceUtils.getScreenWidth() - ResourceUtils.getDimensionPixelSize(R.dimen.t20dp) * 2;
                        int maxHeight = measureTextHeight(sp, holder.post_description.getTextSize(), maxWidth, 0);
                        // The three-line height is measured once per adapter, from the first
                        // description's text size, and reused for later rows.
                        if( maxDescriptionLines == -1 )
                            maxDescriptionLines = measureLines(3, holder.post_description.getTextSize(), maxWidth, 0);
                        if (maxHeight > maxDescriptionLines) {
                            holder.post_description_more.setVisibility(View.VISIBLE);
                        }
                    }
                    // The more button and the description text both open the post through
                    // openPost.
                    holder.post_description_more.setOnClickListener(onExpandClick);
                }
            }
        }
    }

    /**
     * Returns the page cursor from the last EventResultList page, or null before one arrives or
     * after clearPageCursor.
     */
    @Override
    public String getFirstUrl() {
        return pageCursor;
    }

    public void clearPageCursor() {
        this.pageCursor = null;
    }

    /**
     * Marks this list as a shopping list.
     */
    public void enableShopLook() {
        // The flag is never turned off again; it makes openPost use Shop_Look_Page as the label
        // when listLabel is null.
        shopLook = true;
    }

    /**
     * Set the banner tint color.
     * @param color tint color
     */
    public void setBannerTint(int color) {
        // Stored as a single-color state list and applied to banner masks when rows are next
        // bound; rows already on screen keep their old tint until rebound.
        this.bannerTint = ColorStateList.valueOf(color);
    }
}
