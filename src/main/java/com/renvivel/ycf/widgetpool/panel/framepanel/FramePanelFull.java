/*
 * Shows a fragment panel that lists frames in an animated expandable grid and lets the user
 * download, apply and delete them. showFrame refreshes the shared FrameRepository, then builds a
 * fresh FrameExpandableAdapter, restores the selection and expands every group. A tap is routed by
 * the view's ItemTag download state to one of three actions: cancel, apply through the hosting
 * EditViewActivity, or start a download. Download callbacks post their UI changes back onto the
 * item view. animatePanel slides the panel in or out, and taps are honoured only once the slide-in
 * has finished and listenersAttached is set. A long press enters a delete selection mode behind a
 * touch mask.
 */
package com.renvivel.ycf.widgetpool.panel.framepanel;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ExpandableListView;

import com.idunnololz.widgets.AnimatedExpandableListView;
import com.renvivel.ycf.ConfigurableDialogFragment;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.pages.moreview.DownloadGridItem;
import com.renvivel.ycf.pages.moreview.MoreViewHelper;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.utility.ViewAnimationUtils;
import com.renvivel.ycf.widgetpool.common.BaseGridAdapter;
import com.renvivel.ycf.widgetpool.frameview.FrameCtrl;
import com.renvivel.ycf.widgetpool.panel.PanelCallback;
import com.renvivel.ycf.widgetpool.panel.framepanel.FrameRepository.FrameItem;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;
import com.pf.common.utility.Log;

public class FramePanelFull extends Fragment implements PanelCallback {

    /**
     * False while the panel is hidden or animating; only attachListenersTask sets it true, and
     * itemClickListener ignores every tap until then.
     */
    private boolean listenersAttached = false;

    private View rootView;
    private AnimatedExpandableListView listView;
    private View closeButton;

    private FrameExpandableAdapter adapter;
    private NetworkManager networkManager;

    private PanelStatusListener statusListener;
    final FrameRepository frameRepository = FrameRepository.getInstance();

