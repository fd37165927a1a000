package com.zalberen.io.model;

/**
 * Reward entry of a mixed feed.
 */
public class Reward implements FeedItem {

	public long id;

	@Override
	public FeedType getFeedType() {
		return FeedType.Reward;
	}

	@Override
	public long getFeedId() {
		return id;
	}
}
