/*
 * Builds ViewPager pages for a daily horoscope post list. Each page shows a sign image and name,
 * the date, the post text and tips, and up to three related-post tiles picked at random. When
 * looping is on, positions wrap with modulo over the posts. Callers can attach a pending callback
 * to a position; instantiateItem counts that page's tile image loads and runs the callback after
 * the last one reports, or right away if there are none. currentIndex, set through setCurrentIndex
 * or playAnimation, chooses the post and sign that openHoroscope opens.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.HoroscopeFragment;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.Tags;
import com.torletro.beautycircle.utility.HoroscopeUtils;
import com.torletro.beautycircle.view.widgetpool.common.PostContentTextView;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ObjectUtils;
import com.pf.common.utility.ResourceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import w.PfImageView;

public class HoroscopePagerAdapter extends PagerAdapter {
    /**
     * The number of related-post tiles per page, which is also the divisor for each tile's width.
     */
    private final int unlockCount = 3;
    private final List<Post> posts;
    private final Long timestamp;
    /**
     * One slot per post, filled when that post's page is inflated. A null slot makes playAnimation
     * return false.
     */
    private AnimationDrawable[] animations;
    private final Activity activity;
    private final boolean launcher;
    private boolean looping;
    private boolean clickToOpen;
    private Runnable pendingCallback;
    /**
     * A targetPosition of −1 means no page is waiting. pendingCount counts the target page's tiles
     * whose image has not yet reported. currentIndex is a post index that already wraps within the
     * list.
     */
    private int targetPosition = -1, pendingCount, currentIndex;
    /**
     * Starts as a no-op listener so the click handlers can call it without null checks.
     */
    private HoroscopeActionListener listener = HoroscopeActionListener.EMPTY;
    /**
     * The "M/d" pattern formats a timestamp for March 5 as "3/5".
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("M/d", Locale.getDefault());
    private final static Random random = new Random();

    /**
     * This static value is overwritten by every new adapter, so it reflects the most recently
     * constructed one.
     */
    public static boolean sEnabled;

    public HoroscopePagerAdapter(Activity activity, HoroscopeUtils.DailyHoroscope dailyHoroscope, boolean launcher) {
        sEnabled = HoroscopeFragment.isAutoSwipeSupported();
        this.activity = activity;
        if (dailyHoroscope != null) {
            // A missing post list becomes an empty one. The animations array stays null when
            // dailyHoroscope is null, but then instantiateItem returns before it touches the
            // array.
            this.posts = dailyHoroscope.posts != null ? dailyHoroscope.posts : Collections.<Post>emptyList();
            this.animations = new AnimationDrawable[this.posts.size()];
            this.timestamp = dailyHoroscope.timeStamp;
        } else {
            this.posts = Collections.emptyList();
            // Without a horoscope, the date shown is the current time.
            this.timestamp = System.currentTimeMillis();
        }
        this.launcher = launcher;
    }

    // pendingCallback will execute after all images finish loading
    public void setPendingCallback(int position, Runnable pendingCallback) {
        // Registering a callback restarts the count. It only takes effect when the target
        // position's page is next instantiated, which getItemPosition's POSITION_NONE allows after
        // notifyDataSetChanged.
        this.pendingCallback = pendingCallback;
        this.targetPosition = position;
        this.pendingCount = 0;
    }

    private void incrementPending() {
        // Counting happens only while a callback is pending, so loads on unrelated pages leave the
        // count untouched.
        if (pendingCallback != null) {
            pendingCount++;
        }
    }

    /**
     * The callback runs once, when the count first returns to zero.
     */
    private void decrementPending() {
        if (pendingCallback != null) {
            pendingCount--;
            // With three tiles the count reaches 3 during instantiation, and the third image
            // change brings it to 0 and fires the callback.
            if (pendingCount == 0) {
                runPendingCallback();
            }
        }
    }

    private void runPendingCallback() {
        // The field is cleared before the callback runs, so late image changes are ignored and the
        // callback can register a new pending callback without it being wiped.
        Runnable callback = pendingCallback;
        pendingCallback = null;
        targetPosition = -1;
        callback.run();
    }

    private boolean hasHoroscopeTag(Post post) {
        return post != null && post.tags != null && post.tags.horoscopeTag != null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflate a new layout from resources
        View view;
        // The launcher flag picks the layout; both layouts must contain daily_horo_overall, which
        // is used without a null check.
        int layoutId = launcher ? R.layout.bc_item_daily_horscope_launcher : R.layout.bc_item_daily_horscope;
        view = View.inflate(activity, layoutId, null);
        // With no posts the page is still added empty, because isViewFromObject expects the
        // returned view to be in the container.
        if (posts.size() == 0) {
            container.addView(view);
            return view;
        }
        // Wrapping maps looping positions onto posts, so with 12 posts position 25 shows post 1.
        // The SIGN_* arrays are indexed the same way.
        int index = position % posts.size();
        final Post post = posts.get(index);

        ImageView imageView = (ImageView) view.findViewById(R.id.daily_horo_title_image);
        TextView title = (TextView) view.findViewById(R.id.daily_horo_constellation_name);
        ViewGroup overall = (ViewGroup) view.findViewById(R.id.daily_horo_overall);
        TextView date = (TextView) view.findViewById(R.id.daily_horo_date);
        PostContentTextView description = (PostContentTextView) view.findViewById(R.id.daily_horo_description);
        TextView unlockDailyHoroscopeTitle = (TextView) view.findViewById(R.id.bc_unlock_daily_horoscope_title);
        LinearLayout imgs = (LinearLayout) view.findViewById(R.id.daily_horo_imgs);
        View seeMoreBtnWrapper = view.findViewById(R.id.daily_horo_see_more_btn);

        // Populate data
        if (imageView != null) {
            imageView.setImageResource(HoroscopeUtils.SIGN_IMAGE_IDS[index]);
            // The sign image's drawable must be an AnimationDrawable; it is saved so playAnimation
            // can restart it later.
            animations[index] = (AnimationDrawable) imageView.getDrawable();
        }
        if (title != null)
            title.setText(HoroscopeUtils.SIGN_TITLE_IDS[index]);

        // Children before planeIdx become fully opaque, so a planeIdx of 3 lights children 0 to 2.
        // The rest keep the alpha set in the layout.
        for (int i = 0; i < overall.getChildCount(); i++) {
            if (hasHoroscopeTag(post) && post.tags.horoscopeTag.planeIdx != null && i < post.tags.horoscopeTag.planeIdx)
                overall.getChildAt(i).setAlpha(1.0f);
        }

        if (seeMoreBtnWrapper != null)
            seeMoreBtnWrapper.setVisibility(launcher ? View.VISIBLE : View.GONE);
        if (unlockDailyHoroscopeTitle != null) {
            String strUnlockSign = activity.getString(R.string.bc_daily_horoscope_unlock_title);
            String strSign = activity.getString(HoroscopeUtils.SIGN_TITLE_IDS[index]);
            // The unlock title is a format string whose argument is the sign's name.
            unlockDailyHoroscopeTitle.setText(String.format(Locale.getDefault(), strUnlockSign, strSign));
        }
        if (date != null)
            date.setText(formatDate());
        if (description != null) {
            // Empty or null content becomes "", and any tips are added after a single space.
            String content = TextUtils.isEmpty(post.content) ? "" : post.content;
            if (hasHoroscopeTag(post) && post.tags.horoscopeTag.tips != null)
                content += " " + post.tags.horoscopeTag.tips;
            description.setTextViewHTML(content);
        }

        // The related posts are copied so that removing the chosen tiles below leaves the post's
        // own tag list unchanged.
        final List<Tags.RelatedPosts> unLockPosts = new ArrayList<>();
        if (hasHoroscopeTag(post) && post.tags.horoscopeTag.relatedPosts != null) {
            unLockPosts.addAll(post.tags.horoscopeTag.relatedPosts);
        }

        if (imgs != null) {
            int paddingSize = ResourceUtils.getDimensionPixelSize(R.dimen.t2dp) * 2;
            // Tiles are square. With a 1080-px screen and t2dp at 6 px, the width is (1080 − 12) /
            // 3 = 356 px.
            int width = (ResourceUtils.getScreenWidth() - paddingSize) / unlockCount;
            imgs.removeAllViews();
            // The loop stops after three tiles or when no related posts remain, so a post with one
            // related post gets one tile.
            for (int i = 0; i < unlockCount && !unLockPosts.isEmpty(); i++) {
                View imageItem = View.inflate(activity, R.layout.bc_item_daily_horoscope_unlock_post, null);
                imageItem.setLayoutParams(new ViewGroup.LayoutParams(width, width));

                PfImageView unlockImg = (PfImageView) imageItem.findViewById(R.id.daily_horo_unlock_post_image);
                View unlockImgTryIt = imageItem.findViewById(R.id.daily_horo_unlock_post_try_it);

                // Each pick is removed, so a page never shows the same related post twice. The
                // order can differ each time the page is rebuilt.
                final Tags.RelatedPosts relatedPost = unLockPosts.remove(random.nextInt(unLockPosts.size()));
                // Clearing first stops a listener left from earlier binding from changing the
                // pending count.
                unlockImg.setImageChangeListener(null);
                // Wait until all images are loaded
                if (pendingCallback != null && targetPosition == position) {
                    incrementPending();
                    unlockImg.setImageChangeListener(new PfImageView.ImageChangeListener() {
                        @Override
                        public void onImageChanged(ImageView imageView) {
                            decrementPending();
                        }
                    });
                }
                // The URI is set after the listener, so this load's image change is seen by the
                // counter.
                unlockImg.setImageURI(relatedPost.url);
                unlockImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The same source string is passed twice to openPost, and it depends on
                        // which layout is in use.
                        String from = launcher ? "YMK_Launcher_Card" : "Horoscope_Fortune";
                        Intents.openPost(activity, relatedPost.id, true, 0, null,
                                from, from);
                        listener.onRelatedPost(relatedPost);
                    }
                });

                // The try-it button is shown only when lookUrl is present and its text is not
                // empty; otherwise it keeps its visibility from the layout.
                if (relatedPost.lookUrl != null && !TextUtils.isEmpty(relatedPost.lookUrl.toString())) {
                    unlockImgTryIt.setVisibility(View.VISIBLE);
                    unlockImgTryIt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intents.openUri(activity, relatedPost.lookUrl, "", "");
                        }
                    });
                }
                imgs.addView(imageItem);
            }
        }

        // With no tiles to wait for, the pending callback runs right away.
        if (pendingCallback != null && targetPosition == position && pendingCount == 0) {
            runPendingCallback();
        }

        View issueBottomOption = view.findViewById(R.id.issue_bottom_option);
        // Only the non-launcher layout shows the like, comment and circle-it bar, and each button
        // is bound only if it exists.
        if (!launcher && issueBottomOption != null) {
            issueBottomOption.setVisibility(View.VISIBLE);
            View btnLike = issueBottomOption.findViewById(R.id.issue_btn_like);
            if (btnLike != null) {
                PfBasePostListAdapter.bindLikeState(btnLike, ObjectUtils.unboxBoolean(post.isLiked), false);
                btnLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PfBasePostListAdapter.toggleLike(activity, view, post);
                    }
                });
                TextView txtLikeCounter = (TextView) btnLike.findViewById(R.id.like_text);
                PfBasePostListAdapter.bindCount(txtLikeCounter, post.likeCount);
            }
            View btnComment = issueBottomOption.findViewById(R.id.issue_btn_comment);
            if (btnComment != null) {
                btnComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PfBasePostListAdapter.openComments(activity, view, post);
                    }
                });
                TextView txtCommentCounter = (TextView) btnComment.findViewById(R.id.issue_btn_comment_text);
                PfBasePostListAdapter.bindCount(txtCommentCounter, post.commentCount);
            }
            View btnCircle = issueBottomOption.findViewById(R.id.issue_btn_circle_it);
            if (btnCircle != null) {
                btnCircle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PfBasePostListAdapter.openCircleIt(activity, view, post);
                    }
                });
                TextView txtCircleCounter = (TextView) btnCircle.findViewById(R.id.issue_btn_circle_it_text);
                PfBasePostListAdapter.bindCount(txtCircleCounter, post.circleInCount);
            }
        }

        // Launcher cards open the horoscope on tap only while clickToOpen is true.
        if (launcher) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickToOpen)
                        openHoroscope();
                }
            });
        }

        // Add our just created layout to the ViewPager
        container.addView(view);

        return view;
    }

    public String formatDate() {
        // DateFormat.format accepts the boxed Long as epoch milliseconds.
        return dateFormat.format(timestamp).toUpperCase();
    }

    public void setCurrentIndex(int currentIndex) {
        // Calls are ignored while there are no posts; otherwise the index wraps, so 13 with 12
        // posts becomes 1.
        if (!CollectionUtils.isEmpty(posts))
            this.currentIndex = currentIndex % posts.size();
    }

    public void openHoroscope() {
        // Both the post and the sign name come from currentIndex, so it must be set beforehand
        // through setCurrentIndex or playAnimation.
        Post post = posts.get(currentIndex);
        if (post != null) {
            String url = activity.getString(R.string.bc_scheme) + "://" + activity.getString(R.string.bc_host_horoscope);
            // The URI is the scheme, "://", the host, then a sign query holding the lower-cased
            // sign name.
            String query = "?sign=" + HoroscopeUtils.SIGN_NAMES[currentIndex].toLowerCase();
            Uri uri = Uri.parse(url + query);
            Intents.openUri(activity, uri, "", "");
            listener.onPost(post);
        }
    }

    public boolean playAnimation(int index) {
        boolean playAnim = true;
        this.currentIndex = index % posts.size();
        // stop followed by setVisible(true, true) resets the frame animation to its first frame
        // before start. Returns false when that post's page has not been built yet.
        if (animations[currentIndex] != null) {
            animations[currentIndex].stop();
            animations[currentIndex].setVisible(true, true);
            animations[currentIndex].start();
        } else {
            playAnim = false;
        }
        return playAnim;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setListener(HoroscopeActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged rebuild all pages, which
        // refreshes the tiles and the pending-callback wiring.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // When looping, a single post still gives a count of 1 so the pager cannot be swiped.
        // Several posts give Integer.MAX_VALUE, and positions wrap in instantiateItem.
        return looping ? (posts.size() == 1 ? 1 : Integer.MAX_VALUE) : posts.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the page's view itself.
        return view == object;
    }

    public interface HoroscopeActionListener {
        /**
         * A shared no-op listener, used as the default.
         */
        HoroscopeActionListener EMPTY = new HoroscopeActionListener() {
            @Override
            public void onRelatedPost(Tags.RelatedPosts relatedPost) {

            }

            @Override
            public void onPost(Post post) {

            }
        };

        void onPost(Post post);

        void onRelatedPost(Tags.RelatedPosts relatedPost);
    }
}
