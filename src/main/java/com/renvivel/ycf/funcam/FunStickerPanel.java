/*
 * A fragment holding a horizontal strip of fun-camera stickers; a tap or a scroll that settles on
 * the center item picks a sticker, which is downloaded if needed and then applied to the live
 * camera. The main chain is applyPosition, downloadAndApply, applyAfterDownload, selectIfUnlocked,
 * applyNextTemplate, applyTemplate and applyLooksAsync, where the looks are built and handed to
 * the effect thread. selectedPosition holds the sticker the user last asked for, and every async
 * step checks it so that stale results are dropped. pendingApply holds the apply in flight so a
 * newer selection can cancel it. A launch intent is turned into a deferred task that onResume runs
 * once after a delay. After a template is applied, shiftLook moves a per-face look index.
 */
package com.renvivel.ycf.funcam;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.NewBaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.clflurry.YCF_LiveCamEvent;
import com.renvivel.ycf.compat.BusySession;
import com.renvivel.ycf.compat.BusyViewSession;
import com.renvivel.ycf.compat.DeviceCompat;
import com.renvivel.ycf.consultation.ConsultationModeUnit;
import com.renvivel.ycf.consultation.FunStickerConsultationAdapter;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.funcam.FunStickerBaseAdapter.TemplateItem;
import com.renvivel.ycf.funcamdatabase.FunCamEffects;
import com.renvivel.ycf.funcamdatabase.UIDataType;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.utility.StoreUtils;
import com.renvivel.ycf.utility.ViewAnimationUtils;
import com.renvivel.ycf.venus.EyebrowEngine;
import com.renvivel.ycf.widgetpool.recyclerview.ItemActionUnit;
import com.renvivel.ycf.widgetpool.recyclerview.SelectableAdapter;
import com.renvivel.ycf.widgetpool.recyclerview.SelectableAdapter.SelectableViewHolder;
import com.pf.common.PfCommon;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

import app.dialogs.AlertDialog;

import java.io.File;
import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

/**
 * Several fields below are touched both on the main thread and in callbacks from the effect
 * thread, which is why some are volatile.
 */
public final class FunStickerPanel extends CtrlFragment {
    /**
     * Shared engine singleton; it is also the lock around the max-face and shift-look calls, which
     * run on both the effect thread and the main thread.
     */
    private final EyebrowEngine faceCtrl = EyebrowEngine.getInstance();
    /**
     * Decides which child counts as the center item, both for scroll-driven selection and for
     * snapTo.
     */
    private final CenterSnapHelper snapHelper = new CenterSnapHelper();
    /**
     * The NO_OP default returns false for every click, so the panel handles taps itself and gives
     * long presses to no one.
     */
    private StickerClickListener stickerListener = StickerClickListener.NO_OP;
    /**
     * onResume compares this to Runnables.doNothing() by reference to find a queued launch task,
     * so it is reset to that exact instance after it is posted.
     */
    private Runnable pendingLaunch = Runnables.doNothing();
    private FunStickerAdapter adapter;
    private RecyclerView recyclerView;
    private TapHintController tapHint;
    /**
     * Index the user last asked for, or -1 for none. It is set before any download ends, so async
     * callbacks compare their own position with it to see whether their result is still wanted.
     */
    private int selectedPosition = -1;
    /**
     * True only while a finger drags the strip; snapTo does not scroll the list during a drag.
     */
    private boolean isDragging;
    /**
     * Last activity intent that was handled. It is compared by reference, so only a new Intent
     * object creates a new launch task.
     */
    private Intent launchIntent;
    /**
     * Written on the effect thread in setMaxDetectedFaces and read on the main thread; it is the
     * modulus for the shift-look index.
     */
    private volatile int maxDetectedFaces;
    /**
     * Template most recently passed to the engine; onResume applies it again to shift the look.
     */
    private volatile FunStickerTemplate appliedTemplate = FunStickerTemplate.DEFAULT;
    /**
     * Per-face look index; -1 means none yet, so the first shiftLook makes it 0.
     */
    private volatile int shiftIndex = -1;
    /**
     * Set when a shift is due; shiftLook clears it so a shift happens only once per request.
     */
    private volatile boolean shiftPending;
    private Dialog errorDialog;
    /**
     * Future of the newest apply started by downloadAndApply, or null when none is tracked.
     */
    private ListenableFuture<TemplateItem> pendingApply;
    /**
     * Created eagerly so callers of getTemplatesFuture get a stable future; onActivityCreated
     * links it to the adapter's template-list download.
     */
    private final SettableFuture<List<StickerRecord>> templatesFuture = SettableFuture.create();
    private ItemActionUnit dragHelper;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view itself.
        return inflater.inflate(R.layout.panel_fun_cam_sticker, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setUpPanel must run first: the adapter it creates is needed by handleIntent's task and
        // by the templatesFuture link below.
        setUpPanel();
        tapHint = new TapHintController(funCamCtrl, getActivity().findViewById(R.id.tapToCaptureHint));
        // Only queues the launch task; onResume runs it.
        handleIntent();
        // A SettableFuture takes only its first setFuture, so later links do not replace this one.
        templatesFuture.setFuture(adapter.isDownloading());
    }

