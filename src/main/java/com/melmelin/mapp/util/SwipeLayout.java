package com.melmelin.mapp.util;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Row that slides left to uncover a holder (e.g. a delete button) at its right.
 * Child 0 is the row content and fills the width; the other children sit to its right and are
 * uncovered by up to setHolderWidth pixels. A tap that is not a swipe tells the Selecter context
 * the row's position.
 */
public class SwipeLayout extends FrameLayout {
    /**
     * The position given to Selecter on a tap. It must be set again whenever the row is bound to
     * another item.
     */
    private int mPos;
    private int mHolderWidth;
    private float mDownX, mDownY;
    private int mDownScrollX;
    private boolean mDragging;
    private final int mTouchSlop;

    /**
     * Implemented by the screen holding the rows.
     */
    public interface Selecter {
        void onSwipeLayoutSelect(int position);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Closes the row, e.g. when it is bound again. */
    public void refresh() {
        scrollTo(0, 0);
    }

    public void setPos(int pos) {
        mPos = pos;
    }

    /** How far the row can slide; 0 means it does not slide. */
    public void setHolderWidth(int width) {
        mHolderWidth = width;
        // A row left open wider than the new limit is pulled back to it.
        if (getScrollX() > width) scrollTo(width, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Extra children start at the right edge, outside the visible area, and only scrolling
        // reveals them. Example: width 300 with a 120px holder places it at 300 to 420.
        int x = getWidth();
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, child.getTop(), x + child.getMeasuredWidth(), child.getBottom());
            x += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            checkDrag(ev);
        }
        // Intercepts only once a swipe has started, so taps and vertical moves still reach the
        // children and the parent list.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                // Returning true on down keeps the rest of the gesture coming here even when no
                // child took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                checkDrag(ev);
                if (mDragging) {
                    // Moving the finger left raises scrollX. The result is clamped to 0 to
                    // mHolderWidth.
                    int x = mDownScrollX + (int) (mDownX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, mHolderWidth)), 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    settle();
                } else if (getScrollX() > 0) {
                    slideTo(0);
                } else if (getContext() instanceof Selecter) {
                    ((Selecter) getContext()).onSwipeLayoutSelect(mPos);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture still snaps fully open or shut, never staying half open.
                settle();
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startTouch(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDownScrollX = getScrollX();
        mDragging = false;
    }

    /** A mostly horizontal move past the touch slop starts a swipe. */
    private void checkDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        // Example: with a slop of 16, a move of 20 sideways and 25 down counts as vertical and
        // leaves the parent to scroll.
        if (!mDragging && mHolderWidth > 0 && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            // Keeps the parent list from taking the gesture back for its own scrolling.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /** Opens the row when it is more than half open, else closes it. */
    private void settle() {
        mDragging = false;
        // Example: with a 120px holder, a scroll of 61 opens the row and 60 closes it.
        slideTo(getScrollX() > mHolderWidth / 2 ? mHolderWidth : 0);
    }

    private void slideTo(int x) {
        // Animates the "scrollX" property, that is View.setScrollX, over 200 ms.
        ObjectAnimator.ofInt(this, "scrollX", x).setDuration(200).start();
    }
}
