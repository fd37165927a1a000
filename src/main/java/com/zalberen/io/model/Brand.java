/*
 * Serializable Gson model of a brand with its profile text, images, web links, follow state and
 * counts for missions, followers and yaps. It is a feed item of type Brand. Equality and hashing
 * use only id, so the same brand reloaded with new counts still matches its earlier copy.
 */
package com.zalberen.io.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Brand implements FeedItem, Serializable {
	
	private static final long serialVersionUID = -743751388959223218L;

	@SerializedName("Id")
	public long id;
	
	@SerializedName("BrandName")
	public String brandName;
	
	@SerializedName("TwitterHandle")
	public String twitterHandle;
	
	@SerializedName("Description")
	public String description;
	
	@SerializedName("Image")
	public String image;
	
	@SerializedName("WideImage")
	public String wideImage;
	
	@SerializedName("Name")
	public String name;
	
	@SerializedName("WebSite")
	public String webSite;
	
	/**
	 * Filled from "IsFollowing"; it defaults to false when the key is missing.
	 */
	@SerializedName("IsFollowing")
	public boolean following;
	
	/**
	 * Gson leaves this null when the key is absent, so check for null before iterating.
	 */
	@SerializedName("SocialMediaNetworks")
	public SocialMediaNetworks[] socialMediaNetworks;
	
	@SerializedName("MissionCount")
	public int missionCount;
	
	@SerializedName("FollowerCount")
	public int followerCount;
	
	@SerializedName("YapCount")
	public int yapCount;
	
	/**
	 * Plain integer mood from the server; no Emoji mapping is done here.
	 */
	@SerializedName("Mood")
	public int mood;

	@Override
	public FeedType getFeedType() {
		return FeedType.Brand;
	}
	
	@Override
	public long getFeedId() {
		return id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The long id is folded to an int by XOR of its halves, matching equals, which compares id
		// alone.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Brand other = (Brand) obj;
		if (id != other.id)
			return false;
		return true;
	}
}
