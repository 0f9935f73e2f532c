/*
 * Shows the frames available for the current photo in a horizontal grid and lets the user pick
 * one, download one in place, delete local frames and apply the chosen frame to the image. Grid
 * clicks go through the item listener set in bindListeners. A click either opens the download
 * screen, toggles an in-place download, or selects the frame through setSelectedIndex, which posts
 * a refresh to every registered Refreshable. Apply runs startExport, which blends the frame on a
 * pool thread through FrameComposer and stores the result as a new ImageState in StatusManager.
 * selectedIndex, selectedId and choiceMode are shared by the click, delete and export paths, and
 * all of them index into FrameCtrl's frame order. setupPanel must run before bindListeners,
 * because it creates the handler and the busy listener that the later code registers and posts to.
 */
package com.renvivel.ycf.widgetpool.panel.framepanel;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.ConfigurableDialogFragment;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.ExtraDownloadCategoryActivity;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.OrderType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageTextView;
import com.renvivel.ycf.kernelctrl.fontcache.FontCache;
import com.renvivel.ycf.kernelctrl.frame.FrameComposer;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageLoader;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.pages.moreview.MoreViewHelper;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.venus.VenusHelper;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.ycf.widgetpool.frameview.FrameCtrl;
import com.renvivel.ycf.widgetpool.frameview.FrameViewer;
import com.renvivel.ycf.widgetpool.panel.BaseEffectFragment;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dialogs.AlertDialog;

/**
 * As a NetworkManager completion listener, the panel reloads its frame list whenever a network
 * task finishes, but only between onResume and onPause.
 */
public class FramePanel extends BaseEffectFragment implements NetworkManager.CompletionListener {



    /*------------------------------------------------------------
     * Constants
     *------------------------------------------------------------*/
    private static final String TAG = "FramePanel";



    /*------------------------------------------------------------
     * Interfaces
     *------------------------------------------------------------*/
    public interface Refreshable {
        /**
         * Called on the handler's thread each time setSelectedIndex decides that the selection
         * really changed.
         */
        void refresh();
    }



    /*------------------------------------------------------------
     * Classes
     *------------------------------------------------------------*/
    public interface ExportCallback {
        /**
         * Every exit path of generateBlendedImage ends in one call to onComplete, and that call is
         * what dismisses the progress dialog shown by startExport.
         */
        void onComplete();
    }


    private class StatusListener implements StatusManager.BusyListener {

        @Override
        public void onBusyChanged(boolean isBusy) {
            // Disables the grid while StatusManager reports busy, so no new frame can be picked
            // while an image operation is in progress.
            setGridEnabled(!isBusy);
        }
    }



    /*------------------------------------------------------------
     * Members
     *------------------------------------------------------------*/
    private final ArrayList<Refreshable> listeners = new ArrayList<Refreshable>();
    /**
     * At most one network error dialog at a time; the field is reset to null by the dialog's
     * dismiss listener so a later failure can show it again.
     */
    private Dialog dialog;

    private StatusListener statusListener;
    /**
     * Created in setupPanel on the thread that runs onActivityCreated; setSelectedIndex and the
     * export callback post to it, so neither may run before setupPanel.
     */
    private Handler handler = null;

    /**
     * -1 means no frame is selected; any other value is a position in FrameCtrl's frame order.
     */
    private int selectedIndex = -1;
    /**
     * Frame id at selectedIndex, kept so that a change of frame at an unchanged index is still
     * detected.
     */
    private Long selectedId = null;


    private FrameListAdapter adapter;
    private HorizontalGridView gridView;
    private FrameViewer frameViewer;

    /**
     * True while delete mode is active, meaning the touch mask is up and long-clicked local frames
     * show their delete control; any item click then only leaves delete mode.
     */
    private boolean choiceMode = false;

