/*
 * Gson model of one user notification, with a target, a type code, an age string, the acting user
 * and display text. It is a feed item of type Notification. equals and hashCode both use only
 * notificationId, so reloaded copies of the same notification match in sets and maps.
 */
package com.zalberen.io.model;

import com.google.gson.annotations.SerializedName;

public class Notification implements FeedItem {
	
	
	@SerializedName("Id")
	public long notificationId;
	
	/**
	 * The id of the object the notification refers to; which kind of object depends on
	 * notificationType.
	 */
	@SerializedName("TargetId")
	public long targetId;
	
	@SerializedName("NotificationType")
	public int notificationType;
	
	@SerializedName("Age")
	public String notificationAge;
	
	/**
	 * A boxed Long, so a notification without a user keeps this null instead of 0.
	 */
	@SerializedName("UserId")
	public Long userId;
	
	@SerializedName("Thumbnail")
	public String thumbnail;
	
	@SerializedName("Text")
	public String text;
	
	@SerializedName("SubTitle")
	public String subTitle;
	
	@SerializedName("TargetName")
	public String targetName;
	
	@SerializedName("UserName")
	public String userName;

	@Override
	public long getFeedId() {
		return notificationId;
	}

	@Override
	public FeedType getFeedType() {
		return FeedType.Notification;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the long id to an int; for example, notificationId 5 gives 31 + 5 = 36.
		result = prime * result
				+ (int) (notificationId ^ (notificationId >>> 32));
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
		Notification other = (Notification) obj;
		if (notificationId != other.notificationId)
			return false;
		return true;
	}
}
