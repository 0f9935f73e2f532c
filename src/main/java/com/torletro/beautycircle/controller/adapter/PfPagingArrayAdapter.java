package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.model.network.NetworkCommon;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.utility.NetworkUtils;
import com.pf.common.utility.PromisedTask;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The paged list of the beauty-circle screens: a RecyclerView adapter that loads its items a page
 * at a time in the background (loadPage, under one of its names), shows a loading footer, and
 * tells its PostActionListener when a load starts and ends, how many items there are, and when
 * the list is empty or the network is off. Rows are made from the layout given and the
 * subclass's view holder class, and bound by the subclass.
 */
public abstract class PfPagingArrayAdapter<T extends Model, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public static final int VIEW_TYPE_FOOTER = -201;
    private static final long REFRESH_EXPIRY_MS = 60 * 60 * 1000L;

    protected final Activity context;
    protected final Context appContext;
    protected final int layoutId;
    protected final int pageSize;
    protected final PostActionListener listener;
    protected String cacheKey;
    protected int columnCount = 1;
    protected String sourceType, pageName, pageType, listLabel, listSubLabel, adCode;
    protected View footer;
    public long lastRefreshTime;
    /** Set when the list is to be loaded again from its start; each name is one caller's. */
    public boolean needsRefresh, needRefresh, forceRefresh, forcedRefresh;
    /** Set when the next page is not to load by itself any more. */
    public boolean loadingStopped;

    private final ArrayList<T> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private int footerLayout;
    private boolean pagingEnabled = true;
    private boolean autoLoad;
    private boolean loading;
    private boolean loaded;
    /** A new list has its first page to load. */
    private boolean hasMore = true;
    private boolean paused;
    private boolean clickDisabled;
    private int nextOffset;
    private PromisedTask<?, ?, ?> pendingLoad;

    /**
     * @param layoutId  the layout of a row
     * @param pageSize  the items of a page
     * @param cacheKey  the key this list is known by
     * @param autoLoad  whether the next page loads by itself when the end shows
     */
    protected PfPagingArrayAdapter(Activity activity, ViewGroup container, int layoutId, int pageSize, String cacheKey,
            PostActionListener listener, boolean autoLoad) {
        this.context = activity;
        this.appContext = activity.getApplicationContext();
        this.layoutId = layoutId;
        this.pageSize = pageSize;
        this.cacheKey = cacheKey;
        this.listener = listener;
        this.autoLoad = autoLoad;
        attachTo(container);
    }

    /** Shows this list in the view (a RecyclerView), with the subclass's layout manager. */
    public void attachTo(ViewGroup container) {
        if (container instanceof RecyclerView) {
            recyclerView = (RecyclerView) container;
            recyclerView.setLayoutManager(createLayoutManager());
            recyclerView.setAdapter(this);
        }
    }

    public void bindListView(ViewGroup container) { attachTo(container); }

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(context);
    }

    // Loading

    /**
     * A page of the list, loaded in the background; subclasses implement it under one of its
     * names. Null fails the load.
     */
    protected NetworkCommon.ListResponse<T> loadPage(int offset, int pageSize, boolean reset) {
        return fetchPage(offset, pageSize, reset);
    }

    protected NetworkCommon.ListResponse<T> fetchPage(int offset, int pageSize, boolean reset) {
        return requestPostsPage(offset, pageSize, reset);
    }

    public NetworkCommon.ListResponse<T> requestPostsPage(int offset, int pageSize, boolean reset) {
        return new NetworkCommon.ListResponse<>();
    }

    /** Loads the list again from its start. */
    public void reset() {
        forceRefresh = forcedRefresh = needsRefresh = needRefresh = false;
        nextOffset = 0;
        hasMore = true;
        load(true);
    }

    /**
     * Paging starts again from the list's start, without a load: the load under way is dropped, and the caller puts the
     * first page in.
     */
    public void resetPaging() {
        release();
        if (listener != null) {
            listener.setLoading(false);
        }
        loaded = true;
        nextOffset = 0;
        hasMore = true;
    }

    public void refresh() { reset(); }
    public void reload() { reset(); }
    public void reloadData() { reset(); }
    public void refreshData() { reset(); }

    /** Loads the next page, when there is one and no load runs. */
    public void loadNext(boolean byUser) {
        if (hasMore && pagingEnabled && !loading) {
            load(false);
        }
    }

    public void loadMore() { loadNext(true); }

    private void load(final boolean reset) {
        if (paused) {
            needsRefresh = reset || needsRefresh;
            return;
        }
        if (pendingLoad != null) {
            pendingLoad.cancel();
        }
        loading = true;
        if (listener != null) {
            listener.onLoadStart();
            listener.setLoading(true);
        }
        final int offset = reset ? 0 : nextOffset;
        PromisedTask<Void, Void, NetworkCommon.ListResponse<T>> task = new PromisedTask<Void, Void, NetworkCommon.ListResponse<T>>() {
            @Override
            protected NetworkCommon.ListResponse<T> run(Void v) throws TaskError {
                NetworkCommon.ListResponse<T> page = loadPage(offset, pageSize, reset);
                if (page == null || page.results == null) {
                    throw new TaskError().setCode(-1);
                }
                return page;
            }
        };
        // The load's end is what a later load or release() cancels, so an answer already on its way is dropped too.
        pendingLoad = task.start(null).then(new PromisedTask.PromisedTaskCallback<NetworkCommon.ListResponse<T>>() {
            @Override
            protected void onDone(NetworkCommon.ListResponse<T> page) {
                if (reset) {
                    items.clear();
                }
                items.addAll(page.results);
                nextOffset = offset + page.results.size();
                int total = page.totalSize != null ? page.totalSize : items.size();
                hasMore = pagingEnabled && !page.results.isEmpty() && nextOffset < total;
                lastRefreshTime = System.currentTimeMillis();
                finishLoad(total, false);
            }

            @Override
            protected void onError(int errorCode) {
                hasMore = false;
                finishLoad(items.size(), !NetworkUtils.isConnected());
            }
        });
    }

    private void finishLoad(int total, boolean networkOff) {
        loading = false;
        loaded = true;
        setLoadingVisible(true);
        updateExtraItems(hasMore);
        notifyDataSetChanged();
        onLoadFinished();
        if (listener != null) {
            listener.setLoading(false);
            listener.onPageSelected(total);
            listener.setLoadingState(items.isEmpty(), networkOff);
            listener.onReload();
        }
    }

    /** After each load; hasMoreData tells whether a next page waits. */
    protected void updateExtraItems(boolean hasMoreData) {
    }

    protected void onLoadFinished() {
    }

    public boolean isLoading() { return loading; }
    public boolean isBusy() { return loading; }
    public boolean isLoaded() { return loaded; }
    public boolean hasMore() { return hasMore; }
    /** A page's load (in the background) may call it: the footer row comes and goes on the main thread. */
    public void setHasMore(boolean more) { PfCommon.runOnMainThread(() -> { hasMore = more; notifyDataSetChanged(); }); }
    /** Whether the list should load again when shown. */
    public boolean shouldRefresh() { return hasPendingUpdates(); }
    public boolean hasPendingUpdates() { return needsRefresh || needRefresh || forceRefresh || forcedRefresh; }
    public boolean isEmpty() { return items.isEmpty(); }
    public boolean isDataEmpty() { return items.isEmpty(); }
    public boolean isEmptyPage() { return loaded && items.isEmpty(); }

    /** Whether the list was last loaded longer ago than an hour. */
    public boolean isRefreshExpired() {
        return System.currentTimeMillis() - lastRefreshTime > REFRESH_EXPIRY_MS;
    }

    public boolean isExpired() { return isRefreshExpired(); }

    public boolean checkRefreshExpired() {
        if (isRefreshExpired()) {
            needsRefresh = true;
        }
        return needsRefresh;
    }

    /** While paused, loads wait; a reset asked for meanwhile runs on resume. */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused && needsRefresh) {
            reset();
        }
    }

    /** Stops the list's load; the screen is going away. */
    public void release() {
        if (pendingLoad != null) {
            pendingLoad.cancel();
            pendingLoad = null;
        }
        loading = false;
    }

    /** A batch of items replaces the list: the list empties, and endUpdate shows the batch. */
    public void beginUpdate() { release(); clearItems(); }
    public void endUpdate() { release(); notifyDataSetChanged(); }
    /** Whether the list shows its header row. */
    public boolean enableHeader = true;
    /** Shows or hides the loading footer; the end of a load shows it again. */
    public void setLoadingVisible(boolean visible) { if (footer != null) { footer.setVisibility(visible ? View.VISIBLE : View.GONE); } }

    public void setCacheKey(String key) { cacheKey = key; }
    public void setFooterLayout(int layout) { footerLayout = layout; }
    public void setPagingEnabled(boolean enabled) { pagingEnabled = enabled; }
    public void setAutoLoadEnabled(boolean enabled) { autoLoad = enabled; }
    public void setAutoLoad(boolean enabled) { autoLoad = enabled; }
    public void setClickDisabled(boolean disabled) { clickDisabled = disabled; }
    public boolean isClickDisabled() { return clickDisabled; }
    public boolean isItemClickDisabled() { return clickDisabled; }

    // Items

    public int getCount() { return items.size(); }

    /** Told the item count after the list changed by hand (insertItem). */
    public interface ItemCountListener {
        void onItemCountChanged(int count);
    }

    public ItemCountListener itemCountListener = new ItemCountListener() {
        @Override
        public void onItemCountChanged(int count) {
        }
    };

    public void insertItem(T item, int index) {
        items.add(Math.max(0, Math.min(index, items.size())), item);
        notifyDataSetChanged();
    }
    public T getItem(int position) { return items.get(position); }
    public T getItemAt(int position) { return getItem(position); }
    public ArrayList<T> getItems() { return items; }
    public ArrayList<T> getPosts() { return items; }
    public int indexOf(T item) { return items.indexOf(item); }

    public void addItem(T item) {
        items.add(item);
        notifyItemsChanged();
    }

    public void addType(T item) { addItem(item); }

    /** Items the caller puts in (after resetPaging, the first page): the next page follows them, and the screen is told whether the list is empty. */
    public void addItems(List<T> more) {
        items.addAll(more);
        nextOffset = items.size();
        if (listener != null) {
            listener.setLoadingState(items.isEmpty(), false);
        }
        notifyItemsChanged();
    }

    public void clearItems() {
        items.clear();
        notifyItemsChanged();
    }

    /** The item whose id (getId()) is the given one. */
    private int positionOfId(long id) {
        for (int i = 0; i < items.size(); i++) {
            Object itemId = idOf(items.get(i));
            if (itemId instanceof Number && ((Number) itemId).longValue() == id) {
                return i;
            }
        }
        return -1;
    }

    private static Object idOf(Object item) {
        try {
            return item.getClass().getMethod("getId").invoke(item);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public boolean containsId(long id) { return positionOfId(id) >= 0; }

    public void removeById(long id) {
        int position = positionOfId(id);
        if (position >= 0) {
            items.remove(position);
            notifyItemsChanged();
        }
    }

    /** Shows the items again; a list that has not loaded yet loads its first page. */
    public void notifyItemsChanged() {
        if (!loaded && !loading && items.isEmpty()) {
            reset();
        } else {
            notifyDataSetChanged();
        }
    }

    public void refreshItems() { notifyDataSetChanged(); }
    public void refreshView() { notifyDataSetChanged(); }
    public void refreshFollowStates() { notifyDataSetChanged(); }

    // Rows

    @Override
    public int getItemCount() {
        return items.size() + (footerLayout != 0 && hasMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position >= items.size() ? VIEW_TYPE_FOOTER : 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == VIEW_TYPE_FOOTER ? footerLayout : layoutId, parent, false);
        if (viewType == VIEW_TYPE_FOOTER) {
            footer = view;
            return (VH) new SimpleViewHolder(view);
        }
        try {
            Constructor<?> constructor = holderClass().getDeclaredConstructor(View.class);
            constructor.setAccessible(true);
            return (VH) constructor.newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no view holder for " + getClass().getName(), e);
        }
    }

    /** The subclass's row holder: its type argument, or its own holder class. */
    private Class<?> holderClass() {
        for (Class<?> c = getClass(); c != PfPagingArrayAdapter.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                for (Type argument : ((ParameterizedType) superType).getActualTypeArguments()) {
                    if (argument instanceof Class && RecyclerView.ViewHolder.class.isAssignableFrom((Class<?>) argument)
                            && !java.lang.reflect.Modifier.isAbstract(((Class<?>) argument).getModifiers())) {
                        return (Class<?>) argument;
                    }
                }
            }
            for (Class<?> inner : c.getDeclaredClasses()) {
                if (SimpleViewHolder.class.isAssignableFrom(inner)) {
                    return inner;
                }
            }
        }
        return SimpleViewHolder.class;
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        if (position >= items.size()) {
            if (autoLoad && !loadingStopped) {
                // After the layout pass: the load may end at once, and its end changes the list.
                holder.itemView.post(() -> loadNext(false));
            }
            return;
        }
        final T item = items.get(position);
        onBindItem(item, position, holder);
        holder.itemView.setOnClickListener(v -> {
            if (!clickDisabled) {
                onItemSelected(item);
                onItemClick(item);
            }
        });
    }

    /** Shows the item in its row; subclasses implement it under one of its names. */
    protected void onBindItem(T item, int position, VH holder) { bindItem(item, position, holder); }
    protected void bindItem(T item, int position, VH holder) { bindViewHolder(item, position, holder); }
    public void bindViewHolder(T item, int position, VH holder) { bindItemView(item, position, holder); }
    protected void bindItemView(T item, int position, VH holder) { onBindViewHolder(item, position, holder); }
    protected void onBindViewHolder(T item, int position, VH holder) {
    }

    /** A tap on the item; subclasses implement it under one of its names. */
    protected void onItemClick(T item) { openItem(item); }
    protected void openItem(T item) { onItemClicked(item); }
    protected void onItemClicked(T item) {
    }

    /** The item was chosen (before the tap opens it). */
    protected void onItemSelected(T item) { onItemSelect(item); }
    protected void onItemSelect(T item) { onPrepareItem(item); }
    protected void onPrepareItem(T item) {
    }

    /** A step for a load's chain: hands the page on, and tells the screen of a failure. */
    public PromisedTask<NetworkCommon.ListResponse<T>, Void, NetworkCommon.ListResponse<T>> createPagingTask(final Activity activity) {
        return new PromisedTask<NetworkCommon.ListResponse<T>, Void, NetworkCommon.ListResponse<T>>() {
            @Override
            protected NetworkCommon.ListResponse<T> run(NetworkCommon.ListResponse<T> page) {
                return page;
            }

            @Override
            protected void onError(TaskError error) {
                if (activity instanceof com.torletro.beautycircle.BaseActivity && error.errorCode != 0) {
                    ((com.torletro.beautycircle.BaseActivity) activity).showError(error.errorCode);
                }
            }
        };
    }

    public PromisedTask<NetworkCommon.ListResponse<T>, Void, NetworkCommon.ListResponse<T>> createResultTask(Activity activity) { return createPagingTask(activity); }
    public PromisedTask<NetworkCommon.ListResponse<T>, Void, NetworkCommon.ListResponse<T>> createTask(Activity activity) { return createPagingTask(activity); }

    /** The row of an ad among the items. */
    public static class AdViewHolder extends SimpleViewHolder {
        /** The view the ad is added to. */
        public final android.view.ViewGroup container;

        public AdViewHolder(View itemView) {
            super(itemView);
            container = (android.view.ViewGroup) itemView;
        }
    }
}
