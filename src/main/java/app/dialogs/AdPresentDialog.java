/*
 * Presents an ad in a dialog framed by tinted particle showers from emitter views at the top and
 * bottom. The constructor builds the ad manager, and onCreate inflates the layout, starts the stay
 * timer and creates a main-looper handler. After the first layout, four queued messages start both
 * emitter rows, render a loaded ad or reload a failed one, and send a show event. Close is enabled
 * at once unless autoDismiss is set; then it waits 4000 ms or until a rendered ad is laid out,
 * whichever is first. Only the first END or CANCEL outcome is reported, and onStop tears
 * everything down.
 */
package app.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvivel.xq.R;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.clflurry.YCF_Ad_PopupEvent.Operation;
import com.renvivel.ycf.clflurry.YCF_Ad_PopupEvent.PopupBuilder;
import com.pf.common.utility.NetworkUtils;
import com.renvivel.ycf.utility.ads.AdConfigExtended;
import com.renvivel.ycf.utility.ads.AdController;
import com.renvivel.ycf.utility.model.BitmapHelper;
import com.renvivel.ycf.utility.model.Stopwatch;
import com.lanroRel.AdConfig;
import com.lanroRel.AdStatus;
import com.lanroRel.PFAdViewResult;
import com.lanroRel.listener.AdCallback;
import com.plattysoft.leonids.ParticleSystem;

import java.util.ArrayList;
import java.util.Collections;

/**
 * ad flow dialog for ad entering
 */
public class AdPresentDialog extends Dialog implements View.OnClickListener, AdController.AdListener {
    /**
     * Codes for messages to messageHandler. initViews posts all four once after the first layout,
     * and onStop removes any that are still queued.
     */
    private final int msgCheckAd = 300;
    private final int msgStartTopEmitters = 301;
    private final int msgStartBottomEmitters = 302;
    private final int msgReport = 303;
    protected LinearLayout adContainer;
    protected View adContainerPanel;
    private OnCloseListener closeListener;
    private View emitterTopLeft;
    private View emitterTopCenterRight;
    private View emitterTopCenter;
    private View emitterTopCenterLeft;
    private View emitterTopRight;
    private View emitterBottomLeft;
    private View emitterBottomCenter;
    private View emitterBottomRight;
    private View adView;
    private View closeButton;
    private RelativeLayout adPresentLayout;
    private ArrayList<ParticleSystem> topParticles;
    private ArrayList<ParticleSystem> bottomParticles;
    private ArrayList<String> colors;
    private AdConfigExtended adManager;
    private ObjectAnimator fadeAnimator;
    private Handler messageHandler = null;
    protected boolean adVisible = true;
    private boolean adShown = false;
    /**
     * Next palette entry that tintBitmap uses. Only shuffleColors resets it to 0.
     */
    private int colorIndex = 0;
    /**
     * Base particle scale: display density divided by 3, so density 3 gives 1.0 and density 2
     * gives about 0.67. The emitters scale particles between 0.8 and 1.2 times this value.
     */
    private float densityScale = 1.00f;
    private boolean autoDismiss = false;
    /**
     * Mirrors the last setCloseEnabled call in this class. It also decides whether onBackPressed
     * detaches the close button and reports CANCEL.
     */
    private boolean closeEnabled = false;
    /**
     * Bound to the looper of the thread that constructs the dialog. It is used only to post and
     * cancel showCloseRunnable.
     */
    private final Handler handler = new Handler();
    private Activity activity;
    private final Runnable showCloseRunnable = new Runnable() {
        @Override
        public void run() {
            setCloseEnabled(true);
        }
    };

    /**
     * shownTimer measures how long the dialog is open, and viewTimer how long an ad has been
     * shown. reportEvent sends both readings.
     */
    private Stopwatch shownTimer;
    private Stopwatch viewTimer;
    /**
     * Set by showAd. It is sent as the with-ad flag and lets startTracking resume viewTimer.
     */
    private boolean reportFlag;
    /**
     * Makes reportEvent send at most one outcome per dialog.
     */
    private boolean eventSent;

