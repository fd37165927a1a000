/*
 * Base feed card that binds a FeedItem, fills shared name, body, thumbnail and title views, and on
 * tap hands the bound item to the hosting context when that context implements FeedItemDisplayer.
 * A subclass inflates its own layout, calls initSliverCommonFields, and fills its type-specific
 * views in populateFields. bind calls populateFields after taking the view out of the shared
 * recycle bin's scrap list.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.FeedItem;
import com.zalberen.ui.MainNavigationHandler;
import com.zalberen.ui.adapter.FeedViewBuilder;

public abstract class Sliver extends LinearLayout implements
		FeedItemView {
	protected TextView nameTextView;
	protected TextView bodyTextView;
	protected ImageView thumbnailView;
	protected FeedItem mDataModel;

	protected TextView titleNameView;
	protected ViewGroup titleBar;

	public Sliver(Context context) {
		super(context);
	}

	/**
	 * Must run after the subclass layout is inflated into this view; any id absent from that
	 * layout leaves its field null.
	 */
	protected void initSliverCommonFields() {
		nameTextView = (TextView) findViewById(R.id.sliverNameTextView);
		bodyTextView = (TextView) findViewById(R.id.sliverBodyTextView);
		thumbnailView = (ImageView) findViewById(R.id.sliverImageView);
		titleNameView = (TextView) findViewById(R.id.titleTextView);
		titleBar = (ViewGroup) findViewById(R.id.title_bar);
	}

	public void setBodyText(String bodyText) {
		bodyTextView.setText(bodyText);
	}

	public void nameText(String nameText) {
		nameTextView.setText(nameText);
	}

	public void setThumbNailURL(String url) {
		YappImageLoader.getInstance().loadImage(url, thumbnailView);
	}

	public ImageView getThumbnailView() {
		return thumbnailView;
	}

	@Override
	public void bind(FeedItem item) {
		mDataModel = item;
		setOnClickListener(mClickListener);
		// Drops this view from the shared scrap list under the view type derived from the subclass
		// getType, before the fields are filled.
		FeedViewBuilder.sRecycleBin.removeFromScrap(FeedViewBuilder.getItemViewType(getType()),
				this);
		populateFields();
	}

	@Override
	public void release() {
		if (thumbnailView != null)
			thumbnailView.setImageBitmap(null);
	}

	@Override
	public FeedItem getBindedFeedItem() {
		return mDataModel;
	}

	protected abstract void populateFields();

	private OnClickListener mClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Taps do nothing when the context does not implement FeedItemDisplayer.
			if (v.getContext() instanceof MainNavigationHandler.FeedItemDisplayer) {
				MainNavigationHandler.FeedItemDisplayer displayer = (MainNavigationHandler.FeedItemDisplayer) v.getContext();
				displayer.onDisplayFeedItem(mDataModel);
			}
		}
	};

}
