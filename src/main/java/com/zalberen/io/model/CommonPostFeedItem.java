/*
 * Contract for post-like feed items: counts, stories, comments, files, brands, location, mood, age
 * text, share link and the re-yap flag.
 */
package com.zalberen.io.model;

import java.util.List;

public interface CommonPostFeedItem extends UserFeedItem {
	
	int getMoodCount();
	
	long getStoryCount();
	
	List<StorySliverData> getStories();
	
	List<Comment> getComments();
	
	List<PostFile> getFiles();
	
	List<Brand> getBrands();
	
	PostLocation getLocation();
	
	int getMood();
	
	String getAgeDescription();
	
	String getSharableLink();
	
	boolean isReYappable();
}
