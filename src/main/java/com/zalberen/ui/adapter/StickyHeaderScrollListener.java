/*
 * Keeps a header inside each visible list row pinned to a line near the top of the list while that
 * row scrolls past, by shifting the header with setTranslationY on every scroll event. Rows opt in
 * by implementing StickyHeaderView, and mPaddingTop sets how far below the list's top that line
 * sits.
 */
package com.zalberen.ui.adapter;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;

public class StickyHeaderScrollListener implements AbsListView.OnScrollListener
{

	public interface StickyHeaderView
	{
		boolean isHeaderSticky();

		View getStickyHeader();
	}
	public int mPaddingTop = 0;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{

	}

	@SuppressLint("NewApi")
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount)
	{
		if (view == null || visibleItemCount <= 0) return;

		for (int i = 0; i < view.getChildCount(); i++)
		{
			View child = view.getChildAt(i);
			if (!(child instanceof StickyHeaderView)) continue;

			StickyHeaderView stickyView = (StickyHeaderView) child;
			if (!stickyView.isHeaderSticky()) continue;

			View stickyHeader = stickyView.getStickyHeader();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && stickyHeader != null)
			{
				// Row top is above the line and the row still extends below the header: translate
				// by mPaddingTop minus top. For example, top -40 with padding 10 gives 50, which
				// holds the header at the line.
				if ((child.getTop() - mPaddingTop) < 0
						&& (child.getHeight() + child.getTop()) > (stickyHeader.getHeight() + mPaddingTop))
				{
					stickyHeader.setTranslationY(-child.getTop() + mPaddingTop);
				}
				else if (child.getTop() < mPaddingTop)
				{
					stickyHeader.setTranslationY(child.getHeight() - stickyHeader.getHeight());
				}
				else
				{
					stickyHeader.setTranslationY(0.0f);
				}
			}
		}
	}
}