    /**
     * Also used by refreshPanel to rebuild the adapter and the list.
     */
    private void setUpPanel() {
        setUpAdapter();
        setUpRecyclerView();

        // Attach RecyclerView and start auto download
        adapter.attachRecyclerView(recyclerView);
        // Starts the adapter's download against this RecyclerView.
        adapter.startAutoDownload(recyclerView);

        // Clear active position
        selectedPosition = -1;
    }

    /**
     * Does nothing when the activity is gone or the intent is the same object as before. Otherwise
     * it replaces any queued launch task.
     */
    private void handleIntent() {
        Activity activity = getActivity();
        if (ActivityChecker.of(activity).isAlive()) {
            Intent intent = activity.getIntent();
            if (launchIntent != intent) {
                launchIntent = intent;
                pendingLaunch = createLaunchTask();
            }
        }
    }

    private void setUpAdapter() {
        // Displays consultation data in FunSticker if brand id is valid
        adapter = ConsultationModeUnit.hasValidBrandId() ?
                new FunStickerConsultationAdapter(getActivity(), this) : new GenericStickerAdapter(getActivity(), this);
        // Set item click action
        adapter.setClickActionForAll(new SelectableAdapter.ItemAction() {
            @Override
            public boolean perform(final SelectableViewHolder holder) {
                // An external listener gets the first say; only when it returns false does the
                // panel log the click and apply the item.
                if (!stickerListener.onStickerClick(FunStickerPanel.this, holder)) {
                    // getAdapterPosition can be negative for a holder being laid out or removed;
                    // logging is skipped then, and applyPosition rejects the index.
                    if (holder.getAdapterPosition() >= 0) {
                        YCF_LiveCamEvent.trySessionSourceFromUri(adapter.getItem(holder.getAdapterPosition()).getGuid());
                        YCF_LiveCamEvent.setWithFace(funCamCtrl.getLiveMakeupCtrl().getFaceCount());
                        new YCF_LiveCamEvent(YCF_LiveCamEvent.getSource(), YCF_LiveCamEvent.Operation.STICKER_CLICK).send();
                    }
                    // whenDownloaded=true: a tap on a sticker not yet downloaded starts its
                    // download but leaves the current selection alone, so the later apply step
                    // drops it unless the position is selected by then.
                    applyPosition(holder.getAdapterPosition(), true);
                }
                // The tap is always reported as handled, even when the position is invalid.
                return true;
            }
        });
        adapter.setLongClickActionForAll(new SelectableAdapter.ItemAction() {
            @Override
            public boolean perform(SelectableViewHolder holder) {
                // Long presses go entirely to the external listener.
                return stickerListener.onStickerLongClick(FunStickerPanel.this, holder);
            }
        });
    }

    private void setUpRecyclerView() {
        // Setup RecyclerView
        recyclerView = (RecyclerView) findView(R.id.stickerRecyclerView);
        FunStickerAdapter.setupLayoutManager(recyclerView);
        recyclerView.setAdapter(adapter);

        // Both helpers need recyclerView and its adapter to be set already.
        setUpScrollListener();
        setUpDragHelper();
    }

