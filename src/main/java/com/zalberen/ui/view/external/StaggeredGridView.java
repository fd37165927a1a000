/*
 * Recycles nothing: each item view made so far stays a child, in adapter order, so the child count
 * is the number of items made. onLayout replays every child into fresh column bottoms, then fill
 * asks the adapter for the next positions while the shortest column ends above the visible bottom.
 * Scrolling is the view's own scrollY, clamped by getMaxScroll and moved in onTouchEvent, which
 * calls fill after each move. A data change removes every child and lays out again, rebuilding
 * items from position 0.
 */
package com.zalberen.ui.view.external;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.Arrays;

/**
 * A vertically scrolling grid of an adapter's views in columns of equal width; each item goes to
 * the shortest column, so items of different heights pack without gaps. Views are made as they
 * scroll into sight, so an adapter that pages as its last rows are asked for loads its next page
 * when the user reaches the end. A change of the adapter's data lays the grid out anew.
 */
public class StaggeredGridView extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(StaggeredGridView parent, View view, int position, long id);
    }

    private ListAdapter mAdapter;
    private int mColumnCount = 1;
    private int mItemMargin;
    private Drawable mSelector;
    private boolean mDrawSelectorOnTop;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Bottom edge of each column, below its last item's margin, in unscrolled coordinates.
     */
    private int[] mColumnBottoms;
    private final int mTouchSlop;
    /**
     * Finger y at the last event, shared by onInterceptTouchEvent and onTouchEvent to measure each
     * step.
     */
    private float mLastY;
    /**
     * Set once a move passes the touch slop; from then this view takes the gesture from its
     * children.
     */
    private boolean mDragging;

    /**
     * Positions may have moved, so all children are dropped and the next layout makes them again
     * from the adapter.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            removeAllViewsInLayout();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public StaggeredGridView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // A new adapter starts at the top.
        scrollTo(0, 0);
        // Called directly so the old adapter's views go even when the new adapter is null and
        // nothing would notify.
        mObserver.onChanged();
    }

    public void setColumnCount(int columnCount) {
        // Kept at 1 or more because place divides the width by it; 0 becomes 1.
        mColumnCount = Math.max(1, columnCount);
        requestLayout();
    }

    public void setItemMargin(int margin) {
        mItemMargin = margin;
        requestLayout();
    }

    public void setSelector(int resId) {
        mSelector = getContext().getResources().getDrawable(resId);
    }

    public void setDrawSelectorOnTop(boolean onTop) {
        mDrawSelectorOnTop = onTop;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size comes from the specs alone; children are measured in place, at the column width.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * Places the views made so far again (a size or a child may have changed), then makes the
     * ones that now come into sight.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // All columns restart at the top padding; replaying children in order gives the same
        // columns as before while their sizes are unchanged.
        mColumnBottoms = new int[mColumnCount];
        Arrays.fill(mColumnBottoms, getPaddingTop());
        for (int i = 0; i < getChildCount(); i++) {
            place(getChildAt(i));
        }
        fill();
        // Content may have shrunk, so the scroll is brought back within the new maximum.
        scrollTo(0, Math.min(getScrollY(), getMaxScroll()));
    }

    private void fill() {
        // Before the first layout there are no column bottoms to fill against.
        if (mAdapter == null || mColumnBottoms == null) {
            return;
        }
        // Visible bottom in unscrolled coordinates, the same ones as the column bottoms.
        int viewBottom = getScrollY() + getHeight();
        // Example: two columns ending at 500 and 320 with viewBottom 800: the next item goes to
        // column 1 at 320, and this repeats until all items exist or the shortest column reaches
        // 800.
        while (getChildCount() < mAdapter.getCount() && mColumnBottoms[shortestColumn()] < viewBottom) {
            // Children are kept in adapter order, so the count is the next position.
            final int position = getChildCount();
            // No convert view is passed, so the adapter builds a new view each time.
            View child = mAdapter.getView(position, null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
            // The position is captured per view; this replaces any click listener the adapter set
            // on it.
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(StaggeredGridView.this, v, position,
                                mAdapter.getItemId(position));
                    }
                }
            });
            // addViewInLayout does not request another layout, which matters since this also runs
            // inside onLayout.
            addViewInLayout(child, -1, params, true);
            place(child);
        }
        invalidate();
    }

    private void place(View child) {
        int column = shortestColumn();
        // Example: 720 wide, no padding, 3 columns, margin 12: (720-24)/3 = 232 each, and column 2
        // starts at 2*(232+12) = 488.
        int width = (getWidth() - getPaddingLeft() - getPaddingRight() - (mColumnCount - 1) * mItemMargin) / mColumnCount;
        // The height is left open so each item takes its own, which is what staggers the columns.
        child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int left = getPaddingLeft() + column * (width + mItemMargin);
        int top = mColumnBottoms[column];
        child.layout(left, top, left + width, top + child.getMeasuredHeight());
        // The margin below each item is part of its column's bottom.
        mColumnBottoms[column] = child.getBottom() + mItemMargin;
    }

    /**
     * Ties go to the lowest index, so equal columns fill left to right.
     */
    private int shortestColumn() {
        int shortest = 0;
        for (int i = 1; i < mColumnBottoms.length; i++) {
            if (mColumnBottoms[i] < mColumnBottoms[shortest]) {
                shortest = i;
            }
        }
        return shortest;
    }

    private int getMaxScroll() {
        int bottom = getPaddingTop();
        for (int columnBottom : mColumnBottoms) {
            bottom = Math.max(bottom, columnBottom);
        }
        // Example: tallest column ending at 2000, no bottom padding, height 800 gives 1200;
        // content shorter than the view gives 0.
        return Math.max(0, bottom + getPaddingBottom() - getHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A new touch resets the drag so taps still reach the children.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastY = ev.getY();
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - mLastY) > mTouchSlop) {
            mDragging = true;
            mLastY = ev.getY();
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mColumnBottoms != null) {
            // Moving the finger up gives a positive delta and scrolls down; the result is held
            // between 0 and getMaxScroll, and fill then makes items coming into sight.
            scrollTo(0, Math.max(0, Math.min(getMaxScroll(), getScrollY() + (int) (mLastY - ev.getY()))));
            fill();
        }
        // Updated on every event, so each move scrolls by its own step only.
        mLastY = ev.getY();
        // This view consumes every event it is given.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!mDrawSelectorOnTop) {
            drawSelector(canvas);
        }
        super.dispatchDraw(canvas);
        if (mDrawSelectorOnTop) {
            drawSelector(canvas);
        }
    }

    private void drawSelector(Canvas canvas) {
        for (int i = 0; mSelector != null && i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The selector is drawn over the bounds of each pressed child.
            if (child.isPressed()) {
                mSelector.setBounds(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                mSelector.draw(canvas);
            }
        }
    }
}
