/*
 * Rotates banner images in an ImageView on the main thread, four seconds apart. start shows the
 * first banner. Each showNextBanner call takes the next item from a shared cycling iterator, sets
 * the image, click action and button colors, and then posts rotateTask, which shows the following
 * banner only while the activity is alive. stop removes any pending rotateTask, which ends the
 * chain.
 */
package com.renvivel.ycf.widgetpool.common;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.clflurry.YCF_LauncherEvent;
import com.renvivel.ycf.clflurry.YCF_LiveCamEvent;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

import java.util.Iterator;
import java.util.List;

import w.RoundedColorLayout;

public final class BannerCarousel
{
    /**
     * The items the carousel cycles through. When the list is empty, the cycle has no next
     * element, so no banner is shown and nothing is scheduled.
     */
    private static final List<BannerItem> banners = ImmutableList.of();

    /**
     * Bound to the main looper so rotateTask runs on the UI thread, where the image and button
     * views may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final ImageView imageView;
    private final BannerViewHolder viewHolder;
    /**
     * Shared position in the rotation. Each showNextBanner call advances it by one and wraps to
     * the first item after the last.
     */
    private final Iterator<BannerItem> bannerCycle = Iterators.cycle(banners);
    private final Runnable rotateTask = new Runnable() {
        @Override
        public void run()
        {
            // When the activity is no longer alive, nothing is shown and nothing is reposted, so
            // the rotation ends by itself.
            if (isActivityVisible()) {
                showNextBanner();
            }
        }
    };

    public BannerCarousel(Activity activity, ImageView imageView, View buttonLayout)
    {
        this.activity = activity;
        this.imageView = imageView;
        this.viewHolder = new BannerViewHolder(buttonLayout);
    }

    private boolean isActivityVisible()
    {
        return ActivityChecker.of(activity).isAlive();
    }

    public void start()
    {
        // Shows the first banner at once; later banners follow through rotateTask every 4000 ms
        // until stop is called.
        showNextBanner();
    }

    private void showNextBanner()
    {
        // Returning here also skips postDelayed, so an empty cycle leaves no timer running.
        if (!bannerCycle.hasNext()) {
            return;
        }
        // Declared final so the click listener below captures this banner and not a later one.
        final BannerItem banner = bannerCycle.next();
        // Any failure while loading the drawable or binding is logged and swallowed. The next
        // rotation is posted only at the end of this block, so a failure leaves the current banner
        // showing and stops rotating.
        try {
            Drawable d = Globals.getInstance().getResources().getDrawable(banner.imageResId);
            imageView.setImageDrawable(d);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    new YCF_LauncherEvent(YCF_LauncherEvent.Operation.BANNER).send();
                    // The live-cam source is set before launchUri so it is already in place when
                    // the banner URI is opened.
                    YCF_LiveCamEvent.setSource(YCF_LiveCamEvent.Source.LAUNCHER_BANNER);
                    Intents.launchUri(activity, banner.uri, "", "");
                }
            });
            viewHolder.bind(banner);
            // Each shown banner schedules the next one, so one start call produces a chain of
            // rotations.
            handler.postDelayed(rotateTask, 4000);
        } catch (Throwable e) {
            Log.error("LauncherBannerCarousel", "showNextBanner", e);
        }
    }

    public void stop()
    {
        // Removes only the pending post; a call to showNextBanner already running still schedules
        // the next rotation.
        handler.removeCallbacks(rotateTask);
    }

    /**
     * Looks up the two labels and the try button once, so bind only recolors them.
     */
    private static final class BannerViewHolder
    {
        private final TextView newTextView;
        private final TextView funStickerTextView;
        private final RoundedColorLayout tryButton;

        BannerViewHolder(View buttonLayout)
        {
            this.newTextView = (TextView) buttonLayout.findViewById(R.id.bannerNewTextView);
            this.funStickerTextView = (TextView) buttonLayout.findViewById(R.id.bannerFunStickerTextView);
            this.tryButton = (RoundedColorLayout) buttonLayout.findViewById(R.id.bannerTryButton);
        }

        void bind(BannerItem item)
        {
            // Both labels share the banner's text color, while the try button gets the separate
            // tint color.
            newTextView.setTextColor(item.textColor);
            funStickerTextView.setTextColor(item.textColor);
            tryButton.setColor(item.tintColor);
        }
    }

    /**
     * The image resource, the URI opened on click, and the two colors applied by
     * BannerViewHolder.bind.
     */
    private static final class BannerItem
    {
        Uri uri;
        int imageResId;
        int tintColor;
        int textColor;
    }
}
