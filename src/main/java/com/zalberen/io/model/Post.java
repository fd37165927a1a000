package com.zalberen.io.model;

import com.zalberen.ui.view.CardHeaderUser;

import java.io.Serializable;
import java.util.List;

/**
 * A yap: text with its images, brands, mood, comments and stories. Equality and hashing use postId
 * only, so a post fetched again replaces the one shown.
 */
public class Post implements CommonPostFeedItem, Serializable {

	private static final long serialVersionUID = -2126883945734574493L;

	public long postId;

	public long userId;

	public String userName;

	public String userImage;

	public String userTitle;

	public boolean userIsCommunityLeader;

	public boolean followingUser;

	public List<Category> userExpertCategories;

	public List<Brand> userExpertBrands;

	public String postText;

	public List<PostFile> postFiles;

	public List<Comment> postCommments;

	public List<Brand> brandList;

	public PostLocation location;

	public String ageDescription;

	public int mood;

	public int moodCount;

	/**
	 * The logged user's mood on this post; -2 until it is looked up in the comments.
	 */
	public int userMood = -2;

	public int reYapCount;

	public String reYapUserName;

	public boolean reYappable;

	public long storyCount;

	public List<StorySliverData> storyList;

	public long missionId;

	public String missionName;

	@Override
	public FeedType getFeedType() {
		return FeedType.Post;
	}

	@Override
	public long getFeedId() {
		return postId;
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
		return userIsCommunityLeader;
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
		return moodCount;
	}

	@Override
	public long getStoryCount() {
		return storyCount;
	}

	@Override
	public List<StorySliverData> getStories() {
		return storyList;
	}

	@Override
	public List<Comment> getComments() {
		return postCommments;
	}

	@Override
	public List<PostFile> getFiles() {
		return postFiles;
	}

	@Override
	public List<Brand> getBrands() {
		return brandList;
	}

	@Override
	public PostLocation getLocation() {
		return location;
	}

	@Override
	public int getMood() {
		return mood;
	}

	@Override
	public String getAgeDescription() {
		return ageDescription;
	}

	@Override
	public String getSharableLink() {
		return CardHeaderUser.POST_LINK_BASE_URL + postId;
	}

	@Override
	public boolean isReYappable() {
		return reYappable;
	}

	@Override
	public int hashCode() {
		return (int) (postId ^ (postId >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return postId == ((Post) obj).postId;
	}
}