    /**
     * Runs when the delete-mode touch mask is dismissed: it restores the grid's choice mode that
     * the long-click handler set to 0, re-checks the selected item and redraws the items so delete
     * controls disappear.
     */
    private final ConfigurableDialogFragment.SimpleDismissListener exportCallback = new ConfigurableDialogFragment.SimpleDismissListener() {

        @Override
        public void onDismissed() {
            gridView.setChoiceMode(1);
            gridView.setItemChecked(selectedIndex, true);
            choiceMode = false;
            FramePanel.this.setDisableMaskVisible(false);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Enters or leaves delete mode in one step: the flag, the panel's disable mask and the touch
     * mask change together, and the mask reports its dismissal to exportCallback.
     */
    private void setProgressVisible(boolean show) {
        choiceMode = show;
        FramePanel.this.setDisableMaskVisible(show);
        if (show) {
            DialogManager.showDeleteModeTouchMask(FramePanel.this.getActivity().getFragmentManager(), FramePanel.this.panelView, exportCallback);
        } else {
            DialogManager.dismissTouchMask();
        }
    }



    /*------------------------------------------------------------
     * Methods
     *------------------------------------------------------------*/

    /*------------------------------------------------------------
     * Stage of Lifecycle
     *------------------------------------------------------------*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        globals = Globals.getInstance();
        panelView = inflater.inflate(R.layout.panel_frame, container, false);
        gridView = (HorizontalGridView) panelView.findViewById(R.id.FramePanelGridView);
        adapter = new FrameListAdapter(getActivity(), frameClickListener);
        adapter.setCallback(this);
        // The frame viewer belongs to the hosting activity, not to this panel's layout, so it can
        // be null; generateBlendedImage checks for that before exporting.
        frameViewer = (FrameViewer) getActivity().findViewById(R.id.frameViewer);
        FontCache.getInstance().downloadDefaults();
        return panelView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupPanel must come first: it creates statusListener, and bindListeners registers that
        // object with StatusManager.
        setupPanel();
        bindListeners();
        hideBottomBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        NetworkManager manager = NetworkManager.getInstance();
        if (manager != null) {
            // The listener is registered only while resumed and removed in onPause, so onComplete
            // does not reach a paused panel through this registration.
            manager.addCompletionListener(this);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The list is reloaded before looking for the downloaded template, so a frame that was
        // just downloaded is already in the frame order when the loop searches for it.
        refreshFrameList();

        final Intent intent = getActivity().getIntent();
        final EditViewActivity.EditDownloadedExtra extra = (EditViewActivity.EditDownloadedExtra) intent.getSerializableExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
        // The extra is removed after reading, so a later onStart on the same intent does not
        // select the same frame again.
        intent.removeExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
        if (extra != null) {
            // Scans positions linearly for the frame whose id equals the template id from the
            // extra, then stops at the first match; if none matches, nothing is selected.
            for (int i = 0, sz = adapter.getCount(); i < sz; i++) {
                final Integer fid = adapter.getFrameId(i);
                FrameCtrl.FrameData frame = FrameCtrl.getInstance().getFrame(fid);
                if (frame.getFrameId() == extra.tid) {
                    FrameCtrl.getInstance().setLocalFrameSelected(fid, false);

                    // A fresh item view is built with no convertView, because the matching
                    // position may not be on screen; the click then goes through the same listener
                    // path a user tap would take.
                    final View view = adapter.getView(i, null, gridView);
                    gridView.performItemClick(view, i, adapter.getItemId(i));
                    gridView.setSelection(i);
                    updateCheckedItems(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        NetworkManager manager = NetworkManager.getInstance();
        if (manager != null) {
            manager.removeCompletionListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbindListeners();
        releasePanel();
    }

    /**
     * Duplicate registrations are ignored; the lock guards the list against concurrent adds.
     */
    public void addListener(Refreshable listener) {
        synchronized (this) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Resolves the index to a frame id through FrameCtrl's order, then notifies listeners if the
     * index changed or if either id is null or the ids differ. Example: index stays 3 but the
     * frame there changes from id 10 to id 12, so listeners refresh; index 3 with id 10 both times
     * does nothing. Index -1 always notifies, because the new id is then null.
     */
    public void setSelectedIndex(int selectedIndex) {
        FrameCtrl.FrameData frameData = null;
        if (selectedIndex != -1) {
            Integer fid = FrameCtrl.getInstance().getFrameOrder().get(selectedIndex);
            frameData = FrameCtrl.getInstance().getFrame(fid);
        }
        Long newSelectedId = (frameData == null) ? null : frameData.getFrameId();

        if (this.selectedIndex != selectedIndex
                || (selectedId == null
                || newSelectedId == null
                || !selectedId.equals(newSelectedId))) {
            this.selectedId = (newSelectedId == null) ? null : newSelectedId.longValue();
            this.selectedIndex = selectedIndex;
            // Listeners run later on the handler's thread, after the current click handling has
            // finished.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Iterates a copy of the list, so a listener that adds another listener during
                    // refresh does not disturb the loop.
                    for (Refreshable listener : listeners.toArray(new Refreshable[0])) {
                        listener.refresh();
                    }
                }
            });
        }
    }

