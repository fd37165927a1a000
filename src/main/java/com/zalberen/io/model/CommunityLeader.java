/*
 * Gson model of a community leader shown as a feed item. Both getFeedId and the CommunityLeader
 * tag point at the leader's user id.
 */
package com.zalberen.io.model;

import com.google.gson.annotations.SerializedName;

public class CommunityLeader implements FeedItem {
	
	@SerializedName("Id")
	public long userId;
	
	@SerializedName("Username")
	public String userName;
	
	@SerializedName("FirstName")
	public String firstName;
	
	@SerializedName("LastName")
	public String lastName;
	
	/**
	 * A string, unlike the long brand ids used in Brand and BrandMention.
	 */
	@SerializedName("BrandId")
	public String brandId;
	
	@SerializedName("Image")
	public String image;
	
	@SerializedName("Text")
	public String text;
	
	@SerializedName("IsExpert")
	public boolean isExpert;
	
	/**
	 * Filled from the JSON key "Following", not "IsFollowing" as in Brand and Category.
	 */
	@SerializedName("Following")
	public boolean following;

	@Override
	public FeedType getFeedType() {
		return FeedType.CommunityLeader;
	}

	@Override
	public long getFeedId() {
		return userId;
	}
}
