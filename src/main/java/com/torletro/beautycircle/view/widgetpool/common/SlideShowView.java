/*
 * A banner view that rotates through a campaign group. setCampaignGroup resets the view and shows
 * campaign 0. Each showCampaign call loads that campaign's cover, points the click at its link,
 * and, when the group has more than one campaign, posts next to show the following one after the
 * period. The handler, index and group are shared by these steps. Removing the pending runnable
 * before any restart or on detach keeps only one rotation chain alive.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.Campaign;
import com.torletro.beautycircle.model.CampaignGroup;

/**
 * The campaign banner: shows the campaigns of a group one after another (each for the group's
 * rotation period), and opens a campaign's link when tapped. Hidden while it has none.
 */
public class SlideShowView extends FrameLayout {
    private static final long DEFAULT_PERIOD_MS = 5000;
    private final ImageView image;
    /**
     * Bound to the main looper, so the posted rotation runs on the UI thread, where the image and
     * click listener may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CampaignGroup group;
    private Activity activity;
    private int index;

    /**
     * Advances by one. showCampaign wraps the index, so running past the end starts again at 0.
     */
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            showCampaign(index + 1);
        }
    };

    public SlideShowView(Context context) {
        this(context, null);
    }

    public SlideShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Hidden from the start, because no group has been given yet.
        setVisibility(GONE);
    }

    /** Whether it has campaigns to show. */
    public boolean isAvailable() {
        return group != null && group.campaigns != null && !group.campaigns.isEmpty();
    }

    /** Whether it still waits for its campaigns. */
    public boolean needsUpdate() {
        return !isAvailable();
    }

    public void setCampaignGroup(Activity activity, CampaignGroup group) {
        this.activity = activity;
        this.group = group;
        // Drops any pending rotation from the previous group. Without this, two chains would
        // advance the banner at once.
        handler.removeCallbacks(next);
        setVisibility(isAvailable() ? VISIBLE : GONE);
        if (isAvailable()) {
            showCampaign(0);
        }
    }

    public void setCampaign(Activity activity, CampaignGroup group) { setCampaignGroup(activity, group); }
    public void show(Activity activity, CampaignGroup group) { setCampaignGroup(activity, group); }

    private void showCampaign(int i) {
        if (!isAvailable()) {
            return;
        }
        // Wraps the index into the current list. With 3 campaigns, i = 3 shows campaign 0.
        index = i % group.campaigns.size();
        final Campaign campaign = group.campaigns.get(index);
        // The 1080 cover is preferred and the 720 one is the fallback. When a campaign has
        // neither, the previous image stays on screen.
        if (campaign.coverURL_720 != null || campaign.coverURL_1080 != null) {
            Glide.with(this).load(campaign.coverURL_1080 != null ? campaign.coverURL_1080 : campaign.coverURL_720).into(image);
        }
        // The click listener is replaced for each campaign shown, so a tap opens the link of the
        // campaign on screen. Campaigns with no link do nothing.
        setOnClickListener(v -> {
            if (campaign.link != null) {
                Intents.openDeepLink(activity, campaign.link, "BeautyCircle", "campaign");
            }
        });
        // A single campaign is shown once, with no rotation scheduled.
        if (group.campaigns.size() > 1) {
            // A rotationPeriod of zero or less falls back to 5000 ms.
            handler.postDelayed(next, group.rotationPeriod > 0 ? group.rotationPeriod : DEFAULT_PERIOD_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the rotation on detach. Nothing restarts it when the view is attached again unless
        // setCampaignGroup is called.
        handler.removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
