package com.zalberen.io.model;

import java.io.Serializable;
import java.util.List;

/**
 * A story: a titled collection of posts, shown as a card with its author's header. A story has
 * no files, comments, brands, location, mood or link of its own, so those getters give null, 0
 * or false. Equality and hashing use storyId only.
 */
public class StorySliverData implements CommonPostFeedItem, Serializable {

	private static final long serialVersionUID = 2305846779405542958L;

	public long storyId;

	public String title;

	public String coverImage;

	public String lastAction;

	public long userId;

	public String userName;

	public String userImage;

	public String userTitle;

	public boolean isUserCommunityLearder;

	public boolean followingUser;

	public List<Category> userExpertCategories;

	public List<Brand> userExpertBrands;

	public String ageDescription;

	@Override
	public FeedType getFeedType() {
		return FeedType.Story;
	}

	@Override
	public long getFeedId() {
		return storyId;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public String getUserImage() {
		return userImage;
	}

	@Override
	public long getUserId() {
		return userId;
	}

	@Override
	public boolean isFollowingUser() {
		return followingUser;
	}

	@Override
	public String getUserTitle() {
		return userTitle;
	}

	@Override
	public boolean isUserCommunityLeader() {
		return isUserCommunityLearder;
	}

	@Override
	public List<Category> getUserExpertCategories() {
		return userExpertCategories;
	}

	@Override
	public List<Brand> getUserExpertBrands() {
		return userExpertBrands;
	}

	@Override
	public int getMoodCount() {
		return 0;
	}

	@Override
	public long getStoryCount() {
		return 0;
	}

	@Override
	public List<StorySliverData> getStories() {
		return null;
	}

	@Override
	public List<Comment> getComments() {
		return null;
	}

	@Override
	public List<PostFile> getFiles() {
		return null;
	}

	@Override
	public List<Brand> getBrands() {
		return null;
	}

	@Override
	public PostLocation getLocation() {
		return null;
	}

	@Override
	public int getMood() {
		return 0;
	}

	@Override
	public String getAgeDescription() {
		return ageDescription;
	}

	@Override
	public String getSharableLink() {
		return null;
	}

	@Override
	public boolean isReYappable() {
		return false;
	}

	@Override
	public int hashCode() {
		return (int) (storyId ^ (storyId >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return storyId == ((StorySliverData) obj).storyId;
	}
}
