package com.zalberen.ui.view;

import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Scrolls a HorizontalScrollView so that a chosen item comes to its middle.
 */
public class HorizontalScroller {

    private HorizontalScrollView mScrollView;

    public HorizontalScroller(HorizontalScrollView scrollView) {
        mScrollView = scrollView;
    }

    /**
     * The item must be a child of the scroll view's content row.
     */
    public void focusOnView(View view) {
        int center = view.getLeft() + view.getWidth() / 2;
        // The target is the item's centre less half the view's width, never below 0. For example,
        // an item at x 300 that is 100 wide in a 400-wide view gives centre 350 and scroll x 150.
        mScrollView.smoothScrollTo(Math.max(0, center - mScrollView.getWidth() / 2), 0);
    }
}
