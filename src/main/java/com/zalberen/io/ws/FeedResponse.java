/*
 * Models a paged feed reply and converts it into the plain list envelope. toListResponse copies
 * code, count and message from the wrapped BaseResponse and lifts the Feeds list out as data,
 * leaving pagingData and countNewFeeds behind. FeedItemDeserializer lets Gson build mixed feeds:
 * it reads each object's EntityKey as a FeedType and deserializes the same object as the matching
 * concrete class.
 */
package com.zalberen.io.ws;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.zalberen.io.model.Ad;
import com.zalberen.io.model.Brand;
import com.zalberen.io.model.Category;
import com.zalberen.io.model.CommunityLeader;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.FeedType;
import com.zalberen.io.model.Mission;
import com.zalberen.io.model.Notification;
import com.zalberen.io.model.PointsNotification;
import com.zalberen.io.model.Post;
import com.zalberen.io.model.ReYapPost;
import com.zalberen.io.model.Reward;
import com.zalberen.io.model.StorySliverData;

import java.lang.reflect.Type;
import java.util.List;

public class FeedResponse<T> {
	@SerializedName("PagingData")
	public JsonElement pagingData;

	@SerializedName("Feeds")
	public List<T> list;
	
	@SerializedName("CountNewFeeds")
	public long countNewFeeds;
	
	/**
	 * Both feedResponse.response and its data must be non-null, since data.list is read without a
	 * check. The returned envelope holds the same list instance, not a copy.
	 */
	public static <T> ZalberenResponse<List<T>> toListResponse(ZalberenResponse<FeedResponse<T>> feedResponse) {
		ZalberenResponse<List<T>> resp = new ZalberenResponse<List<T>>();
		resp.response = new BaseResponse<List<T>>();
		resp.response.code = feedResponse.response.code;
		resp.response.count = feedResponse.response.count;
		resp.response.message = feedResponse.response.message;
		resp.response.data = feedResponse.response.data.list;
		return resp;
	}
	
	public enum PagingDirection {
		None, Previous, Next
	}
	

	/**
	 * Returns null rather than throwing when the element is not a JSON object, when EntityKey is
	 * absent or maps to no FeedType, or when the type has no case below.
	 */
	public static class FeedItemDeserializer implements JsonDeserializer<FeedItem> {
		@Override
		public FeedItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			FeedItem item = null;

			if (json instanceof JsonObject) {
				JsonObject jsonObject = json.getAsJsonObject();
				// The EntityKey value is converted through the context, so it follows whatever
				// FeedType mapping this Gson instance uses.
				FeedType feedType = context.deserialize(jsonObject.get("EntityKey"), FeedType.class);

				if (feedType != null) {
					switch (feedType) {
					case Mission:
						item = context.deserialize(jsonObject, Mission.class);
						break;
					case Brand:
						item = context.deserialize(jsonObject, Brand.class);
						break;
					case Reward:
						item = context.deserialize(jsonObject, Reward.class);
						break;
					case Ad:
						item = context.deserialize(jsonObject, Ad.class);
						break;
					case Category:
						item = context.deserialize(jsonObject, Category.class);
						break;
					case Story:
						item = context.deserialize(jsonObject, StorySliverData.class);
						break;
					case Post:
						item = context.deserialize(jsonObject, Post.class);
						break;
					case PointsNotification:
						item = context.deserialize(jsonObject, PointsNotification.class);
						break;
					case CommunityLeader:
					// User entries share the CommunityLeader model.
					case User:
						item = context.deserialize(jsonObject, CommunityLeader.class);
						break;
					case Notification:
						item = context.deserialize(jsonObject, Notification.class);
						break;
					case ReYap:
						item = context.deserialize(jsonObject, ReYapPost.class);
						break;
					}
				}
			}
			return item;
		}
	}
}
