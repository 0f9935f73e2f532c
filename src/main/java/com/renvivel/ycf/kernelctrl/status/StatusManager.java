package com.renvivel.ycf.kernelctrl.status;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.torletro.clgpuimage.Rotation;
import com.torletro.youcammakeup.jniproxy.FaceFeatures;
import com.google.common.base.Joiner;
import com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.ycf.BaseActivity;
import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.database.ContentDatabase;
import com.renvivel.ycf.database.PhotoRecord;
import com.renvivel.ycf.database.image.ImageIdChecker;
import com.renvivel.ycf.funcamdatabase.BeautyMode;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.CopyableParam;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageLoader;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.panzoomviewer.PanZoomViewer;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.setting.PhotoQuality;
import com.renvivel.ycf.utility.IntroDialogUtils;
import com.renvivel.ycf.utility.PathUtils;
import com.renvivel.ycf.utility.SampleDownloader;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.venus.VenusHelper;
import com.renvivel.ycf.venus.data.MakeupLook;
import com.pf.common.utility.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reached only through getInstance, since the constructor is private. Plain fields are read and
 * written without locking; only the listener lists are guarded by the instance lock.
 */
public final class StatusManager {
    // Unique ID of the current application session
    public static final UUID sessionId = UUID.randomUUID();

    /**
     * Null means nothing is selected; clearSelectedId puts it back to null.
     */
    private Long selectedId;

    /**
     * Stored as setRange receives them, with no check that start comes before end.
     */
    private long rangeStart, rangeEnd;

    // Container for Fragment operations
    private PendingFragment pendingFragment;
    /**
     * Set by releaseFragment when the released fragment is of another class than the pending one.
     * Its fragment reference is cleared, so only the activity is kept, and commitPendingFragment
     * passes that activity to the shared helper's hideFragment.
     */
    private PendingFragment retainedFragment;

    /**
     * Starts true and is only read back through isAutoApply, which returns it boxed as a Boolean.
     */
    private boolean autoApply = true;

    /**
     * Bound to the main looper, so each posted listener broadcast runs on the UI thread whatever
     * thread the setter was called from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Either this flag or a stored state for the current image makes isReady return true.
     */
    private boolean ready;

    /**
     * Cleared each time setImageId switches to a different image.
     */
    private boolean imageReady;

    private StatusManager() {
    }

    /**
     * Holder idiom: the JVM builds INSTANCE the first time getInstance touches this class, and
     * class initialization makes that creation happen once even when several threads call
     * getInstance at the same time.
     */
    private static class SingletonHolder {
        private static final StatusManager INSTANCE = new StatusManager();
    }

    public BeautyMode getBeautyMode() {
        return null;
    }

    public void setFaceFeatures(FaceFeatures features, boolean notify) {
    }

    public MakeupLook getMakeupLook() {
        return null;
    }

    public static StatusManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // current editing image id
    private long imageId = -1;
    /**
     * Minus one until setBufferId is first called; each change of buffer id also resets progress
     * to zero.
     */
    private long bufferId = -1;
    /**
     * Stored and returned only; setPreviewId sends no notification.
     */
    private long previewId = -1;

    /**
     * Held by reference, not copied. getImageIds and the IdsListener broadcast wrap it read-only,
     * so edits made through the caller's own reference still show through those views.
     */
    private List<Long> imageIds;
    /**
     * Any object. setCurrentView stores a ViewName here and getCurrentView casts it back, which
     * throws ClassCastException if another type was stored through setData.
     */
    private Object data;
    /**
     * Starts at PANEL_NONE. PANEL_AUTO_BEAUTIFY makes the face-info methods give up for lack of an
     * activity, and PANEL_CAMERA makes isCaptureMode true.
     */
    private Panel panel = Panel.PANEL_NONE;
    private boolean enabled = true;
    private Rotation rotation = Rotation.NORMAL;
    /**
     * loading is written by setLoading; locked is only read through isLocked.
     */
    private boolean loading, locked; // store the loading status
    /**
     * Written by setProgress and set back to zero whenever the buffer id changes.
     */
    private int progress;

    /**
     * At most one param per filter type; passing a null param to setBeautyCircleGpuParam removes
     * the entry instead of storing null.
     */
    private final Map<DevelopSetting.GPUImageFilterParamType, CopyableParam> gpuParams = new EnumMap<DevelopSetting.GPUImageFilterParamType, CopyableParam>(DevelopSetting.GPUImageFilterParamType.class);

    /**
     * Edit sessions keyed by image id and made on demand by getImageState. Keys derived from
     * ORIGINAL_ID_BASE hold the originals saved by setOriginalImageState, so a single image can
     * own two sessions here.
     */
    private final ConcurrentHashMap<Long, EditSession> imageStates = new ConcurrentHashMap<Long, EditSession>();

    /**
     * The listener lists below are guarded by the instance lock. Add and remove lock it, and
     * broadcasts lock it on the main thread while looping over an array copy, so a listener that
     * unregisters itself inside its callback does not disturb the loop.
     */
    private final ArrayList<ImageListener> imageChangeListeners = new ArrayList<ImageListener>();

    private final ArrayList<IdsListener> idListeners = new ArrayList<IdsListener>();

    private final ArrayList<PropertyListener> propertyListeners = new ArrayList<PropertyListener>();

    private final ArrayList<DataReadyListener> dataListeners = new ArrayList<DataReadyListener>();

    private final ArrayList<HashListener> hashListeners = new ArrayList<HashListener>();

    private final ArrayList<DataListener> dataChangeListeners = new ArrayList<DataListener>();

    private final ArrayList<PanelListener> panelListeners = new ArrayList<PanelListener>();

    private final ArrayList<BufferListener> bufferListeners = new ArrayList<BufferListener>();

    private final ArrayList<BusyListener> busyListeners = new ArrayList<BusyListener>();

    private final ArrayList<DatabaseListener> databaseListeners = new ArrayList<DatabaseListener>();

    private final ArrayList<Object> objectListeners = new ArrayList<Object>();

    private final ArrayList<CounterListener> counterListeners = new ArrayList<CounterListener>();

    private final ArrayList<ImageStateListener> stateListeners = new ArrayList<ImageStateListener>();

    private final ArrayList<LoadingListener> loadingListeners = new ArrayList<LoadingListener>();

    private ArrayList<Long> idsListeners = new ArrayList<Long>();

    private final ArrayList<ZoomListener> zoomListeners = new ArrayList<ZoomListener>();

    private final ArrayList<FinishListener> finishListeners = new ArrayList<FinishListener>();

    private final ArrayList<RefreshListener> refreshListeners = new ArrayList<RefreshListener>();

    private final ArrayList<IntroDialogListener> introListeners = new ArrayList<IntroDialogListener>();

    private final ArrayList<PostActionListener> postListeners = new ArrayList<PostActionListener>();

