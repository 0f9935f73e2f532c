/*
 * Runs a scene-editing screen that detects a face in the current image, crops the image around it,
 * and shows a one-row panel, a full panel and a viewer fragment. onCreate wires the layout, panels
 * and toolbar buttons and clears the shared cached bitmap. onStart then runs face detection on a
 * background thread when no cached bitmap exists, and the callback stores a crop rectangle and
 * cropped bitmap in Globals before refreshing both panels. onResume installs the viewer fragment
 * and posts the one-shot bottom-bar animation, while the back key leads to exitScene, which
 * finishes after the bottom bar slides out. A failed detection or missing image leads to
 * onRefresh, which shows a blocking dialog that closes the screen.
 */
package com.renvivel.ycf.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.torletro.youcammakeup.core.ImageBufferBridge;
import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.torletro.roma.config.DisplayConfig;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.NewBaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.compat.BusySession;
import com.renvivel.ycf.compat.BusyViewSession;
import com.renvivel.ycf.kernelctrl.fontcache.FontCache;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.utility.ViewAnimationUtils;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.venus.VenusHelper;
import com.renvivel.ycf.widgetpool.panel.scenePanel.ScenePanel;
import com.renvivel.ycf.widgetpool.panel.scenePanel.ScenePanelFull;
import com.renvivel.ycf.widgetpool.sceneBasicView.SceneBasicFragment;
import com.renvivel.ycf.widgetpool.sceneBasicView.SceneTopToolBar;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import app.dialogs.AlertDialog;

/**
 * Registered with StatusManager as a refresh listener from onCreate until onDestroy or the first
 * onRefresh call, whichever comes first.
 */
public final class SceneActivity extends NewBaseActivity implements StatusManager.RefreshListener {

    private static final String TAG = "SceneActivity";

    /**
     * Random identifier generated once when the class is loaded.
     */
    public static final UUID instanceId = UUID.randomUUID();
    /**
     * Holds work that must wait for a resume. onCreate sets it to reveal the bottom bar, and
     * runPendingRunnable swaps it back to a no-op after posting, so the work is posted once per
     * onCreate.
     */
    private Runnable pendingRunnable = Runnables.doNothing();

    /**
     * The Fragment displayed in the viewer area.
     */
    protected Fragment currentFragment;

    /**
     * Both panels are layout fragments looked up in onCreate, so panel methods must not run before
     * setContentView.
     */
    protected ScenePanel scenePanel;
    protected ScenePanelFull scenePanelFull;

    /**
     * Changed only through setPanelMode, which enterFullPanelMode and enterOneRowMode call;
     * onCreate starts in ONEROW.
     */
    protected PanelMode panelMode;

    /**
     * Stays null until the first onResume installs sceneBasicView. Setting it to null leaves the
     * shown fragment in place but makes the next onResume build a new one.
     */
    protected PageID currentPage;

    /**
     * Read from the launching intent in onCreate and carried across recreation through the saved
     * instance state.
     */
    private boolean intentFromEdit;

    /**
     * Prevents exitScene() from running twice.
     */
    private boolean backPressed;

    public static enum PanelMode {
        FULL, ONEROW,
    }

    public static enum PageID {
        sceneBasicView,
    }

