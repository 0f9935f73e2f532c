// Stands in for the flexible-adapter library (eu.davidea): the served one is built for a newer JDK than this machine's 17.
package eu.davidea.flexibleadapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the flexible-adapter library (5.x class files can't be read by this JDK): the members
 * the app calls. Items name their layout, which is also the view type; scrollable headers sit above
 * the items; with an endless scroll listener a progress item follows the items, and binding it asks
 * the listener for the next page, which onLoadMoreComplete adds.
 */
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnItemClickListener {
        boolean onItemClick(View view, int position);
    }

    public interface EndlessScrollListener {
        void noMoreLoad(int newItemsSize);

        void onLoadMore(int lastPosition, int currentPage);
    }

    private final List<T> headers = new ArrayList<>();
    private final List<T> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnItemClickListener itemClickListener;
    private EndlessScrollListener endlessListener;
    private T progressItem;
    private boolean loading;
    private boolean noMoreLoad;
    private int currentPage;

    public FlexibleAdapter(List<T> items) {
        if (items != null) {
            this.items.addAll(items);
        }
    }

    /** Takes the listeners the object implements (item clicks, endless scroll). */
    public FlexibleAdapter<T> addListener(Object listener) {
        if (listener instanceof OnItemClickListener) {
            itemClickListener = (OnItemClickListener) listener;
        }
        if (listener instanceof EndlessScrollListener) {
            endlessListener = (EndlessScrollListener) listener;
        }
        return this;
    }

    public FlexibleAdapter<T> setEndlessScrollListener(EndlessScrollListener listener, T progressItem) {
        this.endlessListener = listener;
        this.progressItem = progressItem;
        notifyDataSetChanged();
        return this;
    }

    public boolean isEndlessScrollEnabled() {
        return endlessListener != null && progressItem != null;
    }

    /** No filter is supported: always false. */
    public boolean hasFilter() {
        return false;
    }

    public void addScrollableHeader(T header) {
        headers.add(header);
        notifyDataSetChanged();
    }

    /** Replaces the items (the headers stay). */
    public void updateDataSet(List<T> newItems, boolean animate) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        loading = false;
        noMoreLoad = false;
        currentPage = 0;
        notifyDataSetChanged();
    }

    /** A page asked for by onLoadMore came in; an empty or null page ends the endless scroll. */
    public void onLoadMoreComplete(List<T> newItems) {
        loading = false;
        if (newItems == null || newItems.isEmpty()) {
            noMoreLoad = true;
            if (endlessListener != null) {
                endlessListener.noMoreLoad(0);
            }
        } else {
            items.addAll(newItems);
            currentPage++;
        }
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        if (position < 0) {
            return null;
        }
        if (position < headers.size()) {
            return headers.get(position);
        }
        int index = position - headers.size();
        if (index < items.size()) {
            return items.get(index);
        }
        return showsProgress() && index == items.size() ? progressItem : null;
    }

    public List<T> getCurrentItems() {
        return Collections.unmodifiableList(items);
    }

    private boolean showsProgress() {
        return isEndlessScrollEnabled() && !noMoreLoad;
    }

    @Override
    public int getItemCount() {
        return headers.size() + items.size() + (showsProgress() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getLayoutRes();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        for (int i = 0; i < getItemCount(); i++) {
            T item = getItem(i);
            if (item.getLayoutRes() == viewType) {
                return (RecyclerView.ViewHolder) item.createViewHolder(view, this);
            }
        }
        throw new IllegalStateException("no item with layout " + viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        T item = getItem(position);
        List<Object> payloads = new ArrayList<>();
        if (item == progressItem && noMoreLoad) {
            payloads.add(Payload.NO_MORE_LOAD);
        }
        item.bindViewHolder(this, holder, position, payloads);
        if (item == progressItem && !loading && !noMoreLoad && endlessListener != null) {
            loading = true;
            final int last = headers.size() + items.size() - 1;
            final int page = currentPage + 1;
            // Asked after the bind, as the listener changes the list.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    endlessListener.onLoadMore(last, page);
                }
            });
        }
    }

    /** Called by FlexibleViewHolder on a tap. */
    public boolean performItemClick(View view, int position) {
        return itemClickListener != null && itemClickListener.onItemClick(view, position);
    }
}
