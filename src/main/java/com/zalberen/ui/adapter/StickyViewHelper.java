/*
 * Places a header view at the top of a ListView so that it stays visible once the list scrolls. On
 * older platforms the header is moved out of its FrameLayout parent into the list as an ordinary
 * list header, and it scrolls away with the list. On newer platforms the header stays where it is,
 * and a transparent placeholder a little taller than the header becomes the list header. onScroll
 * then moves the real header to follow the placeholder. onScroll does nothing until
 * addStickyHeader has set both views.
 */
package com.zalberen.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zalberen.util.ViewUtils;

public class StickyViewHelper implements AbsListView.OnScrollListener
{

	public static final boolean PRE_HONEYCOMB = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	protected View mStickyHeader;
	protected View mStickyPlaceholder;

	@SuppressLint("NewApi")
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		if (visibleItemCount == 0) {return;}
		if (PRE_HONEYCOMB) { return; }
		if (mStickyHeader == null || mStickyPlaceholder == null) { return; }

		int trans = 0;
		// While position 0 is visible the header follows the placeholder's top, clamped at 0; for
		// example, a placeholder top of -30 gives 0. Once position 0 is scrolled off, the
		// translation is also 0.
		if (firstVisibleItem == 0)
		{
			trans = mStickyPlaceholder.getTop();
			if (trans < 0) trans = 0;
		}
		 mStickyHeader.setTranslationY(trans);

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	public void addStickyHeader(ListView listView, View stickyHeader)
	{
		if (PRE_HONEYCOMB )
		{
			FrameLayout parent = (FrameLayout) stickyHeader.getParent();
			parent.removeView(stickyHeader);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			stickyHeader.setLayoutParams(params);
			listView.addHeaderView(stickyHeader);
		}
		else
		{
			Context context = listView.getContext();
			mStickyHeader = stickyHeader;
			// An UNSPECIFIED measure gives the header's natural height before layout. The
			// placeholder's height is that height plus ViewUtils.toPixels(4.0f), so the list
			// content starts below the header.
			int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			stickyHeader.measure(measureSpec, measureSpec);
			int placeholderHeight = stickyHeader.getMeasuredHeight() + ViewUtils.toPixels(4.0f, context);

			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					placeholderHeight);
			mStickyPlaceholder = new View(context);
			mStickyPlaceholder.setBackgroundColor(context.getResources().getColor(
					android.R.color.transparent));
			mStickyPlaceholder.setLayoutParams(params);
			listView.addHeaderView(mStickyPlaceholder);
		}
	}
}
