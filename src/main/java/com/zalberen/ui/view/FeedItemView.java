/*
 * Contract for feed views: bind an item, report type, expose bound item, release.
 */
package com.zalberen.ui.view;

import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.FeedType;

public interface FeedItemView {

	public void bind(FeedItem item);

	public FeedType getType();

	public FeedItem getBindedFeedItem();

	public void release();

}
