/*
 * Shows a user's cloud photos in a grid, newest first, with a full-width date header wherever more
 * than eight hours pass between neighbouring photos. Pages come from the cloud list API through
 * loadPage. Page 0 first answers from a local cache and then swaps in a fresh server listing when
 * it arrives. The files set holds every loaded photo, and pendingFiles holds locally added photos
 * that are older than anything loaded yet. Both are merged into later pages, and after each local
 * change the whole set is written back to the same cache key.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BeautyCircleUtils;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.model.network.CloudApi;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.pf.common.android.DeveloperMode;
import com.pf.common.database.CacheDatabase;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;
import com.pf.common.utility.NetworkUtils;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class PfCloudPhotoAdapter extends PfPagingArrayAdapter {
    /**
     * Negative view types cannot clash with the photo type 0 that buildItems assigns; both of
     * these types take the full grid width.
     */
    private final int HEADER_TYPE = -200;
    private final int FOOTER_TYPE = -201;

    private final Activity activity;
    private long userId;
    /**
     * Cloud config version, set once the config request finishes; it is part of the cache key and
     * is passed to the photo viewer.
     */
    private long version;

    private Bundle extras;
    /**
     * Server sequence cursor for the next page; null before the first load and after the last
     * page.
     */
    private String pageCursor = null;
    /**
     * Count of date headers inserted by buildItems, used to raise the reported total size.
     */
    private int headerCount;
    private int baseCount;

    /**
     * Orders files newest first: localTime descending, then fileName descending, with null files
     * last. Files whose localTime and fileName are both equal count as one entry in the TreeSets
     * below.
     */
    private final Comparator<Cloud.CloudFile> fileComparator = new Comparator<Cloud.CloudFile>() {
        @Override
        public int compare(Cloud.CloudFile lhs, Cloud.CloudFile rhs) {
            int ret = 0;
            if (lhs != null || rhs != null) {
                if (rhs == null) {
                    ret = -1;
                } else if (lhs == null) {
                    ret = 1;
                } else {
                    if (rhs.localTime != null)
                        ret = rhs.localTime.compareTo(lhs.localTime);
                    if (ret == 0 && rhs.fileName != null)
                        ret = rhs.fileName.compareTo(lhs.fileName);
                }
            }
            return ret;
        }
    };

    /**
     * Locally added photos older than the oldest loaded one, held until a page reaches their time.
     */
    private final TreeSet<Cloud.CloudFile> pendingFiles = new TreeSet<>(fileComparator);
    private final TreeSet<Cloud.CloudFile> files = new TreeSet<>(fileComparator);

    public PfCloudPhotoAdapter(Activity activity, ViewGroup recyclerView, int recycleViewLayoutId, long userId, PostActionListener onPostItemListener) {
        // Paging stays off until the cloud config gives a version; that version is needed for the
        // list request and for the cache key.
        super(activity, recyclerView, recycleViewLayoutId, 20, null, onPostItemListener, true);
        this.activity = activity;
        this.userId = userId;
        this.setPagingEnabled(false);
        CloudApi.getCloudConfig(AccountManager.getAccountToken()).then(new PromisedTask.PromisedTaskCallback<Cloud.Config>() {
            @Override
            protected void onDone(Cloud.Config config) {
                setPagingEnabled(true);
                version = config.version;
                reload();
            }
        });
    }

    @Override
    protected void openItem(Model model) {
        openPhoto((Cloud.CloudFile) model);
    }

    @Override
    public void bindViewHolder(Model model, int position, RecyclerView.ViewHolder viewHolder) {
        bindItem((Cloud.CloudFile) model, position, (ItemViewHolder) viewHolder);
    }

    @Override
    protected void onItemSelected(Model model) {
        logFile((Cloud.CloudFile) model);
    }

    protected void logFile(Cloud.CloudFile file) {
        Log.debug("[", indexOf((Model) file), "] ", file.getFileKey());
    }

    /**
     * Header rows and files without a download URL do nothing. The position passed on is the
     * adapter index, so it counts header rows too.
     */
    protected void openPhoto(Cloud.CloudFile file) {
        if(file.type == HEADER_TYPE || file.downloadUrl == null) {
            return;
        }

        Log.debug("[", indexOf((Model) file), "] ", file.getFileKey());
        // A single Bundle is reused and cleared on each open, so no keys are left over from the
        // previous photo.
        if (extras == null)
            extras = new Bundle();
        else
            extras.clear();
        extras.putInt("position", indexOf((Model) file));
        extras.putLong("UserId", userId);
        extras.putString("fileName", file.fileName);
        extras.putLong("version", version);
        if (file.createdTime != null)
            extras.putLong("createdTime", file.createdTime.getTime());
        if(file.downloadUrl != null)
            extras.putString("ThumbnailUrl", file.downloadUrl.toString());
        Intents.openCloudPhotoViewer(activity, extras);
    }

    public int getViewTypeCount() {
        // Photos and date headers.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Cloud.CloudFile file = (Cloud.CloudFile) getItemAt(position);
        // Headers report HEADER_TYPE and photos report 0, because buildItems writes the type into
        // each item.
        return (file != null) ? file.type : super.getItemViewType(position);
    }

    /**
     * The photo number shows the adapter position, headers included.
     */
    public void bindItem(Cloud.CloudFile file, int position, ItemViewHolder holder) {
        if(file != null) {
            holder.showPhotoNum(position);
            if(file.type == HEADER_TYPE) {
                holder.showGroupName(file.fileName);
            } else {
                holder.showPhoto(file.downloadUrl);
            }
        }
    }

    /**
     * Sets the minimum total size that loadPage reports.
     */
    public void setBaseCount(int baseCount) {
        this.baseCount = baseCount;
    }

    /**
     * Because files is sorted newest first, files.last() is the oldest loaded photo. While more
     * pages remain, a photo older than it is parked in pendingFiles so it does not appear ahead of
     * unloaded server pages. mergePending releases it later.
     */
    public void addFile(Cloud.CloudFile file) {
        synchronized (files) {
            Cloud.CloudFile lastFile = null;
            if (!files.isEmpty())
                lastFile = files.last();
            // A null pageCursor means every page is loaded, or none yet, so the file goes straight
            // into the list.
            if (lastFile != null && pageCursor != null && file.localTime.compareTo(lastFile.localTime) < 0) {
                pendingFiles.add(file);
                Log.debug("Pending: ", file.localTime, "\n", file);
                return;
            }
        }
        Log.debug("Insert: ", file.localTime, "\n", file);
        files.add(file);
        refreshList();
        cacheFiles();
    }

    /**
     * The TreeSet finds the file through the comparator, so a match needs equal localTime and
     * fileName.
     */
    public void removeFile(Cloud.CloudFile file) {
        files.remove(file);
        refreshList();
        cacheFiles();
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        GridLayoutManager lm = new GridLayoutManager(context, BeautyCircleUtils.getGridColumns());
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header and footer rows take every column; photos take one cell.
                return isFullSpanType(getItemViewType(position)) ? BeautyCircleUtils.getGridColumns() : 1;
            }

            private boolean isFullSpanType(int type) {
                return type == HEADER_TYPE || type == FOOTER_TYPE;
            }
        });
        return lm;
    }

    /**
     * Writes all loaded files under the same key (list URL, userId, version) that fetchTask reads
     * for page 0. The next first page therefore shows local additions and removals right away.
     */
    private void cacheFiles() {
        Cloud.ListFilesResult cachedResult = new Cloud.ListFilesResult();
        cachedResult.results = new ArrayList<>(files);
        Log.debug(userId, "; ", version, "; ", files.size());
        NetRequest request = new NetRequest(ApiClient.urls.cloud.listFiles);
        request.addParam("userId", Long.valueOf(userId));
        request.addParam("version", Long.valueOf(version));
        CacheDatabase.getStore().putByKey(request, cachedResult.toString());
    }

    /**
     * Rebuilds every row from files, so headerCount is reset before buildItems counts the headers
     * again.
     */
    private void refreshList() {
        clearItems();
        headerCount = 0;
        addItems(buildItems(null, files));
        notifyItemsChanged();
    }

    @Override
    protected NetworkCommon.ListResponse<Cloud.CloudFile> loadPage(int pageIndex, int pageSize, boolean enableCache) {
        Log.debug(pageIndex, "; ", pageSize, "; ", enableCache);
        NetworkCommon.ListResponse<Cloud.CloudFile> ret = new NetworkCommon.ListResponse<>();
        ret.results = new ArrayList<>();

        // Page 0 restarts from scratch, and pending files are dropped along with the loaded ones.
        if(pageIndex == 0) {
            pageCursor = null;
            headerCount = 0;
            synchronized (files) {
                files.clear();
            }
            pendingFiles.clear();
        } else if(pageCursor == null) {
            Log.debug("[END] ", pageIndex, "; ", isLoading(), "/", enableCache);
            return ret;
        }

        PromisedTask task = null;
        try {
            task = fetchTask(pageIndex, enableCache)
                    .then(new PromisedTask<Cloud.ListFilesResult, Void, Cloud.ListFilesResult>() {
                @Override
                protected Cloud.ListFilesResult run(Cloud.ListFilesResult result) {
                    return result;
                }

                @Override
                protected void onError(com.pf.common.utility.PromisedTask.TaskError error) { int errorCode = error.errorCode;
                    super.onError(error);
                    if(errorCode != 0) {
                        ((BaseActivity)activity).showError(errorCode);
                    }
                }
            });
            // Blocks until the fetch finishes. Any failure, including a null result, ends up in
            // the catch block below.
            Cloud.ListFilesResult result = (Cloud.ListFilesResult) task.get();
            files.addAll(mergePending(result.results));
            // A null seq marks the last server page, so every remaining pending file belongs at
            // its end.
            if(result.seq == null) {
                files.addAll(pendingFiles);
                result.results.addAll(pendingFiles);
                pendingFiles.clear();
            }
            // The last row already shown is used as the start point, so a page whose first photo
            // is within eight hours of it gets no duplicate header.
            Cloud.CloudFile lastFile = (pageIndex == 0) ? null : (Cloud.CloudFile) getItemAt(getCount() - 1);
            ret.results.addAll(buildItems(lastFile, result.results));
            Log.debug("[NORMAL] ", pageIndex, "; ", pageCursor, "; ", isLoading(), "/", enableCache, "; ", result.results.size());
            pageCursor = result.seq;
        } catch (Exception ex) {
            if(task != null)
                task.cancel();
            // When offline, a one-shot receiver turns paging back on once the network returns,
            // then unregisters itself.
            if(! NetworkUtils.isConnected()) {
                NetworkUtils.registerReceiver(context, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if(NetworkUtils.isConnected()) {
                            Log.debug("[CONNECTED]");
                            setPagingEnabled(true);
                            NetworkUtils.unregisterReceiver(context, this);
                        }
                    }
                });
                Log.debug("[DISCONNECTED] ", pageIndex, "; ", pageCursor);
            } else {
                Log.debug("[CANCEL] ", pageIndex, "; ", pageCursor, "\n", ex);
            }
        }
        // Keeps the reported total at least baseCount plus the inserted headers. For example,
        // baseCount 100 with 3 headers reports 103 even when fewer items are loaded. While the
        // server has a next page (pageCursor set), it is one past the items loaded, so paging goes on.
        ret.totalSize = Math.max(baseCount + headerCount, getCount() + ret.results.size() + (pageCursor != null ? 1 : 0));
        Log.debug("[RESULT] ", ret.results.size(), "/", ret.totalSize);
        return ret;
    }

    private PromisedTask<?, Float, Cloud.ListFilesResult> fetchTask(int pageIndex, boolean enableCache) {
        // Later pages come straight from the server using the cursor from the previous page.
        if(pageIndex > 0) {
            return CloudApi.listFiles(userId, version, pageCursor, enableCache);
        } else {
            return new PromisedTask<Void, Float, Cloud.ListFilesResult>() {
                @Override
                protected Cloud.ListFilesResult run(Void dummy) {
                    final NetRequest request = new NetRequest(ApiClient.urls.cloud.listFiles);
                    request.addParam("userId", Long.valueOf(userId));
                    request.addParam("version", Long.valueOf(version));
                    // Page 0 returns the cached listing at once, or null when nothing is cached,
                    // and at the same time asks the server for a fresh first page.
                    com.renvivel.model.Cache cache = CacheDatabase.getStore().getCacheByKey(request);
                    Cloud.ListFilesResult cachedResult = cache == null ? null : Model.modelFromJsonString(Cloud.ListFilesResult.class, cache.data);
                    if (cachedResult != null)
                        Log.debug("[listFiles] cachedResult: ", cachedResult.results != null ? cachedResult.results.size() : -1,"; ", cachedResult.seq);
                    CloudApi.listFiles(userId, version, null, true).then(new PromisedTask.PromisedTaskCallback<Cloud.ListFilesResult>() {
                        @Override
                        protected void onDone(Cloud.ListFilesResult result) {
                            // The fresh result drops all cached listing entries under the list URL
                            // prefix and stores itself. It then restarts paging from its own
                            // cursor and redraws the list from the server files.
                            if (result == null) {
                                Log.debug("[listFiles] result is null");
                                return;
                            }
                            CacheDatabase.getStore().deleteCachesByPrefix(ApiClient.urls.cloud.listFiles);
                            CacheDatabase.getStore().putByKey(request, result.toString());
                            Log.debug("[listFiles] Deprecated cache: ", result.results != null ? result.results.size() : -1,"; ", result.seq);
                            resetPaging();
                            pageCursor = result.seq;
                            files.clear();
                            files.addAll(result.results);
                            refreshList();
                        }
                    });
                    return cachedResult;
                }
            }.start(null);
        }
    }

    /**
     * Sorts the page newest first and takes its oldest photo. Pending files are then moved into
     * the page from newest to oldest until one is older than that photo. For example, with a page
     * spanning 15:00 to 10:00 and pending files at 12:00 and 08:00, only 12:00 joins the page. An
     * empty page takes nothing.
     */
    private ArrayList<Cloud.CloudFile> mergePending(ArrayList<Cloud.CloudFile> results) {
        if(results != null) {
            TreeSet<Cloud.CloudFile> temp = new TreeSet<>(fileComparator);
            temp.addAll(results);
            Cloud.CloudFile lastFile = temp.isEmpty() ? null : temp.last();
            Iterator<Cloud.CloudFile> it = pendingFiles.iterator();
            while(lastFile != null && it.hasNext()) {
                Cloud.CloudFile file = it.next();
                if(file.localTime.compareTo(lastFile.localTime) < 0) {
                    break;
                } else {
                    temp.add(file);
                    it.remove();
                }
            }
            results.clear();
            results.addAll(temp);
            return results;
        }
        // A null page yields an empty list and leaves pendingFiles untouched.
        return new ArrayList<>();
    }

    private List<Cloud.CloudFile> buildItems(Cloud.CloudFile lastFile, Collection<Cloud.CloudFile> files) {
        // Works on a copy, so the caller's collection is not changed while header rows are added
        // to the result.
        Collection<Cloud.CloudFile> fileCopy = new ArrayList<>(files);
        List<Cloud.CloudFile> result = new ArrayList<>();
        for (Cloud.CloudFile file : fileCopy) {
            // insert a date header when more than 8 hours separate this photo from the previous one
            Date curTime = DateUtils.parse(file.localTime, "yyyyMMddHHmmssSSS");
            Date lastTime;
            if (lastFile != null)
                lastTime = DateUtils.parse(lastFile.localTime, "yyyyMMddHHmmssSSS");
            else
                lastTime = new Date(0);

            if (curTime != null && lastTime != null) {
                // The limit is 28,800,000 ms. Because the gap is absolute, direction does not
                // matter: photos at 18:00 and then 09:00 the same day are 9 hours apart, so a
                // header goes before the 09:00 photo.
                if (Math.abs(curTime.getTime() - lastTime.getTime()) > 8 * 60 * 60 * 1000) {
                    Cloud.CloudFile headerItem = new Cloud.CloudFile();
                    headerItem.createdTime = curTime;
                    // The header reuses the photo's parsed time as its own sort time and shows a
                    // long date as its label.
                    headerItem.localTime = DateUtils.format(headerItem.createdTime, "yyyyMMddHHmmssSSS");
                    headerItem.fileName = DateUtils.formatLong(headerItem.createdTime);
                    headerItem.type = HEADER_TYPE;
                    result.add(headerItem);
                    headerCount++;
                }
                file.type = 0;
                result.add(file);
                lastFile = file;
            } else {
                // A file whose localTime cannot be parsed is logged and left out, and lastFile
                // stays on the previous valid photo.
                Log.e("CloudAlbum", "Error, No photo time. current(" + file.localTime + "), last(" + (lastFile != null ? lastFile.localTime : "noData") + " )");
            }
        }
        return result;
    }

    public static class ItemViewHolder extends SimpleViewHolder {
        ImageView photo;
        TextView groupName;
        TextView photoNum;

        public ItemViewHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.imageViewPhoto);
            groupName = (TextView) itemView.findViewById(R.id.groupName);
            photoNum = (TextView)itemView.findViewById(R.id.photo_num);
        }

        /**
         * Header rows hide the image and show only the date label.
         */
        void showGroupName(String name) {
            itemView.setVisibility(View.VISIBLE);
            groupName.setText(name);
            groupName.setVisibility(View.VISIBLE);
            photo.setVisibility(View.GONE);
        }

        void showPhoto(Uri uri) {
            if (uri != null) {
                photo.setImageURI(uri);
                itemView.setVisibility(View.VISIBLE);
            } else {
                // A photo without a URL keeps its grid cell but is not drawn.
                itemView.setVisibility(View.INVISIBLE);
            }
            groupName.setVisibility(View.GONE);
        }

        /**
         * The number is set only in developer mode. The holder is returned so calls can be
         * chained.
         */
        ItemViewHolder showPhotoNum(int position) {
            if (DeveloperMode.isEnabled()) {
                photoNum.setText("#" + position);
                photoNum.setVisibility(View.VISIBLE);
            }
            return this;
        }
    }

}