    public boolean isChoiceMode() {
        return choiceMode;
    }

    @Override
    public void onClose() {
        // Removes the text views the frame viewer is holding when the panel closes, then restores
        // the tool bars.
        if (this.frameViewer != null) {
            this.frameViewer.clearTextViews();
        }

        resetToolBars();
    }

    /**
     * The progress dialog appears in onPreExecute on the UI thread, and the blend runs on a pool
     * thread; the callback hops back through the handler to reset the tool bars and dismiss the
     * dialog.
     */
    public void startExport() {

        final ExportCallback callback = new ExportCallback() {
            @Override
            public void onComplete() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetToolBars();
                        Globals.getInstance().getSharedHelper().dismissProgressDialog(getActivity());
                    }
                });
            }
        };

        // THREAD_POOL_EXECUTOR lets the export run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        new AsyncTask<Void, Void, Void> () {
            @Override
            protected void onPreExecute() {
                Globals.getInstance().getSharedHelper().showProgressDialog(getActivity());
            }

            @Override
            protected Void doInBackground(Void... params) {
                generateBlendedImage(callback);
                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onApply(ToolBarHost host) {
        startExport();
    }

    private void setupPanel() {
        // No slider and both extra buttons hidden; Apply starts disabled and is enabled only once
        // a frame is selected.
        setupPanel(SliderMode.SLIDER_NONE, ButtonMode.BTN_HIDE, ButtonMode.BTN_HIDE);
        showTopToolBar(this, R.string.common_Frame);

        handler = new Handler();
        statusListener = new StatusListener();
        setButtonEnabled(ButtonType.APPLY, false);
    }

    /**
     * Undoes what setup and binding created, clears the Refreshable list and saves a stamp for the
     * frames template query ordered by download.
     */
    private void releasePanel() {
        adapter.clearCache();
        listeners.clear();
        statusListener = null;
        setButtonEnabled(ButtonType.APPLY, false);
        clearListeners();

        MoreDatabaseProvider.getTemplateFileInfoDao().saveStamp(new TemplateQuery(OrderType.Download, CategoryType.FRAMES));
    }

    /**
     * Hands the frame id to FrameCtrl.applyFrame; the click handler calls it when advancing an
     * item's state does not leave it downloading.
     */
    private void removeFrame(Integer frameId) {
        FrameCtrl.getInstance().applyFrame(frameId);
    }

    /**
     * Starts loading the frame at this position in FrameCtrl's order. Every callback compares the
     * position with the item view's tag, because the view can be reused for another position while
     * the download runs. Example: a download started at position 5 stops drawing progress once the
     * view's tag becomes 12.
     */
    private void downloadFrame(AdapterView<?> ignoredParent, FrameItemView view, final int position, final long id) {
        final Integer frameId = FrameCtrl.getInstance().getFrameOrder().get(position);
        final FrameItemView itemView = view;
        FrameCtrl.getInstance().loadFrame(frameId, new NetworkManager.FileDownloadCallback() {
            @Override
            public void onProgress(final ImmutableFraction progress) {
                // update UI
                final int percent = Math.min(100, MoreViewHelper.toPercent(progress));
                Log.info(TAG, "DownloadFrameImgInfo#progress: " + percent);
                if (position == (Integer) itemView.getTag()) {
                    itemView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is drawn only while the item is still in its downloading
                            // state, so a late update cannot overwrite a cancelled or finished
                            // item.
                            if (itemView.isDownloading()) {
                                itemView.setProgress(percent);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(TaskError taskError) {
                Log.error(TAG, "DownloadFrameImgInfo#error: " + taskError);
                if (position == (Integer) itemView.getTag()) {
                    itemView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have been detached by the time this runs; without
                            // an activity, neither the item state nor the dialog is touched.
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            itemView.setCanInPlaceDownload(true);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The null check keeps several failing downloads from stacking
                                    // up several error dialogs.
                                    if (dialog == null) {
                                        dialog = new AlertDialog.Builder(activity)
                                                .setMessageRes(R.string.network_not_available)
                                                .setPositiveButton(R.string.dialog_Ok, null)
                                                .setPositiveButtonColor(getResources().getColor(R.color.no_network_dialog_ok))
                                                .setPositiveButtonStyle(AlertDialog.TextStyle.BOLD)
                                                .show();
                                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                FramePanel.this.dialog = null;
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onResult(String ignored) {
                Log.info(TAG, "DownloadFrameImgInfo#complete: " + ignored);
                if (position == (Integer) itemView.getTag()) {
                    itemView.post(new Runnable() {
                        @Override
                        public void run() {
                            // After a successful download, the item leaves its in-place download
                            // state and a simulated click sends it through the normal selection
                            // branch, now that its file exists.
                            itemView.setCanInPlaceDownload(false);
                            gridView.performItemClick(itemView, position, id);
                        }
                    });// switched panel/view
                }
            }

            @Override
            public void onCancel(Void ignored) {
                Log.error(TAG, "DownloadFrameImgInfo#cancel");
                if (position == (Integer) itemView.getTag()) {
                    itemView.post(new Runnable() {
                        @Override
                        public void run() {
                            itemView.setCanInPlaceDownload(true);
                        }
                    });// switched panel/view
                }
            }
        });
    }

    private void bindListeners() {
        // Click handling is decided in this order: leave delete mode if active; position 0 opens
        // the download category screen for frames; a frame whose scale is not allowed shows the
        // update message; a downloaded non-border frame whose border file is missing toggles its
        // in-place download; anything else becomes the selection.
        gridView.setOnItemClickListener(new AdapterView.ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                if (choiceMode) {
                    setProgressVisible(false);
                    return;
                }

                if (position == 0) {
                    Intent intent = new Intent(Globals.getInstance().getApplicationContext(), ExtraDownloadCategoryActivity.class);
                    intent.putExtra("type", "frames");
                    startActivity(intent);
                } else {
                    final FrameCtrl ctrl = FrameCtrl.getInstance();
                    Integer frameId = ctrl.getFrameOrder().get(position);
                    final FrameCtrl.FrameData frame = ctrl.getFrame(frameId);
                    if (ctrl.isScaleAllowed(frame.getScale()) == false) {
                        showNeedUpdateMessage();
                    } else if (ctrl.isDownloadedAt(position) && !ctrl.isBorderAt(position)
                            && !new File(frame.getBorderPath()).isFile()) {
                        final FrameItemView itemView = (FrameItemView) view;
                        // The item's state is advanced first, and its new state decides the path:
                        // downloading starts the download, and any other state goes to
                        // removeFrame.
                        itemView.advanceState();
                        if (itemView.isDownloading()) {
                            downloadFrame(parent, itemView, position, id);
                        } else {
                            removeFrame(frameId);
                        }
                    } else {
                        // Every visible child is unchecked before the clicked one is checked, so
                        // only one frame shows as checked, and Apply becomes available.
                        selectGridItem(position);
                        for (int i = 0; i < gridView.getChildCount(); ++i) {
                            ((FrameItemView) gridView.getChildAt(i)).setImageChecked(false);
                        }
                        gridView.setItemChecked(position, true);
                        ((FrameItemView) view).setImageChecked(true);
                        setButtonEnabled(ButtonType.APPLY, true);
                        // Posted after the selection: if the frame is flagged as selected, its new
                        // icon is hidden, the flag is cleared and its favorite mark is set to
                        // false.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                if (frame.isSelected()) {
                                    ((FrameItemView) view).setNewIconVisible(false);
                                    frame.setSelected(false);
                                    ctrl.setFrameFavorite(frame.getFrameId(), false);
                                }
                            }
                        });
                    }
                }
            }
        });
        // A long click enters delete mode only for a local frame and only when delete mode is not
        // already on; the return value reports whether it was handled.
        gridView.setOnItemLongClickListener(new AdapterView.ItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long id) {
                boolean handled = false;
                int frameId = adapter.getFrameId(position);
                if (!choiceMode && FrameCtrl.getInstance().isLocalFrame(frameId)) {
                    handled = true;
                    setProgressVisible(true);
                    gridView.setChoiceMode(0);
                    adapter.notifyDataSetChanged();
                }
                return handled;
            }
        });

        setupAdapter();
        StatusManager.getInstance().addBusyListener(statusListener);
    }

    /**
     * Removes the item click listener and the busy listener; the adapter and the long-click
     * listener stay attached to the grid.
     */
    private void unbindListeners() {
        gridView.setOnItemClickListener(null);
        StatusManager.getInstance().removeBusyListener(statusListener);
    }

    private void setupAdapter() {
        Log.debug(TAG, "drawItemList()");
        gridView.setAdapter(adapter);
    }

    private void selectGridItem(int index) {
        setSelectedIndex(index);
    }

    /**
     * Child i of the grid shows adapter position firstVisible + i, so only that child is checked.
     * Example: firstVisible 4 and checkedIndex 6 check child 2 and uncheck the rest.
     */
    private void updateCheckedItems(int checkedIndex) {
        int firstVisible = this.gridView.getFirstVisiblePosition();
        int count = this.gridView.getChildCount();
        for (int i = 0; i < count; i++) {
            FrameItemView view = (FrameItemView) this.gridView.getChildAt(i);
            if ((firstVisible + i) == checkedIndex) {
                view.setImageChecked(true);
            } else {
                view.setImageChecked(false);
            }
        }
    }

    private void setGridEnabled(boolean enable) {
        gridView.setEnabled(enable);
    }

    /**
     * Runs on the AsyncTask's pool thread. It stops with onComplete when nothing is selected, when
     * there is no frame viewer, when the activity is no longer alive or when there is no current
     * image (id -1). Otherwise it reads the viewer's region, gesture, face points and text views,
     * and picks the large-photo path when StatusManager marks the image as photo quality.
     */
    private void generateBlendedImage(ExportCallback callback) {
        FrameViewer canvas = this.frameViewer;

        if (selectedIndex < 0 || canvas == null) {
            Log.debug(TAG, "[generateBlendedImageDataAsync] [getEditBufferAsync] [onError] frameIdx < 0 or frameViewer is null");
            callback.onComplete();
            return;
        }

        long imageId = StatusManager.getInstance().getImageId();

        if (ActivityChecker.of(getActivity()).isAlive() == false || imageId == -1) {
            callback.onComplete();
            return;
        }

        ImageLoader.LoadRequest roi = canvas.getCurEngineROIInfo();
        ImageViewer.Gesture gesture = canvas.getCurImageInfo();
        List<VenusHelper.FaceData> faceDataList = canvas.getVenusPoints();
        Integer fid = FrameCtrl.getInstance().getFrameOrder().get(selectedIndex);

        if (StatusManager.getInstance().isPhotoQuality(imageId)) {
            exportLargePhotoBlendedImage(imageId, roi, gesture, faceDataList, fid, canvas.getExportCollageTextViews(), callback);
        } else {
            exportBlendedImage(imageId, roi, gesture, faceDataList, fid, canvas.getExportCollageTextViews(), callback);
        }
    }

    /**
     * Blends asynchronously, wraps the bitmap in an ImageBuffer and builds the new state from the
     * existing one when there is one, so its other fields carry over. Width and height come from
     * the buffer, rotation is set to 0, and the faces, display state and frame panel are filled
     * in. Each outcome of the state update releases the buffer and recycles the bitmap before
     * completing.
     */
    private void exportBlendedImage(final long imageId, final ImageLoader.LoadRequest roi, final ImageViewer.Gesture gesture, final List<VenusHelper.FaceData> faceDataList, Integer fid,
                                   final List<CollageTextView> collageTexts, final ExportCallback callback) {
        FrameComposer.getInstance().generateBlendedImageAsync(imageId, gesture, roi, fid, collageTexts, new FrameComposer.BlendCallback() {

            @Override
            public void onComplete(final Bitmap bitmap) {
                final ImageBuffer buffer = new ImageBuffer();
                buffer.attachBitmap(bitmap);

                ImageState oldState = StatusManager.getInstance().getImageStateInfo(imageId);
                ImageState newState = ((oldState != null) ? ImageState.builder(oldState) : ImageState.builder())
                        .setImageId(imageId)
                        .setWidth(buffer.getWidth())
                        .setHeight(buffer.getHeight())
                        .setOrientation(UIImageOrientation.ImageRotate0)
                        .setFaces(faceDataList)
                        .setDisplayState(gesture.displayState)
                        .setPanel(StatusManager.Panel.PANEL_FRAME)
                        .build();

                StatusManager.updateImageStateAsync(newState, buffer, new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        buffer.release();
                        bitmap.recycle();
                        // Only a successful update also clears the content deleter, logs undo/redo
                        // state and removes the viewer's text views.
                        Globals.getInstance().getContentDeleter().clear();
                        callback.onComplete();
                        StatusManager.getInstance().logUndoRedoState();
                        frameViewer.clearTextViews();
                        Log.debug(TAG, "export is complete.");
                    }

                    @Override
                    public void onFailure() {
                        buffer.release();
                        bitmap.recycle();
                        callback.onComplete();
                    }

                    @Override
                    public void onCancel() {
                        buffer.release();
                        bitmap.recycle();
                        callback.onComplete();
                    }
                });
            }

            @Override
            public void onCancel() {
                callback.onComplete();
            }

            @Override
            public void onError(String message) {
                // The callback runs before the error dialog, so the progress dialog is dismissed
                // even though the export failed.
                callback.onComplete();
                Globals.getInstance().getSharedHelper().showErrorDialog(getActivity(), message, null);
                Log.debug(TAG, "[generateBlendedImageDataAsync] [onError] result = " + message);
            }
        });
    }

    /**
     * Large photos are blended twice: first from the edit session, whose result is written into
     * the image's EditSession, and then through exportBlendedImage for the normal state update.
     * Cancel and error both reset the large-photo preference state.
     */
    private void exportLargePhotoBlendedImage(final long imageId, final ImageLoader.LoadRequest roi, final ImageViewer.Gesture gesture, final List<VenusHelper.FaceData> faceDataList, final Integer fid,
                                             final List<CollageTextView> collageTexts, final ExportCallback callback) {
        FrameComposer.getInstance().generateBlendedImageFromSession(imageId, gesture, roi, fid, collageTexts, new FrameComposer.BlendCallback() {

            @Override
            public void onComplete(Bitmap bitmap) {
                final ImageBuffer buffer = new ImageBuffer();
                buffer.attachBitmap(bitmap);
                final ImageState newState = ImageState.builder()
                        .setImageId(imageId)
                        .setWidth(buffer.getWidth())
                        .setHeight(buffer.getHeight())
                        .setOrientation(UIImageOrientation.ImageRotate0)
                        .setFaces(faceDataList)
                        .setDisplayState(gesture.displayState)
                        .setPanel(StatusManager.Panel.PANEL_FRAME)
                        .build();

                EditSession session = (EditSession) StatusManager.getInstance().getImageState(imageId);
                session.updateState(newState, buffer);
                // The intermediate buffer is released right after the session update, before the
                // second blend starts.
                buffer.release();
                exportBlendedImage(imageId, roi, gesture, faceDataList, fid, collageTexts, callback);
            }

            @Override
            public void onCancel() {
                PreferenceHelper.resetLargePhotoState();
                callback.onComplete();
            }

            @Override
            public void onError(String message) {
                callback.onComplete();
                Globals.getInstance().getSharedHelper().showErrorDialog(getActivity(), message, null);
                Log.debug(TAG, "[generateLargePhotoBlendedImageData] [onError] result = " + message);
                PreferenceHelper.resetLargePhotoState();
            }
        });
    }

    /**
     * Any completed network task triggers a reload, run on the UI thread because it touches the
     * adapter and the grid.
     */
    @Override
    public void onComplete(long taskInfo) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshFrameList();
            }
        });
    }

    private void showNeedUpdateMessage() {
        Globals.getInstance().getSharedHelper().showMessage(getActivity(), getString(R.string.frame_need_to_update_app));
    }

    /**
     * Reloads local frames and compares the frame count before and after. Example: 10 frames
     * before, 12 after and selectedIndex 4 give selectedIndex 6; the adapter is notified only when
     * the count changed.
     */
    private void refreshFrameList() {
        int oldSize = 0;
        if (FrameCtrl.getInstance() != null) {
            oldSize = FrameCtrl.getInstance().getFrameOrder().size();
        }

        FrameCtrl.getInstance().reloadLocalFrames();

        int newSize = FrameCtrl.getInstance().getFrameOrder().size();
        if (oldSize != newSize) {
            adapter.notifyDataSetChanged();
            // Shift the selection by the number of frames added or removed.
            if (selectedIndex != -1) {
                selectedIndex = newSize - oldSize + selectedIndex;
            }
            gridView.setItemChecked(selectedIndex, true);
        }
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setPanelVisibility(int visibility) {
        panelView.setVisibility(visibility);
    }

    /**
     * Returns null when nothing is selected; otherwise it returns the frame at the selected
     * position in FrameCtrl's order.
     */
    public FrameCtrl.FrameData getSelectedFrame() {
        FrameCtrl.FrameData selectedData = null;
        if (selectedIndex != -1) {
            Integer fid = FrameCtrl.getInstance().getFrameOrder().get(selectedIndex);
            selectedData = FrameCtrl.getInstance().getFrame(fid);
        }
        return selectedData;
    }

    /**
     * The search starts at position 1 because the click handler uses position 0 to open the
     * download screen rather than as a frame; it returns -1 when no frame has that id.
     */
    public int findFrameIndex(long frameId) {
        FrameCtrl ctrl = FrameCtrl.getInstance();
        List<Integer> frameOrder = ctrl.getFrameOrder();
        for (int index = 1; index < frameOrder.size(); index++) {
            if (ctrl.getFrame(frameOrder.get(index)).getFrameId() == frameId) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Posted to the grid so it runs after pending layout. It clears the visible checks, selects
     * and scrolls to the index, enables Apply, and clears the frame's selected flag and favorite
     * mark if it was set.
     */
    public void scrollToFrame(final int index) {
        gridView.post(new Runnable() {
            @Override
            public void run() {
                clearCheckedItems();
                selectGridItem(index);
                gridView.setSelection(index);
                gridView.setItemChecked(index, true);
                setButtonEnabled(ButtonType.APPLY, true);
                FrameCtrl ctrl = FrameCtrl.getInstance();
                FrameCtrl.FrameData frame = ctrl.getFrame(ctrl.getFrameOrder().get(index));
                if (frame != null && frame.isSelected()) {
                    frame.setSelected(false);
                    ctrl.setFrameFavorite(frame.getFrameId(), false);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Only the currently attached children are unchecked; off-screen positions are left as they
     * are.
     */
    private void clearCheckedItems() {
        Log.error(TAG, "cleanAllGridItemSelected");
        for (int i = 0; i < gridView.getChildCount(); ++i) {
            ((FrameItemView) gridView.getChildAt(i)).setImageChecked(false);
        }
    }

    /**
     * Removes the frame from FrameCtrl and from the adapter's cache at the same index; the adapter
     * is not notified here.
     */
    public void deleteFrameAt(final int index) {
        FrameCtrl.getInstance().removeLocalFrame(index);
        adapter.removeFromCache(index);
    }

    public int getPanelHeight() {
        // Fixed height from a dimension resource, converted to pixels.
        return Globals.dimensionToPixels(R.dimen.t149dp);
    }

    /**
     * Handles the delete control on a local frame, whose tag holds its position. Deleting the
     * selected frame clears the selection and disables Apply, while deleting an earlier one shifts
     * the selection back by one. Example: selection 5 and deleting position 2 give selection 4.
     * Delete mode ends once no local frames remain.
     */
    private final View.OnClickListener frameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Integer position = (Integer) view.getTag();
            Log.debug(TAG, "position: " + position);

            // A view without a position tag is ignored, so nothing is removed.
            if (position != null) {
                FrameCtrl.getInstance().removeLocalFrame(position);
                adapter.removeFromCache(position);
                adapter.notifyDataSetChanged();
                if (selectedIndex == position) {
                    setButtonEnabled(ButtonType.APPLY, false);
                    gridView.clearChoices();
                    setSelectedIndex(-1);
                } else if (selectedIndex > position){
                    selectedIndex --;
                }

                if (FrameCtrl.getInstance().hasLocalFrames() == false) {
                    setProgressVisible(false);
                }
            }

        }
    };

    /**
     * Acts only when the hosting activity is an EditViewActivity, and asks it to show its frame
     * panel state.
     */
    private View.OnClickListener editBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            if (activity != null && activity instanceof EditViewActivity) {
                EditViewActivity editViewActivity = (EditViewActivity) activity;
                editViewActivity.showFramePanelState();
            }
        }
    };

}
