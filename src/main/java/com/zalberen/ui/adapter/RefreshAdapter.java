/*
 * Keeps a paged list of items for a ListView and fetches pages through the subclass's
 * onWebServiceCall. A pull-to-refresh goes through RefreshListener, which replaces the list, and
 * reaching the end of the list goes through BottomListener, which appends to it. Both listeners
 * share the item list, the two loading flags and mHasMorePages, and both drive one footer view
 * whose holder switches between progress, error-with-retry, no-items and hidden states. Scrolling
 * starts a bottom load only while canLoadMoreItems holds. initListView or
 * initPullToRefreshListView must be called before paging works, because they attach the footer and
 * the listeners.
 */
package com.zalberen.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalberen.R;
import com.zalberen.io.EventBroadCastManager;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.ws.ZalberenError;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.util.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class RefreshAdapter<T> extends BaseAdapter implements AbsListView.OnScrollListener,
		View.OnClickListener, EventBroadCastManager.EventListener {

	/**
	 * Passed as the count to every onWebServiceCall unless a subclass changes mItemsPerPage.
	 */
	public static final int DEFAULT_ITEMS_PER_PAGE = 10;
	public static final int DEFAULT_BOTTOM_LOADING_LAYOUT = R.layout.list_bottom_view;

	protected List<T> mItems;
	/**
	 * Read only in init(), which runs from the constructor, so a value set after construction
	 * never re-inflates the footer.
	 */
	protected int mBottomLayout = DEFAULT_BOTTOM_LOADING_LAYOUT;

	protected Context mContext;
	protected LayoutInflater mInflater;
	protected View mBottomView;
	protected RefreshListener mTopRequestListener;
	protected BottomListener mBottomRequestListener;
	protected StickyHeaderScrollListener mHeaderScrollListener = new StickyHeaderScrollListener();
	protected StickyViewHelper mStickyHelper;
	protected boolean mIsHeaderSticky = false;

	protected boolean mIsBottomLoading = false;
	protected boolean mIsTopLoading = false;
	protected int mItemsPerPage = DEFAULT_ITEMS_PER_PAGE;
	/**
	 * Cleared when a page comes back empty or null, or when a bottom load fails; canLoadMoreItems
	 * needs it true before scrolling can load another page.
	 */
	protected boolean mHasMorePages = true;

	protected OnTopRefreshListener mTopListener;
	protected OnBottomLoadListener mBottomListener;
	protected RefreshAdapterOnScrollListener mScrollListener;

	public interface RefreshAdapterOnScrollListener {
		void onScroll(int firstVisibleItem);
	}

	/**
	 * Folds top and bottom events into a single started/completed pair, so one object set through
	 * setAdapterLoadListener can react to both kinds of load the same way.
	 */
	public static abstract class AdapterLoadListener implements OnTopRefreshListener, OnBottomLoadListener {

		@Override
		public void onBottomLoadStarted() {
			onAdapterLoadStarted();
		}

		public abstract void onAdapterLoadComplete();

		public abstract void onAdapterLoadStarted();

		@Override
		public void onBottomLoadCompleted() {
			onAdapterLoadComplete();
		}

		@Override
		public void onTopRefreshStarted() {
			onAdapterLoadStarted();
		}

		@Override
		public void onTopRefreshCompleted() {
			onAdapterLoadComplete();
		}
	}

	public interface OnTopRefreshListener {
		void onTopRefreshCompleted();

		void onTopRefreshStarted();
	}

	public interface OnBottomLoadListener {
		void onBottomLoadCompleted();

		void onBottomLoadStarted();
	}

	/**
	 * Handles pull-to-refresh: it starts the first-page request and replaces the whole list with
	 * the result.
	 */
	public class RefreshListener implements Response.Listener<ZalberenResponse<List<T>>>, Response.ErrorListener,
			PullToRefreshBase.OnRefreshListener<ListView> {

		/**
		 * Holds the pull view that started the current refresh so onComplete can stop its
		 * indicator; it stays null when the refresh came from refreshTop.
		 */
		private PullToRefreshBase<ListView> mRefreshList;

		@Override
		public void onResponse(ZalberenResponse<List<T>> resp) {
			// A null data list ends paging and hides the footer but leaves the current items, unlike
			// an empty list, which clears them.
			if (resp.response.data != null) {
				mItems.clear();
				mItems.addAll(resp.response.data);
				mItems.removeAll(Collections.singleton(null)); // Removes null items

				// Any non-empty first page keeps paging open, even one shorter than mItemsPerPage;
				// only an empty page hides the footer and stops further bottom loads.
				if (resp.response.data.size() == 0) {
					mHasMorePages = false;
					hideBottomLoading();
				} else {
					mHasMorePages = true;
					showBottomLoading();
				}

				notifyDataSetChanged();
				onTopNewItems();
				// Runs after the footer state is set, so an empty result ends on the no-items
				// message instead of a hidden footer.
				onComplete();
			} else {
				mHasMorePages = false;
				hideBottomLoading();
				onComplete();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// The items are left as they were, so a failed refresh keeps the previous list on
			// screen.
			onComplete();
			LogUtils.LOGE(error);
			if (error instanceof ZalberenError) {
				Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
			} else {
				Resources res = mContext.getResources();
				Toast.makeText(mContext, res.getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
			}
		}

		private void onComplete() {
			if (mRefreshList != null) {
				mRefreshList.onRefreshComplete();
				// Cleared so a later completion, for example from refreshTop with no view, cannot
				// finish the same pull view twice.
				mRefreshList = null;
			}
			mIsTopLoading = false;

			if (mTopListener != null)
				mTopListener.onTopRefreshCompleted();

			if (mItems.size() == 0) {
				showNoItems();
			}
		}

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			mIsTopLoading = true;

			int count = mItemsPerPage;
			// A refresh always asks with lastId -1, whatever is already loaded.
			Number lastId = -1;

			this.mRefreshList = refreshView;

			if (mTopListener != null)
				mTopListener.onTopRefreshStarted();

			onWebServiceCall(count, lastId, this, this);
		}
	}

	/**
	 * Handles paging at the bottom: each response is appended to the existing items.
	 */
	public class BottomListener implements Response.Listener<ZalberenResponse<List<T>>>, Response.ErrorListener {

		@Override
		public void onResponse(ZalberenResponse<List<T>> resp) {

			if (resp.response.data != null) {
				mItems.addAll(resp.response.data);
				mItems.removeAll(Collections.singleton(null)); // Removes null items

				if (resp.response.data.size() == 0) {
					mHasMorePages = false;
					hideBottomLoading();
				} else {
					mHasMorePages = true;
					showBottomLoading();
				}

				notifyDataSetChanged();
				onBottomNewItems();
				onComplete();
			} else {
				mHasMorePages = false;
				hideBottomLoading();
				// Unlike the top path, the subclass hook still runs when the page carries no data.
				onBottomNewItems();
				onComplete();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			LogUtils.LOGE(error);
			// Called before the error footer is shown, so with an empty list the no-items message
			// is replaced by the error text and retry button.
			onComplete();
			Resources res = mContext.getResources();
			// Blocks scroll-triggered loads after a failure; only the retry button's onClick,
			// which skips canLoadMoreItems, loads again.
			mHasMorePages = false;

			if (error instanceof ZalberenError) {
				Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();
				showBottomError(error.getMessage());
			} else {
				String errorString = res.getString(R.string.internet_connection_error);
				Toast.makeText(mContext, errorString, Toast.LENGTH_SHORT).show();
				showBottomError(errorString);
			}
		}

		private void onComplete() {
			mIsBottomLoading = false;

			if (mBottomListener != null) {
				mBottomListener.onBottomLoadCompleted();
			}

			if (mItems.size() == 0) {
				showNoItems();
			}

		}

	}

	public RefreshAdapter(Context context) {
		this.mContext = context;

		init();
	}

	/**
	 * The footer must be added here for the bottom states to appear, and this adapter becomes the
	 * list's scroll listener, which drives bottom loading.
	 */
	public void initListView(ListView listview) {
		listview.setOnScrollListener(this);
		listview.addFooterView(mBottomView);
	}

	/**
	 * Passing false also hides the footer spinner; passing true leaves the footer as it is.
	 */
	public void setNeedsToLoadPages(boolean loadPages) {
		this.mHasMorePages = loadPages;

		if (!mHasMorePages)
			hideBottomLoading();
	}

	public void initPullToRefreshListView(PullToRefreshListView listview) {
		initListView(listview.getRefreshableView());
		listview.setOnRefreshListener(mTopRequestListener);
	}

	public void setOnTopRefreshListener(OnTopRefreshListener listener) {
		this.mTopListener = listener;
	}

	public void setOnBottomLoadListener(OnBottomLoadListener listener) {
		this.mBottomListener = listener;
	}

	/**
	 * Builds both request listeners and the footer; everything here depends on mContext, so it
	 * runs only after the constructor has stored it.
	 */
	private void init() {
		mTopRequestListener = new RefreshListener();
		mBottomRequestListener = new BottomListener();
		mInflater = LayoutInflater.from(mContext);

		mItems = new ArrayList<T>();

		mBottomView = mInflater.inflate(mBottomLayout, null);
		BottomViewHolder vh = new BottomViewHolder();
		vh.messageTextView = (TextView) mBottomView.findViewById(R.id.error_message);
		vh.retryButton = (Button) mBottomView.findViewById(R.id.retry_button);
		vh.progressBar = (ProgressBar) mBottomView.findViewById(R.id.progress_bar);
		// The tag carries the holder, so each footer state method can reach the three child views
		// without looking them up again.
		mBottomView.setTag(vh);
		vh.retryButton.setOnClickListener(this);

		showBottomLoading();
	}

	/**
	 * Subclasses send the request and must report to both given listeners; lastId is -1 for a
	 * refresh and null or the last item's id for a bottom load.
	 */
	public abstract void onWebServiceCall(int count, Number lastId,
			Response.Listener<ZalberenResponse<List<T>>> listener, Response.ErrorListener errorListener);

	public void add(T object) {
		mItems.add(object);
		notifyDataSetChanged();
	}

	public void addAll(Collection<T> collection) {
		if (collection != null) {
			mItems.addAll(collection);
			notifyDataSetChanged();
		}
	}

	public void remove(T item) {
		mItems.remove(item);
		notifyDataSetChanged();
	}

	public void remove(int position) {
		mItems.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * Removes all items
	 */
	public void clear() {
		// Resets paging so the next time the bottom is reached, the first page is requested again
		// with a null lastId.
		mHasMorePages = true;
		showBottomLoading();
		mItems.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public T getItem(int position) {
		return mItems.get(position);
	}

	protected void onBottomLoad() {
		int count = mItemsPerPage;
		// Example: with 25 items lastId is getItemId(24); with none it is -1, which the next check
		// turns into null.
		Number lastId = getCount() == 0 ? -1 : getItemId(getCount() - 1);

		// A last item whose id is -1 is also sent as null.
		if (lastId.intValue() == -1)
			lastId = null;

		mIsBottomLoading = true;

		if (mBottomListener != null)
			mBottomListener.onBottomLoadStarted();

		onWebServiceCall(count, lastId, mBottomRequestListener, mBottomRequestListener);
	}

	public static class BottomViewHolder {
		public Button retryButton;
		public ProgressBar progressBar;
		public TextView messageTextView;
	}

	/**
	 * Registered only on the footer's retry button; it reloads at once without checking
	 * canLoadMoreItems.
	 */
	@Override
	public void onClick(View v) {
		showBottomLoading();
		onBottomLoad();
	}

	public void showBottomLoading() {
		BottomViewHolder holder = (BottomViewHolder) mBottomView.getTag();
		holder.retryButton.setVisibility(View.GONE);
		holder.progressBar.setVisibility(View.VISIBLE);
		holder.messageTextView.setVisibility(View.GONE);
	}

	public void hideBottomLoading() {
		BottomViewHolder holder = (BottomViewHolder) mBottomView.getTag();
		holder.retryButton.setVisibility(View.GONE);
		holder.progressBar.setVisibility(View.GONE);
		holder.messageTextView.setVisibility(View.GONE);
	}

	public void showBottomError(String error) {
		BottomViewHolder holder = (BottomViewHolder) mBottomView.getTag();
		holder.retryButton.setVisibility(View.VISIBLE);
		holder.progressBar.setVisibility(View.GONE);
		holder.messageTextView.setVisibility(View.VISIBLE);
		holder.messageTextView.setText(error);
	}

	public void showNoItems() {
		BottomViewHolder holder = (BottomViewHolder) mBottomView.getTag();
		holder.retryButton.setVisibility(View.GONE);
		holder.progressBar.setVisibility(View.GONE);
		holder.messageTextView.setVisibility(View.VISIBLE);
		holder.messageTextView.setText(R.string.no_yapp_cards);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A zero visible count, as before the first layout, is ignored so an empty list cannot
		// look as if its bottom were reached.
		if (visibleItemCount != 0) {
			if (mIsHeaderSticky) {
				mHeaderScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}

			if (mStickyHelper != null) {
				mStickyHelper.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}

			if (mScrollListener != null) {
				mScrollListener.onScroll(firstVisibleItem);
			}

			// Load the next page once the bottom of the list is reached
			if (firstVisibleItem + visibleItemCount >= totalItemCount && canLoadMoreItems()) {
				// Example: 24 items plus the footer give totalItemCount 25; with firstVisibleItem
				// 18 and 7 visible rows, 18 + 7 >= 25, so the next page loads once the footer
				// shows.
				onBottomLoad();
			}
		}
	}

	/**
	 * Example: with 10 items, positions 8 and 9 return true and position 7 returns false.
	 */
	public boolean isCloseToEnd(int position) {
		if (position + 2 >= getCount())
			return true;
		return false;
	}

	public boolean canLoadMoreItems() {
		return !mIsBottomLoading && !mIsTopLoading && mHasMorePages;
	}

	/**
	 * Empty hooks for subclasses, called after new items arrive from the bottom or the top.
	 */
	public void onBottomNewItems() {
	}

	public void onTopNewItems() {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mStickyHelper != null) {
			mStickyHelper.onScrollStateChanged(view, scrollState);
		}
	}

	public boolean isTopRefreshing() {
		return mIsTopLoading;
	}

	public boolean isBottomRefreshing() {
		return mIsBottomLoading;
	}

	public boolean isLoading() {
		return mIsBottomLoading || mIsTopLoading;
	}

	public void setAdapterLoadListener(AdapterLoadListener listener) {
		setOnBottomLoadListener(listener);
		setOnTopRefreshListener(listener);
	}

	public void refreshTop() {
		// Passes null because there is no pull view to finish; onComplete skips it.
		if (!mIsTopLoading)
			mTopRequestListener.onRefresh(null);
	}

	public View getBottomView() {
		return mBottomView;
	}

	public BottomListener getBottomRefreshListener() {
		return mBottomRequestListener;
	}

	public RefreshListener getTopRefreshListener() {
		return mTopRequestListener;
	}

	public List<T> getItems() {
		// Returns the live list, so edits made through it need a notifyDataSetChanged call to
		// show.
		return mItems;
	}

	public void update(T newItem) {
		// Uses equals to find the first matching item and replaces it; an item that is not present
		// is ignored.
		int pos = mItems.indexOf(newItem);
		if (pos != -1) {
			mItems.set(pos, newItem);
			notifyDataSetChanged();
		}
	}

	public void setStickyHeaderEnabled(boolean value) {
		mIsHeaderSticky = value;
	}

	public void addStickyHeader(ListView list, View stickyview) {
		mStickyHelper = new StickyViewHelper();
		mStickyHelper.addStickyHeader(list, stickyview);

		// The sticky view's measured height becomes the header listener's top padding; it is 0 if
		// the view has not been measured yet.
		mHeaderScrollListener.mPaddingTop = stickyview.getMeasuredHeight();

	}

	public void setStickyViewHelper(StickyViewHelper stickyHelper) {
		this.mStickyHelper = stickyHelper;

		// The padding is taken only when the helper's PRE_HONEYCOMB flag is false.
		if (mStickyHelper != null && !StickyViewHelper.PRE_HONEYCOMB) {
			mHeaderScrollListener.mPaddingTop = mStickyHelper.mStickyHeader.getMeasuredHeight();
		}
	}

	@Override
	public void onEventBroadcast(EventBroadCastManager.EventType type, FeedItem item) {
		// Only the first item is type-checked, so the cast below assumes the whole list holds
		// FeedItem objects.
		if (mItems.size() == 0 || !(mItems.get(0) instanceof FeedItem))
			return;

		@SuppressWarnings("unchecked")
		List<FeedItem> items = (List<FeedItem>) mItems;

		switch (type) {
		case Update:
			update((T) item);
			break;

		case Delete:
			if (items.contains(item)) {
				items.remove(item);
				notifyDataSetChanged();
			}
			break;

		case Follow:
			// Copies the broadcast item's follow state to every listed item that has the same user
			// id.
			long userId = FollowListener.getUserId(item);

			for (FeedItem feed : items) {
				long feedUserId = FollowListener.getUserId(feed);

				if (userId == feedUserId)
					FollowListener.setFollowing(feed, FollowListener.isFollowing(item));
			}

			notifyDataSetChanged();
			break;
		}
	}

    public void setScrollListener(RefreshAdapterOnScrollListener listener) {
        this.mScrollListener = listener;
    }
}