    private final ArrayList<DoneListener> doneListeners = new ArrayList<DoneListener>();

    private final ArrayList<PointListener> pointListeners = new ArrayList<PointListener>();

    private final Map<String, String> stringMap = new HashMap<String, String>();

    // Originals kept by setOriginalImageState sit under ids below this one.
    private static final long ORIGINAL_ID_BASE = -100000L;
    /**
     * A single slot, not a list: addFaceListener and setFaceListener both replace whatever
     * listener was there, and detectFaceInfo reports to it after the caller's own callback.
     */
    private VenusHelper.FaceDetectListener faceListener;
    /**
     * Called directly on the thread running updateFaceInfo, not posted to the main handler like
     * the other lists.
     */
    private final ArrayList<FaceStateListener> faceStateListeners = new ArrayList<FaceStateListener>();
    /**
     * Starts true; stored and read back only.
     */
    private boolean interactive = true;
    private boolean active;
    private Long selectedTemplateId;

    /**
     * Feature sets gathered for one image id. addFeatureSet discards a cache whose imageId differs
     * from the current image, and setImageId drops it on any image change.
     */
    private static class FeatureCache {
        long imageId = -1;
        List<ImageViewer.FeatureSets> features;
    }

    /**
     * Null until the first addFeatureSet, and null again after each image change.
     */
    private FeatureCache featureCache;

    /**
     * Adds only when not already present (ArrayList contains compares with equals), so registering
     * the same listener twice still gives one callback per broadcast. The other add methods follow
     * this pattern.
     */
    public void addImageListener(ImageListener listener) {
        synchronized (this) {
            if (!imageChangeListeners.contains(listener)) {
                imageChangeListeners.add(listener);
            }
        }
    }

    /**
     * A listener that was never added is ignored. Because add keeps at most one entry, a single
     * remove clears it fully.
     */
    public void removeImageListener(ImageListener listener) {
        synchronized (this) {
            if (imageChangeListeners.contains(listener)) {
                imageChangeListeners.remove(listener);
            }
        }
    }

    public void addPropertyListener(PropertyListener listener) {
        synchronized (this) {
            if (!propertyListeners.contains(listener)) {
                propertyListeners.add(listener);
            }
        }
    }

    public void removePropertyListener(PropertyListener listener) {
        synchronized (this) {
            if (propertyListeners.contains(listener)) {
                propertyListeners.remove(listener);
            }
        }
    }

    public void addDataReadyListener(DataReadyListener listener) {
        synchronized (this) {
            if (!dataListeners.contains(listener)) {
                dataListeners.add(listener);
            }
        }
    }

    public void removeDataReadyListener(DataReadyListener listener) {
        synchronized (this) {
            if (dataListeners.contains(listener)) {
                dataListeners.remove(listener);
            }
        }
    }

    public void addHashListener(HashListener listener) {
        synchronized (this) {
            if (!hashListeners.contains(listener)) {
                hashListeners.add(listener);
            }
        }
    }

    public void addMarkerListener(MarkerListener listener) {
    }

    public void addPanelListener(PanelListener listener) {
        synchronized (this) {
            if (!panelListeners.contains(listener)) {
                panelListeners.add(listener);
            }
        }
    }

    public void removePanelListener(PanelListener listener) {
        synchronized (this) {
            if (panelListeners.contains(listener)) {
                panelListeners.remove(listener);
            }
        }
    }

    public void addBufferListener(BufferListener listener) {
        synchronized (this) {
            if (!bufferListeners.contains(listener)) {
                bufferListeners.add(listener);
            }
        }
    }

    public void removeBufferListener(BufferListener listener) {
        synchronized (this) {
            if (bufferListeners.contains(listener)) {
                bufferListeners.remove(listener);
            }
        }
    }

    public void addBusyListener(BusyListener listener) {
        synchronized (this) {
            if (!busyListeners.contains(listener)) {
                busyListeners.add(listener);
            }
        }
    }

    public void removeBusyListener(BusyListener listener) {
        synchronized (this) {
            if (busyListeners.contains(listener)) {
                busyListeners.remove(listener);
            }
        }
    }

    public void addImageStateListener(ImageStateListener listener) {
        synchronized (this) {
            if (!stateListeners.contains(listener)) {
                stateListeners.add(listener);
            }
        }
    }

    public void removeImageStateListener(ImageStateListener listener) {
        synchronized (this) {
            if (stateListeners.contains(listener)) {
                stateListeners.remove(listener);
            }
        }
    }

    public void addCounterListener(CounterListener listener) {
        synchronized (this) {
            if (!counterListeners.contains(listener)) {
                counterListeners.add(listener);
            }
        }
    }

    public void removeCounterListener(CounterListener listener) {
        synchronized (this) {
            if (counterListeners.contains(listener)) {
                counterListeners.remove(listener);
            }
        }
    }

    public void addZoomListener(ZoomListener listener) {
        synchronized (this) {
            if (!zoomListeners.contains(listener)) {
                zoomListeners.add(listener);
            }
        }
    }

    public void removeZoomListener(ZoomListener listener) {
        synchronized (this) {
            if (zoomListeners.contains(listener)) {
                zoomListeners.remove(listener);
            }
        }
    }

    public void addFinishListener(FinishListener listener) {
        synchronized (this) {
            if (!finishListeners.contains(listener)) {
                finishListeners.add(listener);
            }
        }
    }

    public void removeFinishListener(FinishListener listener) {
        synchronized (this) {
            if (finishListeners.contains(listener)) {
                finishListeners.remove(listener);
            }
        }
    }

    public void addRefreshListener(RefreshListener listener) {
        synchronized (this) {
            if (!refreshListeners.contains(listener)) {
                refreshListeners.add(listener);
            }
        }
    }

    public void removeRefreshListener(RefreshListener listener) {
        synchronized (this) {
            if (refreshListeners.contains(listener)) {
                refreshListeners.remove(listener);
            }
        }
    }

    public void addPostActionListener(PostActionListener listener) {
        synchronized (this) {
            if (!postListeners.contains(listener)) {
                postListeners.add(listener);
            }
        }
    }

    public void removePostActionListener(PostActionListener listener) {
        synchronized (this) {
            if (postListeners.contains(listener)) {
                postListeners.remove(listener);
            }
        }
    }

    public void addDoneListener(DoneListener listener) {
        synchronized (this) {
            if (!doneListeners.contains(listener)) {
                doneListeners.add(listener);
            }
        }
    }

    public void removeDoneListener(DoneListener listener) {
        synchronized (this) {
            if (doneListeners.contains(listener)) {
                doneListeners.remove(listener);
            }
        }
    }

    /** The current image is ready for edits once its edit session holds a state. */
    public boolean isReady() {
        // When the flag is not set, hasImageState checks the current image's session without
        // creating one.
        return ready || hasImageState(imageId);
    }

