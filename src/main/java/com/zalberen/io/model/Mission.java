/*
 * Serializable Gson model of a mission: text, images, coin value, limits, tags, category,
 * promotion flags and a list of rules. Equality and hashing use only missionId. The requiresX
 * helpers each pass one MissionRule constant to requiresRule, which scans the rule list, so
 * callers learn which inputs a mission needs.
 */
package com.zalberen.io.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Mission implements FeedItem, Serializable {
	
	private static final long serialVersionUID = -4257252843854888436L;

	@SerializedName("Id")
	public long missionId;
	
	@SerializedName("Name")
	public String name;
	
	@SerializedName("Text")
	public String text;
	
	@SerializedName("PromoImage")
	public String promoImage;
	
	/**
	 * Null when the JSON has no rules; requiresRule treats that the same as an empty list.
	 */
	@SerializedName("MissionRules")
	public List<MissionRule> missionRules;
	
	@SerializedName("CoinValue")
	public int coinValue;
	
	@SerializedName("RewardType")
	public int rewardType;
	
	@SerializedName("MissionNotes")
	public String missionNotes;
	
	@SerializedName("BrandName")
	public String brandName;
	
	@SerializedName("AutocompleteText")
	public String autocompleteText;
	
	@SerializedName("Limit")
	public int limit;
	
	@SerializedName("HashTag")
	public String hashTag;
	
	@SerializedName("Tag")
	public String tag;
	
	@SerializedName("ShortText")
	public String shortText;
	
	@SerializedName("Completed")
	public boolean isCompleted;
	
	/**
	 * Boxed types, so a missing key stays null instead of 0; check for null before unboxing.
	 */
	@SerializedName("CategoryID")
	public Long missionCategoryId;
	
	@SerializedName("Category")
	public Category missionCategory;
	
	@SerializedName("Thumbnail")
	public String thumbnail;
	
	/**
	 * Boxed Integers, so null (absent) stays distinct from 0; unboxing a null throws.
	 */
	@SerializedName("Featured")
	public Integer featured;
	
	@SerializedName("Trending")
	public Integer trending;
	
	@SerializedName("Promo")
	public Integer promo;
	
	@SerializedName("ValueText")
	public String valueText;

	@Override
	public FeedType getFeedType() {
		return FeedType.Mission;
	}
	
	@Override
	public long getFeedId() {
		return missionId;
	}
	
	/**
	 * Stops at the first rule whose type matches and returns false for a null or empty list. For
	 * example, with rule types [1, 6], requiresPhoto returns true and requiresVideo returns false.
	 */
	public boolean requiresRule(int ruleType) {
		if (missionRules != null) {
			for(MissionRule rule : missionRules) {
				if (rule.type == ruleType) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean requiresStylizedText() {
		return requiresRule(MissionRule.STYLIZED_TEXT);
	}
	
	public boolean requiresOverallExperience() {
		return requiresRule(MissionRule.OVERALL_EXPERIENCE);
	}
	
	public boolean requiresVideo() {
		return requiresRule(MissionRule.VIDEO);
	}
	
	public boolean requiresStory() {
		return requiresRule(MissionRule.STORY);
	}
	
	public boolean requiresLocation() {
		return requiresRule(MissionRule.LOCATION);
	}
	
	public boolean requiresPhoto() {
		return requiresRule(MissionRule.PHOTO);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// XOR of the high and low halves folds missionId to an int; missionId 1 gives 31 + 1 = 32.
		result = prime * result + (int) (missionId ^ (missionId >>> 32));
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
		Mission other = (Mission) obj;
		if (missionId != other.missionId)
			return false;
		return true;
	}
	
	/**
	 * Five listing kinds declared inside Mission but not read by any of its fields or methods.
	 */
	public static enum MissionType {
		All, Trending, Promo, Featured, New;
	}
}
