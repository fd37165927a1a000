package com.zalberen.io.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * A user's profile as the service sends it and takes it back on update. A social id of -1 means
 * that network is not linked.
 */
public class User implements FeedItem, Serializable {

	private static final long serialVersionUID = -3517464052418233290L;

	public long userId;

	public String userName;

	public String firstName;

	public String lastName;

	public String email;

	public String password;

	/**
	 * As the service sends it, "/Date(milliseconds)/"; the client sends "MM/dd/yyyy" (GMT).
	 */
	public String birthDate;

	public String zipCode;

	/**
	 * "M" or "F".
	 */
	public String gender;

	/**
	 * AccountType ordinal.
	 */
	public int accountType;

	public long facebookId = -1;

	public long twitterId = -1;

	public long foursquareId = -1;

	public String fbToken;

	public String twToken;

	public String fsToken;

	public boolean hasRegularLogin;

	public String image;

	public String description;

	public String webSite;

	public String publicUrl;

	public long brandId;

	public String brandName;

	public int totalCoins;

	public int postCount;

	public int followersCount;

	public int followedCount;

	public boolean isBlocked;

	/**
	 * Whether the logged-in user follows this user; FollowListener reads and sets it.
	 */
	public boolean following;

	public Brand[] favoriteBrands;

	public Brand[] brands;

	public Post[] posts;

	public Category[] categories;

	public Category[] expertCategories;

	public Brand[] expertBrands;

	public SocialMediaNetworks[] socialMediaNetworks;

	public NotificationPreference[] notificationPreferences;

	@Override
	public FeedType getFeedType() {
		return FeedType.User;
	}

	@Override
	public long getFeedId() {
		return userId;
	}

	/**
	 * Deep copy, so edits to the copy, its arrays and their elements leave this user as it is.
	 */
	public User getClone() {
		final Gson gson = new Gson();
		return gson.fromJson(gson.toJson(this), User.class);
	}
}