    public long getImageId() {
        return imageId;
    }

    /**
     * An unchanged id returns at once with no broadcast. Otherwise the field changes on the
     * calling thread right away, while ImageListeners hear of it later on the main thread.
     */
    public void setImageId(long newImageId, final UUID uuid) {
        if (imageId == newImageId)
            return;

        Globals.logCallerStack();

        imageId = newImageId;
        // Final copies capture the id and data as of this call, so if setData or setImageId run
        // again before the post executes, listeners still get this call's pair.
        final long imageId = StatusManager.this.imageId;
        final Object data = StatusManager.this.data;
        // The feature cache and the image-ready flag belong to the previous image, so both are
        // reset before any listener runs.
        featureCache = null;
        imageReady = false;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (ImageListener listener : imageChangeListeners.toArray(new ImageListener[0])) {
                        listener.onImageChanged(imageId, data, uuid);
                    }
                }
            }
        });
    }

    /**
     * Null stays null; otherwise callers get a read-only view, so they cannot change the stored
     * list but will see later edits made through the reference passed to setImageIds.
     */
    public List<Long> getImageIds() {
        if (imageIds == null) {
            return null;
        }
        return Collections.unmodifiableList(imageIds);
    }

    public void setImageIds(List<Long> ids, final UUID uuid) {
        // Compares references: a new list with equal contents still counts as a change and is
        // broadcast, while editing the stored list and passing the same object again does nothing.
        if (imageIds == ids)
            return;
        imageIds = ids;

        // Listeners receive a read-only view together with the data object and UUID as of this
        // call.
        final List<Long> imageIds = this.imageIds == null ? null : Collections.unmodifiableList(this.imageIds);
        final Object data = StatusManager.this.data;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (IdsListener listener : idListeners.toArray(new IdsListener[0])) {
                        listener.onIdsChanged(imageIds, data, uuid);
                    }
                }
            }
        });
    }

    public long getPreviewId() {
        return previewId;
    }

    /**
     * No equality check and no broadcast.
     */
    public void setPreviewId(long newPreviewId) {
        previewId = newPreviewId;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object newData) {
        // Reference check: only a different object reaches DataListeners, so an equal but distinct
        // object still notifies while the same object does not.
        if (data == newData)
            return;
        data = newData;

        final Object data = StatusManager.this.data;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (DataListener listener : dataChangeListeners.toArray(new DataListener[0])) {
                        listener.onDataChanged(data);
                    }
                }
            }
        });
    }

    public long getBufferId() {
        return bufferId;
    }

    public void setBufferId(long newBufferId) {
        // An unchanged id does nothing, leaving progress as it was.
        if (bufferId == newBufferId)
            return;

        bufferId = newBufferId;
        // A new buffer starts its progress from zero. CounterListeners then receive the buffer id
        // itself as their value, not the progress.
        progress = 0;

        final long bufferId = StatusManager.this.bufferId;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (CounterListener listener : counterListeners.toArray(new CounterListener[0])) {
                        listener.onCounterChanged(bufferId);
                    }
                }
            }
        });
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Stored only; unlike setBufferId, nothing is sent to listeners.
     */
    public void setProgress(int newProgress) {
        progress = newProgress;
    }

    public Panel getPanel() {
        return panel;
    }

    /**
     * The field changes whenever the panel differs; notify only decides whether PanelListeners
     * hear of it.
     */
    public void setPanel(Panel newPanel, boolean notify) {
        if (panel == newPanel)
            return;

        panel = newPanel;
        final Panel panel = StatusManager.this.panel;
        // Silent path, used by unsetPanel to return to PANEL_NONE without telling listeners.
        if (!notify) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (PanelListener listener : panelListeners.toArray(new PanelListener[0])) {
                        listener.onPanelChanged(panel);
                    }
                }
            }
        });
    }

    /**
     * Notifying form of setPanel; it still does nothing when the panel is unchanged.
     */
    public void switchPanel(Panel newPanel) {
        setPanel(newPanel, true);
    }

    /**
     * Skips both the equality check and the broadcast and writes the field directly.
     */
    public void setPanelSilently(Panel newPanel) {
        panel = newPanel;
    }

    /**
     * Shares PanelListener with panel changes, calling onImageIdChanged on the main thread. Unlike
     * setImageId it stores nothing and fires even for an id that has not changed.
     */
    public void notifyImageIdChanged(final Long id) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (PanelListener listener : panelListeners.toArray(new PanelListener[0])) {
                        listener.onImageIdChanged(id);
                    }
                }
            }
        });
    }

    /**
     * Like the other notify methods, this only posts to the main thread; the caller gets no result
     * and listeners run after it returns.
     */
    public void notifyPropertyChanged(final IMAGE_PROPERTY property) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (PropertyListener listener : propertyListeners.toArray(new PropertyListener[0])) {
                        listener.onPropertyChanged(property);
                    }
                }
            }
        });
    }

    /**
     * Listeners get the same map object, so changes made to it before the posted Runnable runs are
     * seen by them.
     */
    public void notifyDataReady(final HashMap<String, Object> values) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (DataReadyListener listener : dataListeners.toArray(new DataReadyListener[0])) {
                        listener.onDataReady(values);
                    }
                }
            }
        });
    }

    public void notifyDatabaseChanged(final long id, final ContentDatabase database) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (DatabaseListener listener : databaseListeners.toArray(new DatabaseListener[0])) {
                        listener.onDatabaseChanged(id, database);
                    }
                }
            }
        });
    }

    /**
     * Package-private, so only classes in this package can fire image-state events.
     */
    void notifyImageStateChanged(final ImageStateChangedEvent event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (ImageStateListener listener : stateListeners.toArray(new ImageStateListener[0])) {
                        listener.onImageStateChanged(event);
                    }
                }
            }
        });
    }

    public void notifyHashChanged(final HashMap<String, Object> values) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (HashListener listener : hashListeners.toArray(new HashListener[0])) {
                        listener.onHashChanged(values);
                    }
                }
            }
        });
    }

    public void notifyBufferChanged(final ImageLoader.BufferName name, final Long imageId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (BufferListener listener : bufferListeners.toArray(new BufferListener[0])) {
                        listener.onBufferChanged(name, imageId);
                    }
                }
            }
        });
    }

    /**
     * Sends onDone to each DoneListener on the main thread.
     */
    public void notifyMarkerChanged() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (DoneListener listener : doneListeners.toArray(new DoneListener[0])) {
                        listener.onDone();
                    }
                }
            }
        });
    }

    public void notifyLoadingChanged(final boolean value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (LoadingListener listener : loadingListeners.toArray(new LoadingListener[0])) {
                        listener.onLoadingChanged(value);
                    }
                }
            }
        });
    }

    public void notifyZoomChanged(final PanZoomViewer.ZoomMode mode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (ZoomListener listener : zoomListeners.toArray(new ZoomListener[0])) {
                        listener.onZoomChanged(mode);
                    }
                }
            }
        });
    }

    public void notifyFinished() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (FinishListener listener : finishListeners.toArray(new FinishListener[0])) {
                        listener.onFinished();
                    }
                }
            }
        });
    }

    public void notifyRefresh() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (RefreshListener listener : refreshListeners.toArray(new RefreshListener[0])) {
                        listener.onRefresh();
                    }
                }
            }
        });
    }

    /**
     * Forwards the five ints to the edit activity's updateButtonVisibility in the order given;
     * nothing happens when no edit activity is open.
     */
    public void applyCropRect(int imageWidth, int imageHeight, int left, int top, int right) {
        EditViewActivity editViewActivity = Globals.getInstance().getEditActivity();
        if (editViewActivity != null) {
            editViewActivity.updateButtonVisibility(imageWidth, imageHeight, left, top, right);
        }
    }

    /**
     * Does nothing without an edit activity; asynch is passed through unchanged.
     */
    public void applyUndoRedo(Boolean ableUndo, Boolean ableRedo, Boolean ableCompare, boolean asynch) {
        EditViewActivity editViewActivity = Globals.getInstance().getEditActivity();
        if (editViewActivity != null) {
            editViewActivity.updateUndoRedoEnabled(ableUndo, ableRedo, ableCompare, asynch);
        }
    }

    /**
     * Reads undo and redo availability from the current image's session on this thread, creating
     * an empty session if none exists, logs them, then pushes them to the edit activity on its UI
     * thread.
     */
    public void logUndoRedoState() {
        final EditViewActivity editViewActivity = Globals.getInstance().getEditActivity();
        if (editViewActivity != null) {
            final long iid = getInstance().getImageId();
            final ImageStateSource imageStateSource = getInstance().getImageState(iid);
            final boolean bUndo = imageStateSource.canUndo();
            final boolean bRedo = imageStateSource.canRedo();
            Log.info("StatusManager", Joiner.on("").useForNull("null").join(Arrays.asList("bUndo: ", bUndo, ", bRedo: ", bRedo)));
            editViewActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editViewActivity.updateUndoRedoState(bUndo, bUndo, bRedo);
                }
            });
        }
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Broadcasts onBusyChanged on each call, even when the value is the same as before;
     * BusyListeners hear of it, not LoadingListeners.
     */
    public void setLoading(boolean newLoading) {
        loading = newLoading;

        final boolean loading = StatusManager.this.loading;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (BusyListener listener : busyListeners.toArray(new BusyListener[0])) {
                        listener.onBusyChanged(loading);
                    }
                }
            }
        });
    }

    /**
     * Only records the request; nothing is shown until commitPendingFragment. A null fragment is
     * ignored and leaves any earlier pending request in place.
     */
    public void swapFragment(Fragment fragment, Activity activity, boolean retain) {
        if (fragment != null) {
            pendingFragment = new PendingFragment(fragment, activity, retain);
        }
    }

    public void releaseFragment(Fragment fragment, Activity activity) {
        PendingFragment p = new PendingFragment(fragment, activity, false);
        // Releasing a fragment of the class still pending cancels that show. Releasing another
        // class keeps only its activity, to be hidden at commit, and a null fragment just drops
        // the pending request.
        if (fragment != null) {
            if (pendingFragment != null && pendingFragment.fragment != null
                    && pendingFragment.fragment.getClass() == fragment.getClass()) {
                pendingFragment = null;
            } else {
                p.fragment = null;
                this.retainedFragment = p;
            }
        } else {
            pendingFragment = null;
        }
    }

    /**
     * The hide request for the released activity goes to the shared helper before the show
     * request. Both slots are cleared afterwards, so a second commit does nothing.
     */
    public void commitPendingFragment() {
        if (retainedFragment != null) {
            Globals.getInstance().getSharedHelper().hideFragment(retainedFragment.activity);
            retainedFragment = null;
        }
        if (pendingFragment != null) {
            Globals.getInstance().getSharedHelper().showFragment(pendingFragment.fragment, pendingFragment.activity, pendingFragment.retain, false);
            pendingFragment = null;
        }
    }

    /**
     * Drops both queued requests without any call to the shared helper.
     */
    public void clearPendingFragment() {
        if (retainedFragment != null) {
            retainedFragment = null;
        }
        if (pendingFragment != null) {
            pendingFragment = null;
        }
    }

    public void setAutoApply(boolean newFlag) {
        this.autoApply = newFlag;
    }

    public Boolean isAutoApply() {
        return this.autoApply;
    }

    /**
     * Creates an empty EditSession the first time an id is asked for, so even a read leaves a
     * session in the map; hasImageState checks the key first to avoid that.
     */
    public ImageStateSource getImageState(long imageId) {
        if (!imageStates.containsKey(imageId)) {
            imageStates.put(imageId, new EditSession(imageId));
        }
        return imageStates.get(imageId);
    }

    /**
     * Releases the session before removing it; an id with no session is ignored.
     */
    public void removeImageState(long imageId) {
        if (imageStates.containsKey(imageId)) {
            imageStates.get(imageId).release();
            imageStates.remove(imageId);
        }
    }

    /**
     * Each session is released before the map is emptied; an empty map skips both steps.
     */
    public void clearImageStates() {
        if (imageStates.size() != 0) {
            for (ImageStateSource value : imageStates.values()) {
                value.release();
            }
            imageStates.clear();
        }
    }

    /**
     * containsKey runs first so a lookup for an unknown id stays a pure query. A session that
     * exists but holds no state, for example after resetImageState, also gives false.
     */
    public boolean hasImageState(long imageId) {
        return imageStates.containsKey(imageId) && getImageState(imageId).getCurrentState() != null;
    }

    /**
     * Creates a session if needed and returns null when that session holds no state.
     */
    public ImageState getImageStateInfo(long imageId) {
        return getImageState(imageId).getCurrentState();
    }

    public ImageStateSource getCurrentImageState() {
        return getImageState(getImageId());
    }

    public ImageState getCurrentImageStateInfo() {
        return getCurrentImageState().getCurrentState();
    }

    /**
     * Runs on the calling thread: the session for the state's own image id applies the state and
     * pixels directly, unlike the callback variant.
     */
    public void applyImageState(final ImageState imageState, ImageBuffer imageBuffer) {
        long imageId = imageState.imageId;
        ImageStateSource state = getImageState(imageId);
        state.applyState(imageState, imageBuffer);
    }

    /**
     * Passes a settable completion as the callback and returns that completion's future to the
     * caller.
     */
    public static ListenableFuture<Void> applyImageStateAsync(final ImageState imageState, ImageBuffer imageBuffer) {
        CompletionCallback.SettableCompletion completion = new CompletionCallback.SettableCompletion();
        applyImageStateWithCallback(imageState, imageBuffer, completion);
        return completion.future;
    }

    /**
     * Starts a BufferSwapTask on the executor of the target image's session, so swaps for one
     * image go through that session's executor. Failure and cancel are logged before being passed
     * on, and a null callback is allowed.
     */
    @Deprecated
    public static void applyImageStateWithCallback(final ImageState imageState, ImageBuffer imageBuffer, final CompletionCallback callback) {
        long imageId = imageState.imageId;
        ImageStateSource state = getInstance().getImageState(imageId);
        new BufferSwapTask(state, imageState, imageBuffer, new CompletionCallback() {

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure() {
                Log.e("StatusManager", "error");
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onCancel() {
                Log.e("StatusManager", "cancel");
                if (callback != null) {
                    callback.onCancel();
                }
            }
        }).executeOnExecutor(state.getExecutor());
    }

    /**
     * Deletes the _imagebuffer_saved folder under the app files directory, together with
     * everything in it.
     */
    public static void clearSavedImageBuffers() {
        String path = Globals.getFilesDirPath() + "/_imagebuffer_saved";
        File folder = new File(path);
        PathUtils.deleteRecursively(folder);
    }

    /** Stores the state with its pixels as the image's newest one. */
    public void setImageState(ImageState imageState, ImageBuffer imageBuffer) {
        // Synchronous, through the same path as applyImageState.
        applyImageState(imageState, imageBuffer);
    }

    /**
     * Sets the state without pixels through the session's setState; the id held in the state picks
     * the session.
     */
    public void setImageState(ImageState imageState) {
        getImageState(imageState.imageId).setState(imageState);
    }

    /**
     * Storing null clears the current state, so hasImageState for this id turns false while the
     * session stays in the map.
     */
    public void resetImageState(long imageId) {
        getImageState(imageId).setState(null);
    }

    /**
     * Fails through callback.onFailure at the first missing piece: a valid image id, a current
     * state, an edit activity outside PANEL_AUTO_BEAUTIFY, the source buffer, a downloaded sample
     * record, and its stored feature points. Faces come from the sample's file rather than from
     * detection.
     */
    public void updateFaceInfo(final VenusHelper.FaceCallback callback) {
        final Long imageId = getImageId();
        if (!ImageIdChecker.isValid(imageId)) {
            Log.e("StatusManager", "[updateFaceInfo] No Image ID!");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        ImageState imageState = getImageState(imageId).getCurrentState();
        if (imageState == null) {
            Log.e("StatusManager", "[updateFaceInfo] No State Information!");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        // Same session's current state as imageState above, read again through getImageStateInfo.
        ImageState imageStateInfo = getImageStateInfo(imageId);
        // In the auto-beautify panel the activity is forced to null, so the method fails there
        // even when an edit activity exists.
        final BaseActivity activity = (panel == Panel.PANEL_AUTO_BEAUTIFY) ? null : Globals.getInstance().getEditActivity();
        if (activity == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        final ImageViewer viewer = (ImageViewer) activity.findViewById(R.id.panZoomViewer);
        // A faceIndex of -2 marks a state whose faces were never set, which is what clearFaceInfo
        // writes. Any other value means the stored faces are copied to the viewer and handed back
        // with no new work.
        if (imageStateInfo.faceIndex != -2) {
            if (viewer != null && viewer.imageInfo != null) {
                viewer.imageInfo.faces = imageStateInfo.faces;
                viewer.imageInfo.faceIndex = imageStateInfo.faceIndex;
            }
            if (callback != null) {
                callback.onFacesDetected(imageStateInfo.faces);
            }
            return;
        }
        // Asks for the source buffer at scale 1.0. It is released after the faces have been
        // stored, or when no stored faces can be read.
        final ImageBuffer imageBuffer = ViewEngine.getInstance().getOriginalBuffer(imageId, 1.0, null);
        if (imageBuffer == null) {
            Log.e("StatusManager", "[updateFaceInfo] No Source Buffer!");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        PhotoRecord photo = DatabaseProvider.getImageDao().getPhotoRecord(imageId);
        // A missing photo record counts as not downloaded.
        boolean isPFE = (photo != null) ? SampleDownloader.isDownloaded(photo) : false;
        if (!isPFE) {
            imageBuffer.release();
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        VenusHelper.FaceData faceData = SampleDownloader.getFeaturePointFromFile(photo);
        if (faceData == null) {
            imageBuffer.release();
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        // A one-entry list, so selectFaceIndex chooses among a single face and faces.get(0) below
        // is the face just read.
        List<VenusHelper.FaceData> faces = new ArrayList<VenusHelper.FaceData>();
        faces.add(faceData);

        // Minus one is kept only for an empty list, the same value detectFaceInfo uses when
        // nothing is found.
        Integer faceIndex = -1;
        if (!faces.isEmpty()) {
            faceIndex = VenusHelper.selectFaceIndex(faces);
        }

        if (viewer != null && viewer.imageInfo != null) {
            viewer.imageInfo.faces = faces;
            viewer.imageInfo.faceIndex = faceIndex;
        }

        // The state, its face-state flag and the FaceStateListeners are all updated on the calling
        // thread, before the buffer is released.
        imageState.setFaces(faces, faceIndex);
        imageState.getFaceState().setFlag(faces.get(0).getFeatures().getFlag());
        for (FaceStateListener listener : faceStateListeners.toArray(new FaceStateListener[0])) {
            listener.onFaceStateChanged(imageId, imageState.getFaceState());
        }

        imageBuffer.release();

        // Loading true is sent on success, before the caller's callback runs.
        StatusManager.this.notifyLoadingChanged(true);
        if (callback != null) {
            callback.onFacesDetected(faces);
        }
    }

    /**
     * 檢查是否有face資料, 如果沒有則執行偵測臉部動作
     */
    public void detectFaceInfo(final VenusHelper.FaceCallback callback) {
        // Also accepts reserved view-engine ids, which updateFaceInfo rejects.
        final Long imageId = getImageId();
        if (!ImageIdChecker.isValid(imageId) && !ViewEngine.ReservedIds.isReserved(imageId)) {
            Log.e("StatusManager", "[updateFaceInfo] No Image ID!");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        final ImageState imageState = getImageState(imageId).getCurrentState();
        if (imageState == null) {
            Log.e("StatusManager", "[updateFaceInfo] No State Information!");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        // Same session's current state as imageState above, read again through getImageStateInfo.
        ImageState imageStateInfo = getImageStateInfo(imageId);
        final BaseActivity activity = (panel == Panel.PANEL_AUTO_BEAUTIFY) ? null : Globals.getInstance().getEditActivity();
        if (activity == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        final ImageViewer viewer = (ImageViewer) activity.findViewById(R.id.panZoomViewer);
        // Stored faces are reused exactly as in updateFaceInfo; only a state still marked -2 goes
        // on to detection.
        if (imageStateInfo.faceIndex != -2) {
            if (viewer != null && viewer.imageInfo != null) {
                viewer.imageInfo.faces = imageStateInfo.faces;
                viewer.imageInfo.faceIndex = imageStateInfo.faceIndex;
            }
            if (callback != null) {
                callback.onFacesDetected(imageStateInfo.faces);
            }
            return;
        }
        // Same source buffer as in updateFaceInfo; from here on it is released by whichever
        // detection callback runs.
        final ImageBuffer imageBuffer = ViewEngine.getInstance().getOriginalBuffer(imageId, 1.0, null);
        if (imageBuffer == null) {
            Log.e("StatusManager", "[updateFaceInfo] No Source Buffer!");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        // Detection uses the state's own detectSetting and reports through the callback below, so
        // this method returns before the faces are known.
        VenusHelper.INSTANCE.detectFaces(imageBuffer, imageState.detectSetting, new VenusHelper.FaceCallback() {
            @Override
            public void onFacesDetected(List<VenusHelper.FaceData> faces) {
                // An empty result keeps -1.
                Integer faceIndex = -1;
                if (!faces.isEmpty()) {
                    faceIndex = VenusHelper.selectFaceIndex(faces);
                }

                if (viewer != null && viewer.imageInfo != null) {
                    viewer.imageInfo.faces = faces;
                    viewer.imageInfo.faceIndex = faceIndex;
                }
                // The faces are written to the state captured at call time, and to the current
                // state only while it still belongs to the same image.
                ImageState currentImageStateInfo = getCurrentImageStateInfo();
                if (currentImageStateInfo != null && currentImageStateInfo.imageId == imageId) {
                    currentImageStateInfo.setFaces(faces, faceIndex);
                }
                // The state captured at call time is updated in every success case, even if
                // another image has become current since.
                imageState.setFaces(faces, faceIndex);

                // Released only after the faces are stored on both states.
                imageBuffer.release();

                StatusManager.this.notifyLoadingChanged(true);
                if (callback != null) {
                    callback.onFacesDetected(faces);
                }
                // The registered face listener is told after the caller's callback.
                if (faceListener != null) {
                    faceListener.onFacesDetected(faces);
                }
            }

            @Override
            public void onFailure() {
                // The buffer is released on failure too, and loading false is sent instead of
                // true.
                imageBuffer.release();
                StatusManager.this.notifyLoadingChanged(false);
                if (callback != null) {
                    callback.onFailure();
                }
                if (faceListener != null) {
                    faceListener.onDetectFailed();
                }
            }
        });
    }

    /**
     * Unlike the other face methods there is no callback; every early exit only logs.
     */
    public void clearFaceInfo() {
        final Long imageId = getImageId();
        if (!ImageIdChecker.isValid(imageId)) {
            Log.e("StatusManager", "[clearFaceInfo] No Image ID!");
            return;
        }

        ImageState imageState = getImageState(imageId).getCurrentState();
        if (imageState == null) {
            Log.e("StatusManager", "[clearFaceInfo] No State Information!");
            return;
        }

        final BaseActivity activity = (panel == Panel.PANEL_AUTO_BEAUTIFY) ? null : Globals.getInstance().getEditActivity();
        if (activity == null) {
            Log.e("StatusManager", "[clearFaceInfo] No activity and cannot get viewer!");
            return;
        }

        final ImageViewer viewer = (ImageViewer) activity.findViewById(R.id.panZoomViewer);
        if (viewer != null && viewer.imageInfo != null) {
            viewer.imageInfo.faces = null;
            viewer.imageInfo.faceIndex = -2;
        }

        // Writes the -2 marker with null faces, so the next updateFaceInfo or detectFaceInfo looks
        // for faces again instead of reusing stored ones.
        imageState.setFaces(null, -2);
        StatusManager.this.notifyLoadingChanged(true);
    }

    /**
     * A cache left from another image is thrown away first, and a set already in the list by
     * equals is not added twice. Example: adding A, A, B for image 5 keeps [A, B]; after
     * setImageId moves to image 6, adding C leaves [C].
     */
    public void addFeatureSet(ImageViewer.FeatureSets set) {
        if (featureCache != null && featureCache.imageId != imageId) {
            featureCache = null;
        }
        if (featureCache == null) {
            featureCache = new FeatureCache();
            featureCache.features = new ArrayList<ImageViewer.FeatureSets>();
        }
        featureCache.imageId = imageId;
        if (!featureCache.features.contains(set)) {
            featureCache.features.add(set);
        }
    }

    /**
     * Builds a new list on each call, empty when nothing is cached, so callers may change it
     * without touching the cache.
     */
    public List<ImageViewer.FeatureSets> getFeatureSets() {
        List<ImageViewer.FeatureSets> list = new ArrayList<ImageViewer.FeatureSets>();
        if (featureCache == null || featureCache.features == null)
            return list;
        for (ImageViewer.FeatureSets set : featureCache.features) {
            list.add(set);
        }
        return list;
    }

    /**
     * Intro listeners are registered only through addListener.
     */
    public void notifyIntroDialog(final boolean isOn, final IntroDialogUtils.IntroDialogType currentIntroType) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (IntroDialogListener listener : introListeners.toArray(new IntroDialogListener[0])) {
                        listener.onIntroDialog(isOn, currentIntroType);
                    }
                }
            }
        });
    }

    /**
     * Both ends are written together with no notification.
     */
    public void setRange(long start, long end) {
        rangeStart = start;
        rangeEnd = end;
    }

    public long getRangeStart() {
        return rangeStart;
    }

    public long getRangeEnd() {
        return rangeEnd;
    }

    public boolean isLocked() {
        return locked;
    }

    public void notifyPostActionAll() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (PostActionListener listener : postListeners.toArray(new PostActionListener[0])) {
                        listener.onPostAction();
                    }
                }
            }
        });
    }

    /**
     * Decided by PhotoQuality from the id alone; no state of this manager is read.
     */
    public boolean isPhotoQuality(long imageId) {
        return PhotoQuality.isHighQuality(imageId);
    }

    public void addPointListener(PointListener listener) {
        synchronized (this) {
            if (!pointListeners.contains(listener)) {
                pointListeners.add(listener);
            }
        }
    }

    public void removePointListener(PointListener listener) {
        synchronized (this) {
            if (pointListeners.contains(listener)) {
                pointListeners.remove(listener);
            }
        }
    }

    /**
     * The radio argument reaches listeners as their ratio parameter, unchanged.
     */
    public void notifyPointChanged(final PointF point, final float radio, final float scale) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusManager.this) {
                    for (PointListener listener : pointListeners.toArray(new PointListener[0])) {
                        listener.onPointChanged(point, radio, scale);
                    }
                }
            }
        });
    }

    public Long getSelectedId() {
        return this.selectedId;
    }

    public void setSelectedId(Long selectedId) {
        this.selectedId = selectedId;
    }

    public void clearSelectedId() {
        this.selectedId = null;
    }

    /**
     * Same effect as setBeautyCircleGpuParam.
     */
    public void setGpuParam(DevelopSetting.GPUImageFilterParamType paramType, CopyableParam param) {
        setBeautyCircleGpuParam(paramType, param);
    }

    /**
     * A non-null param replaces any earlier one for that type and is stored as given; null removes
     * the entry, so getGpuParam returns null afterwards.
     */
    public void setBeautyCircleGpuParam(DevelopSetting.GPUImageFilterParamType paramType, CopyableParam param) {
        if (param != null) {
            gpuParams.put(paramType, param);
        } else {
            gpuParams.remove(paramType);
        }
    }

    /**
     * Null when the type has no entry.
     */
    public CopyableParam getGpuParam(DevelopSetting.GPUImageFilterParamType paramType) {
        return gpuParams.containsKey(paramType) ? gpuParams.get(paramType) : null;
    }

    /**
     * This and the next two accessors read the same imageId and imageIds fields as getImageId and
     * getImageIds.
     */
    public long getFocusedImageId() {
        return getImageId();
    }

    public long getCurrentImageId() {
        return getImageId();
    }

    public List<Long> getCurrentImageIds() {
        return getImageIds();
    }

    /**
     * These three lookups all go through getImageState, so each also creates a missing session.
     */
    public ImageStateSource getImageStateSource(long imageId) {
        return getImageState(imageId);
    }

    public ImageStateSource getSession(long imageId) {
        return getImageState(imageId);
    }

    public ImageStateSource getEditSession(long imageId) {
        return getImageState(imageId);
    }

    /** The makeup look applied to the current image, if any. */
    public MakeupLook getVenusResult() {
        // hasImageState is checked first so that asking for a look does not create a session for
        // the current id; the stored look is then cast to MakeupLook.
        ImageState state = hasImageState(getImageId()) ? getCurrentImageStateInfo() : null;
        return state == null ? null : (MakeupLook) state.getMakeupLook();
    }

    /** A state and its pixels kept aside as the original, before a panel edits the image. */
    public void setOriginalImageState(ImageState imageState, ImageBuffer imageBuffer) {
        // Derived key: image 42 is kept under -100000 - 42 = -100042, a session apart from the
        // image's own, and saveState stores the state and pixels there.
        getImageState(ORIGINAL_ID_BASE - imageState.imageId).saveState(imageState, imageBuffer);
    }

    /**
     * Same key derivation as setOriginalImageState, so for image 42 this checks the session at
     * -100042.
     */
    public boolean hasOriginalImageState(long imageId) {
        return hasImageState(ORIGINAL_ID_BASE - imageId);
    }

    /**
     * Checks the image's own session, not the original kept aside.
     */
    public boolean hasPanelImageState(long imageId) {
        return hasImageState(imageId);
    }

    /** Stores the state as the image's newest one, off the UI thread. */
    public static void updateImageStateAsync(ImageState imageState, ImageBuffer imageBuffer, CompletionCallback callback) {
        // Same path as applyImageStateWithCallback, returning before the swap finishes.
        applyImageStateWithCallback(imageState, imageBuffer, callback);
    }

    /**
     * Also goes through applyImageStateWithCallback, so saving and updating run the same swap
     * task.
     */
    public static void saveImageState(ImageState imageState, ImageBuffer imageBuffer, CompletionCallback callback) {
        applyImageStateWithCallback(imageState, imageBuffer, callback);
    }

    public static void clearImageBuffers() {
        clearSavedImageBuffers();
    }

    /**
     * Returns to PANEL_NONE without telling PanelListeners.
     */
    public static void unsetPanel() {
        getInstance().setPanel(Panel.PANEL_NONE, false);
    }

    public void setPendingFragment(Fragment fragment, Activity activity, boolean retain) {
        swapFragment(fragment, activity, retain);
    }

    /** Registers the object for every listener kind it implements. */
    public void addListener(Object listener) {
        // Only BusyListener, IntroDialogListener and BufferListener are matched. An object
        // implementing several is placed in each of those lists, and any other interface is
        // ignored.
        if (listener instanceof BusyListener) {
            addBusyListener((BusyListener) listener);
        }
        if (listener instanceof IntroDialogListener) {
            synchronized (this) {
                // Added without the contains check the other lists use, so registering the same
                // object twice gives two entries.
                introListeners.add((IntroDialogListener) listener);
            }
        }
        if (listener instanceof BufferListener) {
            addBufferListener((BufferListener) listener);
        }
    }

    /**
     * Mirror of addListener for the same three kinds; an entry that is not present is ignored.
     */
    public void removeListener(Object listener) {
        if (listener instanceof BusyListener) {
            removeBusyListener((BusyListener) listener);
        }
        if (listener instanceof IntroDialogListener) {
            synchronized (this) {
                introListeners.remove(listener);
            }
        }
        if (listener instanceof BufferListener) {
            removeBufferListener((BufferListener) listener);
        }
    }

    public void addBufferUpdateListener(BufferListener listener) {
        addBufferListener(listener);
    }

    /**
     * Replaces the single face listener, the same as setFaceListener.
     */
    public void addFaceListener(VenusHelper.FaceDetectListener listener) {
        this.faceListener = listener;
    }

    public void setFaceListener(VenusHelper.FaceDetectListener listener) {
        this.faceListener = listener;
    }

    public VenusHelper.FaceDetectListener getFaceListener() {
        return faceListener;
    }

    public boolean isCaptureMode() {
        return panel == Panel.PANEL_CAMERA;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setSelectedTemplateId(Long templateId) {
        this.selectedTemplateId = templateId;
    }

    public Long getSelectedTemplateId() {
        return selectedTemplateId;
    }

    /**
     * Stored as the shared data object, so DataListeners hear of each view change and
     * getCurrentView reads it back.
     */
    public void setCurrentView(ViewName viewName) {
        setData(viewName);
    }

    public void setViewName(ViewName viewName) {
        setCurrentView(viewName);
    }

    /**
     * Cast of the data field; null when no data has been set.
     */
    public ViewName getCurrentView() {
        return (ViewName) data;
    }

    /** Visibility of the edit screen's compare, face switcher, undo, redo and save-best-face buttons. */
    public void setPanelVisibility(int compare, int faceSwitcher, int undo, int redo, int saveBestFace) {
        // Forwards the five values to the edit activity in the order given; without an open edit
        // activity the call does nothing.
        EditViewActivity activity = Globals.getInstance().getEditActivity();
        if (activity != null) {
            activity.updateButtonVisibility(compare, faceSwitcher, undo, redo, saveBestFace);
        }
    }

    /**
     * Re-announces the current image id to PanelListeners even when it has not changed;
     * notifyImageApplied and notifyImageStateSaved take this same path.
     */
    public void notifyImageChanged() {
        notifyImageIdChanged(getImageId());
    }

    public void notifyImageApplied() {
        notifyImageChanged();
    }

    public void notifyImageStateSaved() {
        notifyImageChanged();
    }

    /**
     * Same as notifyPostActionAll.
     */
    public void notifyPostAction() {
        notifyPostActionAll();
    }

    /** After an undo, redo or save: the edit screen's undo and redo buttons follow the history. */
    public void refresh() {
        // Runs logUndoRedoState, which reads the current session's history on this thread and
        // updates the buttons on the UI thread; refreshStatus does the same.
        logUndoRedoState();
    }

    public void refreshStatus() {
        logUndoRedoState();
    }

    /** Goes back to the image last edited, after another screen was shown. */
    public void restoreLastState() {
        // Minus one means no image was ever set, and then nothing is sent; otherwise
        // PanelListeners get the id again with no change to any state.
        if (imageId != -1) {
            notifyImageIdChanged(imageId);
        }
    }

    /** Told the face-state flags of an image once the face info of its state is stored. */
    public interface FaceStateListener {
        void onFaceStateChanged(long imageId, ImageState.FaceState faceState);
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    public void addFaceStateListener(FaceStateListener listener) {
        synchronized (this) {
            if (listener != null && !faceStateListeners.contains(listener)) {
                faceStateListeners.add(listener);
            }
        }
    }

    /**
     * Removing a listener that is not present has no effect.
     */
    public void removeFaceStateListener(FaceStateListener listener) {
        synchronized (this) {
            faceStateListeners.remove(listener);
        }
    }

    /**
     * Gets the new data object on the main thread, after setData or setCurrentView has returned.
     */
    public interface DataListener {
        public void onDataChanged(Object data);
    }

    /**
     * Receives both panel changes and image-id announcements, each on the main thread.
     */
    public interface PanelListener {
        public void onPanelChanged(Panel panel);

        public void onImageIdChanged(Long imageId);
    }

    public interface DataReadyListener {
        public void onDataReady(HashMap<String, Object> values);
    }

    public interface HashListener {
        public void onHashChanged(HashMap<String, Object> values);
    }

    public interface PropertyListener {
        public void onPropertyChanged(IMAGE_PROPERTY property);
    }

    /**
     * The UUID is whatever the setImageId caller passed, and data is the data object as of that
     * change.
     */
    public interface ImageListener {
        public void onImageChanged(long imageId, Object data, UUID uuid);
    }

    /**
     * Gets a read-only view of the new list, or null, with the data and UUID of the setImageIds
     * call.
     */
    public interface IdsListener {
        public void onIdsChanged(List<Long> imageIds, Object data, UUID uuid);
    }

    public interface BufferListener {
        public void onBufferChanged(ImageLoader.BufferName name, Long imageId);
    }

    public interface BusyListener {
        public void onBusyChanged(boolean loading);
    }

    public interface DatabaseListener {
        public void onDatabaseChanged(long imageId, ContentDatabase database);
    }

    /**
     * Called by setBufferId with the new buffer id as its value.
     */
    public interface CounterListener {
        public void onCounterChanged(long progress);
    }

    public interface ImageStateListener {
        public void onImageStateChanged(ImageStateChangedEvent event);
    }

    public interface LoadingListener {
        public void onLoadingChanged(boolean loading);
    }

    public interface ZoomListener {
        public void onZoomChanged(PanZoomViewer.ZoomMode zoomMode);
    }

    public interface FinishListener {
        public void onFinished();
    }

    public interface RefreshListener {
        public void onRefresh();
    }

    public interface PostActionListener {
        public void onPostAction();
    }

    public interface DoneListener {
        public void onDone();
    }

    public interface PointListener {
        public void onPointChanged(PointF point, float ratio, float scale);
    }

    public interface MarkerListener {

    }

    public interface IntroDialogListener {
        public void onIntroDialog(final boolean isOn, final IntroDialogUtils.IntroDialogType currentIntroType);
    }

    /**
     * Holds one queued fragment request. For hide requests the fragment is cleared, leaving only
     * the activity.
     */
    private static class PendingFragment {
        Boolean retain = false;
        public Fragment fragment;
        private final Activity activity;

        PendingFragment(Fragment fragment, Activity activity, Boolean retain) {
            this.fragment = fragment;
            this.activity = activity;
            this.retain = retain;
        }
    }

    /**
     * The only value, sent through notifyPropertyChanged.
     */
    public enum IMAGE_PROPERTY {
        ORIENTATION_ATTRIBUTE,
    }

    /**
     * PANEL_NONE is the starting and unset value; PANEL_AUTO_BEAUTIFY and PANEL_CAMERA get special
     * handling in this class.
     */
    public enum Panel {
        PANEL_FLIP_ROTATE,
        PANEL_CROP,
        PANEL_ROTATE,
        PANEL_EFFECT,
        PANEL_BEST_FACE,
        PANEL_SKIN_SMOOTHER,
        PANEL_SKIN_TONER,
        PANEL_FACE_RESHAPE,
        PANEL_FACE_RESHAPE_MANUAL,
        PANEL_PIMPLE,
        PANEL_COMPLEXION,
        PANEL_OIL_REMOVAL,
        PANEL_ENLARGE_EYE,
        PANEL_EYE_BAG,
        PANEL_RED_EYE,
        PANEL_CONTOUR_FACE,
        PANEL_CONTOUR_NOSE,
        PANEL_SPARKLE_EYE,
        PANEL_REMOVAL,
        PANEL_FRAME,
        PANEL_SMILE,
        PANEL_AUTO_BEAUTIFY,
        PANEL_GENERAL_BEAUTIFY,
        PANEL_CAMERA,
        PANEL_EFFECT_EDIT,
        PANEL_SPRING,
        PANEL_TEXT_BUBBLE,
        PANEL_LENS_FLARE,
        PANEL_LIGHT_LEAK,
        PANEL_GRUNGE,
        PANEL_SCRATCH,
        PANEL_AUTO_TONE,
        PANEL_BLUR,
        PANEL_CUTOUT,
        PANEL_WB,
        PANEL_TONE,
        PANEL_ST,
        PANEL_HDR,
        PANEL_SCENE,
        PANEL_VIGNETTE,
        PANEL_EYELID,
        PANEL_BRUSH,
        PANEL_MAGIC_BRUSH,
        PANEL_SLIM,
        PANEL_CUTOUT_MASK,
        PANEL_COLLAGE,
        PANEL_LOOK,
        PANEL_COLOR_EFFECT,
        PANEL_TEXTURE,
        PANEL_NONE,
    }

}
