/*
 * Shows a scrolling list of looks and previews the chosen one on the current image. Once the
 * activity exists, the fragment loads looks, builds the adapter and, on the adapter's first data
 * change, selects item 0. Selecting an item builds MakeupLook settings at strength 80 and runs
 * them through Stylist on a background thread; on success it reloads the viewer buffers and shows
 * the look's name for two seconds. Apply saves an ImageState from the current render with the last
 * built settings, and also runs a beautifier pass when the image is photo quality. Close restores
 * the session's image into the view engine, and both apply and close end in stopLookPanel.
 */
package com.renvivel.ycf.widgetpool.panel.look;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.clflurry.CrossType;
import com.renvivel.ycf.compat.BusySession;
import com.renvivel.ycf.funcamdatabase.UIDataType;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageLoader;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.SessionState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.utility.PackageUtils;
import com.renvivel.ycf.utility.StoreUtils;
import com.renvivel.ycf.utility.ViewAnimationUtils;
import com.renvivel.ycf.venus.BeautifierManager;
import com.renvivel.ycf.venus.BeautifierTaskInfo;
import com.renvivel.ycf.venus.EyebrowHelper;
import com.renvivel.ycf.venus.Stylist;
import com.renvivel.ycf.venus.data.BeautifierEditCenter;
import com.renvivel.ycf.venus.data.LookState;
import com.renvivel.ycf.venus.data.MakeupLook;
import com.renvivel.ycf.widgetpool.panel.BaseEffectFragment;
import com.renvivel.ycf.widgetpool.recyclerview.RecyclerViewUnit;
import com.renvivel.ycf.widgetpool.recyclerview.SelectableAdapter;
import com.renvivel.ycf.widgetpool.singleview.SingleViewFragment;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

import java.util.List;

