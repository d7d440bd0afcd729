/*
 * A ScrollView whose only child is a vertical column of TextView rows. setItems adds offset blank
 * rows before and after the items. It measures one row to fix the row height and sizes the view to
 * 2×offset+1 rows. Scrolling to index × row height puts item index in the centre row. Releasing a
 * touch starts a 50 ms poll that snaps to the nearest row and reports the selection. setOffset
 * must come before setItems, because the rows and height are built from the offset at that time.
 */
package com.melmelin.mapp.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker: shows offset rows above and below the selected row and snaps to the nearest
 * row when scrolling stops.
 */
public class WheelView extends ScrollView {
    /**
     * Holds the blank rows first, then one row per item, then the blank rows again.
     */
    private LinearLayout mRows;
    private List<String> mItems = new ArrayList<>();
    /**
     * Blank rows on each side; the default of 1 shows three rows, with the selected one in the
     * middle.
     */
    private int mOffset = 1;
    private int mSelectedIndex = 0;
    private int mItemHeight = 0;
    private OnWheelViewListener mListener;
    private int mLastScrollY;

    /**
     * Told the index and text of each new selection.
     */
    public static class OnWheelViewListener {
        public void onSelected(int selectedIndex, String item) {
        }
    }

    /**
     * Checks every 50 ms whether scrolling has stopped, then snaps to the nearest row.
     */
    private final Runnable mScrollCheck = new Runnable() {
        @Override
        public void run() {
            if (getScrollY() != mLastScrollY) {
                mLastScrollY = getScrollY();
                postDelayed(this, 50);
            } else if (mItemHeight > 0) {
                // Example: row height 60 and scrollY 100 give 1.67, which rounds to 2, so the
                // wheel scrolls to 120 and selects item 2.
                int index = Math.round((float) getScrollY() / mItemHeight);
                smoothScrollTo(0, index * mItemHeight);
                select(index);
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        mRows = new LinearLayout(context);
        mRows.setOrientation(LinearLayout.VERTICAL);
        addView(mRows);
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public void setItems(List<String> items) {
        mItems = new ArrayList<>(items);
        mRows.removeAllViews();
        // The blank rows let the first and last items reach the centre. With offset 1 at scroll 0,
        // the view shows a blank row, item 0 and item 1.
        for (int i = 0; i < mOffset; i++) mRows.addView(createRow(""));
        for (String item : mItems) mRows.addView(createRow(item));
        for (int i = 0; i < mOffset; i++) mRows.addView(createRow(""));

        // measure(0, 0) measures with no limits either way. This row's height is then used for
        // every row.
        mRows.getChildAt(0).measure(0, 0);
        mItemHeight = mRows.getChildAt(0).getMeasuredHeight();
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // Example: row height 60 and offset 1 give 180 plus the vertical padding.
        params.height = mItemHeight * (mOffset * 2 + 1) + getPaddingTop() + getPaddingBottom();
        setLayoutParams(params);
        // Starts over at the first item without telling the listener.
        mSelectedIndex = 0;
        refreshRows(0);
    }

    /**
     * Moves the wheel to position and reports it as selected; an index outside the items is ignored.
     */
    public void setSeletion(int position) {
        if (position < 0 || position >= mItems.size()) return;
        // The listener is told right away, while the scroll is still animating.
        smoothScrollTo(0, position * mItemHeight);
        select(position);
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        mListener = listener;
    }

    private TextView createRow(String text) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setSingleLine(true);
        row.setGravity(Gravity.CENTER);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void select(int index) {
        if (mItems.isEmpty()) return;
        // Clamping keeps a rounded index inside the items, so mItems.get below cannot go out of
        // range.
        mSelectedIndex = Math.max(0, Math.min(index, mItems.size() - 1));
        refreshRows(mSelectedIndex);
        if (mListener != null) mListener.onSelected(mSelectedIndex, mItems.get(mSelectedIndex));
    }

    /** Dark text for the centre row, grey for the others. */
    private void refreshRows(int index) {
        for (int i = 0; i < mRows.getChildCount(); i++) {
            ((TextView) mRows.getChildAt(i)).setTextColor(i == index + mOffset ? Color.BLACK : Color.LTGRAY);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A selection made before the first layout could not scroll yet.
        if (changed) scrollTo(0, mSelectedIndex * mItemHeight);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the highlight follows the scroll here; the listener is told only when the wheel
        // snaps.
        if (mItemHeight > 0) refreshRows(Math.round((float) t / mItemHeight));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A fling keeps scrolling after the finger lifts, so the check polls until scrollY stays
        // the same for 50 ms.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            mLastScrollY = getScrollY();
            // Drops a check that is still pending, so repeated releases leave only one poll
            // running.
            removeCallbacks(mScrollCheck);
            postDelayed(mScrollCheck, 50);
        }
        return super.onTouchEvent(ev);
    }
}
