/*
 * Serializable Gson model of a user's comment, with text, image, author details, mood and
 * timestamps. It acts as a feed item for its author rather than for itself: both the feed id and
 * the feed type point at the user.
 */
package com.zalberen.io.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Comment implements FeedItem, Serializable {
	
	private static final long serialVersionUID = 8818043518096891900L;
	
	@SerializedName("Id")
	public long commentId;
	
	@SerializedName("UserId")
	public long userId;
	
	@SerializedName("MessageImage")
	public String messageImage;
	
	@SerializedName("Text")
	public String commentText;
	
	@SerializedName("UserImage")
	public String userImage;
	
	@SerializedName("UserName")
	public String userName;

	@SerializedName("UserTitle")
	public String userTitle;
	
	@SerializedName("AgeDescription")
	public String ageDescription;
	
	@SerializedName("MoodId")
	public int moodId;
	
	@SerializedName("Created")
	public String createdDate;
	
	@SerializedName("UserIsCommunityLeader")
	public boolean isUserCommunityLeader;
	
	@Override
	public long getFeedId() {
		// Returns the commenting user's id rather than commentId, so all comments by one user
		// share a feed id.
		return userId;
	}

	@Override
	public FeedType getFeedType() {
		// Tagged User, not a comment type, so feed handling treats a comment like its author.
		return FeedType.User;
	}
}
