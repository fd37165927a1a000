package com.zalberen.ui.adapter;

import android.content.Context;
import android.view.View;

import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.StorySliverData;
import com.zalberen.ui.view.ExploreSliverView;

/**
 * Builds and binds the cards of the explore grid and the story grids: every item type is drawn
 * by one ExploreSliverView, so there is a single view type.
 */
public class ExploreViewBuilder {

	public static View build(FeedItem item, Context context) {
		ExploreSliverView view = new ExploreSliverView(context);
		view.bind(item);
		return view;
	}

	/**
	 * A story card; the height and ellipsis flags are set before the first bind, which reads them.
	 */
	public static View build(StorySliverData story, Context context, boolean sameHeight, boolean showEllipsis) {
		ExploreSliverView view = new ExploreSliverView(context);
		view.showAtSameHeight(sameHeight);
		view.showStoryEllipsis(showEllipsis);
		view.bind(story);
		return view;
	}

	/**
	 * The view must have been built here; any other view fails the cast.
	 */
	public static void bind(FeedItem item, View view) {
		((ExploreSliverView) view).bind(item);
	}

	/**
	 * Always 0, which must stay below getViewTypeCount().
	 */
	public static int getItemViewType(FeedItem item) {
		return 0;
	}

	public static int getViewTypeCount() {
		return 1;
	}
}
