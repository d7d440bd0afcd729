/*
 * Wraps the caller's adapter in an inner adapter that puts header cells before the items. Each
 * header needs as many positions as the grid has columns. The outer view and the inner adapter
 * share the header list and the column count. onMeasure updates the column count and tells the
 * adapter when it changes. Headers can be added before or after setAdapter, because adding one
 * also notifies an adapter that is already set.
 */
package com.melmelin.mapp.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView with full-width header views above the items. Each header takes one whole row:
 * its first cell holds the header, the other cells are empty and as tall.
 */
public class HeaderGridView extends GridView {
    /**
     * Holds wrappers, not the callers' views. The adapter returns the same holder object each time
     * its header row is laid out.
     */
    private final ArrayList<FrameLayout> mHeaders = new ArrayList<>();
    private HeaderAdapter mAdapter;

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View view) {
        // The holder is measured at the grid's inner width, not the column width, so the header
        // spans the whole row even though it sits in the row's first cell.
        FrameLayout holder = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        holder.addView(view);
        mHeaders.add(holder);
        // With no adapter yet there is nothing to refresh; setAdapter picks up the list later.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    public boolean removeHeaderView(View view) {
        for (FrameLayout holder : mHeaders) {
            // Matches on the wrapped view. A view that was never added gives false. Returning
            // right after the removal keeps the loop from continuing over a list that has changed.
            if (holder.getChildAt(0) == view) {
                holder.removeView(view);
                mHeaders.remove(holder);
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    public int getHeaderViewCount() {
        return mHeaders.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter clears the grid. Any other adapter gets a fresh wrapper, which subscribes
        // to its changes.
        mAdapter = adapter == null ? null : new HeaderAdapter(adapter);
        super.setAdapter(mAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The column count is known only after measuring; header rows depend on it.
        int columns = Math.max(1, getNumColumns());
        if (mAdapter != null && mAdapter.mColumns != columns) {
            mAdapter.mColumns = columns;
            // Example: with 2 headers, going from 1 column to 3 raises the header cells from 2 to
            // 6, so every item moves down 4 positions.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts one row of positions per header before the wrapped adapter's items.
     */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter mInner;
        /**
         * Stays 1 until the grid's first measure reports the real count.
         */
        private int mColumns = 1;

        HeaderAdapter(ListAdapter inner) {
            mInner = inner;
            // Passes the inner adapter's changes on, so the grid re-reads the shifted counts.
            mInner.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int headerCells() {
            // Example: 2 headers and 3 columns make 6 cells, so inner item 0 sits at position 6.
            return mHeaders.size() * mColumns;
        }

        @Override
        public int getCount() {
            return headerCells() + mInner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : mInner.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : mInner.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return mInner.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Header cells are disabled by isEnabled, so not every item is enabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerCells() && mInner.isEnabled(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            return mInner.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // ITEM_VIEW_TYPE_IGNORE keeps holders and spacer cells out of the recycler, so
            // convertView in item positions only comes from the inner adapter's views.
            return position < headerCells() ? ITEM_VIEW_TYPE_IGNORE : mInner.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) return mInner.getView(position - headerCells(), convertView, parent);
            // Example: with 3 columns, position 4 is header 1, cell 1, so it gets a spacer.
            final FrameLayout holder = mHeaders.get(position / mColumns);
            if (position % mColumns == 0) return holder;
            // Empty cell beside the header, as tall as it, so the next row starts below the header.
            return new View(getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // getDefaultSize(0, spec) takes the width the grid offers; the height follows
                    // the holder, whether it is measured or only laid out.
                    setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), Math.max(holder.getMeasuredHeight(), holder.getHeight()));
                }
            };
        }
    }
}