    /**
     * Stores the page id first, so the id is recorded even when no fragment is created for it. A
     * non-null fragment replaces whatever is in viewerLayout and becomes currentFragment. The
     * transaction uses commit, so the swap is applied later on the main thread, not within this
     * call.
     */
    public void setCurrentPage(final PageID newPageID) {
        Log.debug(TAG, "setCurrentPage: " + newPageID);
        currentPage = newPageID;

        if (newPageID == null)
            return;

        Fragment newFragment = createFragment(newPageID);
        if (newFragment != null) {
            android.app.FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.viewerLayout, newFragment);
            ft.commit();
            currentFragment = newFragment;
        }
    }

    /**
     * @return The current Fragment that happens to be displayed in the viewer area.
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Maps a page id to a fresh fragment. Any id without a case yields null, which setCurrentPage
     * treats as a signal to keep the current fragment.
     */
    protected Fragment createFragment(final PageID newPageID) {
        Fragment newFragment = null;
        switch (newPageID) {
            case sceneBasicView:
                newFragment = new SceneBasicFragment();
                break;
            default:
        }
        return newFragment;
    }

    public void setPanelMode(PanelMode panelMode) {
        this.panelMode = panelMode;
    }

    // Passing true hides the viewer, false shows it.
    public void setViewerVisible(boolean visible) {
        if (visible)
            findViewById(R.id.viewerLayout).setVisibility(View.INVISIBLE);
        else
            findViewById(R.id.viewerLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Alpha is set independently of visibility. enterFullPanelMode uses 0 to keep the viewer laid
     * out but unseen, and enterOneRowMode restores 1.
     */
    public void setViewerAlpha(float alpha) {
        findViewById(R.id.viewerLayout).setAlpha(alpha);
    }

    /**
     * Switches to the full panel. It shows the toolbar's disable-panel control, swaps which panel
     * is visible, and hides the viewer while the full panel's content is rebuilt.
     */
    public void enterFullPanelMode() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            SceneTopToolBar scenetoptoolbar = (SceneTopToolBar) fm.findFragmentById(R.id.sceneTopToolBar);
            if (scenetoptoolbar != null)
                scenetoptoolbar.setDisablePanelVisible(true);
        }

        scenePanel.setPanelVisibility(View.INVISIBLE);
        scenePanelFull.setPanelVisibility(View.VISIBLE);
        setPanelMode(PanelMode.FULL);
        setViewerVisible(true);
        scenePanelFull.updatePanelContent();
        // The viewer comes back only on the full panel view's next message-queue turn, and with
        // alpha 0, so it takes part in layout but cannot be seen. If the panel has no view yet,
        // the viewer stays hidden.
        if (scenePanelFull.getView() != null) {
            scenePanelFull.getView().post(new Runnable() {
                @Override
                public void run() {
                    setViewerAlpha(0.f);
                    setViewerVisible(false);
                }
            });
        }
    }

    /**
     * Reverses enterFullPanelMode: it hides the toolbar control, shows the one-row panel, makes
     * the viewer visible and opaque, and refreshes the row panel's adapter. onCreate calls it, so
     * it also sets the initial state.
     */
    public void enterOneRowMode() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            SceneTopToolBar scenetoptoolbar = (SceneTopToolBar) fm.findFragmentById(R.id.sceneTopToolBar);
            if (scenetoptoolbar != null)
                scenetoptoolbar.setDisablePanelVisible(false);
        }

        scenePanel.setPanelVisibility(View.VISIBLE);
        scenePanelFull.setPanelVisibility(View.INVISIBLE);
        setPanelMode(PanelMode.ONEROW);
        setViewerVisible(false);
        setViewerAlpha(1.f);
        scenePanel.refreshAdapter();
    }

    /**
     * Reloads the row panel and updates the full panel, so both show current content whichever
     * mode is active.
     */
    public void resetPanels() {
        scenePanel.reloadPanelContent();
        scenePanelFull.updatePanelContent();
    }

    /**
     * The position goes straight to the row panel, and getPanelState reads back that same panel's
     * selection, so the full panel's selection plays no part.
     */
    public void setPanelState(final int position) {
        scenePanel.selectItem(position);
    }

    public int getPanelState() {
        return scenePanel.getSelectedPosition();
    }

    /**
     * Returns pixel sizes as {width, height} from the context's current display metrics, so the
     * values follow the current orientation.
     */
    public static int[] getScreenSize(final Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[] { metrics.widthPixels, metrics.heightPixels };
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The status panel is cleared before super.onCreate, so the base activity starts with no
        // panel selected.
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_NONE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scene_view);
        StatusManager.getInstance().setCurrentView(ViewName.sceneView);
        // Both panel fragments must exist in activity_scene_view; the casts and enterOneRowMode
        // below rely on that.
        scenePanel = (ScenePanel) getFragmentManager().findFragmentById(R.id.scenePanel);
        scenePanelFull = (ScenePanelFull) getFragmentManager().findFragmentById(R.id.scenePanelFull);

        enterOneRowMode();

        // onPause sets Globals' current view to sceneView and onResume sets it to null. When it
        // still reads sceneView here, StatusManager's pending fragment is cleared rather than
        // committed in onResume.
        if (Globals.getInstance().getCurrentView() == ViewName.sceneView) {
            StatusManager.getInstance().clearPendingFragment();
        }

        // Paired with the removal in onDestroy and in onRefresh.
        StatusManager.getInstance().addRefreshListener(this);

        // Choose the target size from the screen width
        int[] screenSize = getScreenSize(this);
        // The bounds give three bands: a width up to 500 px maps to 600, 501 to 750 maps to 700,
        // and anything wider maps to 800. For example, a 720 px wide screen gets 700 and a 1080 px
        // one gets 800.
        if (screenSize[0] <= 500) {
            DisplayConfig.targetSize = 600;
        } else if (screenSize[0] > 500 && screenSize[0] <= 750) {
            DisplayConfig.targetSize = 700;
        } else {
            DisplayConfig.targetSize = 800;
        }

        // Clearing the cached bitmap makes the first onStart run face detection rather than reuse
        // an earlier crop.
        Globals.getInstance().setCachedBitmap(null);

        Globals.getInstance().resetTransform();

        FontCache.getInstance().downloadDefaults();

        // Defaults to false when the launching intent lacks the extra.
        intentFromEdit = getIntent().getBooleanExtra("EXTRA_KEY_INTENT_FROM_EDIT", false);

        android.app.FragmentManager fm = getFragmentManager();
        if (fm != null) {
            // The toolbar fragment is looked up once and captured by both click listeners, which
            // forward close and apply to it.
            final SceneTopToolBar scenetoptoolbar = (SceneTopToolBar) fm.findFragmentById(R.id.sceneTopToolBar);

            findViewById(R.id.toolBarCloseBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scenetoptoolbar.exitScene();
                }
            });

            findViewById(R.id.toolBarApplyBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scenetoptoolbar.startApply();
                }
            });
        }

        // The bottom bar starts hidden and is revealed by pendingRunnable after onResume, so it
        // slides in once the screen is showing.
        findViewById(R.id.sceneBottomBar).setVisibility(View.INVISIBLE);
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                showBottomBar();
            }
        };
    }

    /**
     * Makes the bar visible before starting the slide-in, and clears the animation when it ends so
     * no animation stays attached to the view.
     */
    private void showBottomBar() {
        Animation anim = AnimationUtils.loadAnimation(SceneActivity.this, R.anim.panel_slide_from_bottom);
        final View bottomBar = findViewById(R.id.sceneBottomBar);
        bottomBar.setVisibility(View.VISIBLE);

        anim.setAnimationListener(new ViewAnimationUtils.EmptyAnimationListener() {
            @Override
            public void onAnimationEnd(Animation anim) {
                bottomBar.clearAnimation();
            }
        });
        bottomBar.startAnimation(anim);
    }

    @Override
    public void onDestroy() {
        Log.info(TAG, "[onDestroy]");
        // Same reset as onCreate, so the next screen starts without this screen's cropped bitmap
        // or transform.
        Globals.getInstance().setCachedBitmap(null);
        Globals.getInstance().resetTransform();
        StatusManager.getInstance().removeRefreshListener(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored as a Serializable Boolean under the intent-extra key; onRestoreInstanceState
        // reads it back with the same key.
        savedInstanceState.putSerializable("EXTRA_KEY_INTENT_FROM_EDIT", intentFromEdit);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Boolean mIntentFromEdit = (Boolean) savedInstanceState.getSerializable("EXTRA_KEY_INTENT_FROM_EDIT");
        // A missing value leaves intentFromEdit as read from the intent in onCreate.
        if (mIntentFromEdit == null) {
            Log.error(TAG, "savedStatus == null");
            return;
        }
        intentFromEdit = mIntentFromEdit;
    }

    @Override
    protected void onStart() {
        Log.info(TAG, "[onStart]");
        super.onStart();
        StatusManager.getInstance().setCurrentView(ViewName.sceneView);
        StatusManager.getInstance().setAutoApply(true);
        // Because onCreate clears the cached bitmap, the first onStart runs detection. A later
        // start after a successful crop reuses the cached bitmap and only refreshes the panels.
        if (!Globals.getInstance().hasCachedBitmap()) {
            startFaceDetection();
        } else {
            refreshPanels();
        }
    }

    /**
     * The task runs on AsyncTask's shared executor. Its callback is wrapped through
     * ActivityChecker for this activity and is given the busy indicator opened here, which it
     * closes in onComplete.
     */
    private void startFaceDetection() {
        ListenableFutureTask<List<FaceRect>> task = ListenableFutureTask.create(new FaceDetectTask());
        FutureCallbacks.addCallback(task, ActivityChecker.wrap(ActivityChecker.of(this), new FaceDetectCallback(showBusyIndicator(500L, 0))));
        AsyncTask.execute(task);
    }

    /**
     * Fetches the current StatusManager image at scale 1.0; each caller in this class releases the
     * returned buffer after use.
     */
    private static ImageBuffer getViewEngineTarget() {
        return ViewEngine.getInstance().getImageBuffer(StatusManager.getInstance().getImageId(), 1.0, null);
    }

    private final static class FaceDetectTask implements Callable<List<FaceRect>> {
        @Override
        public List<FaceRect> call() {
            return detectFaces();
        }

        /**
         * Converts the full-scale buffer to a bitmap, runs face detection with no rotation, then
         * releases the buffer before returning the list.
         */
        public List<FaceRect> detectFaces() {
            // create Bitmap, call venus detectFaces
            ImageBuffer target = getViewEngineTarget();
            Bitmap bitmap = ImageBufferBridge.toBitmap(target.getBuffer());
            List<FaceRect> venusRet = VenusHelper.INSTANCE.detectFaces(bitmap, UIImageOrientation.ImageRotate0);
            target.release();
            return venusRet;
        }
    }

    private class FaceDetectCallback extends AbstractFutureCallback<List<FaceRect>> {
        private final BusySession source;

        /**
         * The session must be a BusyViewSession, because the constructor casts it to switch the
         * indicator to the lightweight waiting layout.
         */
        FaceDetectCallback(BusySession source) {
            this.source = source;
            BusyViewSession session = (BusyViewSession) source;
            session.showCustomLayout(R.layout.waiting_cursor_lite_dialog);
        }

        @Override
        public void onSuccess(List<FaceRect> faces) {
            applyDetectionResult(faces);
        }

        /**
         * Only the first face from the detector is used, and getFirstFace's result decides between
         * a face crop and the full image.
         */
        public void applyDetectionResult(List<FaceRect> venusRet) {
            FaceRect thisFace = VenusHelper.getFirstFace(venusRet);
            cropToFace(thisFace);
        }

        /**
         * Crops a square around the face centre, with a side equal to the shorter image edge,
         * shifted to stay inside the image. Without a usable face it keeps the whole image. The
         * crop is cached in Globals and the panels are then refreshed.
         */
        private void cropToFace(FaceRect thisFace) {
            int bitmapSizeLeft = 0;
            int bitmapSizeTop = 0;
            int bitmapWidth = 0;
            int bitmapHeight = 0;

            ImageBuffer viewer = getViewEngineTarget();
            // A missing image buffer is handled like a missing file: onRefresh shows the dialog
            // that closes the screen.
            if (viewer == null) {
                onRefresh();
            } else {
                // Copies the full viewer image into a new ARGB_8888 bitmap, which is the source
                // for the crop below.
                Bitmap bitmap = BitmapUtils2.createBitmap((int) viewer.width(), (int) viewer.height(), Bitmap.Config.ARGB_8888);
                viewer.copyToBitmap(bitmap);

                int imageWidth = (int) viewer.width();
                int imageHeight = (int) viewer.height();

                // A null face falls back to the uncropped image, the same as the all-zero case.
                if (thisFace != null) {
                    int leftSize = (int) thisFace.left();
                    int topSize = (int) thisFace.top();
                    int rightSize = (int) thisFace.right();
                    int bottomSize = (int) thisFace.bottom();

                    // An all-zero rectangle counts as no face. The crop then covers the whole
                    // image from the origin, and no crop rectangle is stored in Globals.
                    if (leftSize == 0 && topSize == 0 && rightSize == 0 && bottomSize == 0) {
                        // no face detected
                        bitmapWidth = (int) viewer.width();
                        bitmapHeight = (int) viewer.height();
                        bitmapSizeLeft = leftSize;
                    } else {
                        // The square side is the shorter edge: a 1000 by 1500 portrait image gives
                        // a 1000 by 1000 crop.
                        if (viewer.width() > viewer.height()) {
                            bitmapHeight = (int) viewer.height();
                            bitmapWidth = (int) viewer.height();
                        } else {
                            bitmapWidth = (int) viewer.width();
                            bitmapHeight = (int) viewer.width();
                        }

                        // For that image, a face with top 600 and bottom 800 gives centre 700.
                        // Since 700 exceeds 500, the crop top becomes 200, and 200 plus 1000 stays
                        // within 1500, so that top is kept.
                        int faceCenterY = (bottomSize - topSize) / 2;
                        faceCenterY += topSize;
                        if (faceCenterY > bitmapHeight / 2) {
                            bitmapSizeTop = faceCenterY - bitmapHeight / 2;
                            if (bitmapSizeTop < 0)
                                bitmapSizeTop = 0;
                        }
                        // Pulls the square back up when it would run past the bottom edge. A face
                        // centred at 1400 in a 1500-high image first gives a top of 900, which is
                        // clamped to 500.
                        if (bitmapSizeTop + bitmapHeight > imageHeight) {
                            bitmapSizeTop = imageHeight - bitmapHeight;
                        }

                        int bottom = bitmapSizeTop + bitmapHeight;

                        // The same rule applies horizontally: a face with left 400 and right 600
                        // gives centre 500, which is not greater than 500, so the left edge stays
                        // 0. When the width is the shorter edge, the clamp below always brings
                        // left back to 0.
                        int faceCenterX = (rightSize - leftSize) / 2;
                        faceCenterX += leftSize;
                        if (faceCenterX > bitmapWidth / 2) {
                            int left = faceCenterX - bitmapWidth / 2;
                            if (left >= 0)
                                bitmapSizeLeft = left;
                        }
                        if (bitmapSizeLeft + bitmapWidth > imageWidth) {
                            bitmapSizeLeft = imageWidth - bitmapWidth;
                        }
                        int right = bitmapSizeLeft + bitmapWidth;

                        // The rectangle passed to cropBitmap is also stored in Globals in
                        // full-image pixels, for example (0, 200, 1000, 1200) for the face above.
                        RectF mShowRect = new RectF(bitmapSizeLeft, bitmapSizeTop, right, bottom);
                        Globals.getInstance().setCropRect(mShowRect);
                    }
                } else {
                    // no face detected
                    bitmapWidth = (int) viewer.width();
                    bitmapHeight = (int) viewer.height();
                    bitmapSizeLeft = 0;
                    bitmapSizeTop = 0;
                }

                // The buffer is released only after the copy and crop. The result is then cached
                // so a later onStart can skip detection.
                Bitmap cropBmp = BitmapUtils2.cropBitmap(bitmap, bitmapSizeLeft, bitmapSizeTop, bitmapWidth, bitmapHeight);
                viewer.release();
                Globals.getInstance().setCachedBitmap(cropBmp);
                refreshPanels();
            }
        }

        /**
         * A detection failure shows the same file-not-found dialog as a missing buffer.
         */
        @Override
        public void onFailure(Throwable t) {
            onRefresh();
        }

        /**
         * Closes the busy session opened by startFaceDetection.
         */
        @Override
        public void onComplete() {
            source.close();
        }
    }

    @Override
    protected void onResume() {
        Log.info(TAG, "[onResume]");
        super.onResume();

        // Builds the viewer fragment only once per activity instance, on the first resume, after
        // the panels exist.
        if (currentPage == null)
            setCurrentPage(PageID.sceneBasicView);

        // Cleared while the screen is active; onPause sets it back to sceneView, which onCreate
        // checks.
        Globals.getInstance().setCurrentView(null);

        // Pending fragment work is committed first, then the one-shot runnable is scheduled.
        StatusManager.getInstance().commitPendingFragment();
        runPendingRunnable();
    }

    /**
     * Posts the current runnable to the main thread with a 100 ms delay and immediately replaces
     * it with a no-op, so later resumes post nothing.
     */
    private void runPendingRunnable() {
        Globals.postDelayedToMainThread(pendingRunnable, 100L);
        pendingRunnable = Runnables.doNothing();
    }

    @Override
    protected void onPause() {
        Log.info(TAG, "[onPause]");
        Globals.getInstance().setCurrentView(ViewName.sceneView);
        super.onPause();
    }

    /**
     * Looks the panels up again instead of using the fields, and updates each one only if it is
     * found. It is called from onStart and from the detection callback.
     */
    private void refreshPanels() {
        android.app.FragmentManager fm = getFragmentManager();
        if (fm != null) {
            ScenePanel panel = (ScenePanel) fm.findFragmentById(R.id.scenePanel);
            ScenePanelFull panelFull = (ScenePanelFull) fm.findFragmentById(R.id.scenePanelFull);
            if (panel != null)
                panel.updatePanelContent();
            if (panelFull != null)
                panelFull.updatePanelContent();
        }
    }

    /**
     * A plain holder for a value that is set and read through the accessors below; nothing else in
     * this class uses it.
     */
    private Integer pendingValue;

    public void setPendingValue(final Integer value) {
        pendingValue = value;
    }

    public Integer getPendingValue() {
        return pendingValue;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.info(TAG, "[onActivityResult] requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + Globals.toStringSafe(data));
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back exits the scene only when no fragment is on the back stack and the key-up ends a
        // tracked press that was not cancelled. Every other case goes to the inherited handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                getFragmentManager().getBackStackEntryCount() == 0 &&
                event.isTracking() && !event.isCanceled())
        {
            exitScene();
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    /**
     * Picks where to go next, then finishes after the exit animation. A launcher back target opens
     * the class from getFunCamClass, and any other non-null target opens nothing. With no target,
     * a library picker in the scene-view state opens only when this activity is the task root,
     * because finishing the root with nothing started would close the task.
     */
    public void exitScene() {
        // backPressed is never cleared, so repeated taps during the animation, and any later
        // calls, do nothing.
        if (!backPressed) {
            backPressed = true;

            Intent i = getIntent();
            ViewName mBackTarget = null;
            if (i != null && i.getSerializableExtra("BaseActivity_BACK_TARGET") != null) {
                mBackTarget = (ViewName) i.getSerializableExtra("BaseActivity_BACK_TARGET");
            }

            if (mBackTarget != null)
            {
                if (ViewName.launcher == mBackTarget) {
                    Class<?> targetCls = Globals.getFunCamClass();
                    Intent targetIntent = new Intent(getApplicationContext(), targetCls);
                    startActivity(targetIntent);
                }
            } else {
                if (isTaskRoot()) {
                    LibraryPickerActivity.State lpstate = new LibraryPickerActivity.State(ViewName.sceneView);
                    final Intent targetIntent = new Intent(getApplicationContext(), LibraryPickerActivity.class);
                    targetIntent.putExtra("LibraryPickerActivity_STATE", lpstate);
                    startActivity(targetIntent);
                }
            }

            // finish and the fade transition run only when the slide-out animation reports its
            // end. onFailure does nothing, so the activity stays open in that case.
            FutureCallbacks.addCallback(startExitAnimation(), new AbstractFutureCallback<Void>() {
                @Override
                public void onSuccess(Void v) {
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }

                @Override
                public void onFailure(Throwable t) {
                }
            });
        }
    }

    /**
     * Wraps the bottom bar's slide-out in a future that onAnimationEnd completes, which lets
     * exitScene chain finish onto the animation.
     */
    private ListenableFuture<Void> startExitAnimation() {
        final SettableFuture<Void> future = SettableFuture.create();
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.panel_slide_to_bottom);
        final View bottomBar = findViewById(R.id.sceneBottomBar);

        anim.setAnimationListener(new ViewAnimationUtils.EmptyAnimationListener() {
            @Override
            public void onAnimationEnd(Animation anim) {
                future.set(null);
            }
        });
        bottomBar.startAnimation(anim);
        return future;
    }

    /**
     * Runs when StatusManager reports a refresh, and is also called directly when detection fails
     * or finds no image. The listener is removed first, so StatusManager does not deliver another
     * refresh to this screen.
     */
    @Override
    public void onRefresh() {
        StatusManager.getInstance().removeRefreshListener(this);
        // Skips the dialog when the activity is no longer alive.
        if (!ActivityChecker.of(this).isAlive()) {
            return;
        }
        // The dialog cannot be dismissed with back or an outside tap; its only button finishes the
        // activity.
        new AlertDialog.Builder(this)
                .setMessageRes(R.string.Message_Dialog_File_Not_Found)
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        SceneActivity.this.finish();
                    }
                })
                .show()
                .setCancelable(false);
    }

    /**
     * Merges the previous intent's extras into the new one and makes it current, so extras read
     * later, such as the back target in exitScene, remain available.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Intent old = getIntent();
        if (old != null) {
            // Copy extras from old to the new
            intent.putExtras(old);
        }
        // So future getIntent() calls return the new Intent
        setIntent(intent);
    }
}
