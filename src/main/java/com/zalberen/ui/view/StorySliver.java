/*
 * Feed card for a story: it shows the title, last action, cover image and a user header, which
 * this layout treats as a sticky header while scrolling. bind accepts only StorySliverData. A tap
 * asks the hosting context, cast to FeedItemDisplayer, to display the story, unless detail mode
 * has removed the click listener. release undoes per-item state so the view can be bound again.
 */
package com.zalberen.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.FeedType;
import com.zalberen.io.model.StorySliverData;
import com.zalberen.ui.MainNavigationHandler;
import com.zalberen.ui.adapter.FeedViewBuilder;
import com.zalberen.ui.adapter.StickyHeaderScrollListener;
import com.zalberen.ui.adapter.StickyViewHelper;
import com.zalberen.ui.view.external.HeaderLinearLayout;

public class StorySliver extends HeaderLinearLayout implements FeedItemView,
		View.OnClickListener, StickyHeaderScrollListener.StickyHeaderView {

	public static int COMMENT_COUNT = 2;

	private MainNavigationHandler.FeedItemDisplayer mDisplayer;

	private TextView mStoryTitle;

	private ImageView storyImageView;
	private TextView storyLastActionTextView;
	private StorySliverData mStory;
	private boolean mIsInDetail = false;
	private CardHeaderUser mCardHeader;
	public StorySliver(Context context) {
		super(context);
		setOrientation(VERTICAL);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.card_story, this, true);

		init();
	}

	private void init() {
		// The hosting context must implement FeedItemDisplayer; otherwise this cast throws
		// ClassCastException while the view is being built.
		mDisplayer = (MainNavigationHandler.FeedItemDisplayer) getContext();
		mStoryTitle = (TextView) findViewById(R.id.story_title);
		mCardHeader = (CardHeaderUser) findViewById(R.id.cardHeaderUser);
		storyImageView = (ImageView) findViewById(R.id.storyImageView);
		storyLastActionTextView = (TextView) findViewById(R.id.storyLastActionTextView);
		
		mCardHeader.setVisibility(VISIBLE);
		setHeaderView(mCardHeader);
		setOnClickListener(this);
	}

	private void populateStory() {
		storyLastActionTextView.setText(mStory.lastAction);
		mStoryTitle.setText(mStory.title);
		mCardHeader.populateFields(mStory);
		YappImageLoader.getInstance().loadImage(mStory.coverImage,
				storyImageView);
	}

	@Override
	public void bind(FeedItem item) {
		// Items of any other class are ignored, leaving the previously bound story in place.
		if (item instanceof StorySliverData) {
			mStory = (StorySliverData) item;
			FeedViewBuilder.sRecycleBin.removeFromScrap(
					FeedViewBuilder.getItemViewType(getType()), this);
			if (mStory != null)
				populateStory();
		}
	}

	public void setInDetailMode(boolean inDetail) {
		mIsInDetail = inDetail;
		if (mIsInDetail) {
			// With the listener removed, taps no longer call onDisplayFeedItem.
			setOnClickListener(null);
		} else {
			setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		mDisplayer.onDisplayFeedItem(mStory);
	}

	@Override
	@SuppressLint("NewApi")
	public void release() {
		// Cancelling first stops a pending load from setting an image after the bitmap is cleared
		// and the view is reused.
		YappImageLoader.getInstance().cancelRequest(storyImageView);
		storyImageView.setImageBitmap(null);
		
		// Resets detail mode so a recycled card responds to taps again.
		setInDetailMode(false);
		// Sticky scrolling may have shifted the header; setTranslationY exists only from
		// Honeycomb, hence the guard.
		if (!StickyViewHelper.PRE_HONEYCOMB) {
			mCardHeader.setTranslationY(0);
		}
	}

	@Override
	public FeedItem getBindedFeedItem() {
		return mStory;
	}

	@Override
	public FeedType getType() {
		return FeedType.Story;
	}

	@Override
	public View getStickyHeader() {
		return mCardHeader;
	}

	@Override
	public boolean isHeaderSticky() {
		return true;
	}
}
