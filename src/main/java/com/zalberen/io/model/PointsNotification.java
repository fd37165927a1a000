package com.zalberen.io.model;

/**
 * Points notice in a mixed feed.
 */
public class PointsNotification implements FeedItem {

	public long id;

	@Override
	public FeedType getFeedType() {
		return FeedType.PointsNotification;
	}

	@Override
	public long getFeedId() {
		return id;
	}
}
