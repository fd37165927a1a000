/*
 * Contract every feed model meets: a FeedType tag plus a long id, so mixed item lists can be told
 * apart.
 */
package com.zalberen.io.model;

public interface FeedItem {
	
	public FeedType getFeedType();
	
	public long getFeedId();

}