public final class LookPanelFragment extends BaseEffectFragment {
    /**
     * Settings from the most recent selection, rewritten by buildLookTask on every selection and
     * read by onApply; it stays null until the first selection runs.
     */
    private MakeupLook beautifierSettings;
    private RecyclerView recyclerView;
    private LookAdapter lookAdapter;
    private TextView nameTextView;
    /**
     * A single shared instance, so that showLookName can cancel a pending hide before posting it
     * again, and stopLookPanel can run it directly to hide the label at once.
     */
    private final Runnable hideNameRunnable = new Runnable() {
        @Override
        public void run() {
            if (nameTextView.getVisibility() == View.VISIBLE) {
                Animation animation = ViewAnimationUtils.createDefaultFadeOutAnimation();
                nameTextView.clearAnimation();
                nameTextView.startAnimation(animation);
                nameTextView.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        globals = Globals.getInstance();
        panelView = inflater.inflate(R.layout.panel_look, container, false);
        return panelView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initBeautifier();
        setupViews();
        hideBottomBar();
    }

    /**
     * Loads the looks for the current image state with the flag set to false, then releases the
     * beautifier manager's buffers; it reads only singletons, so it can be static.
     */
    private static void initBeautifier() {
        EyebrowHelper.INSTANCE.loadLooks(StatusManager.getInstance().getCurrentImageStateInfo(), false);
        BeautifierManager.getInstance().releaseBuffers();
    }

    private void setupViews() {
        setupPanel(SliderMode.SLIDER_NONE, ButtonMode.BTN_HIDE, ButtonMode.BTN_HIDE);
        showTopToolBar(this, R.string.makeup_mode_animal);

        lookAdapter = new LookAdapter(getActivity());
        // Items of the ANIMAL view type are selected by their adapter position, which centers them
        // and applies their look.
        lookAdapter.setClickAction(LookAdapter.ViewType.ANIMAL.ordinal(), new SelectableAdapter.ItemAction() {
            @Override
            public boolean perform(SelectableAdapter.SelectableViewHolder holder) {
                selectItem(holder.getAdapterPosition());
                return true;
            }
        });
        lookAdapter.setClickAction(LookAdapter.ViewType.MAKEUP.ordinal(), new SelectableAdapter.ItemAction() {
            // Items of the MAKEUP view type leave this panel: they open a cross-app link when that
            // package is enabled, and otherwise open its store listing with the campaign tag
            // "animal".
            @Override
            public boolean perform(SelectableAdapter.SelectableViewHolder holder) {
                if (PackageUtils.isPackageEnabled("com.torletro.youcammakeup")) {
                    PackageUtils.openCrossAppLink(getActivity(), CrossType.YCF_ANIMAL, null);
                } else {
                    StoreUtils.openInStoreWithCampaign(getActivity(), "com.torletro.youcammakeup", "animal");
                }
                return true;
            }
        });
        // The observer unregisters itself on the first onChanged, so the automatic selection of
        // item 0 happens once per setup. The selection is posted to the main thread behind a busy
        // indicator and is skipped when the adapter is empty; if the activity is already gone,
        // nothing is selected.
        lookAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Select first item
                lookAdapter.unregisterAdapterDataObserver(this);
                EditViewActivity activity = (EditViewActivity) getActivity();
                if (activity != null) {
                    final BusySession session = activity.getSupport().showBusyIndicator(0L, 0);

                    Globals.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (lookAdapter.getItemCount() > 0) {
                                selectItem(0);
                            }
                            session.close();
                        }
                    });

                }

            }
        });
        recyclerView = (RecyclerView) findView(R.id.lookRecyclerView);
        recyclerView.setAdapter(lookAdapter);

        // The label is found through the activity rather than through panelView, so it has to
        // exist in the activity's layout.
        nameTextView = (TextView) getActivity().findViewById(R.id.lookNameTextView);
    }

    /**
     * The early return means tapping the item that is already selected neither re-centers it nor
     * rebuilds and reapplies its look.
     */
    private void selectItem(int position) {
        if (lookAdapter.getSelectedPosition() == position) {
            return;
        }
        lookAdapter.selectPosition(position);

        RecyclerViewUnit.centerItemAt(recyclerView, position);

        applyLookItem(lookAdapter.getSelectedItem());
    }

    private void applyLookItem(LookAdapter.LookItem item) {
        applyLook(item.lookDefinition, true);
    }

    /**
     * If the activity is gone, nothing happens. Otherwise the input is built on the calling
     * thread, so beautifierSettings is replaced before Stylist runs, even if applying later fails.
     * Stylist.apply is started from the AsyncTask pool, and both the runnable and the callback are
     * wrapped with an ActivityChecker bound to this activity.
     */
    private void applyLook(final UIDataType.LookDefinition lookDefinition, boolean asCompatible) {
        final EditViewActivity activity = (EditViewActivity) getActivity();
        if (activity == null) {
            return;
        }

        final Stylist.StepInput input = buildLookTask(lookDefinition, asCompatible);
        final BusySession busySession = activity.getSupport().showBusyIndicator(0L, 0);

        AsyncTask.execute(ActivityChecker.wrap(ActivityChecker.forActivity(activity), new Runnable() {
            @Override
            public void run() {
                ListenableFuture<BeautifierTaskInfo> future = Stylist.getInstance().apply(input);
                FutureCallbacks.addCallback(future, ActivityChecker.wrap(ActivityChecker.forActivity(activity), new AbstractFutureCallback<BeautifierTaskInfo>() {
                    @Override
                    public void onSuccess(BeautifierTaskInfo result) {
                        // On success the Apply button is enabled and the viewer buffers are
                        // reloaded, so the preview shows the styled result.
                        setButtonEnabled(ButtonType.APPLY, true);
                        resetViewers();
                        postLookName();
                    }

                    // showLookName touches views, so it is posted to the main thread instead of
                    // running on whichever thread delivers the callback.
                    private void postLookName() {
                        Globals.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                showLookName(lookDefinition.getName());
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.d("LookPanel", "applyLook", t);
                    }

                    @Override
                    public void onComplete() {
                        // The busy indicator opened in applyLook is closed here, in onComplete,
                        // rather than in onSuccess or onFailure.
                        busySession.close();
                    }
                }));
            }
        }));
    }

    /**
     * asCompatible only chooses whether the task info is built with compatible(); applyLookItem
     * always passes true.
     */
    private Stylist.StepInput buildLookTask(UIDataType.LookDefinition lookDefinition, boolean asCompatible) {
        beautifierSettings = buildLookSettings(lookDefinition);
        BeautifierTaskInfo taskInfo;
        if (asCompatible) {
            taskInfo = BeautifierTaskInfo.builder().forLook().compatible().build();
        } else {
            taskInfo = BeautifierTaskInfo.builder().forLook().build();
        }

        return new Stylist.StepInput.StepInputBuilder(beautifierSettings, taskInfo).build();
    }

    /**
     * Every look starts at a fixed strength of 80. The look's parameters are converted, looked up
     * again for strength 80 and applied back, then the strength is set to 80 and the setting is
     * marked unmodified.
     */
    private static MakeupLook buildLookSettings(UIDataType.LookDefinition lookDefinition) {
        MakeupLook lookSetting = LookSettingHelper.buildLookSetting(lookDefinition);
        lookSetting = LookSettingHelper.applyLookParams(lookSetting,
                LookSettingHelper.fetchLookParams(LookSettingHelper.toLookParams(lookSetting), 80));
        lookSetting.setStrength(80);
        lookSetting.setModified(false);
        return lookSetting;
    }

    /**
     * Reloads curView without forcing an update, then reloads the fastBg and cachedImage buffers.
     */
    private void resetViewers() {
        showCurViewBuffer(false);

        clearBuffers();
    }

    private void showCurViewBuffer(boolean forceUpdate) {
        ImageViewer imageViewer = getImageViewer();
        if (imageViewer != null) {
            ImageLoader.LoadParams loadParams = new ImageLoader.LoadParams();
            loadParams.reload = true;
            loadParams.taskParams = new ViewEngine.TaskParams(ViewEngine.TaskRole.ROLE_SV_VIEWER);
            loadParams.taskParams.forceUpdate = forceUpdate;
            imageViewer.loadBuffer(ImageLoader.BufferName.curView, loadParams);
        }
    }

    /**
     * These params set only reload and carry no task params, unlike those in showCurViewBuffer.
     */
    private void clearBuffers() {
        ImageViewer imageViewer = getImageViewer();
        if (imageViewer != null) {
            ImageLoader.LoadParams noneParams = new ImageLoader.LoadParams();
            noneParams.reload = true;
            imageViewer.loadBuffer(ImageLoader.BufferName.fastBg, noneParams);
            imageViewer.loadBuffer(ImageLoader.BufferName.cachedImage, noneParams);
        }
    }

    /**
     * Returns a viewer only when the activity is an EditViewActivity whose current fragment is a
     * SingleViewFragment; otherwise it returns null and callers skip their reload.
     */
    private ImageViewer getImageViewer() {
        Activity activity = getActivity();
        if (activity instanceof EditViewActivity) {
            Fragment fragment = ((EditViewActivity) activity).getCurrentFragment();
            if (fragment instanceof SingleViewFragment) {
                return ((SingleViewFragment) fragment).getImageViewer();
            }
        }
        return null;
    }

    /**
     * Removing the pending hide first restarts the timer. For example, selections at 0 s and 1.5 s
     * keep the label visible until 3.5 s, not 2 s.
     */
    private void showLookName(CharSequence name) {
        Globals.removeFromMainThread(hideNameRunnable);
        nameTextView.setVisibility(View.VISIBLE);
        nameTextView.setText(name);

        Globals.postDelayedToMainThread(hideNameRunnable, 2000L);
        Animation fadeIn = ViewAnimationUtils.createFadeInAnimation(300L);
        nameTextView.clearAnimation();
        nameTextView.startAnimation(fadeIn);
    }

    @Override
    public void onDestroyView() {
        clearListeners();

        // Clears the looks loaded by initBeautifier when the view goes away.
        EyebrowHelper.INSTANCE.clearLooks();
        super.onDestroyView();
    }

    /**
     * Saves the current render as a new image state for the look panel. When the activity is gone,
     * nothing is saved and the panel is not stopped.
     */
    @Override
    public void onApply(ToolBarHost host) {
        EditViewActivity activity = (EditViewActivity) getActivity();
        if (activity == null) {
            return;
        }

        final long imageId = StatusManager.getInstance().getImageId();
        ImageState.Builder builder = ImageState.builder(StatusManager.getInstance().getImageStateInfo(imageId))
                .setImageId(imageId);
        final ImageBuffer imageBuffer = getCurrentRender();
        builder.setBuffer(imageBuffer.getBuffer())
                .setBuffer(imageBuffer.getRender())
                .setOrientation(UIImageOrientation.ImageRotate0)
                .setDefaults()
                .setPanel(StatusManager.Panel.PANEL_LOOK);
        final ImageState imageState = builder.build();
        // Attaches the settings from the last selection; these are null if no selection ran before
        // Apply.
        imageState.setMakeupLook(beautifierSettings);

        final ListenableFuture<List<Void>> applyFuture;
        // For photo-quality images, allAsList waits for both the state save and the beautifier
        // pass, and it fails if either fails, in which case onFailure only logs.
        if (StatusManager.getInstance().isPhotoQuality(imageId)) {
            applyFuture = Futures.allAsList(StatusManager.applyImageStateAsync(imageState, imageBuffer), buildBeautifierFuture());
        } else {
            applyFuture = Futures.allAsList(StatusManager.applyImageStateAsync(imageState, imageBuffer));
        }

        final BusySession busySession = activity.getSupport().showBusyIndicator(0L, 0);
        FutureCallbacks.addCallback(applyFuture, new AbstractFutureCallback<List<Void>>() {
            @Override
            public void onSuccess(List<Void> result) {
                handleResult(result);
            }

            public void handleResult(List<Void> result) {
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d("LookPanel", "saveImageState", t);
            }

            // The panel is stopped, the render buffer from getCurrentRender is released and the
            // busy indicator is closed here, in onComplete.
            @Override
            public void onComplete() {
                stopLookPanel();
                imageBuffer.release();
                busySession.close();
            }
        });
    }

    /**
     * Beautifies the current LookState. Its result is then chained on the direct executor into a
     * task on the AsyncTask pool that writes the result's view state into the current EditSession.
     * The returned future completes with null once that write has run.
     */
    private static ListenableFuture<Void> buildBeautifierFuture() {
        LookState lookState = BeautifierEditCenter.getInstance().getCurrentState();
        ListenableFuture<BeautifierTaskInfo> beautifyFuture = BeautifierManager.getInstance().beautifyAsync(lookState);
        return Futures.transformAsync(beautifyFuture, new AsyncFunction<BeautifierTaskInfo, Void>() {
            @Override
            public ListenableFuture<Void> apply(BeautifierTaskInfo inputInfo) throws Exception {
                return applyTaskInfo(inputInfo);
            }

            public ListenableFuture<Void> applyTaskInfo(final BeautifierTaskInfo taskInfo) {
                final ImageBuffer viewState = taskInfo.getViewState();
                ListenableFutureTask<Void> applyStateTask = ListenableFutureTask.create(new Runnable() {
                    @Override
                    public void run() {
                        long imageId = StatusManager.getInstance().getImageId();
                        // The cast relies on the current image state being an EditSession.
                        EditSession session = (EditSession) StatusManager.getInstance().getImageState(imageId);
                        // Make sure the session has a current state before updating it
                        if (session.getCurrentState().getBuffer() == null) {
                            session.initCurrentState();
                        }
                        session.updateState(session.getStateId(), viewState);
                    }
                }, null);
                // ListenableFutureTask is both a Runnable and a future, so running it on the pool
                // and returning it makes transformAsync wait for the state write.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(applyStateTask);
                return applyStateTask;
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Fetches the current image's buffer at scale 1.0, with null for the third argument.
     */
    private static ImageBuffer getCurrentRender() {
        long imageId = StatusManager.getInstance().getImageId();
        return ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
    }

    /**
     * Discards the preview: the view engine gets back the session's image wrapper, the viewers
     * reload from it, and then the panel stops.
     */
    @Override
    public void onClose() {
        restoreViewState();
        resetViewers();
        stopLookPanel();
    }

    private static void restoreViewState() {
        SessionState sessionState = StatusManager.getInstance().getCurrentImageState().getSessionState();
        ViewEngine.getInstance().setImageBuffer(StatusManager.getInstance().getImageId(), sessionState.getImageWrapper());
    }

    /**
     * Shared by onApply's completion and onClose. It runs the hide runnable directly on the
     * current thread, so a visible name fades out at once, then logs the undo/redo state and
     * resets the toolbars.
     */
    private void stopLookPanel() {
        hideNameRunnable.run();
        StatusManager.getInstance().logUndoRedoState();
        resetToolBars();
    }

    /**
     * Converts the t149dp dimension resource to pixels.
     */
    public int getPanelHeight() {
        return Globals.dimensionToPixels(R.dimen.t149dp);
    }
}
