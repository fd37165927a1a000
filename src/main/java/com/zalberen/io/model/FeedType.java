/*
 * Thirteen tags that FeedItem implementations return from getFeedType to say which model an item
 * is.
 */
package com.zalberen.io.model;

public enum FeedType {
	Mission, Brand, Reward, Ad, Category, Story, Post, PointsNotification, CommunityLeader, Notification, User, Badge, ReYap
}
