/*
 * Keeps a rotating list of launcher banners: a built-in entry first, then images downloaded into a
 * folder under the app's external files directory, as described by a cached server response.
 * Construction prepares the folder and reads the display counts, then inside a PromisedTask
 * deletes leftover .tmp files, rebuilds the list (starting downloads for missing images) and asks
 * the server for a fresh response. A fresh response is compared with the cached one to delete
 * outdated images, then stored and used to download missing images, and the counts are reread.
 * Each download writes a .tmp file that is renamed on success, and the list is rebuilt without
 * downloading once the last pending download ends.
 */
package com.renvivel.ycf.utility;

import android.net.Uri;

import com.google.common.base.Joiner;
import com.renvivel.model.Model;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.AsyncTaskRunner;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager.ResponseStatus;
import com.renvivel.ycf.kernelctrl.networkmanager.download.DownloadUriTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.BaseNetworkTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.utility.BannerUtils.BannerImage.Result;
import com.pf.common.utility.NetRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class to handle all banner related tasks
 */
public class BannerUtils {
    /**
     * Two worker threads, shared by every instance, run all banner downloads.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Created on first getInstance and dropped by release.
     */
    private static BannerUtils instance;
    /**
     * After each rebuild, entry 0 is "BUILD_IN_RES", followed by the full paths of downloaded
     * banners that exist on disk. Access is guarded by locking on this list.
     */
    private final ArrayList<String> bannerPaths = new ArrayList<>();
    /**
     * Maps an item id to its .tmp target while that download is in flight. The key check in
     * downloadBanner stops a second download of the same id. Access is guarded by locking on this
     * map.
     */
    private final Map<String, File> downloading = new LinkedHashMap<>();
    /**
     * Defaults to 3 and may be overridden by the first result's adUnit in loadConfig.
     */
    private int nativeAdTimes;
    /**
     * Defaults to 2 and may be overridden by the first result's adUnit in loadConfig.
     */
    private int defaultBannerTimes;
    /**
     * Ends with a separator so an id and extension can be appended directly. It is null if the
     * folder couldn't be made, and then no banner is listed, compared or downloaded.
     */
    private String saveFolder;
    /**
     * Set to 1 by refreshAndCount or updateBannerList when banners beyond the built-in one are
     * listed. It is reset to 0 on refresh, on clear, or when it exceeds the list size.
     */
    private int switchCount = 0;

