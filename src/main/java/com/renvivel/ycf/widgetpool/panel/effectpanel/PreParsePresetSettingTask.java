/*
 * Parses effect presets in the background and caches them in Globals, in three kinds: sample
 * effects per EffectMode, built-in advance settings, and downloaded effect templates. loadEffect
 * queues an optional callback and starts a task for each preset that is neither cached nor already
 * in flight. Each in-flight task is tracked in a map keyed by preset id or template id. When a
 * task finishes on the UI thread, it stores its result, removes its map entry and checks
 * isAllDone; when every map is empty, the queued callbacks fire once and the listener is told. The
 * instance subscribes to NetworkManager, so a finished effect download starts a parse of that
 * template.
 */
package com.renvivel.ycf.widgetpool.panel.effectpanel;

import android.os.AsyncTask;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.template.TemplateRecord;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.OrderType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.database.more.unzipped.UnzippedEffectMetadata;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.utility.DeviceQuirks;
import com.renvivel.ycf.utility.PathUtils;
import com.renvivel.ycf.utility.model.AdvanceEffectSetting;
import com.renvivel.ycf.widgetpool.panel.effectpanel.EffectUtility.EffectMode;
import com.pf.common.utility.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class PreParsePresetSettingTask implements NetworkManager.CompletionListener {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Pool sizing scales with the CPU count; with 4 cores that is 5 core threads and at most 9. A
     * ThreadPoolExecutor adds threads beyond the core size only when its queue is full, so extra
     * threads appear only after 512 tasks are queued, and they die after one idle second.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final BlockingQueue<Runnable> POOL_QUEUE = new LinkedBlockingQueue<Runnable>(512);
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable runnable) {
            // Threads are numbered from 1 in creation order, which makes them easy to tell apart
            // in thread dumps.
            return new Thread(runnable, "PreParsePresetSettingAsyncTask #" + counter.getAndIncrement());
        }
    };
    private static final Executor EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS, POOL_QUEUE, THREAD_FACTORY);

    private final EffectSettingParser parser;
    /**
     * One query is used both to count the downloaded effect templates and to fetch each by index.
     */
    private final TemplateQuery downloadQuery = new TemplateQuery(OrderType.Download, CategoryType.EFFECTS);
    /**
     * Callbacks waiting for the next moment all work is done. Each is called once and then
     * dropped; the list is guarded by its own lock.
     */
    private final ArrayList<CompletionCallback> pendingCallbacks = new ArrayList<CompletionCallback>();
    /**
     * In-flight parses of downloaded templates, keyed by template id. This map and the two below
     * are what isAllDone inspects.
     */
    private final Map<Long, PresetParseTask> downloadTasks = new HashMap<Long, PresetParseTask>();
    /**
     * One map of in-flight sample parses per EffectMode, keyed by preset id.
     */
    private final Map<EffectMode, Map<Integer, PresetParseTask>> sampleTasks = new HashMap<EffectMode, Map<Integer, PresetParseTask>>();
    private final Map<Integer, AdvanceSettingLoadTask> builtInTasks = new HashMap<Integer, AdvanceSettingLoadTask>();
    private ParseListener listener;

    /**
     * A map is created for every EffectMode, so sampleTasks.get(mode) is never null. The Globals
     * effect maps are set up before any load can read them.
     */
    private PreParsePresetSettingTask() {
        for (EffectMode mode : EffectMode.values()) {
            sampleTasks.put(mode, new HashMap<Integer, PresetParseTask>());
        }

        final Globals globals = Globals.getInstance();
        globals.initEffectMaps();
        parser = EffectSettingParser.getInstance();
        register();
    }

    public static PreParsePresetSettingTask getInstance() {
        // The holder class creates the instance on first use, and the JVM's class initialisation
        // makes that creation happen only once.
        return InstanceHolder.INSTANCE;
    }

    @SuppressWarnings("WeakerAccess")
    public void register() {
        final NetworkManager nm = NetworkManager.getInstance();
        if (nm != null) {
            nm.addCompletionListener(this);
        }
    }

    public void setListener(ParseListener listener) {
        this.listener = listener;
    }

    /**
     * The callback is queued before any task starts, so whichever task finishes last can fire it.
     * When nothing was started and nothing is in flight, the callback fires synchronously before
     * this method returns.
     */
    public void loadEffect(EffectMode effectMode, CompletionCallback parseAllPresetCallback) {
        if (parseAllPresetCallback != null) {
            synchronized (pendingCallbacks) {
                pendingCallbacks.add(parseAllPresetCallback);
            }
        }

        loadSampleEffects(effectMode);
        loadBuiltInPresets();

        final int count = MoreDatabaseProvider.getTemplateFileInfoDao().countTemplates(downloadQuery);
        loadDownloadPresets(count);

        // Notify right away only when no sample or download preset is still being parsed
        for (Map<Integer, PresetParseTask> tasks : sampleTasks.values()) {
            if (!tasks.isEmpty()) {
                return;
            }
        }

        if (downloadTasks.isEmpty()) {
            notifyAllParsed();
        }
    }

    /**
     * Callbacks run while the lock is held, so a concurrent loadEffect waits to queue its own
     * callback until these have run and been cleared.
     */
    private void notifyAllParsed() {
        Log.verbose("PreParsePresetSettingTask", "ParseAllPresetCallback.onComplete");

        synchronized (pendingCallbacks) {
            for (CompletionCallback pendingCallback : pendingCallbacks) {
                pendingCallback.onAllParsed();
            }
            pendingCallbacks.clear();
        }
    }

    /**
     * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so the map
     * entries are removed here. Built-in setting loads are neither cancelled nor cleared.
     */
    public void cancelAll() {
        synchronized (pendingCallbacks) {
            pendingCallbacks.clear();
        }

        for (Long key : downloadTasks.keySet()) {
            final PresetParseTask task = downloadTasks.get(key);
            if (task != null) {
                // cancel(true) interrupts the worker thread; parsePreset also checks isCancelled
                // before it starts parsing.
                task.cancel(true);
            }
        }
        downloadTasks.clear();

        for (final Map<Integer, PresetParseTask> sampleMap : sampleTasks.values()) {
            for (Integer key : sampleMap.keySet()) {
                final PresetParseTask task = sampleMap.get(key);
                if (task != null) {
                    task.cancel(true);
                }
            }
            sampleMap.clear();
        }
    }

    private void loadSampleEffects(EffectMode effectMode) {
        final Map<Integer, PresetParseTask> sampleParseTasks = sampleTasks.get(effectMode);
        final Map<Integer, EffectSettingParser.ParsedEffect> sampleEffects = Globals.getEffectMap(effectMode);

        // A mode with no Globals effect map starts no sample tasks.
        if (sampleEffects != null) {
            final int groupCount = EffectUtility.getEffectGroupCount(effectMode);
            for (int groupIdx = 0; groupIdx < groupCount; groupIdx++) {
                final int itemCount = EffectUtility.getEffectItemCount(effectMode, groupIdx);
                for (int itemIdx = 0; itemIdx < itemCount; itemIdx++) {
                    // assumes fewer than 100 items per group
                    int presetId = groupIdx * 100 + itemIdx + ((effectMode == EffectMode.Capture || effectMode == EffectMode.CaptureEdit) && groupIdx == 0 ? 2 : 1);
                    // A task starts only if none is in flight for this id and the map has no key
                    // for it. A key stored with a null value, from a failed parse, therefore
                    // counts as done and is not parsed again.
                    if (!sampleParseTasks.containsKey(presetId) && !sampleEffects.containsKey(presetId) && (!sampleEffects.containsKey(presetId) || sampleEffects.get(presetId) == null)) {
                        final String path = EffectUtility.getEffectFileName(effectMode, groupIdx, itemIdx);
                        // The file name is the parse argument and the base path is null, so
                        // parsePreset uses parser.parse.
                        final PresetParseTask task = (PresetParseTask) new PresetParseTask(presetId, 0, null, PresetContentType.Sample, effectMode).executeOnExecutor(EXECUTOR, path);
                        sampleParseTasks.put(presetId, task);
                    }
                }
            }
        }
    }

    /**
     * Loads the advance setting for one built-in preset id. presetId is set in the worker and read
     * in onPostExecute, which AsyncTask runs after doInBackground.
     */
    private class AdvanceSettingLoadTask extends AsyncTask<Integer, Void, AdvanceEffectSetting> {
        private int presetId;

        @Override
        protected AdvanceEffectSetting doInBackground(Integer... params) {
            return loadSetting(params);
        }

        @Override
        protected void onPostExecute(AdvanceEffectSetting result) {
            onSettingLoaded(result);
        }

        protected AdvanceEffectSetting loadSetting(Integer... params) {
            presetId = params[0];

            final File internalFolder = new File(AdvanceEffectSetting.DOWNLOAD_DEST, Globals.getInstance().getString(presetId));

            AdvanceEffectSetting setting;

            // A copy in the download folder is preferred. If it exists but fails to load, the
            // folder is deleted and the built-in setting is loaded instead.
            if (internalFolder.exists()) {
                setting = AdvanceEffectSetting.loadFromDirectory(internalFolder.getPath(), presetId);
                if (setting != null) {
                    return setting;
                }

                PathUtils.deleteRecursively(internalFolder);
            }

            setting = AdvanceEffectSetting.loadBuiltIn(presetId, Globals.getInstance());
            return setting;
        }

        protected void onSettingLoaded(AdvanceEffectSetting setting) {
            // A null result stores nothing, so the next loadEffect loads that preset again.
            if (setting != null) {
                Globals.effectSettings.put(presetId, setting);
            }

            // The entry is removed before isAllDone, so this task no longer counts as pending.
            builtInTasks.remove(presetId);

            if (isAllDone()) {
                notifyAllParsed();
                if (listener != null) {
                    listener.onPresetsParsed();
                }
            }
        }
    }

    /**
     * Parses one preset file. Sample tasks have a null path and are keyed by presetId and mode.
     * Download tasks carry the unzipped folder as a base path and are keyed by effectId.
     */
    private class PresetParseTask extends AsyncTask<String, Void, EffectSettingParser.ParsedEffect> {
        private final int presetId;
        private final long effectId;
        private final String path;
        private final PresetContentType contentType;
        private final EffectMode mode;

        public PresetParseTask(final int presetId, final long effectId, final String path, PresetContentType contentType, EffectMode mode) {
            this.presetId = presetId;
            this.effectId = effectId;
            this.path = path;
            this.contentType = contentType;
            this.mode = mode;
        }

        @Override
        protected EffectSettingParser.ParsedEffect doInBackground(String... params) {
            return parsePreset(params);
        }

        protected EffectSettingParser.ParsedEffect parsePreset(String... params) {
            // A cancelled task or a null file name yields null. Otherwise a null path selects
            // parse(file), and a non-null path selects parseWithBasePath(file, path).
            return isCancelled() || params[0] == null ? null : path == null ? parser.parse(params[0]) : parser.parseWithBasePath(params[0], path);
        }

        @Override
        protected void onPostExecute(EffectSettingParser.ParsedEffect result) {
            onPresetParsed(result);
        }

        protected void onPresetParsed(EffectSettingParser.ParsedEffect parsedEffect) {
            switch (contentType) {
                case Sample:
                    final Map<Integer, PresetParseTask> parseTasks = sampleTasks.get(mode);
                    final Map<Integer, EffectSettingParser.ParsedEffect> presetMap = Globals.getEffectMap(mode);
                    if (presetMap != null) {
                        // A null result is stored too, which marks this preset as done for later
                        // loads.
                        presetMap.put(presetId, parsedEffect);
                    }
                    parseTasks.remove(presetId);
                    break;

                case Download:
                    // Stored even when null, so loadDownloadPresets treats this template as done.
                    Globals.getInstance().effectsById.put(effectId, parsedEffect);
                    downloadTasks.remove(effectId);
                    break;

                default:
                    break;
            }

            // Every finishing task runs this check, but only the one that empties the last map
            // fires the callbacks and the listener.
            if (isAllDone()) {
                notifyAllParsed();
                if (listener != null) {
                    listener.onPresetsParsed();
                }
            }
        }
    }

    private void loadBuiltInPresets() {
        // On other devices no built-in loads start, and builtInTasks stays empty.
        if (DeviceQuirks.hasHighMemory()) {
            for (final int presetId : AdvanceEffectSetting.EFFECTS_BUILT_IN) {
                if (!builtInTasks.containsKey(presetId) && Globals.effectSettings.get(presetId) == null) {
                    final AdvanceSettingLoadTask task = (AdvanceSettingLoadTask) new AdvanceSettingLoadTask().executeOnExecutor(EXECUTOR, presetId);
                    builtInTasks.put(presetId, task);
                }
            }

            for (final int presetId : AdvanceEffectSetting.EFFECTS_IN_PLACE_DOWNLOAD) {
                if (!builtInTasks.containsKey(presetId) && Globals.effectSettings.get(presetId) == null) {
                    final AdvanceSettingLoadTask task = (AdvanceSettingLoadTask) new AdvanceSettingLoadTask().executeOnExecutor(EXECUTOR, presetId);
                    builtInTasks.put(presetId, task);
                }
            }
        }
    }

    private void loadDownloadPresets(final int count) {
        for (int i = 0; i < count; i++) {
            // Templates are fetched by index up to the count read by the caller; a null record is
            // skipped.
            final TemplateRecord record = MoreDatabaseProvider.getTemplateFileInfoDao().getTemplate(downloadQuery, i);
            if (record == null) {
                continue;
            }

            final long tid = record.getTid();

            // Same rule as for samples: skip an id that is in flight or already has a key in
            // effectsById.
            if (!downloadTasks.containsKey(tid) && !Globals.getInstance().effectsById.containsKey(tid) && (!Globals.getInstance().effectsById.containsKey(tid) || Globals.getInstance().effectsById.get(tid) == null)) {
                final UnzippedEffectMetadata metadata = (UnzippedEffectMetadata) record.getMetadata();
                if (metadata == null) {
                    continue;
                }

                final String path = metadata.getFile().getAbsolutePath();
                // The preset file sits inside the unzipped folder, so "/x/123" gives
                // "/x/123/preset.pdadj".
                final String presetFile = path + File.separator + "preset.pdadj";
                final PresetParseTask task = new PresetParseTask(0, tid, path, PresetContentType.Download, null);

                // The entry is added before the task starts, so it exists by the time the posted
                // onPostExecute removes it.
                downloadTasks.put(tid, task);
                // Download parses use AsyncTask's shared pool, not EXECUTOR.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, presetFile);
            }
        }
    }

    @Override
    public void onComplete(final long tid) {
        final TemplateRecord record = MoreDatabaseProvider.getTemplateFileInfoDao().getTemplateById(tid);
        if (record == null || record.getCategoryType() != CategoryType.EFFECTS) {
            return;
        }

        final UnzippedEffectMetadata metadata = (UnzippedEffectMetadata) record.getMetadata();
        if (metadata == null) {
            return;
        }

        final String path = metadata.getFile().getAbsolutePath();
        final String presetFile = path + File.separator + "preset.pdadj";
        final PresetParseTask task = (PresetParseTask) new PresetParseTask(0, tid, path, PresetContentType.Download, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, presetFile);

        downloadTasks.put(tid, task);
    }

    /**
     * True only when every per-mode sample map, the built-in map and the download map are all
     * empty.
     */
    protected boolean isAllDone() {
        for (Map<Integer, PresetParseTask> tasks : sampleTasks.values()) {
            if (!tasks.isEmpty()) {
                return false;
            }
        }

        return builtInTasks.isEmpty() && downloadTasks.isEmpty();
    }

    /**
     * Kept across loads and told each time all pending work finishes.
     */
    public interface ParseListener {
        void onPresetsParsed();
    }

    /**
     * One-shot: queued by loadEffect and called once, then removed.
     */
    public interface CompletionCallback {
        void onAllParsed();
    }

    private static class InstanceHolder {
        private static final PreParsePresetSettingTask INSTANCE = new PreParsePresetSettingTask();
    }

    /**
     * Chooses which cache onPresetParsed writes the result to and which task map it clears.
     */
    private enum PresetContentType {
        Sample, Download
    }
}