    private void setUpScrollListener() {
        // Attached before the listener so findSnapView works when scrolling stops.
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When scrolling stops, the item at the center is applied with
                // whenDownloaded=false, so scrolling selects (and downloads) whatever lands in the
                // middle.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    snapToCenter();
                }
                // The SETTLING state counts as not dragging, so snapTo may still correct a fling.
                isDragging = newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }

            private void snapToCenter() {
                RecyclerView.ViewHolder vh = findCenterViewHolder();
                if (vh != null) {
                    int position = vh.getAdapterPosition();
                    // Skips the center item if it is already selected, which would only give an
                    // immediate CancellationException from applyPosition.
                    if (position != selectedPosition) {
                        applyPosition(position, false);
                    }
                }
            }
        });
    }

    private void setUpDragHelper() {
        // ItemActionUnit gives the strip a long-press edit mode; the action below keeps the
        // selected index in line with the strip.
        dragHelper = new ItemActionUnit.Builder(getActivity(), adapter)
                .setActionView(recyclerView)
                .setAction(new SelectableAdapter.ItemAction() {
                    @Override
                    public boolean perform(SelectableViewHolder holder) {
                        int position = holder.getAdapterPosition();
                        // This local hides the field of the same name; the field is changed below
                        // through FunStickerPanel.this.
                        int selectedPosition = adapter.getSelectedPosition();
                        // If the adapter's selected index is after the acted-on item, the strip
                        // scrolls back one item width and both indices drop by one. Example:
                        // selected 5, acted on 2, so both become 4.
                        if (selectedPosition > position) {
                            recyclerView.scrollBy(-holder.itemView.getWidth(), 0);
                        }
                        adapter.onItemSelected(position);
                        if (position < selectedPosition) {
                            adapter.selectPosition(selectedPosition - 1);
                            FunStickerPanel.this.selectedPosition--;
                        }
                        return false;
                    }
                }).setCallback(new ItemActionUnit.DeletionModeCallback() {
                    @Override
                    public void onStart() {
                        // Entering edit mode logs a long-press event; leaving it does nothing.
                        new YCF_LiveCamEvent(YCF_LiveCamEvent.getSource(), YCF_LiveCamEvent.Operation.LONG_PRESS).send();
                    }

                    @Override
                    public void onStop() {
                    }
                }).build();
    }

    void stopDragging() {
        // Lets outside code leave edit mode.
        dragHelper.stopEditMode();
    }

    RecyclerView.ViewHolder findCenterViewHolder() {
        // Returns null when the layout manager has no snap view, for example with an empty list.
        View snapView = snapHelper.findSnapView(recyclerView.getLayoutManager());
        return snapView != null ? recyclerView.getChildViewHolder(snapView) : null;
    }

    private Runnable createLaunchTask() {
        return new Runnable() {
            @Override
            public void run() {
                // The task runs 600 ms after onResume, so the activity is checked again here.
                NewBaseActivity activity = (NewBaseActivity) getActivity();
                if (ActivityChecker.of(activity).isAlive()) {
                    handleLaunch(activity);
                }
            }

            private void handleLaunch(NewBaseActivity activity) {
                // Reads the launchIntent field when the task runs, not when the task was created.
                FunCamParams params = new FunCamParams.Builder(launchIntent).build();
                final int position;
                // Three cases: a resolved guid already in the list is applied; a resolved guid not
                // in the list waits for the template download; no guid applies the default
                // position.
                if (params.hasResolvedGuid()) {
                    // A template version this build cannot handle shows the upgrade dialog and
                    // nothing is applied.
                    if (!FunStickerTemplate.isSupportedVersion(params.getVersion())) {
                        showUpgradeDialog();
                        return;
                    }
                    final String guid = params.getResolvedGuid();
                    position = adapter.findPositionByGuid(guid);
                    if (position < 0) {
                        applyByGuid(activity, guid);
                        return;
                    }
                } else {
                    position = getDefaultPosition();
                    // Positions may change once the template list loads, so the strip snaps again
                    // to the adapter's selection at that point.
                    selectAfterLoad(activity);
                }
                applyPosition(position, false);
            }

            private void selectAfterLoad(NewBaseActivity activity) {
                FutureCallbacks.addCallback(templatesFuture, ActivityChecker.wrap(ActivityChecker.of(activity), new AbstractFutureCallback<List<StickerRecord>>() {
                    @Override
                    public void onSuccess(List<StickerRecord> result) {
                        onTemplatesReady(result);
                    }

                    public void onTemplatesReady(List<StickerRecord> result) {
                        // The list future may finish off the main thread, so the snap is posted to
                        // the main thread.
                        Globals.postToMainThread(ActivityChecker.wrap(ActivityChecker.of(activity), new Runnable() {
                            @Override
                            public void run() {
                                int activePosition = adapter.getSelectedPosition();
                                if (activePosition != -1) {
                                    // snapTo still scrolls only if this index is also the panel's
                                    // selectedPosition.
                                    snapTo(activePosition);
                                }
                            }
                        }));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                }));
            }

            private void applyByGuid(NewBaseActivity activity, String guid) {
                // A busy indicator covers the wait; onComplete closes it after success or failure.
                final BusySession session = createEffectSession(activity);
                FutureCallbacks.addCallback(adapter.isDownloading(), ActivityChecker.wrap(ActivityChecker.of(activity), new AbstractFutureCallback<List<StickerRecord>>() {
                    @Override
                    public void onSuccess(List<StickerRecord> result) {
                        checkTemplates(result);
                    }

                    public void checkTemplates(List<StickerRecord> result) {
                        if (adapter.findPositionByGuid(guid) < 0) {
                            // With the network up and the guid absent from the fetched list, an
                            // IndexOutOfBoundsException leads to the "not available" dialog.
                            // Otherwise a ConnectException is passed on, and handleError acts on
                            // it only when the network is down. Example: online, guid present in
                            // the list but not in the adapter, so nothing is shown.
                            handleError(NetworkManager.isNetworkAvailable() && isGuidMissing(result) ? new IndexOutOfBoundsException() : new ConnectException());
                        } else {
                            // The position is looked up again because the adapter's list may have
                            // changed while waiting.
                            applyPosition(adapter.findPositionByGuid(guid), false);
                        }
                    }

                    private boolean isGuidMissing(List<StickerRecord> result) {
                        // Linear scan; TextUtils.equals also handles null guids.
                        for (StickerRecord record : result) {
                            if (TextUtils.equals(guid, record.getGuid())) {
                                return false;
                            }
                        }
                        return true;
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Download failures go through the same filter, so only offline connect
                        // errors and missing stickers show a dialog.
                        handleError(t);
                    }

                    @Override
                    public void onComplete() {
                        session.close();
                    }
                }));
            }
        };
    }

    /**
     * Negative positions fail with IndexOutOfBoundsException and a repeat of the selected position
     * fails with CancellationException. Callers that ignore the returned future just get no apply.
     */
    ListenableFuture<TemplateItem> applyPosition(final int position, boolean whenDownloaded) {
        if (position < 0) {
            return Futures.immediateFailedFuture(new IndexOutOfBoundsException("position < 0!!!"));
        }
        if (position == selectedPosition) {
            return Futures.immediateFailedFuture(new CancellationException("Had an applying task!!!"));
        }
        final TemplateItem item = adapter.getItem(position);
        // The selection changes, the strip snaps and the earlier apply is cancelled only when the
        // item may be used now. A tap on an item not yet downloaded falls through with just a
        // download.
        if (!whenDownloaded || item.isDownloaded()) {
            selectedPosition = position;
            snapTo(position);
            cancelPendingApply();
        }
        return downloadAndApply(position, item);
    }

    private ListenableFuture<TemplateItem> downloadAndApply(final int position, final TemplateItem item) {
        final ListenableFuture<File> download = adapter.downloadTemplate(item, recyclerView, true);
        // A null download future is taken to mean a download of this item is already running, so
        // no second apply is started.
        if (download == null) {
            return Futures.immediateFailedFuture(new RuntimeException("Item is downloading!!!"));
        }

        logDownload(item, download);
        // Stored before any callback is added so cancelPendingApply can reach this future at once.
        ListenableFuture<TemplateItem> result = pendingApply = applyAfterDownload(position, download);
        FutureCallbacks.addCallback(result, new AbstractFutureCallback<TemplateItem>() {
            @Override
            public void onSuccess(TemplateItem result) {
                onApplied(result);
            }

            public void onApplied(TemplateItem result) {
            }

            @Override
            public void onFailure(Throwable t) {
                handleError(t);
            }

            @Override
            public void onComplete() {
                // Restore look if necessary
                if (pendingApply != null && position != selectedPosition) {
                    applyPosition(selectedPosition, false);
                }
                // Cleared after every outcome: success, failure or cancellation.
                pendingApply = null;
            }
        });

        return result;
    }

    private void handleError(Throwable e) {
        // Only two errors reach the user: a connect failure while offline, or a missing sticker.
        // Cancellations and "Abort applying" errors pass silently.
        if ((e instanceof ConnectException && !NetworkManager.isNetworkAvailable()) || e instanceof IndexOutOfBoundsException) {
            showErrorDialog(e);
            recyclerView.stopScroll();
            // After an error, the strip stops and falls back to the adapter's default sticker.
            applyPosition(getDefaultPosition(), false);
        }
    }

    private void showErrorDialog(Throwable e) {
        // Shows at most one error dialog at a time. Closing it allows the next one.
        if (errorDialog == null) {
            errorDialog = new AlertDialog.Builder(getActivity())
                    .setMessageRes(e instanceof IndexOutOfBoundsException ? R.string.fun_sticker_not_available : R.string.network_not_available)
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            errorDialog = null;
                        }
                    })
                    .setPositiveButtonColor(getResources().getColor(R.color.no_network_dialog_ok))
                    .setPositiveButtonStyle(AlertDialog.TextStyle.BOLD)
                    .show();
            // Clearing on dismiss too means closing the dialog any other way also allows the next
            // one.
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    errorDialog = null;
                }
            });
        }
    }

    private void snapTo(int position) {
        // Only the panel's current selection is scrolled to, and never during a finger drag, so
        // late callbacks for old positions cannot move the strip.
        if (!isDragging && selectedPosition == position) {
            recyclerView.stopScroll();
            snapHelper.scrollToPosition(position);
        }
    }

    private void cancelPendingApply() {
        if (isPending(pendingApply)) {
            final ListenableFuture<TemplateItem> future = pendingApply;
            // The field is cleared before cancel so callbacks that run during cancel see null.
            // applyAfterDownload and downloadAndApply's onComplete treat null as meaning the apply
            // was cancelled on purpose.
            pendingApply = null;
            // cancel(false) does not interrupt; work on the effect thread only sees it at
            // throwIfCancelled checks.
            future.cancel(false);
        }
    }

    private static boolean isPending(Future<?> pendingApply) {
        // A null future or one that has finished is not pending.
        return pendingApply != null && !pendingApply.isDone();
    }

    private static void logDownload(TemplateItem item, ListenableFuture<File> download) {
        // Only items that needed a download log a download event, and only when the download
        // succeeds.
        if (!item.isDownloaded()) {
            final String guid = item.getGuid();
            FutureCallbacks.addCallback(download, new AbstractFutureCallback<File>() {
                @Override
                public void onSuccess(File result) {
                    onDownloaded(result);
                }

                public void onDownloaded(File download) {
                    YCF_LiveCamEvent.trySessionSourceFromUri(guid);
                    new YCF_LiveCamEvent(YCF_LiveCamEvent.getSource(), YCF_LiveCamEvent.Operation.DOWNLOAD).send();
                }

                @Override
                public void onFailure(Throwable t) {
                }
            });
        }
    }

    private ListenableFuture<TemplateItem> applyAfterDownload(final int position, ListenableFuture<File> download) {
        final TemplateItem item = adapter.getItem(position);
        // Returned at once; its outcome is decided when the download finishes.
        final SettableFuture<TemplateItem> result = SettableFuture.create();
        FutureCallbacks.addCallback(download, ActivityChecker.wrap(ActivityChecker.of(getActivity()), new AbstractFutureCallback<File>() {
            @Override
            public void onSuccess(File result) {
                onDownloadDone(result);
            }

            public void onDownloadDone(File file) {
                // Only this callback sets result, so it is already done here only if it was
                // cancelled. It is started again only when nothing newer is pending and its
                // position is still the selected one.
                if (result.isDone()) {
                    if (result.isCancelled() && pendingApply == null && position == selectedPosition) {
                        // Apply pending task cancelled, restore
                        downloadAndApply(position, item);
                    }
                } else {
                    // The template is applied only if the position is still wanted and the adapter
                    // could select it. Otherwise the abort error goes to handleError, which
                    // ignores it.
                    if (position == selectedPosition && selectIfUnlocked(position)) {
                        result.setFuture(applyNextTemplate());
                    } else {
                        result.setException(new RuntimeException("Abort applying!!! position=" + position + ", desiredPosition=" + selectedPosition));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d("FunStickerPanel", "download template failed!!! guid=" + item.getGuid(), t);
                // The download's own error is passed on so handleError can show the network
                // dialog.
                result.setException(t);
            }

            @Override
            public void onComplete() {
                // Runs after success or failure so the strip shows each item's new download state.
                adapter.notifyDataSetChanged();
            }
        }));

        return result;
    }

    private boolean selectIfUnlocked(int position) {
        // Returns false for an invalid position or one the adapter already selects, so an item
        // already selected in the adapter is not applied again.
        if (position < 0 || adapter.getSelectedPosition() == position) {
            return false;
        }
        if (adapter.getItem(position).getTemplate().isUnlocked()) {
            adapter.selectPosition(position);
            return true;
        }

        // A locked template shows the upgrade prompt instead of being selected.
        showUpgradeDialog();
        return false;
    }

    private void showUpgradeDialog() {
        final Activity activity = getActivity();
        if (!ActivityChecker.of(activity).isAlive()) {
            return;
        }

        // Devices older than KitKat get the unsupported-OS dialog instead of the upgrade prompt.
        if (!DeviceCompat.isKitKatOrLater()) {
            DeviceCompat.showUnsupportedOsDialog(activity);
            return;
        }

        new AlertDialog.Builder(activity)
                .setMessageRes(R.string.upgrade_dialog_description_fun_cam)
                .setPositiveButton(R.string.upgrade_dialog_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog can outlive the activity, so the activity is checked again on
                        // click.
                        if (ActivityChecker.of(activity).isAlive()) {
                            StoreUtils.openInStoreWithCampaign(activity, "com.renvivel.ycf", "fun sticker panel");
                        }
                    }
                })
                .setPositiveButtonStyle(AlertDialog.TextStyle.BOLD)
                .setNegativeButton(R.string.upgrade_dialog_later_fun_cam, (DialogInterface.OnClickListener) null)
                .show();
    }

    private ListenableFuture<TemplateItem> applyNextTemplate() {
        // Uses the adapter's selected item, which selectIfUnlocked has just set.
        final TemplateItem item = adapter.getSelectedItem();
        item.onClick();
        return applyTemplate(item);
    }

    private ListenableFuture<TemplateItem> applyTemplate(final TemplateItem item) {
        // Maps the applied template back to its item. directExecutor runs this on whichever thread
        // finishes the apply. A dead activity gives a failed future at once.
        return ActivityChecker.of((NewBaseActivity) getActivity()).isAlive() ? Futures.transform(applyLooksAsync(item.getTemplate()), new Function<FunStickerTemplate, TemplateItem>() {
            @Override
            public TemplateItem apply(FunStickerTemplate input) {
                return resolveItem(input);
            }

            public TemplateItem resolveItem(FunStickerTemplate input) {
                return item;
            }
        }, com.google.common.util.concurrent.MoreExecutors.directExecutor())
                : Futures.<TemplateItem>immediateFailedFuture(new RuntimeException("Activity isn't alive!!!"));
    }

    private ListenableFuture<FunStickerTemplate> applyLooksAsync(final FunStickerTemplate template) {
        // Completed with the engine's result, or left cancelled when a cancel reaches a
        // throwIfCancelled check.
        final SettableFuture<FunStickerTemplate> applied = SettableFuture.create();
        funCamCtrl.getLiveMakeupCtrl().postToEffectThread(new Runnable() {
            @Override
            public void run() {
                try {
                    applyLooks();
                    Log.d("FunStickerPanel", "detected face count " + funCamCtrl.getLiveMakeupCtrl().getFaceCount());
                } catch (CancellationException e) {
                    Log.d("FunStickerPanel", "doApply", e);
                }
            }

            private void applyLooks() {
                // Blocks the effect thread until the engine is ready, so nothing below runs before
                // that.
                funCamCtrl.getLiveMakeupCtrl().awaitEngineReady();
                final List<String> lookIds = template.getLookIds();
                final ApplyEffectCtrl.Configuration2 configuration = createConfiguration(lookIds, template.getMaxFaces());
                Log.d("FunStickerPanel", "lookIds=" + lookIds);

                // Hints touch views, so they go to the main thread.
                PfCommon.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        funCamCtrl.showActionHints(template);
                    }
                });

                // Make sure eyebrow handle maximum number of detected face
                setMaxDetectedFaces(template.getMaxFaces());
                // Failure of the configuration is only logged; the returned future depends only on
                // applyTemplate below.
                FutureCallbacks.addCallback(funCamCtrl.applyConfiguration(configuration), new AbstractFutureCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        onConfigApplied(result);
                    }

                    public void onConfigApplied(Void result) {
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.d("FunStickerPanel", "applyConfiguration", t);
                    }
                });

                // Recorded before the engine finishes so onResume can apply it again.
                appliedTemplate = template;
                applied.setFuture(funCamCtrl.applyTemplate(template));
                logTry(template.getGuid());
                // After the engine applies the template, any pending shift runs on the thread that
                // completed it.
                FutureCallbacks.addCallback(applied, new AbstractFutureCallback<FunStickerTemplate>() {
                    @Override
                    public void onSuccess(FunStickerTemplate result) {
                        onTemplateApplied(result);
                    }

                    public void onTemplateApplied(FunStickerTemplate result) {
                        shiftLook();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                }, CallingThread.ANY);
                // Each apply counts toward the periodic tap-to-capture hint.
                tapHint.updateHint();
            }

            private void setMaxDetectedFaces(int num) {
                // Stored first so shiftLook uses the new face count as its modulus.
                maxDetectedFaces = num;

                // Shares the faceCtrl lock with shiftLook and updateShiftIndex, which run on other
                // threads.
                synchronized (faceCtrl) {
                    if (!faceCtrl.setMaxFaceNumber(num)) {
                        Log.e("FunStickerPanel", "SetMaxDetectedFaceNumber failed.");
                    }
                }
            }

            private ApplyEffectCtrl.Configuration2 createConfiguration(Iterable<String> lookIds, int maxFaceNum) {
                // Cancellation is checked before, during each look lookup and after building, so a
                // cancelled apply stops early.
                throwIfCancelled();
                // toList copies at once, so every look definition is looked up here, not later.
                final List<UIDataType.LookDefinition> defs = FluentIterable.from(lookIds)
                        .transform(new Function<String, UIDataType.LookDefinition>() {
                            @Override
                            public UIDataType.LookDefinition apply(String input) {
                                return lookupDefinition(input);
                            }

                            public UIDataType.LookDefinition lookupDefinition(String input) {
                                final UIDataType.LookDefinition def = FunCamEffects.getLookDefinition(input);
                                throwIfCancelled();
                                return def;
                            }
                        }).toList();

                // effectCtrl comes from the parent class; it turns the definitions and face count
                // into an engine configuration.
                final ApplyEffectCtrl.Configuration2 configuration = effectCtrl.createEffect(defs, maxFaceNum).toConfiguration();
                throwIfCancelled();
                return configuration;
            }

            private void throwIfCancelled() {
                if (applied.isCancelled()) {
                    throw new CancellationException("Applying task had been cancelled!!! GUID=" + template.getGuid());
                }
            }

            private void logTry(String guid) {
                // Only templates with a non-empty guid log a TRY event.
                if (!TextUtils.isEmpty(guid)) {
                    YCF_LiveCamEvent.setWithFace(funCamCtrl.getLiveMakeupCtrl().getFaceCount());
                    YCF_LiveCamEvent.trySessionSourceFromUri(guid);
                    new YCF_LiveCamEvent(YCF_LiveCamEvent.getSource(), YCF_LiveCamEvent.Operation.TRY).send();
                }
            }
        });
        return applied;
    }

    private static BusySession createEffectSession(NewBaseActivity activity) {
        // Shown with zero delay; applyByGuid closes it when the download future completes.
        final BusySession session = activity.showBusyIndicator(0L, 0);
        ((BusyViewSession) session).attachView(new View(activity));
        return session;
    }

    private int getDefaultPosition() {
        return adapter.getDefaultPosition();
    }

    public void refreshPanel() {
        // Rebuilds the strip, and queues a launch task if the activity now holds a new intent.
        if (ActivityChecker.of(getActivity()).isAlive()) {
            setUpPanel();
            handleIntent();
        }
    }

    public void saveState(Bundle outState) {
        // Saves the current sticker and shift index as an intent; restoreState puts it back as the
        // activity intent so a later handleIntent replays it.
        outState.putParcelable("RESOTRE_INTENT", createConfig().toIntent());
    }

    public void restoreState(Activity activity, Bundle savedInstanceState) {
        // Only a live activity with a saved bundle has its intent replaced.
        if (ActivityChecker.of(activity).isAlive() && savedInstanceState != null) {
            Intent intent = savedInstanceState.getParcelable("RESOTRE_INTENT");
            if (intent != null) {
                activity.setIntent(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A queued launch task runs once, 600 ms after resume, and then the sentinel is restored.
        // A shift index of 0 or more in the intent seeds the shift, which shiftLook advances by
        // one: index 1 with 3 faces gives 2.
        if (pendingLaunch != Runnables.doNothing()) {
            shiftPending = true;
            final FunCamParams options = new FunCamParams.Builder(launchIntent).build();
            if (options.getShiftLookIndex() >= 0) {
                shiftIndex = options.getShiftLookIndex();
            }
            Globals.postDelayedToMainThread(pendingLaunch, 600L);
            pendingLaunch = Runnables.doNothing();
        } else if (maxDetectedFaces > 0) {
            // Shift next look
            final FunStickerTemplate template = appliedTemplate;
            if (template != FunStickerTemplate.DEFAULT) {
                shiftPending = true;
                updateShiftIndex();
                FutureCallbacks.addCallback(funCamCtrl.applyTemplate(template), new AbstractFutureCallback<FunStickerTemplate>() {
                    @Override
                    public void onSuccess(FunStickerTemplate result) {
                        onTemplateApplied(result);
                    }

                    public void onTemplateApplied(FunStickerTemplate result) {
                        shiftLook();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                }, CallingThread.ANY);
            }
        }
    }

    private void shiftLook() {
        // maxDetectedFaces > 0 also avoids a modulo by zero. Example: shiftIndex -1 with 3 faces
        // gives 0, then 1, 2, 0.
        if (shiftPending && maxDetectedFaces > 0) {
            shiftPending = false;
            synchronized (faceCtrl) {
                shiftIndex = (shiftIndex + 1) % maxDetectedFaces;
                if (!faceCtrl.setShiftLook(shiftIndex)) {
                    Log.e("FunStickerPanel", "ShiftLook failed.");
                }
            }
        }
    }

    private void updateShiftIndex() {
        synchronized (faceCtrl) {
            try {
                // If the engine throws, the error is logged and the old index is kept.
                shiftIndex = faceCtrl.getShiftIndex();
            } catch (Exception e) {
                Log.d("FunStickerPanel", "updateShiftIndex", e);
            }
        }
    }

    FunCamParams.Builder createConfig() {
        // Position 0 or no selection saves DEFAULT; any later position saves the selected item's
        // template.
        FunStickerTemplate template = adapter != null && adapter.getSelectedPosition() > 0 ? adapter.getSelectedItem().getTemplate() : FunStickerTemplate.DEFAULT;
        // Reads the live shift index first so the saved state matches the engine.
        updateShiftIndex();
        return new FunCamParams.Builder(template).setShiftLookIndex(shiftIndex);
    }

    void refreshHint() {
        // Does nothing until onActivityCreated has made the controller.
        if (tapHint != null) {
            tapHint.hideHint();
        }
    }

    ListenableFuture<List<StickerRecord>> getTemplatesFuture() {
        // Completes when the adapter's template-list download does.
        return templatesFuture;
    }

    /**
     * Lets outside code take over taps and long presses; returning true skips the panel's own
     * handling.
     */
    interface StickerClickListener {
        // Return true if handled
        boolean onStickerClick(FunStickerPanel panel, SelectableViewHolder holder);

        // Return true if handled
        boolean onStickerLongClick(FunStickerPanel panel, SelectableViewHolder holder);

        /**
         * Handles nothing, so the panel's default behaviour applies.
         */
        StickerClickListener NO_OP = new StickerClickListener() {
            @Override
            public boolean onStickerClick(FunStickerPanel panel, SelectableViewHolder holder) {
                return false;
            }

            @Override
            public boolean onStickerLongClick(FunStickerPanel panel, SelectableViewHolder holder) {
                return false;
            }
        };
    }

    //--------------------------------------------------------------------------------------
    // Tap-to-capture hint
    //--------------------------------------------------------------------------------------
    private static final class TapHintController {
        private final FunCamCtrl camCtrl;
        private final View hintView;
        /**
         * Counts applies modulo 5, and the hint shows when it reaches 4. resetCounter sets 4, so
         * after a reset the fifth apply shows the hint again (0, 1, 2, 3, 4).
         */
        private int counter;
        /**
         * Cancels any scheduled hide, schedules one 3 s later and fades the hint in over 200 ms.
         */
        private final Runnable showHintRunnable = new Runnable() {
            @Override
            public void run() {
                Globals.removeFromMainThread(hideHintRunnable);
                Globals.postDelayedToMainThread(hideHintRunnable, 3000L);
                ViewAnimationUtils.showWithFade(hintView, 200L);
            }
        };
        private final Runnable hideHintRunnable = new Runnable() {
            @Override
            public void run() {
                ViewAnimationUtils.hideWithFade(hintView, 200L);
            }
        };
        /**
         * The first update in photo mode shows the hint after a 1 s delay instead of counting.
         */
        private boolean firstRun = true;

        TapHintController(FunCamCtrl camCtrl, View hintView) {
            this.camCtrl = camCtrl;
            this.hintView = hintView;
        }

        void updateHint() {
            // The hint is shown only in photo mode and before the user has captured by
            // tapping. Otherwise the counter is reset.
            if (!camCtrl.getPreviewType().isPhoto() || PreferenceHelper.isFunCamCaptureByClicked()) {
                resetCounter();
            } else if (firstRun) {
                firstRun = false;
                resetCounter();
                Globals.removeFromMainThread(hideHintRunnable);
                Globals.postDelayedToMainThread(showHintRunnable, 1000L);
            } else {
                // Shows the hint on every fifth apply while the conditions above hold.
                counter = (counter + 1) % 5;
                if (counter == 4) {
                    Globals.removeFromMainThread(hideHintRunnable);
                    Globals.runOnMainThread(showHintRunnable);
                }
            }

        }

        private void resetCounter() {
            counter = 4;
        }

        void hideHint() {
            // Only a visible hint is hidden at once; its scheduled hide is removed first so it
            // does not fade twice.
            if (hintView.getVisibility() == View.VISIBLE) {
                Globals.removeFromMainThread(hideHintRunnable);
                hideHintRunnable.run();
            }
        }
    }
}
