package com.zalberen.io.model;

import java.util.List;

/**
 * Feed item written by a user, carrying what a card header shows about its author.
 */
public interface UserFeedItem extends FeedItem {

	String getUserName();

	String getUserImage();

	long getUserId();

	boolean isFollowingUser();

	String getUserTitle();

	boolean isUserCommunityLeader();

	List<Category> getUserExpertCategories();

	List<Brand> getUserExpertBrands();
}
