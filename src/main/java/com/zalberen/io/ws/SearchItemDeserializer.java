/*
 * Deserializes one search result into its concrete item class, chosen by the "EntityKey" field of
 * the JSON object. The key is first read as a FeedType through the Gson context, and the switch
 * maps it to a class. The whole object is then deserialized again as that class. Input that is not
 * a JSON object, has no usable key, or has a key with no mapped class yields null.
 */
package com.zalberen.io.ws;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zalberen.io.model.FeedType;
import com.zalberen.io.ws.SearchContentResponse.SearchBrands;
import com.zalberen.io.ws.SearchContentResponse.SearchCategory;
import com.zalberen.io.ws.SearchContentResponse.SearchItem;
import com.zalberen.io.ws.SearchContentResponse.SearchMission;
import com.zalberen.io.ws.SearchContentResponse.SearchPost;
import com.zalberen.io.ws.SearchContentResponse.SearchStory;
import com.zalberen.io.ws.SearchContentResponse.SearchUser;

import java.lang.reflect.Type;

public class SearchItemDeserializer implements JsonDeserializer<SearchItem> {

	@Override
	public SearchItem deserialize(JsonElement element, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
		SearchItem result = null;
		// Concrete search item type; stays null for entity keys that are not searchable
		Type itemType = null;
		if (element instanceof JsonObject) {
			JsonObject object = element.getAsJsonObject();
			// A missing or unreadable "EntityKey" gives null here, which skips the switch and
			// leaves result null.
			FeedType entityKey = jsonDeserializationContext.deserialize(object.get("EntityKey"), FeedType.class);
			if (entityKey != null) {
				switch(entityKey) {
					case Mission: {
						itemType = SearchMission.class;
						break;
					}
					case Brand: {
						itemType = SearchBrands.class;
						break;
					}
					case Category: {
						itemType = SearchCategory.class;
						break;
					}
					case Story: {
						itemType = SearchStory.class;
						break;
					}
					case Post: {
						itemType = SearchPost.class;
						break;
					}
					case User: {
						itemType = SearchUser.class;
						break;
					}
					// Any other feed type has no search class, so itemType stays null and the item
					// comes back as null.
					default: {
						break;
					}
				}
				if (itemType != null) {
					// The concrete class is a subtype rather than SearchItem itself, so Gson uses
					// its normal reflection for it instead of calling this deserializer again.
					result = jsonDeserializationContext.deserialize(object, itemType);
				}
			}
		}
		return result;
	}
}
