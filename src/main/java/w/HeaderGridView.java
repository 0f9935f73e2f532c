/*
 * Shows full-width header rows above an adapter's items by wrapping that adapter. When headers
 * exist, setAdapter hands the grid a HeaderAdapter instead of the given one. That wrapper reserves
 * columns() cells per header and maps each lower position to a header cell. Each higher position
 * is shifted down into the wrapped adapter. The headers list is read live on every call, but an
 * adapter set while the list was empty stays unwrapped, so headers added later never show.
 */
package w;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid whose header views each take a whole row above the items. Headers are added before the
 * adapter is set; item positions then count the header rows' cells first.
 */
public class HeaderGridView extends GridView {

    /**
     * data is what getItem returns for the header's cell; selectable decides whether that cell is
     * enabled.
     */
    private static final class Header {
        final View view;
        final Object data;
        final boolean selectable;

        Header(View view, Object data, boolean selectable) {
            this.view = view;
            this.data = data;
            this.selectable = selectable;
        }
    }

    private final List<Header> headers = new ArrayList<>();

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View view, Object data, boolean isSelectable) {
        headers.add(new Header(view, data, isSelectable));
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // With no headers or a null adapter, the adapter reaches the grid unchanged.
        super.setAdapter(headers.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
    }

    /**
     * Clamped to at least 1, so the divisions and modulos below never use zero or a negative
     * column count.
     */
    private int columns() {
        return Math.max(1, getNumColumns());
    }

    /**
     * Holds a header and measures it across the grid's whole width.
     */
    private final class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is the grid's width less its horizontal padding, for example 1080 − 24 − 24 =
            // 1032. Measuring it EXACTLY lets the header span every column, although the grid
            // offers its cell only one column's width. The result is clamped to 0 when the padding
            // is wider than the grid.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Each header fills the first cell of its row and spans the row; the other cells of the row
     * are empty views of the same height.
     */
    private final class HeaderAdapter implements ListAdapter {
        private final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Every header takes a whole row: with 2 headers and 3 columns, positions 0 to 5 are
         * header cells.
         */
        private int headerCells() {
            return headers.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            if (position < headerCells()) {
                // With 3 columns, position 3 is header 1's first cell and returns its data;
                // positions 4 and 5 return null.
                return position % columns() == 0 ? headers.get(position / columns()).data : null;
            }
            // With 6 header cells, position 7 maps to item 1 of the wrapped adapter.
            return adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return adapter.getView(position - headerCells(), convertView, parent);
            }
            final Header header = headers.get(position / columns());
            // Cells after the first in a header row are invisible fillers; they keep the row's
            // other columns empty.
            if (position % columns() != 0) {
                View filler = new View(parent.getContext()) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        // The filler takes the header's last measured height, so the row stays as
                        // tall as the header.
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(header.view.getMeasuredHeight(), MeasureSpec.EXACTLY));
                    }
                };
                filler.setVisibility(View.INVISIBLE);
                return filler;
            }
            FullWidthLayout holder = new FullWidthLayout(parent.getContext());
            // A view may have only one parent. The header is detached from the holder of an
            // earlier getView call before it joins the new holder.
            if (header.view.getParent() instanceof ViewGroup) {
                ((ViewGroup) header.view.getParent()).removeView(header.view);
            }
            holder.addView(header.view);
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // The grid does not recycle this type. Each header cell is therefore built fresh in
            // getView, and getViewTypeCount needs no extra type.
            return position < headerCells() ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER : adapter.getItemViewType(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because header filler cells, and headers not marked selectable, are disabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < headerCells()) {
                return position % columns() == 0 && headers.get(position / columns()).selectable;
            }
            return adapter.isEnabled(position - headerCells());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers attach to the wrapped adapter, so its data changes refresh the grid;
            // changes to the headers list do not.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
