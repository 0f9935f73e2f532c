/*
 * Pages through posts in a ViewPager whose pages PostPagerManager creates lazily by position,
 * appending 20 more posts from the PostDataSource whenever the last page is instantiated.
 * onCreateView finds the requested post id in the arguments or the intent. If the intent is
 * flagged HasListAdapter and Intents holds a pending feed, it takes that feed's non-ad posts and
 * jumps to the id; otherwise it queries the single post. pageStartTime, resumeTime and
 * accumulatedViewTime track how long each page is seen and are reported on page change and on
 * pause. The static impressionSent flag limits trackCurrentPost to one impression per resume
 * cycle.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.PostActivity;
import com.torletro.beautycircle.controller.clflurry.MediaShowEvent;
import com.torletro.beautycircle.controller.clflurry.PostCirclesEvent;
import com.torletro.beautycircle.controller.clflurry.PostIdEvent;
import com.torletro.beautycircle.controller.clflurry.PostPageViewEvent;
import com.torletro.beautycircle.controller.clflurry.Share;
import com.torletro.beautycircle.controller.adapter.PostDataSource;
import com.torletro.beautycircle.model.AdPost;
import com.torletro.beautycircle.model.BCTileImage;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.LinkUtils;
import com.torletro.beautycircle.utility.RefreshManager;
import com.torletro.beautycircle.utility.post.PostPageHost;
import com.torletro.beautycircle.utility.post.PostPagerManager;
import com.torletro.beautycircle.utility.post.PostUtils;
import com.torletro.beautycircle.utility.post.PostUtils.PostPageItem;
import com.renvivel.model.Model;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Iterator;

public class PostViewFragment extends Fragment implements PostPageHost {

    /**
     * Created in onCreateView and keyed by the same positions as posts; lifecycle methods that use
     * it assume onCreateView has already run.
     */
    private PostPagerManager pagerManager;
    /**
     * Index shared by posts and pagerManager; set on page selection or when the requested post is
     * found in a feed.
     */
    private int currentPosition;
    /**
     * Backing list for the pager. It only grows by appends, or has its single entry replaced in
     * updatePost, so indexes stay stable.
     */
    private final ArrayList<Post> posts = new ArrayList<>();
    private ViewPager viewPager;
    private PostActivity postActivity;
    private View rootView;
    protected PostDataSource postFeed;
    /**
     * Timing in milliseconds: pageStartTime marks when the current page began, resumeTime is set
     * by the host's caller via setResumeTime, and accumulatedViewTime sums resumed spans, e.g.
     * resumed at 1000 and left at 4000 adds 3000.
     */
    private Long pageStartTime = 0L;
    private Long accumulatedViewTime = 0L;
    private Long resumeTime = 0L;
    private Long extLookStartTime = 0L;
    /**
     * Post whose media show event was sent last, so selecting the same post again right after does
     * not resend it.
     */
    private long lastShownPostId;
    /**
     * Static, so shared by all instances. It is "click" after create or updatePost, "swipe" once
     * any scroll happens, and "resume" after a pause, and it is sent with each show event.
     */
    public static String entrySource = "click";
    /**
     * Static, so one impression is sent per pause/resume cycle across all instances; onPause
     * clears it.
     */
    private static boolean impressionSent = false;

    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            handleCancel();
        }
    };

    protected ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            entrySource = "swipe";
        }

        @Override
        public void onPageSelected(int position) {
            Log.debug(position);

            // Report the view time of the previously selected post
            PostPageItem item = pagerManager.getItem(currentPosition);
            // currentPosition still points at the page being left here; it moves to the new
            // position only after that page is reported.
            if (item != null) {
                // Closes the open resumed span before reporting, so the last stretch of viewing is
                // counted.
                if (resumeTime > 0) {
                    accumulatedViewTime += System.currentTimeMillis() - resumeTime;
                }

                Long endTime = System.currentTimeMillis();
                // Reports only if view time accrued, e.g. if resumeTime was never set and nothing
                // accumulated, no event is sent for that page.
                if (accumulatedViewTime > 0) {
                    String postType = item.getPost() != null ? item.getPost().postType : null;
                    String cateProp = item.getPost() != null ? item.getPost().getCategoryProperty() : null;
                    new PostIdEvent(endTime - pageStartTime, accumulatedViewTime, postType, cateProp,
                            pagerManager.params.trackingSource, BaseActivity.m_SourceType, item.getTrackingInfo());
                }
                // Reset so the next page starts counting from zero.
                resumeTime = 0L;
                accumulatedViewTime = 0L;

                // Send callback to postItem
                item.onUnselected();
            }

            // Update currentPosition
            currentPosition = position;

            // Send current post's PostPageViewEvent
            item = pagerManager.getItem(position);
            if (item != null) {
                item.onSelected();
                // A page may have been instantiated without loading, since instantiateItem loads
                // eagerly only the current position.
                if (!item.isLoaded()) {
                    item.load();
                }

                Long endTime = System.currentTimeMillis();
                new PostPageViewEvent(Long.toString(item.postId), BaseActivity.m_CountryCode, pageStartTime, endTime);

                // The selected item's post is assumed non-null here.
                if (item.getPost().creator != null) {
                    new PostIdEvent("postview", "show", Long.valueOf(item.postId), Long.valueOf(item.getPost().creator.userId),
                            entrySource, null, null, null, postActivity.entryType, pagerManager.params.trackingSource,
                            BaseActivity.m_SourceType, item.getPost());
                }

                // Set start time for next loop
                pageStartTime = System.currentTimeMillis();

                // posts and pagerManager share indexes, so this is the selected page's post.
                Post post = posts.get(currentPosition);
                // Media show is sent only for posts with an external look URL, and not again when
                // the same post was the last one shown.
                if (post != null && post.extLookUrl != null && !post.extLookUrl.isEmpty() && lastShownPostId != post.postId){
                    extLookStartTime = System.currentTimeMillis();
                    if(LinkUtils.isVideo(post.getMediaUrl())){
                        new MediaShowEvent(BaseActivity.m_CountryCode,"show","video", post.postId, 0L);
                    }else {
                        new MediaShowEvent(BaseActivity.m_CountryCode,"show","picture", post.postId, 0L);
                    }
                    lastShownPostId = post.postId;
                }
                onPostVisible(post);
                // Notify the item that it is shown
                item.onShown();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Follow changes from RefreshManager apply only to the current page; a missing "followFlag"
     * reads as false.
     */
    private RefreshManager.RefreshListener refreshListener = new RefreshManager.RefreshListener() {
        @Override
        public void onRefresh(Bundle bundle) {
            if (bundle != null) {
                boolean followFlag = bundle.getBoolean("followFlag");
                final PostPageItem item = pagerManager.getItem(currentPosition);
                if (item != null) {
                    item.setFollowed(followFlag);
                    item.refresh();
                }
            }
        }
    };

    /**
     * Protected hook; by default it forwards the newly visible post to the activity.
     */
    protected void onPostVisible(Post post) {
        postActivity.onPostSelected(post);
    }

    private final PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return posts.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A view belongs to a page object when the view's tag equals that object's hash code.
            return view.getTag().equals(object.hashCode());
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            Log.debug(position);
            PostPageItem item = null;
            // A position past the list yields a null item, which destroyItem later ignores.
            if (position < posts.size()) {
                item = pagerManager.getItem(position);
                // Items are made once per position and reused until destroyItem removes them.
                if (item == null) {
                    final Post post = posts.get(position);
                    pagerManager.addItem(container, position, post);
                    item = pagerManager.getItem(position);
                }
                // Only the current page sends the visit Share event and loads at once; other pages
                // load when selected.
                if (position == currentPosition) {
                    // trace process start
                    Log.debug("PostId = ", item.postId);
                    AccountManager.AccountSource source = AccountManager.getAccountSource();
                    String account = (source == null) ? "none" : source.toString();
                    String postType = LinkUtils.isVideo(item.getPost().getMediaUrl()) ? "video" : "image";
                    new Share(account, BaseActivity.m_CountryCode, "visit", Long.toString(item.postId), postType,
                            PostUtils.getCircleIds(item.getPost()));
                    if (!item.isLoaded()) {
                        item.load();
                        item.onShown();
                    }
                }
            }
            // Load the next page when the last item is reached
            if (postFeed != null && position == posts.size() - 1) {
                // Paging: asks for 20 posts starting right after this position, e.g. 10 posts and
                // position 9 gives requestPosts(10, 20); postFeed is rechecked because the task
                // runs later.
                new PromisedTask<Void, Void, ArrayList<Post>>() {
                    @Override
                    protected ArrayList<Post> run(Void v) {
                        ArrayList<Post> addedPosts = null;
                        if (postFeed != null) {
                            NetworkCommon.ListResponse<Post> filterResponse = null;
                            if (postFeed != null) {
                                filterResponse = postFeed.requestPosts(position + 1, 20);
                            }
                            if (filterResponse != null) {
                                addedPosts = filterResponse.results;
                            }
                        }
                        return addedPosts;
                    }
                }.start(null)
                 .then(new PromisedTask.PromisedTaskCallback<ArrayList<Post>>() {
                    @Override
                    protected void onDone(ArrayList<Post> addedPosts) {
                        // Null means no feed or no response, and the list is left as it is;
                        // otherwise posts append and the count grows.
                        if (addedPosts != null) {
                            posts.addAll(addedPosts);
                            pagerAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
            return item;
        }

        @Override
        // Basically, it removes a view from viewPager.
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only PostPageItem objects own a view; a null returned for an out-of-range position
            // falls through.
            if (object instanceof PostPageItem) {
                PostPageItem item = (PostPageItem) object;
                container.removeView(item.view);
                pagerManager.removeItem(item);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bc_unit_post, container, false);
        // The host must be a PostActivity, or this cast throws.
        postActivity = (PostActivity) getActivity();

        Bundle bundle = getArguments();
        Intent intent = null;
        long postId = 0;
        // Arguments take priority; the activity's own intent is the fallback when no Intent
        // argument is given.
        if (bundle != null) {
            postId = bundle.getLong("PostId");
            intent = bundle.getParcelable("Intent");
        }
        if (intent == null) {
            intent = postActivity.getIntent();
        }

        pagerManager = PostPagerManager.create(this, postActivity, intent);

        // Global country and source type are overwritten only when the manager supplies a country
        // code.
        if (!TextUtils.isEmpty(pagerManager.params.countryCode)) {
            BaseActivity.m_CountryCode = pagerManager.params.countryCode;
            BaseActivity.m_SourceType = pagerManager.params.sourceType;
        }
        // Reset because the static may still hold a value from an earlier instance.
        entrySource = "click";
        initViewPager(rootView);

        String campaignSource = intent.getStringExtra("referrerCampaign");
        boolean isPushed = "notification".equals(campaignSource);
        postActivity.entryType = isPushed ? "push_notification" : "in_app";

        boolean hasListAdapter = false;
        // 0 means the arguments gave no id, so the intent is consulted.
        if (postId == 0) { // we have not got postId yet, should extract it.
            hasListAdapter = intent.getBooleanExtra("HasListAdapter", false);
            postId = intent.getLongExtra("PostId", -1);

            // -1 means the intent has no PostId either; the post is then parsed from its JSON
            // extra, and the activity gets it as its initial post even if parsing returned null.
            if (postId == -1) {
                // Show post content by using intent
                String postContent = intent.getStringExtra("Post");
                if (postContent != null) {
                    Post post = Model.modelFromJsonString(Post.class, postContent);
                    if (post != null && post.postId != null) {
                        postId = post.postId;
                    }
                    postActivity.setInitialPost(post);
                }
            }
        }
        updateLayoutState(true, false);

        if("ymk".equals(BaseActivity.m_CountryCode)){
            MediaShowEvent.sourceApp = "ymk";
        }

        // A pending feed is used only when the intent says HasListAdapter; otherwise the shared
        // slot is cleared and the single post is queried.
        if (!hasListAdapter) {
            Intents.pendingPostFeed = null;
        }

        if (Intents.pendingPostFeed != null) {
            postFeed = Intents.pendingPostFeed;
            // Taken once: the shared slot is cleared so no later fragment picks up the same feed.
            Intents.pendingPostFeed = null;
            if (postFeed != null) {
                posts.addAll(postFeed.getPosts());
            }
            // Ads are dropped so every position maps to a post page.
            Iterator<Post> postIterator = posts.iterator();
            while(postIterator.hasNext()){
                if(postIterator.next() instanceof AdPost){
                    postIterator.remove();
                }
            }
            pagerAdapter.notifyDataSetChanged();

            // Finds the requested post; if it is absent, currentPosition stays 0 and the pager
            // starts at the first post.
            for (int i = 0; i < posts.size(); ++i) {
                if (posts.get(i).postId == postId) {
                    currentPosition = i;
                    viewPager.setCurrentItem(i, false);
                    break;
                }
            }
        } else {
            // Final copy of the id for the callback below.
            final long requestedId = postId;
            Post.query(postId).then(new PromisedTask.PromisedTaskCallback<Post>() {
                @Override
                protected void onDone(Post post) {
                    // A null result still gets a page: a placeholder post with the requested id,
                    // plus an error dialog whose cancel ends the post activity.
                    if (post == null) {
                        // Something wrong, so show a blank post
                        post = new Post();
                        post.postId = requestedId;

                        postActivity.showErrorDialog(cancelListener);
                    }
                    posts.add(post);
                    pagerAdapter.notifyDataSetChanged();
                }

                @Override
                protected void onError(int errorCode) {
                    // No such post: the empty layout says so, once the view stands (an answer already in comes
                    // before onCreateView returns).
                    rootView.post(() -> showLayoutState(true, true));
                }
            });
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDestroy, so the listener lives exactly as long as the
        // fragment.
        RefreshManager.followEvent.addListener(refreshListener);
    }

    @Override
    public long getExtLookStartTime() {
        return extLookStartTime;
    }

    @Override
    public void updatePost(Post post) {
        // Replaces the post only when the pager holds that one post, then re-sends the impression
        // tagged "click".
        if (this.posts.size() == 1 &&
                posts.get(0).postId.equals(post.postId)) {
            this.posts.set(0, post);
            PostViewFragment.entrySource = "click";
            trackCurrentPost();
        }
    }

    @Override
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    @Override
    public PostDataSource getPostFeed() {
        return postFeed;
    }

    private void initViewPager(View rootView) {
        viewPager = (ViewPager)rootView.findViewById(R.id.post_view_pager);
        // The listener is attached before the adapter is set.
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    public PostPagerManager getPagerManager() {
        return pagerManager;
    }

    @Override
    public void onDestroy() {
        RefreshManager.followEvent.removeListener(refreshListener);
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        super.onDestroy();
    }

    @Override
    public void trackCurrentPost() {
        // impressionSent is set only once the current item is loaded, so a call made before
        // loading leaves the flag clear and a later call can send it.
        if (posts.size() > 0 && !impressionSent) {
            Post post = posts.get(currentPosition);
            if(post != null && post.extLookUrl != null && !post.extLookUrl.isEmpty()){
                extLookStartTime = System.currentTimeMillis();
                if(LinkUtils.isVideo(post.getMediaUrl())){
                    new MediaShowEvent(BaseActivity.m_CountryCode,"show","video", post.postId, 0L);
                }else {
                    new MediaShowEvent(BaseActivity.m_CountryCode,"show","picture", post.postId, 0L);
                }
                lastShownPostId = post.postId;
            }
            PostPageItem item = pagerManager.getItem(currentPosition);
            if (item != null &&
                    item.isLoaded()) {
                // The related-post event, and its horoscope follow-up, need a creator and visible
                // related posts.
                if(post != null && post.creator!=null && item.hasRelatedPosts() && item.isRelatedPostsVisible()) {
                    new PostIdEvent("postview", "related_post_show", post.postId, Long.valueOf(post.creator.userId),
                            entrySource, null, null, null, postActivity.entryType, pagerManager.params.trackingSource,
                            BaseActivity.m_SourceType, post);
                    if (post.tags!=null && post.tags.horoscopeTag != null && post.tags.horoscopeTag.horoscopeId != null) {
                        new PostIdEvent("postview","horoscope_post",post.postId,Long.valueOf(post.creator.userId),
                                entrySource,null,null,null,null,pagerManager.params.trackingSource, BaseActivity.m_SourceType,
                                null,post.tags.horoscopeTag.horoscopeId, post.postType);
                    }
                }

                // Page timing restarts at the impression.
                pageStartTime = System.currentTimeMillis();
                if (post != null && post.creator != null) {
                    // trace viewpager impression
                    new PostIdEvent("postview", "show", post.postId, Long.valueOf(post.creator.userId),
                            entrySource, null, null, null, postActivity.entryType, pagerManager.params.trackingSource,
                            BaseActivity.m_SourceType, item.getPost());
                    String feedSource = null;
                    if (postFeed != null) {
                        feedSource = postFeed.getFirstUrl();
                    }
                    postActivity.updatePostAction(BaseArcMenuActivity.PostAction.POSTVIEW, post.postId, "postview", feedSource);
                }
                impressionSent = true;
            }
        }
    }

    @Override
    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public String getEntrySource() {
        return entrySource;
    }

    @Override
    public void onResume() {
        // Sent before super.onResume, then the current item is told to resume.
        trackCurrentPost();
        super.onResume();
        PostPageItem item = pagerManager.getItem(currentPosition);
        if (item != null) {
            item.onResume();
        }
    }

    @Override
    public void onPause() {
        PostPageItem item = pagerManager.getItem(currentPosition);
        if (item != null) {
            // On pause the current page reports circle time, the page view and its view time since
            // pageStartTime, then all timers reset.
            Long endTime = System.currentTimeMillis();

            if(item.getPost()!= null && item.getPost().circles!=null && !item.getPost().circles.isEmpty()){

                String circleIds = PostUtils.getCircleIds(item.getPost());
                if(circleIds != null){
                    new PostCirclesEvent(circleIds, endTime - pageStartTime, "PostView", pagerManager.params.referrer, 0L, 0L);
                }
            }
            new PostPageViewEvent(Long.toString(item.postId), BaseActivity.m_CountryCode, pageStartTime, endTime);
            if (resumeTime > 0) {
                accumulatedViewTime += System.currentTimeMillis() - resumeTime;
            }
            String postType = item.getPost() != null ? item.getPost().postType : null;
            String cateProp = item.getPost() != null ? item.getPost().getCategoryProperty() : null;
            new PostIdEvent(endTime - pageStartTime, accumulatedViewTime, postType, cateProp,
                    pagerManager.params.trackingSource, BaseActivity.m_SourceType, item.getTrackingInfo());
            pageStartTime = System.currentTimeMillis();
            resumeTime = 0L;
            accumulatedViewTime = 0L;

            item.onPause();
        }
        // Later show events are tagged "resume", and clearing impressionSent lets the next
        // trackCurrentPost send again.
        entrySource = "resume";
        impressionSent = false;
        super.onPause();
    }

    public PostPageItem getCurrentItem() {
        return pagerManager.getItem(currentPosition);
    }

    protected boolean handleCancel() {
        postActivity.finishPost();
        // Always returns true after finishing the post activity.
        return true;
    }

    private void refreshOnResult(int requestCode) {
        // Refreshes the whole pager for these two codes whatever the result code, before
        // onActivityResult handles each code on its own.
        if (pagerManager != null && (requestCode == 48163 || requestCode == 48157)) {
            pagerManager.refresh(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.info("requestCode: ", String.valueOf(requestCode), ", resultCode: ", String.valueOf(resultCode), ", data: ", data);
        super.onActivityResult(requestCode, resultCode, data);

        refreshOnResult(requestCode);
        // Only the first matching branch runs, so 48163 both refreshes the pager above and, on
        // RESULT_OK, reloads the current item.
        if ((requestCode == 48149 || requestCode == 48163) && resultCode == Activity.RESULT_OK) {
            PostPageItem item = pagerManager.getItem(currentPosition);
            if (item != null) {
                item.reload();

            }

        } else if(requestCode == 48150 && resultCode == Activity.RESULT_OK){

            PostPageItem item = pagerManager.getItem(currentPosition);
            if (item != null) {
                item.refreshCircle();
            }
        } else if(requestCode == 48150 && resultCode == 48257){
            handleCancel();
        } else if (requestCode == 48157 && resultCode == 48256) {
            postActivity.handleShareInResult(postActivity, data);

            if (data!= null) {
                String postJson = data.getStringExtra("ShareInPost");
                Post shareInPost = Model.modelFromJsonString(Post.class, postJson);

                PostPageItem item = pagerManager.getItem(currentPosition);
                if (item != null) {
                    Post post = item.getPost();
                    // Updates the current item's post in place, raising its circle-in count and
                    // marking it circled, then rebinds the page to show it.
                    post.circleInCount++;
                    post.isCircled = true;
                    item.setPost(post);
                    item.bindPost(post);
                    PostUtils.setCircled(item,true);
                }
                if (shareInPost != null) {
                    BCTileImage.addPhoto(shareInPost);
                }
            }
        } else if(requestCode == 48148 || requestCode == 48176){
            PostPageItem item = pagerManager.getItem(currentPosition);
            if (item != null) {
                item.refresh();
            }
        }
    }

    @Override
    public long getResumeTime() {
        return resumeTime;
    }

    @Override
    public void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    @Override
    public long getAccumulatedViewTime() {
        return accumulatedViewTime;
    }

    @Override
    public void setAccumulatedViewTime(long accumulatedViewTime) {
        this.accumulatedViewTime = accumulatedViewTime;
    }

    @Override
    public void updateLayoutState(boolean isContentVisible, boolean isEmptyVisible) {
        // getView() is null until onCreateView returns, so an earlier call has no effect; hidden
        // content uses INVISIBLE and keeps its space, while the empty layout uses GONE.
        View contentView = getView();
        if (contentView != null) {
            View emptyLayout = contentView.findViewById(R.id.empty_layout);
            if (emptyLayout != null) {
                emptyLayout.setVisibility((isEmptyVisible) ? View.VISIBLE : View.GONE);
            }

            View normalLayout = contentView.findViewById(R.id.normal_layout);
            if (normalLayout != null) {
                int visibility = (isContentVisible) ? View.VISIBLE : View.INVISIBLE;
                normalLayout.setVisibility(visibility);
            }
        }
    }
}
