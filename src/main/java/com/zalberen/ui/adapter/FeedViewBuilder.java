package com.zalberen.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.zalberen.R;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.FeedType;
import com.zalberen.io.model.Mission;
import com.zalberen.ui.view.AdSliver;
import com.zalberen.ui.view.BrandSliver;
import com.zalberen.ui.view.CategorySliver;
import com.zalberen.ui.view.CommunityLeaderSliver;
import com.zalberen.ui.view.FeedItemView;
import com.zalberen.ui.view.Sliver;
import com.zalberen.ui.view.StorySliver;
import com.zalberen.ui.view.YapCard;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and binds the card of a feed item by its type (YapCard for posts and re-yaps,
 * StorySliver, the brand, category, community leader and ad slivers, and a plain sliver for
 * missions and points notifications), and keeps the cards of lists and detail screens that went
 * away for reuse in the same activity.
 */
public class FeedViewBuilder {

	/**
	 * Must be larger than every type getItemViewType returns (0 to 6).
	 */
	public static final int VIEW_TYPE_COUNT = 7;

	/**
	 * Static and shared by every list; takeScrap matches the context, so a card is only reused in
	 * the activity that made it.
	 */
	public static final RecycleBin sRecycleBin = new RecycleBin();
	public static final FeedRecyclerListener sRecyclerListener = new FeedRecyclerListener();

	/**
	 * Cards put aside by type; a card leaves when it is reused or bound again.
	 */
	public static class RecycleBin {
		private final SparseArray<List<View>> mScrap = new SparseArray<List<View>>();

		void addScrap(int viewType, View view) {
			List<View> views = mScrap.get(viewType);
			if (views == null) {
				views = new ArrayList<View>();
				mScrap.put(viewType, views);
			}
			// A card recycled twice is still kept only once.
			if (!views.contains(view)) {
				views.add(view);
			}
		}

		public void removeFromScrap(int viewType, View view) {
			List<View> views = mScrap.get(viewType);
			if (views != null) {
				views.remove(view);
			}
		}

		/**
		 * A card of this type made for the same context and no longer in a parent, or null.
		 */
		View takeScrap(int viewType, Context context) {
			List<View> views = mScrap.get(viewType);
			if (views != null) {
				for (View view : views) {
					// A card still in a parent is skipped, as it cannot be added to another parent
					// until it is removed.
					if (view.getContext() == context && view.getParent() == null) {
						// Returning right after the remove keeps the loop from going on over the
						// changed list.
						views.remove(view);
						return view;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Releases the cards that a list moves to its scrap heap; the recycle methods release the
	 * cards still shown by a list or a detail screen that goes away and put them aside.
	 */
	public static class FeedRecyclerListener implements AbsListView.RecyclerListener {

		@Override
		public void onMovedToScrapHeap(View view) {
			// Only released: the list keeps the card for its own reuse, and it does not go into
			// the bin.
			if (view instanceof FeedItemView) {
				((FeedItemView) view).release();
			}
		}

		public void recycleListView(ListView listView) {
			recycleChildren(listView);
		}

		public void recycleScrollView(ScrollView scrollView) {
			recycleChildren(scrollView);
			// Removed after the cards are put aside, so takeScrap, which skips cards with a
			// parent, can hand them out.
			scrollView.removeAllViews();
		}

		private void recycleChildren(ViewGroup parent) {
			// A ListView's children are only the rows now attached; rows in its scrap heap were
			// released by onMovedToScrapHeap and are not put aside.
			for (int i = 0; i < parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				if (child instanceof FeedItemView) {
					FeedItemView card = (FeedItemView) child;
					card.release();
					// Filed by the card's own type; an unbound NoticeSliver reports Mission, so it
					// goes under 6.
					sRecycleBin.addScrap(getItemViewType(card.getType()), child);
				}
			}
		}
	}

	public static int getItemViewType(FeedType type) {
		switch (type) {
			// Posts and re-yaps share the YapCard, and community leaders and users share the
			// leader sliver. Every other type, missions and points notifications included, falls
			// to 6.
			case Post:
			case ReYap:
				return 0;
			case Story:
				return 1;
			case Ad:
				return 2;
			case Brand:
				return 3;
			case Category:
				return 4;
			case CommunityLeader:
			case User:
				return 5;
			default:
				return 6;
		}
	}

	/**
	 * A card for a detail screen, bound to item.
	 */
	public static View build(FeedItem item, Context context) {
		return build(item, context, false);
	}

	/**
	 * A card bound to item; with reuse, a card put aside for the same context is taken first.
	 */
	public static View build(FeedItem item, Context context, boolean reuse) {
		int viewType = getItemViewType(item.getFeedType());
		// Without reuse a new card is always made, so a detail screen never takes a card out of
		// the bin.
		View view = reuse ? sRecycleBin.takeScrap(viewType, context) : null;
		if (view == null) {
			view = newCard(viewType, context);
		}
		((FeedItemView) view).bind(item);
		return view;
	}

	private static View newCard(int viewType, Context context) {
		switch (viewType) {
			case 0:
				return new YapCard(context);
			case 1:
				return new StorySliver(context);
			case 2:
				return new AdSliver(context);
			case 3:
				return new BrandSliver(context);
			case 4:
				return new CategorySliver(context);
			case 5:
				return new CommunityLeaderSliver(context);
			default:
				return new NoticeSliver(context);
		}
	}

	/**
	 * Card of a mission or a points notification: the brand sliver's layout without its follow
	 * button; a tap shows the item.
	 */
	static class NoticeSliver extends Sliver {

		NoticeSliver(Context context) {
			super(context);
			setOrientation(VERTICAL);
			setBackgroundResource(R.drawable.card_selector_3d);
			LayoutInflater.from(context).inflate(R.layout.sliver_brand, this, true);
			initSliverCommonFields();
			// The brand layout's name line and follow button are hidden; only title, body and
			// thumbnail are filled.
			nameTextView.setVisibility(GONE);
			findViewById(R.id.follow_button).setVisibility(GONE);
		}

		@Override
		protected void populateFields() {
			// Only a mission fills the fields; any other item leaves them as they were.
			if (mDataModel instanceof Mission) {
				Mission mission = (Mission) mDataModel;
				titleNameView.setText(mission.name);
				bodyTextView.setText(mission.shortText);
				setThumbNailURL(mission.thumbnail);
			}
		}

		@Override
		public FeedType getType() {
			// Before the first bind the type is Mission, so a card put aside unbound is filed
			// under type 6.
			return mDataModel == null ? FeedType.Mission : mDataModel.getFeedType();
		}
	}
}
