/*
 * Receives a changed FeedItem so it can be passed on to others.
 */
package com.zalberen.ui;

import com.zalberen.io.model.FeedItem;

public interface FeedItemBroadcaster {
	void broadCastFeedItemUpdate(FeedItem feedItem);
}
