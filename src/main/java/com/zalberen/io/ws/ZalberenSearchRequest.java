/*
 * Search request that parses with its own Gson, in which SearchItem elements are built by
 * SearchItemDeserializer. It ignores withParser and mCacheExp. The cache entry always comes from
 * the server's HTTP headers. Delivery still goes through ZalberenRequest.deliverResponse, so the
 * server code check applies.
 */
package com.zalberen.io.ws;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

public class ZalberenSearchRequest<T> extends ZalberenRequest<T> {

	private Gson mSearchGson;
	
	public ZalberenSearchRequest(String url, JsonObject body, Type clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(url, body, clazz, listener, errorListener);
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

			if (mSearchGson == null) {
				// Built once per request. It registers only the SearchItem adapter, so the
				// FeedItem and RewardItem deserializers of the default Gson do not apply here.
				mSearchGson = new GsonBuilder().registerTypeAdapter(SearchContentResponse.SearchItem.class, new SearchItemDeserializer()).create();
			}
			return Response.success(mSearchGson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}

	
}