    /**
     * Checks run in a fixed order: attach and adapter guards, leaving selection mode, ignoring the
     * already-selected cell, the version check, and finally the action chosen from the tag state.
     */
    private BaseGridAdapter.ItemClickListener itemClickListener = new BaseGridAdapter.ItemClickListener() {
        @Override
        public void onItemClick(View v, int groupPosition, int childPosition) {
            if (!listenersAttached)
                return;
            if (adapter == null)
                return;

            // In selection mode a tap only closes the mode and the touch mask; it never downloads
            // or applies a frame.
            if (adapter.isSelectionMode()) {
                DialogManager.dismissTouchMask();
                adapter.setSelectionMode(false);
                return;
            }

            BaseGridAdapter.CollagePosition old = adapter.getSelectedPosition();
            if (old != null) {
                // A tap on the cell that is already selected does nothing.
                if (groupPosition == old.groupPosition
                        && childPosition == old.childPosition)
                    return;
            }

            FrameCtrl frameCtrl = FrameCtrl.getInstance();
            FrameItem frameItem = adapter.getFrameItem(groupPosition, childPosition);
            if (frameItem == null) {
                return;
            }

            // Frames whose version FrameCtrl rejects show an update message and are neither
            // downloaded nor applied.
            if (!frameCtrl.isScaleAllowed(frameItem.downloadItem.version)) {
                Globals.getInstance().getSharedHelper().showMessage(getActivity(), getString(R.string.frame_need_to_update_app));
                return;
            }

            // The view must be a DownloadGridItem carrying an ItemTag set by
            // FrameExpandableAdapter, or the casts here fail.
            FrameExpandableAdapter.ItemTag tag = (FrameExpandableAdapter.ItemTag) v.getTag();
            final Long requestId = tag.itemId;
            final DownloadGridItem item = (DownloadGridItem) v;
            // Downloading with a known request id cancels the request and resets the cell; with a
            // null id nothing changes. A Downloaded cell is applied. Any other state is marked
            // Downloading before the download starts, so a second tap reaches the cancel branch.
            if (tag.downloadState == DownloadGridItem.DownloadState.Downloading) {
                if (requestId != null) {
                    networkManager.cancel(requestId);
                    tag.downloadState = DownloadGridItem.DownloadState.CanDownload;
                    item.setDownloadBtnState(DownloadGridItem.DownloadState.CanDownload);
                }
            } else if (tag.downloadState == DownloadGridItem.DownloadState.Downloaded) {
                applyFrame(frameItem);
            } else {
                tag.downloadState = DownloadGridItem.DownloadState.Downloading;
                item.setDownloadBtnState(DownloadGridItem.DownloadState.Downloading);
                downloadFrame(item, tag.groupPosition, tag.childPosition);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frame_panel_full, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The panel stays invisible until animatePanel is called with mode 0.
        rootView.setVisibility(View.INVISIBLE);
        listView = (AnimatedExpandableListView) rootView.findViewById(R.id.framePanelExpandableGridView);
        closeButton = rootView.findViewById(R.id.framePanelCloseBtn);

        networkManager = NetworkManager.getInstance();

        // initValues must run first: it creates the statusListener that registerListeners adds to
        // StatusManager.
        initValues();
        registerListeners();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistering before release lets removeBusyListener receive the same listener instance
        // before release sets it to null.
        unregisterListeners();
        release();
    }

    public void initValues() {
        Log.e("BC_LOG", "initValue");
        statusListener = new PanelStatusListener();
    }

    /**
     * Once the adapter is null, the delete and download callbacks that check it return early
     * instead of touching the list.
     */
    public void release() {
        statusListener = null;
        if (adapter != null) {
            adapter.clearCache();
            adapter.refreshData();
            adapter = null;
        }
    }

    /**
     * Both ids must be non-null for a cell to be preselected; otherwise the list opens with no
     * selection.
     */
    public void showFrame(final Long groupItemId, final Long frameItemId) {
        Globals.getInstance().getSharedHelper().showProgress(getActivity(), null, 0);
        // Pending repository changes are cleared and any existing adapter redraws before the
        // refresh begins.
        frameRepository.clearPending();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Each refresh replaces the adapter, so the selection survives only through the ids passed
        // in. The progress shown above is hidden at the end of this runnable.
        frameRepository.refresh(new Runnable() {
            @Override
            public void run() {
                frameRepository.applyPending();
                adapter = new FrameExpandableAdapter(listView.getContext(), itemClickListener, longClickListener, deleteListener);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                if (groupItemId != null && frameItemId != null) {
                    Pair<Integer, Integer> focusPos = frameRepository.findFrameIndex(groupItemId, frameItemId);
                    // A null result means the frame was not found, and no cell is selected.
                    if (focusPos != null) {
                        adapter.setSelectedPosition(new BaseGridAdapter.CollagePosition(focusPos.first, focusPos.second));
                    }
                }

                // Every group is expanded without animation.
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    listView.expandGroup(i);
                }
                Globals.getInstance().getSharedHelper().hideProgress(getActivity());
            }
        });
    }

    public void registerListeners() {
        listView.setOnGroupClickListener(groupClickListener);
        closeButton.setOnClickListener(closeClickListener);
        StatusManager.getInstance().addBusyListener(statusListener);
    }

    public void unregisterListeners() {
        listView.setOnItemClickListener(null);
        listView.setOnItemLongClickListener(null);
        listView.setOnTouchListener(null);
        closeButton.setOnClickListener(null);
        StatusManager.getInstance().removeBusyListener(statusListener);
    }

    @Override
    public void onApply(ToolBarHost toolBarHost) {

    }

    @Override
    public void onClose() {

    }

    /**
     * Does nothing when the fragment is detached. A null frameItem passes a null id to
     * selectFrameById, and the host activity must be an EditViewActivity.
     */
    private void applyFrame(FrameItem frameItem) {
        Activity activity = getActivity();
        if (activity != null) {
            Long frameId = frameItem != null ? frameItem.frameId : null;
            frameRepository.clearPending();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            ((EditViewActivity) activity).selectFrameById(frameId);
        }
    }

    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v,
                                    int groupPosition, long id) {
            // Returning true stops the list's own toggle, so only the animated collapse or expand
            // runs.
            if (listView.isGroupExpanded(groupPosition)) {
                listView.collapseGroupWithAnimation(groupPosition);
            } else {
                // list position of the group header plus the rows of the expanded groups above it
                int groupPos = groupPosition + 1;
                // For example, to expand group 2 when group 0 is expanded with 4 children and
                // group 1 is collapsed, groupPos is 3 + 4 = 7.
                for (int i = 0; i < groupPosition; i++) {
                    if (listView.isGroupExpanded(i)) {
                        groupPos = groupPos + adapter.getChildrenCount(i);
                    }
                }
                listView.expandGroupWithAnimation(groupPosition);
                listView.smoothScrollToPosition(groupPos);
            }
            return true;
        }
    };

    /**
     * Deletes a frame and then rebuilds the selection. The selected item is looked up before the
     * delete because positions can shift afterwards.
     */
    private BaseGridAdapter.ChildClickListener deleteListener = new BaseGridAdapter.ChildClickListener() {
        @Override
        public void onChildClick(View v, int groupPosition, int childPosition) {
            if (adapter == null)
                return;
            final FrameItem clickItem = adapter.getFrameItem(groupPosition, childPosition);
            if (clickItem == null) {
                return;
            }

            BaseGridAdapter.CollagePosition old = adapter.getSelectedPosition();
            // A position of -1 in either coordinate is treated as no selection.
            final FrameItem oldItem = old == null || old.groupPosition == -1 || old.childPosition == -1
                    ? null
                    : adapter.getFrameItem(old.groupPosition, old.childPosition);

            Globals.getInstance().getSharedHelper().showProgress(getActivity(), null, 0);
            frameRepository.clearPending();
            adapter.notifyDataSetChanged();
            frameRepository.deleteFrame(clickItem, new Runnable() {
                @Override
                public void run() {
                    Globals.getInstance().getSharedHelper().hideProgress(getActivity());
                    frameRepository.applyPending();
                    // The adapter can be released while the delete runs, leaving nothing to
                    // update.
                    if (adapter == null)
                        return;
                    adapter.clearCache();
                    adapter.notifyDataSetChanged();

                    // The host is asked to focus the deleted frame's id.
                    Activity activity = getActivity();
                    if (activity != null) {
                        ((EditViewActivity) activity).focusFrameById(clickItem.frameId);
                    }

                    if (oldItem != null) {
                        Pair<Integer, Integer> focusPos = frameRepository.findFrameIndex(oldItem.frameId, oldItem.frameRef.categoryId);
                        // If the previously selected frame is no longer found, the selection falls
                        // back to the first cell of the first group.
                        if (focusPos == null) {
                            adapter.setSelectedPosition(new BaseGridAdapter.CollagePosition(0, 0));
                        } else {
                            adapter.setSelectedPosition(new BaseGridAdapter.CollagePosition(focusPos.first, focusPos.second));
                        }
                    }

                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        listView.expandGroup(i);
                    }
                    // The touch mask and selection mode are closed only when the repository's
                    // dataChanged flag is false.
                    if (!frameRepository.dataChanged) {
                        DialogManager.dismissTouchMask();
                        adapter.setSelectionMode(false);
                    }
                }
            });
        }
    };

    /**
     * A long press enters selection mode only on a deletable cell and only when the mode is not
     * already on. Dismissing the mask turns the mode off again.
     */
    private BaseGridAdapter.ItemLongClickListener longClickListener = new BaseGridAdapter.ItemLongClickListener() {
        private ConfigurableDialogFragment.SimpleDismissListener dismissListener = new ConfigurableDialogFragment.SimpleDismissListener() {
            @Override
            public void onDismissed() {
                if (adapter != null) {
                    adapter.setSelectionMode(false);
                }
            }
        };

        @Override
        public void onItemLongClick(View v, int groupPosition, int childPosition) {
            if (adapter == null)
                return;
            if (adapter.isSelectionMode())
                return;

            if (!adapter.isDeletable(groupPosition, childPosition)) {
                return;
            }

            DialogManager.showDeleteModeTouchMask(getActivity().getFragmentManager(), listView, dismissListener);
            adapter.setSelectionMode(true);
        }
    };

    /**
     * Each callback rereads the item's tag and drops the event if the tag's position differs from
     * the one the download started for. View changes are posted to the item so they run on its UI
     * thread.
     */
    private void downloadFrame(final DownloadGridItem item, final int groupPosition, final int childPosition) {
        if (item == null || adapter == null)
            return;

        final FrameItem clickItem = adapter.getFrameItem(groupPosition, childPosition);
        frameRepository.applyFrame(clickItem, new NetworkManager.FileDownloadCallback() {

            @Override
            public void onProgress(ImmutableFraction fraction) {
                // The shown percentage is capped at 100 whatever getPercent returns.
                final int progress = Math.min(100, MoreViewHelper.getPercent(fraction));
                final FrameExpandableAdapter.ItemTag tag = (FrameExpandableAdapter.ItemTag) item.getTag();
                if (tag.groupPosition != groupPosition || tag.childPosition != childPosition)
                    return;
                item.post(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is drawn only while the tag still says Downloading, so a late
                        // progress event after a cancel cannot overwrite the reset button.
                        if (tag.downloadState == DownloadGridItem.DownloadState.Downloading)
                            item.setProgress(progress);
                    }
                });
            }

            @Override
            public void onError(TaskError e) {
                Log.e("BC_LOG", "DownloadFrameImgInfo#error: " + e);
                final FrameExpandableAdapter.ItemTag tag = (FrameExpandableAdapter.ItemTag) item.getTag();
                if (tag.groupPosition != groupPosition || tag.childPosition != childPosition)
                    return;
                item.post(new Runnable() {
                    @Override
                    public void run() {
                        // The state is reset and the retry dialog shown only while the fragment is
                        // attached. Retry calls itemClickListener with the tag now CanDownload,
                        // which starts a new download if its other checks pass.
                        Activity activity = getActivity();
                        if (activity != null) {
                            tag.downloadState = DownloadGridItem.DownloadState.CanDownload;
                            item.setDownloadBtnState(DownloadGridItem.DownloadState.CanDownload);
                            Globals.getInstance().getSharedHelper().showRetryDialog(activity, R.string.network_not_available, R.string.dialog_Ok, null, R.string.more_retry,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            itemClickListener.onItemClick(item, tag.groupPosition, tag.childPosition);
                                        }
                                    });
                        }
                    }
                });
            }

            @Override
            public void onResult(String filePath) {
                Log.i("BC_LOG", "DownloadFrameImgInfo#complete: " + filePath);
                final FrameExpandableAdapter.ItemTag tag = (FrameExpandableAdapter.ItemTag) item.getTag();
                if (tag.groupPosition != groupPosition || tag.childPosition != childPosition)
                    return;

                item.post(new Runnable() {
                    @Override
                    public void run() {
                        item.setDownloadBtnState(DownloadGridItem.DownloadState.Downloaded);
                        // The frame is looked up again by the tag's current position and applied
                        // as soon as the download completes.
                        FrameItem frameItem = adapter == null ? null : adapter.getFrameItem(tag.groupPosition, tag.childPosition);
                        if (frameItem != null) {
                            applyFrame(frameItem);
                        }
                    }
                });
            }

            @Override
            public void onCancel(Void aVoid) {
                Log.e("BC_LOG", "DownloadFrameImgInfo#cancel");
                final FrameExpandableAdapter.ItemTag tag = (FrameExpandableAdapter.ItemTag) item.getTag();
                if (tag.groupPosition != groupPosition || tag.childPosition != childPosition)
                    return;
                item.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the button is reset here; when the cancel came from a tap,
                        // itemClickListener has already set the tag to CanDownload.
                        item.setDownloadBtnState(DownloadGridItem.DownloadState.CanDownload);
                    }
                });
            }
        });
    }

    private class PanelStatusListener implements StatusManager.BusyListener {

        @Override
        public void onBusyChanged(boolean isBusy) {
            // The list is disabled for as long as StatusManager reports busy.
            setListEnabled(!isBusy);
        }

    }

    private void setListEnabled(boolean enabled) {
        listView.setEnabled(enabled);
    }

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adapter == null)
                return;
            BaseGridAdapter.CollagePosition old = adapter.getSelectedPosition();
            // Closing applies the currently selected frame, or null when nothing is selected.
            FrameItem frameItem = old == null || old.groupPosition == -1 || old.childPosition == -1
                    ? null
                    : adapter.getFrameItem(old.groupPosition, old.childPosition);
            applyFrame(frameItem);
        }
    };

    /**
     * These tasks are posted to rootView from the animation-end callbacks. animatePanel removes
     * any still pending, so a task left over from an earlier animation cannot change the listener
     * state.
     */
    private Runnable attachListenersTask = new Runnable() {
        @Override
        public void run() {
            listenersAttached = true;
            listView.setOnGroupClickListener(groupClickListener);
            closeButton.setOnClickListener(closeClickListener);
        }
    };

    private Runnable detachListenersTask = new Runnable() {
        @Override
        public void run() {
            listenersAttached = false;
            listView.setOnGroupClickListener(null);
            closeButton.setOnClickListener(null);
        }
    };

    /**
     * Mode 0 starts at alpha 0.3, offset down by the view's own height, and slides up to 0 and
     * full alpha in 300 ms. Any other mode slides down by the root's height to alpha 0 and then
     * hides the root. Taps are blocked from the moment this is called.
     */
    public void animatePanel(int mode, final Runnable onFinished) {
        if (rootView.getAnimation() != null) {
            rootView.getAnimation().cancel();
        }

        rootView.removeCallbacks(attachListenersTask);
        rootView.removeCallbacks(detachListenersTask);

        final View animationView = rootView.findViewById(R.id.framePanelAnimationView);
        listenersAttached = false;

        // mode 0 slides the panel in, any other value slides it out
        if (mode == 0) {
            rootView.setVisibility(View.VISIBLE);
            animationView.setAlpha(0.3f);

            animationView.setVisibility(View.VISIBLE);
            // Before layout getHeight is 0, so the panel then only fades in without sliding.
            animationView.setTranslationY(animationView.getHeight());
            animationView.animate().setDuration(300).translationY(0).alpha(1.0f).setInterpolator(new DecelerateInterpolator()).setListener(new ViewAnimationUtils.EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The list is made visible and onFinished runs at the end of the slide-in;
                    // attachListenersTask runs on a later frame.
                    rootView.post(attachListenersTask);
                    listView.setVisibility(View.VISIBLE);
                    if (onFinished != null)
                        onFinished.run();
                }
            }).start();
        } else {
            animationView.animate().setDuration(300).translationY(rootView.getHeight()).alpha(0.0f).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new ViewAnimationUtils.EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    rootView.setVisibility(View.INVISIBLE);
                    rootView.post(detachListenersTask);
                    if (onFinished != null)
                        onFinished.run();
                }
            }).start();
        }
    }

}