    /**
     * The folder and the counts are ready before the task starts. Inside the task, .tmp leftovers
     * are deleted before refreshAndCount starts new downloads, so the cleanup cannot remove files
     * that those downloads are writing.
     */
    public BannerUtils() {
        saveFolder = createSaveFolder();
        loadConfig();
        Log.debug("BC_LOG", "Default banner save folder : " + (saveFolder == null ? "Unknown" : saveFolder));
        new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void aVoid) {
                deleteTempFiles();
                refreshAndCount();
                fetchBannerImage();
                return null;
            }
        }.start(null);
    }

    /**
     * The first call also triggers the startup cleanup, list load and server request from the
     * constructor.
     */
    public static BannerUtils getInstance() {
        if (instance == null) {
            instance = new BannerUtils();
        }
        return instance;
    }

    /**
     * Empties the lists before dropping the instance, so the next getInstance builds a new one and
     * reruns startup.
     */
    public static void release() {
        if (instance != null) {
            instance.clear();
        }
        instance = null;
    }

    public int getDefaultBannerTimes() {
        return defaultBannerTimes;
    }

    public int getNativeAdTimes() {
        return nativeAdTimes;
    }

    /** How many banners rotate: the built-in one and those downloaded. */
    public int getBannerCount() {
        synchronized (bannerPaths) {
            return bannerPaths.size();
        }
    }

    /**
     * With saveFolder null, later rebuilds keep only the built-in entry and no downloads or
     * comparisons run.
     */
    public void clear() {
        if (bannerPaths != null) {
            synchronized (bannerPaths) {
                bannerPaths.clear();
            }
        }
        if (downloading != null) {
            synchronized (downloading) {
                downloading.clear();
            }
        }
        saveFolder = null;
        switchCount = 0;
    }

    /**
     * Nonzero current values are kept as fallbacks, so the first call sets 3 and 2. If parsing
     * fails (for example, native_ad_times "5" with default_banner_times "x", or either value
     * null), the exception resets both to 3 and 2, even though 5 was already assigned.
     */
    private synchronized void loadConfig() {
        nativeAdTimes = nativeAdTimes != 0 ? nativeAdTimes : 3;
        defaultBannerTimes = defaultBannerTimes != 0 ? defaultBannerTimes : 2;

        BannerImage image = PreferenceHelper.getBannerImage();
        if (image == null || image.result == null || image.result.size() <= 0)
            return;

        // Only the first result's adUnit supplies the counts.
        Result result = image.result.get(0);
        if (result != null && result.adUnit != null) {
            try {
                nativeAdTimes = Integer.valueOf(result.adUnit.native_ad_times);
                defaultBannerTimes = Integer.valueOf(result.adUnit.default_banner_times);
            } catch (Exception e) {
                e.printStackTrace();
                nativeAdTimes = 3;
                defaultBannerTimes = 2;
            }
        }
    }

    /**
     * With, for example, two banners on disk, the list holds 3 entries and switchCount becomes 1.
     * With none on disk, it stays 0.
     */
    private void refreshAndCount() {
        switchCount = 0;
        loadBannerList(true);
        if (bannerPaths.size() > 1) {
            switchCount++;
        }
    }

    /**
     * Builds "<external files dir>/banner_image/" and returns it only if the directory exists or
     * could be created. It returns null on failure or exception.
     */
    private String createSaveFolder() {
        String folder = null;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Globals.getInstance().getApplicationContext().getExternalFilesDir(null));
            stringBuilder.append(Globals.fileSeparator);
            stringBuilder.append("banner_image");
            stringBuilder.append(Globals.fileSeparator);

            File saveDir = new File(stringBuilder.toString());
            if (saveDir.exists() || saveDir.mkdirs()) {
                folder = stringBuilder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return folder;
    }

    /**
     * Deletes any file whose name contains ".tmp" anywhere, which removes downloads left
     * unfinished by an earlier run.
     */
    private void deleteTempFiles() {
        if (saveFolder == null)
            return;

        File dir = new File(saveFolder);
        if (!dir.isDirectory())
            return;

        File[] files = dir.listFiles();
        if (files == null)
            return;

        for (File file : files) {
            String filename = file.getName();
            if (filename.contains(".tmp")) {
                file.delete();
            }
        }
    }

    /**
     * Rebuilds the list under its lock. For id "a1" and URL ".../img/pic.png", the image is saved
     * as saveFolder + "a1.png". An existing file is listed. A missing one is downloaded to
     * "a1.png.tmp" only when isLoadingBanner is true. Items lacking an id or URL are skipped.
     */
    private void loadBannerList(boolean isLoadingBanner) {
        synchronized (bannerPaths) {
            bannerPaths.clear();
            // Added before the null checks, so the count is at least 1 even without a cached
            // response or folder.
            bannerPaths.add("BUILD_IN_RES");
            BannerImage image = PreferenceHelper.getBannerImage();
            if (image == null || image.result == null || saveFolder == null) {
                return;
            }

            for (Result result : image.result) {
                if (result == null || result.adUnitItems == null) {
                    continue;
                }
                for (Result.AdUnitItem unitItem : result.adUnitItems) {
                    final String id = unitItem.adUnitItemID;
                    final Uri uri = unitItem.bannerImgURL_1080_766;
                    if (id == null || uri == null) {
                        continue;
                    }

                    String fname = new File(uri.toString()).getName();
                    String sname = saveFolder + id + getExtension(fname);
                    if (!new File(sname).exists()) {
                        // When false, nothing is downloaded. updateBannerList relies on this.
                        if (isLoadingBanner) {
                            // downloadBanner takes the downloading lock while this method still
                            // holds the bannerPaths lock.
                            downloadBanner(id, URI.create(uri.toString()), new File(sname + ".tmp"));
                        }
                    } else {
                        bannerPaths.add(sname);
                    }
                }
            }
        }
    }

    /**
     * Returns at once unless PreferenceHelper says a request is due. Otherwise the callbacks below
     * run when NetworkManager runs the task.
     */
    private void fetchBannerImage() {
        if (!PreferenceHelper.shouldRequestBannerImage()) {
            return;
        }

        NetworkManager.getInstance().addTask(new BannerTask(new BannerTask.BannerCallback() {
            @Override
            public void onError(TaskError error) {
                handleError(error);
            }

            @Override
            public void onCancel(Void aVoid) {
                handleCancel(aVoid);
            }

            @Override
            public void onResult(BannerResponse response) {
                if (response == null) {
                    Log.debug("BC_LOG", "Response is null");
                    return;
                }
                if (response.bannerImage == null) {
                    Log.debug("BC_LOG", "Can't get banner image response from server");
                    return;
                }
                if (response.bannerImage.result == null) {
                    Log.debug("BC_LOG", "The result list is null");
                    return;
                }

                // Must run before setBannerImageResult, because hasChangedBanners reads the cached
                // old response to find obsolete files.
                boolean isHasChanges = hasChangedBanners(response.bannerImage.result);
                String result = response.bannerImage.toString();
                Log.debug("BC_LOG", "The result list is " + result);
                // The request time and the response's string form are stored as the new cache that
                // loadConfig and loadBannerList read.
                PreferenceHelper.updateLastRequestBannerImageTime();
                PreferenceHelper.setBannerImageResult(result);

                // loadConfig runs after storing, so it reads the counts from the new response.
                applyBannerImage(response.bannerImage, isHasChanges);
                loadConfig();
            }

            public void handleError(TaskError taskError) {
                Log.error("BC_LOG", taskError.toString());
            }

            public void handleCancel(Void result) {
            }
        }));
    }

    /**
     * Walks the old cached items and asks isObsolete about each one's file. That call deletes the
     * file when no new item matches it. Returns true if any old item was obsolete, whether or not
     * its file existed.
     */
    private boolean hasChangedBanners(ArrayList<Result> resultList) {
        if (resultList == null || saveFolder == null) {
            return false;
        }
        BannerImage image = PreferenceHelper.getBannerImage();
        if (image == null || image.result == null) {
            return false;
        }

        boolean isChanged = false;

        for (Result result : image.result) {
            if (result == null || result.adUnitItems == null) {
                continue;
            }
            for (Result.AdUnitItem unitItem : result.adUnitItems) {
                final String id = unitItem.adUnitItemID;
                final Uri uri = unitItem.bannerImgURL_1080_766;
                if (uri == null) {
                    continue;
                }
                String fname = new File(uri.toString()).getName();
                String sname = saveFolder + id + getExtension(fname);
                // Every old item is checked, even after a change has been found, so all outdated
                // files get deleted.
                if (isObsolete(resultList, new File(sname), unitItem.endDate))
                    isChanged = true;
            }
        }

        return isChanged;
    }

    /**
     * Keeps f only if some new item's id plus URL extension equals f's name and its endDate equals
     * date. Otherwise f is deleted if present and true is returned. A null file or empty name
     * counts as not obsolete.
     */
    private boolean isObsolete(ArrayList<Result> result, File f, long date) {
        if (f == null) {
            return false;
        }
        String name = f.getName();
        if (name.isEmpty()) {
            return false;
        }

        for (Result r : result) {
            if (r == null || r.adUnitItems == null) {
                continue;
            }
            for (Result.AdUnitItem unitItem : r.adUnitItems) {
                if (unitItem == null) {
                    continue;
                }
                Uri uri = unitItem.bannerImgURL_1080_766;
                if (uri == null) {
                    continue;
                }
                // Example: an old file "a1.png" with endDate 100 is kept if a new item has id
                // "a1", a URL ending in ".png" and endDate 100. If the new endDate is 200, the
                // loop finds no match and the file is deleted.
                if ((unitItem.adUnitItemID + getExtension(new File(uri.toString()).getName()))
                        .equals(name) &&
                        date == unitItem.endDate) {
                    return false;
                }
            }
        }

        // Reports obsolete even when the file was never downloaded.
        if (f.exists()) {
            f.delete();
        }
        return true;
    }

    /**
     * count tallies the new items that have both an id and a URL. If any image is missing,
     * downloads start and the list rebuild is left to the last download's finish.
     */
    private void applyBannerImage(BannerImage image, boolean isHasChanges) {
        int count = 0;
        boolean isDownloading = false;
        if (image != null && image.result != null && saveFolder != null) {
            for (Result result : image.result) {
                if (result == null || result.adUnitItems == null) {
                    continue;
                }
                for (Result.AdUnitItem unitItem : result.adUnitItems) {
                    final String id = unitItem.adUnitItemID;
                    final Uri uri = unitItem.bannerImgURL_1080_766;
                    if (id == null || uri == null) {
                        continue;
                    }
                    count++;
                    String fname = new File(uri.toString()).getName();
                    String sname = saveFolder + id + getExtension(fname);
                    if (!new File(sname).exists()) {
                        isDownloading = true;
                        downloadBanner(id, URI.create(uri.toString()), new File(sname + ".tmp"));
                    }
                }
            }
        }

        // The rebuild runs here only when no download started, and either old files were removed
        // or count differs from the list size, which includes the built-in entry.
        if ((isHasChanges || count != bannerPaths.size()) && !isDownloading) {
            updateBannerList();
        }
    }

    /**
     * At most one download per id is in flight, because the check and the put happen under one
     * lock. The task runs on the shared two-thread executor, and every outcome ends in finish.
     */
    private void downloadBanner(final String id, URI uri, final File file) {
        synchronized (downloading) {
            if (downloading.containsKey(id)) {
                return;
            }
            downloading.put(id, file);

            AsyncTaskRunner taskRunner = new AsyncTaskRunner(new DownloadUriTask(uri, file, new DownloadUriTask.DownloadCallback() {

                @Override
                public void onError(TaskError error) {
                    handleError(error);
                }

                @Override
                public void onCancel(Void aVoid) {
                    handleCancel(aVoid);
                }

                @Override
                public void onProgress(ImmutableFraction fraction) {
                    handleProgress(fraction);
                }

                @Override
                public void onResult(File result) {
                    // Receives the file produced by the task, which is then renamed.
                    finish(true, result);
                }

                // On error or cancel, the .tmp target is deleted so the next load retries it.
                public void handleError(TaskError taskError) {
                    finish(false, file);
                }

                public void handleCancel(Void result) {
                    finish(false, file);
                }

                public void handleProgress(ImmutableFraction imf) {
                }

                // The removal and the empty check run under the same lock as downloadBanner, so
                // they cannot interleave with a new download being added.
                private void finish(boolean success, File result) {
                    boolean isEmpty;
                    synchronized (downloading) {
                        if (result != null) {
                            if (success) {
                                try {
                                    // Strips every ".tmp" from the absolute path, so
                                    // ".../a1.png.tmp" becomes ".../a1.png". A failed rename or an
                                    // exception deletes the partial file.
                                    String afn = result.getAbsolutePath().replace(".tmp", "");
                                    boolean isSuccess = result.renameTo(new File(afn));
                                    if (!isSuccess) {
                                        result.delete();
                                    }
                                } catch (Exception e) {
                                    result.delete();
                                }
                            } else {
                                result.delete();
                            }
                        }

                        downloading.remove(id);
                        isEmpty = downloading.size() == 0;
                    }
                    // Runs outside the lock, and only after the last pending download ends, so a
                    // batch of downloads causes one rebuild.
                    if (isEmpty) {
                        updateBannerList();
                    }
                }
            }), null);
            taskRunner.executeOnExecutor(executor);
        }
    }

    /**
     * Rebuilds without starting downloads. With oldSize 1, switchCount 0 and a new size of 3,
     * switchCount becomes 1. If switchCount is larger than the new size, it goes back to 0.
     */
    private void updateBannerList() {
        int oldSize = bannerPaths.size();
        loadBannerList(false);
        if (oldSize == 1 && switchCount == 0 && bannerPaths.size() > 1) {
            switchCount++;
        } else if (switchCount > bannerPaths.size()) {
            switchCount = 0;
        }
    }

    /**
     * "pic.png" gives ".png". A null name, a name with no dot, or a name whose only dot is at
     * index 0 (such as ".png") falls back to ".jpg", because ext then equals the whole name.
     */
    private String getExtension(String filename) {
        String ext = ".jpg";

        if (filename == null) {
            return ext;
        }
        int s = filename.lastIndexOf(".");
        if (s > 0) {
            ext = filename.substring(s);
        } else {
            ext = filename;
        }
        if (ext.equals(filename)) {
            ext = ".jpg";
        }
        return ext;
    }

    /**
     * Posts a request for the launcher banner ad unit content and hands the parsed response, error
     * or cancel to the callback.
     */
    public static class BannerTask extends BaseNetworkTask {
        private final BannerCallback callback;

        public BannerTask(BannerCallback callback) {
            this.callback = callback;
        }


        public static interface BannerCallback extends TaskCallback<BannerResponse, TaskError, Void> {
        }

        public String getRequestUrl() {
            return NetworkManager.getAdUnitContentUrl();
        }

        public NetRequest buildRequest() {
            NetRequest post = new NetRequest(getRequestUrl());
            NetworkManager.addCommonParams(post);
            post.addParam("adUnitIDs", "youcamperfect-android-launcher-banner");
            return post;
        }

        /**
         * A null body returns without any callback. A non-OK status switches to a failover server
         * and runs again until NetworkManager reports failover exhausted, then reports an error.
         * Exceptions, including an unknown status name from getStatus, are reported as errors.
         */
        @Override
        public void run() {
            Log.debug("BC_LOG", "run");
            try {
                String result = execute(buildRequest());
                if (result == null) {
                    return;
                }
                BannerResponse response = new BannerResponse(result);
                ResponseStatus status = response.getStatus();
                if (status != ResponseStatus.OK) {
                    if (NetworkManager.isFailoverExhausted(getRequestUrl())) {
                        Log.error("BC_LOG", "call mCallback.error");
                        onError(new TaskError(status, null));
                    } else {
                        Log.error("BC_LOG", "Retry fail over server");
                        NetworkManager.switchToFailoverServer();
                        // Recursion rebuilds the request, so each retry calls getRequestUrl again
                        // after the switch.
                        run();
                    }
                } else {
                    onResult(response);
                }
            } catch (Exception e) {
                Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(e)));
                onError(new TaskError(null, e));
            } finally {
                Log.debug("BC_LOG", "finally");
            }
        }

        @Override
        public void onCancelled() {
            if (callback != null) {
                callback.onCancel(null);
            }
        }

        public void onResult(BannerResponse response) {
            if (callback != null) {
                callback.onResult(response);
            }
        }

        @Override
        public void onError(TaskError error) {
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    /**
     * Filled from the response JSON by Model.modelFromJsonString. Each AdUnitItem's id and image
     * URL give its saved file name.
     */
    public static class BannerImage extends Model {
        public ArrayList<Result> result;
        public String status;

        public static class Result extends Model {
            public ArrayList<AdUnitItem> adUnitItems;
            public AdUnit adUnit;

            public static class AdUnitItem extends Model {
                public String adUnitItemID;
                public Uri bannerImgURL_1080_766;
                /**
                 * Compared only for equality in isObsolete, so any change makes the old file
                 * obsolete.
                 */
                public long endDate;
            }

            public static class AdUnit extends Model {
                /**
                 * Both values are kept as strings and parsed in loadConfig.
                 */
                public String native_ad_times;
                public String default_banner_times;
            }
        }
    }

    public static class BannerResponse {
        public BannerImage bannerImage;

        public BannerResponse(String response) {
            bannerImage = Model.modelFromJsonString(BannerImage.class, response);
        }

        public ResponseStatus getStatus() {
            String status = bannerImage != null ? bannerImage.status : null;
            // A missing response or status gives ERROR. Otherwise the status is uppercased in the
            // US locale, so "ok" maps to OK. A name that isn't a ResponseStatus constant makes
            // valueOf throw.
            return status == null ? ResponseStatus.ERROR : ResponseStatus.valueOf(status.toUpperCase(Locale.US));
        }
    }
}