    /**
     * Reports END, notifies closeListener if one is set, and finishes the whole host activity
     * rather than only dismissing the dialog.
     */
    protected final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            reportEvent(Operation.END);
            if (closeListener != null) {
                closeListener.onClose();
            }
            activity.finish();
        }
    };

    private AdCallback adListener = new AdCallback() {
    };

    public AdPresentDialog(Context context, int themeResId, AdConfig config, boolean autoDismiss) {
        super(context, themeResId);
        densityScale = Globals.getInstance().getResources().getDisplayMetrics().density / 3f;

        this.autoDismiss = autoDismiss;
        // The context must be an Activity, or this cast throws ClassCastException. The activity
        // supplies the main looper, the particle host and finish().
        this.activity = (Activity) context;

        if (getWindow() != null) {
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        // The ad manager is set up before onCreate, so its status can be checked as soon as the
        // first layout posts msgCheckAd.
        setupAdManager(config);

        shownTimer = new Stopwatch();
        viewTimer = new Stopwatch();
    }

    /**
     * Undoes everything started after layout: particles, the fade animation, child views, the ad
     * and queued messages. With messageHandler null, later sendMessages calls do nothing.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (topParticles != null) {
            for (ParticleSystem particle : topParticles) {
                particle.cancel();
            }

            topParticles.clear();
        }

        if (bottomParticles != null) {
            for (ParticleSystem particle : bottomParticles) {
                particle.cancel();
            }

            bottomParticles.clear();
        }

        if (fadeAnimator != null) {
            fadeAnimator.removeAllListeners();
            fadeAnimator.cancel();
        }

        if (adPresentLayout != null) {
            adPresentLayout.removeAllViews();
        }

        releaseAd();

        if (messageHandler != null) {
            messageHandler.removeMessages(msgCheckAd);
            messageHandler.removeMessages(msgStartTopEmitters);
            messageHandler.removeMessages(msgStartBottomEmitters);
            messageHandler.removeMessages(msgReport);
            messageHandler.removeCallbacks(activity.getMainLooper().getThread());

            messageHandler = null;
        }
    }

    public void releaseAd() {
        if (adManager != null) {
            adManager.release();
        }
    }

    /**
     * Shows the close button and allows back or outside-touch cancelling only when enabled.
     * Subclasses may override this, and this class calls it from onCreate, showCloseRunnable and
     * showCloseNow.
     */
    protected void setCloseEnabled(boolean enable) {
        View view = findViewById(R.id.btn_ad_present_close);
        if (view != null) {
            view.setVisibility((enable ? View.VISIBLE : View.INVISIBLE));
        }
        closeEnabled = enable;
        setCancelable(closeEnabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_present);

        // viewTimer is reset and left for showAd to start, while shownTimer is restarted at once.
        viewTimer.reset();
        shownTimer.restart();

        setReportFlag(false);

        initColors();
        initViews();

        // These lists are created here but filled only later, by the layout listener registered in
        // initViews.
        topParticles = new ArrayList<>();
        bottomParticles = new ArrayList<>();

        // The handler must exist before the first layout, when the listener in initViews posts the
        // startup messages through it.
        createMessageHandler();
        setCloseEnabled(!autoDismiss);
    }

    private void setupAdManager(AdConfig config) {
        adManager = new AdConfigExtended(config);
        adManager.initialize();
        adManager.setAdCallback(adListener);

        if (adManager.getAdStatus() == null) {
            adManager.setAdListener(this);
        }
    }

    /**
     * Runs once, from msgCheckAd. A loaded ad is rendered without animation and a failed one is
     * reloaded. A null or other status does nothing, and this method schedules no retry.
     */
    private void checkAdState() {
        if (adManager != null) {
            AdStatus status = adManager.getAdStatus();
            if (status != null) {
                if (status.isLoaded()) {
                    adVisible = false;
                    adShown = showAd(false);
                } else if (status.isFailed()) {
                    adManager.reload();
                }
            }
        }
    }

    /**
     * Sets reportFlag and starts viewTimer whenever the manager exists, whatever renderAd returns.
     */
    private boolean showAd(boolean animate) {
        boolean result = false;
        if (adManager != null) {
            result = renderAd(animate);
            setReportFlag(true);
            viewTimer.start();
        }

        return result;
    }

    /**
     * Replaces any previous ad view with a fresh one from the manager. With no view, both
     * containers are hidden and an expired ad is reloaded. With a view, it is added, the panel is
     * raised, and the fade-in waits for the panel's next layout. Returns true only when a view was
     * added.
     */
    private boolean renderAd(final boolean animate) {
        boolean result = false;
        if (adContainer != null) {
            if (adView != null) {
                adContainer.removeView(adView);
                adView = null;
            }

            PFAdViewResult viewObject = adManager.getAdView(AdConfigExtended.DEFAULT_VIEW_TYPE, adContainer, null);
            adView = viewObject.view;

            if (adView == null) {
                adContainerPanel.setVisibility(View.GONE);
                adContainer.setVisibility(View.GONE);

                if (PFAdViewResult.ViewError.AD_EXPIRED == viewObject.error) {
                    adManager.reload();
                }
            } else {
                adContainerPanel.setVisibility(View.VISIBLE);
                adContainer.setVisibility(View.VISIBLE);

                adContainer.addView(adView);

                adContainerPanel.bringToFront();
                adContainerPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Removing the listener first makes it one-shot, so later layouts don't
                        // rerun the fade or the close enabling.
                        adContainerPanel.removeOnLayoutChangeListener(this);
                        fadeInAd(adContainerPanel, animate);
                    }
                });

                result = true;
            }
        }

        return result;
    }

    /**
     * With animate, alpha goes linearly from 0.3 to 1 over 300 ms and close is enabled when the
     * animation ends. Without it, close is enabled and the view shown at once. Either path also
     * cancels the pending 4000 ms enable through showCloseNow.
     */
    private void fadeInAd(final View view, boolean animate) {
        if (view != null) {
            if (animate) {
                // fade in ad box
                fadeAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 0.3f, 1f);
                fadeAnimator.setDuration(300);
                fadeAnimator.setInterpolator(new LinearInterpolator());
                fadeAnimator.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(final Animator animation) {
                        super.onAnimationStart(animation);
                        // Alpha is set before visibility so the view never appears at full opacity
                        // before the animation starts.
                        view.setAlpha(0.3f);
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(final Animator animator) {
                        super.onAnimationEnd(animator);
                        showCloseNow();
                    }
                });

                fadeAnimator.start();
            } else {
                showCloseNow();
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showCloseNow() {
        handler.removeCallbacks(showCloseRunnable);
        setCloseEnabled(true);
    }

    private void createMessageHandler() {
        // Messages are handled on the activity's main looper, so ad and particle work runs on the
        // UI thread whichever thread sent them.
        messageHandler = new Handler(activity.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case msgCheckAd:
                        checkAdState();
                        break;
                    case msgStartTopEmitters:
                        startTopEmitters();
                        break;
                    case msgStartBottomEmitters:
                        startBottomEmitters();
                        break;
                    case msgReport:
                        // Logs the show with the current connectivity, then reloads the ad if its
                        // status is failed while the dialog is still showing.
                        new PopupBuilder(Operation.SHOW).setNetwork(NetworkUtils.isConnected()).show();
                        closeExpiredAd();
                        break;
                }
            }
        };
    }

    /**
     * Six tints, reshuffled before each batch. The top batch uses five and the bottom batch three,
     * so tintBitmap's index stays in range; more than six tints per batch would overrun the list.
     */
    private void initColors() {
        colors = new ArrayList<>();
        colors.add("#F3A5E7");
        colors.add("#D395FF");
        colors.add("#FF8400");
        colors.add("#49A0F0");
        colors.add("#68B0F2");
        colors.add("#C3CC42");
    }

    private void initViews() {
        adContainer = (LinearLayout) findViewById(R.id.ad_container);
        // The ad views start INVISIBLE, so they keep their layout space but show nothing until
        // renderAd makes them visible.
        adContainer.setVisibility(View.INVISIBLE);

        adContainerPanel = findViewById(R.id.ad_container_panel);
        adContainerPanel.setVisibility(View.INVISIBLE);

        adPresentLayout = (RelativeLayout) findViewById(R.id.ad_present_rl);
        // Waits for the first global layout so the emitter views have positions before particles
        // are emitted from them. The listener removes itself, so this runs once.
        adPresentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adPresentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                createTopParticles();
                createBottomParticles();
                // Each code becomes its own message, handled in this order on the main looper.
                sendMessages(msgStartTopEmitters, msgStartBottomEmitters, msgCheckAd, msgReport);

                // handle dialog whether need close delayed
                if (autoDismiss) {
                    handler.postDelayed(showCloseRunnable, 4000);
                }
            }
        });

        emitterTopLeft = findViewById(R.id.emiter_top_l);
        emitterTopRight = findViewById(R.id.emiter_top_r);
        emitterTopCenter = findViewById(R.id.emiter_top_c);
        emitterTopCenterLeft = findViewById(R.id.emiter_top_cl);
        emitterTopCenterRight = findViewById(R.id.emiter_top_cr);
        emitterBottomLeft = findViewById(R.id.emiter_bottom_l);
        emitterBottomCenter = findViewById(R.id.emiter_bottom_c);
        emitterBottomRight = findViewById(R.id.emiter_bottom_r);
        closeButton = findViewById(R.id.btn_ad_present_close);
        closeButton.setOnClickListener(this);
    }

    /**
     * Does nothing once onStop has cleared messageHandler.
     */
    private void sendMessages(int... whats) {
        if (messageHandler != null) {
            for (int what : whats) {
                Message oMessage = messageHandler.obtainMessage();
                oMessage.what = what;
                messageHandler.sendMessage(oMessage);
            }
        }
    }

    private void shuffleColors() {
        Collections.shuffle(colors);
        colorIndex = 0;
    }

    private void createTopParticles() {
        this.shuffleColors();

        Bitmap flower = BitmapHelper.fromDrawable(Globals.getDrawableCompat(R.drawable.flower_snow_01));
        Bitmap star = BitmapHelper.fromDrawable(Globals.getDrawableCompat(R.drawable.star_snow_01));
        Bitmap circle = BitmapHelper.fromDrawable(Globals.getDrawableCompat(R.drawable.circle_snow_01));
        Bitmap cloud = BitmapHelper.fromDrawable(Globals.getDrawableCompat(R.drawable.note_snow_01));
        Bitmap heart = BitmapHelper.fromDrawable(Globals.getDrawableCompat(R.drawable.love_snow_01));

        // The i-th system added here is paired with the i-th top emitter view by startTopEmitters,
        // so this list must not outgrow the five top emitter views.
        topParticles.add(new ParticleSystem(activity, 80, tintBitmap(flower), 10000)
                .setSpeedModuleAndAngleRange(0f, 0.1f, 45, 135)
                .setRotationSpeed(100f)
                .setAcceleration(0.00006f, 90));

        topParticles.add(new ParticleSystem(activity, 80, tintBitmap(star), 10000)
                .setSpeedModuleAndAngleRange(0f, 0.1f, 45, 135)
                .setRotationSpeed(100f)
                .setAcceleration(0.00006f, 90));

        topParticles.add(new ParticleSystem(activity, 80, tintBitmap(circle), 10000)
                .setSpeedModuleAndAngleRange(0f, 0.1f, 45, 135)
                .setRotationSpeed(100f)
                .setAcceleration(0.00006f, 90));

        topParticles.add(new ParticleSystem(activity, 80, tintBitmap(cloud), 10000)
                .setSpeedModuleAndAngleRange(0f, 0.1f, 45, 135)
                .setRotationSpeed(100f)
                .setAcceleration(0.00006f, 90));

        topParticles.add(new ParticleSystem(activity, 80, tintBitmap(heart), 10000)
                .setSpeedModuleAndAngleRange(0f, 0.1f, 45, 135)
                .setRotationSpeed(100f)
                .setAcceleration(0.00006f, 90));
    }

    private void createBottomParticles() {
        this.shuffleColors();

        Bitmap circle = BitmapHelper.fromDrawable(Globals.getDrawableCompat(R.drawable.circle_snow_01));
        Bitmap cloud = BitmapHelper.fromDrawable(Globals.getDrawableCompat(R.drawable.note_snow_01));
        Bitmap heart = BitmapHelper.fromDrawable(Globals.getDrawableCompat(R.drawable.love_snow_01));

        // Paired by index with the three bottom emitter views in startBottomEmitters: cloud on the
        // left, circle in the center, heart on the right.
        bottomParticles.add(new ParticleSystem(activity, 80, tintBitmap(cloud), 10000)
                .setSpeedModuleAndAngleRange(0.12f, 0.2f, 280, 310)
                .setRotationSpeed(250f)
                .setAcceleration(0.00008f, 90));

        bottomParticles.add(new ParticleSystem(activity, 80, tintBitmap(circle), 10000)
                .setSpeedModuleAndAngleRange(0.12f, 0.2f, 235, 310)
                .setRotationSpeed(250f)
                .setAcceleration(0.00008f, 90));

        bottomParticles.add(new ParticleSystem(activity, 80, tintBitmap(heart), 10000)
                .setSpeedModuleAndAngleRange(0.12f, 0.2f, 235, 265)
                .setRotationSpeed(250f)
                .setAcceleration(0.00008f, 90));
    }

    /**
     * Attaches each system to adPresentLayout and sets its scale range around densityScale (0.8 to
     * 1.2 at density 3). It then emits at rate 2 from the matching emitter view.
     */
    private void startTopEmitters() {
        final View[] views = {emitterTopLeft, emitterTopCenterLeft, emitterTopCenter, emitterTopCenterRight, emitterTopRight};

        for (int i = 0; i < topParticles.size(); i++) {
            topParticles.get(i).setParentViewGroup(adPresentLayout);
            topParticles.get(i).setScaleRange(densityScale * 0.8f, densityScale * 1.2f);
            topParticles.get(i).emit(views[i], 2);
        }
    }

    /**
     * Same as the top emitters, except that the rate is 1 and there are three views.
     */
    private void startBottomEmitters() {
        final View[] views = {emitterBottomLeft, emitterBottomCenter, emitterBottomRight};

        for (int i = 0; i < bottomParticles.size(); i++) {
            bottomParticles.get(i).setParentViewGroup(adPresentLayout);
            bottomParticles.get(i).setScaleRange(densityScale * 0.8f, densityScale * 1.2f);
            bottomParticles.get(i).emit(views[i], 1);
        }
    }

    /**
     * Uses one palette entry per call and advances colorIndex, so calls per batch must not exceed
     * the palette size.
     */
    private Bitmap tintBitmap(Bitmap bitmap) {
        final Bitmap tinted = BitmapHelper.tint(bitmap, Color.parseColor(colors.get(colorIndex)));
        colorIndex += 1;

        return tinted;
    }

    @Override
    public void onClick(View view) {
        // The close button goes through the back path, so a tap and a back press share the cancel
        // reporting.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // super cancels the dialog only when it is cancelable, which setCloseEnabled ties to
        // closeEnabled. When enabled, the close button and the pending enable are detached so
        // neither can act again, and CANCEL is reported.
        super.onBackPressed();
        if (closeEnabled) {
            if (closeButton != null) {
                closeButton.setOnClickListener(null);
            }

            handler.removeCallbacks(showCloseRunnable);

            reportCancel();
        }
    }

    protected void reportCancel() {
        reportEvent(Operation.CANCEL);
    }

    /**
     * Resumes both timers, viewTimer only if an ad was shown, resumes the ad and swaps the window
     * animation to one without an enter animation.
     */
    public void startTracking() {
        if (isShowing()) {
            if (shownTimer != null) {
                shownTimer.start();
            }

            if (viewTimer != null && reportFlag) {
                viewTimer.start();
            }

            resumeAd();
            if (getWindow() != null) {
                getWindow().setWindowAnimations(R.style.DialogAnimationNoEnter);
            }
        }
    }

    /**
     * While showing, switches the window animation style and pauses both timers and the ad.
     * viewTimer is paused even when no ad was shown.
     */
    public void stopTracking() {
        if (isShowing()) {
            if (getWindow() != null) {
                getWindow().setWindowAnimations(R.style.NavigatorNoDisplayAnimStyle);
            }

            if (shownTimer != null) {
                shownTimer.pause();
            }

            if (viewTimer != null) {
                viewTimer.pause();
            }

            pauseAd();
        }
    }

    /**
     * Only reloads a failed ad while the dialog is showing; nothing is dismissed here.
     */
    private void closeExpiredAd() {
        if (isShowing()) {
            if (adManager != null) {
                AdStatus status = adManager.getAdStatus();
                if (status != null && status.isFailed()) {
                    adManager.reload();
                }
            }
        }
    }

    private void pauseAd() {
        if (adManager != null) {
            adManager.pause();
        }
    }

    private void resumeAd() {
        if (adManager != null) {
            adManager.resume();
        }
    }

    /**
     * Invoked by closeClickListener just before the host activity finishes.
     */
    public interface OnCloseListener {
        void onClose();
    }

    private void setReportFlag(boolean value) {
        reportFlag = value;
    }

    /**
     * Sends the with-ad flag, stay time and ad-show time as strings. eventSent then blocks every
     * later call, so whichever of END or CANCEL comes first is the only outcome sent.
     */
    private void reportEvent(Operation op) {
        if (!eventSent) {
            new PopupBuilder(op)
                    .setWithAd(reportFlag)
                    .setStaytime(String.valueOf(shownTimer.elapsedTime()))
                    .setAdShowtime(String.valueOf(viewTimer.elapsedTime()))
                    .show();
        }
        eventSent = true;
    }
}
