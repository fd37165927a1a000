/*
 * Builds and queues Volley requests for the v2 search endpoints. Each static method starts from
 * the token-bearing JSON object returned by ZalberenWebService.newTokenJsonObject and adds a
 * search string; the paged searches also add a caller-supplied pagingData object. It then builds a
 * Gson TypeToken describing the generic response, wraps the body and type in a ZalberenRequest or
 * ZalberenSearchRequest, and adds it to the shared request queue. Before queueing, every method
 * first calls either ZalberenWebService.cancelRequest with a URL or cancelTypeAheadRequest.
 * Results and errors reach only the listeners the caller passes in.
 */
package com.zalberen.io.ws.services;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalberen.io.model.Brand;
import com.zalberen.io.model.Mission;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.SearchContentResponse;
import com.zalberen.io.ws.ZalberenRequest;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenSearchRequest;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.ui.adapter.TypeAheadAdapter;

import java.lang.reflect.Type;
import java.util.List;

public class SearchService {
	/**
	 * Every endpoint below is BASE_URL_V2 plus this path plus an operation name, and the cancel
	 * filters compare whole URL strings, so a request's URL must match these constants exactly to
	 * be cancelled.
	 */
	public static final String PATH = "/SearchService.asmx";
	public static final String TYPEAHEAD_URL = ZalberenWebService.BASE_URL_V2
			+ PATH + "/Typeahead";
	/**
	 * Within this class this URL only appears in cancelTypeAheadRequest's filter, where any queued
	 * request carrying it is cancelled together with the community typeahead requests.
	 */
	public static final String MISSION_TYPEAHEAD_URL = ZalberenWebService.BASE_URL_V2
			+ PATH + "/Mission";
	public static final String BRAND_SEARCH_URL = ZalberenWebService.BASE_URL_V2
			+ PATH + "/Brand";
	public static final String MISSION_SEARCH_URL = ZalberenWebService.BASE_URL_V2
			+ PATH + "/Missions";
	public static final String USER_SEARCH_URL = ZalberenWebService.BASE_URL_V2
			+ PATH + "/User";

	public static final String POSTS_SEARCH_URL = ZalberenWebService.BASE_URL_V2
			+ PATH + "/PostsAndStories";

	public static final String BRANDS_CATS_SEARCH_URL = ZalberenWebService.BASE_URL_V2
			+ PATH + "/BrandsAndCategories";

	public static final String YAPP_SEARCH_URL = ZalberenWebService.BASE_URL_V2
			+ PATH + "/Content";

	/**
	 * public static methods
	 */

	public static void getTypeAheadCommunities(String search,
			Response.Listener<ZalberenResponse<List<TypeAheadAdapter.TypeAheadItem>>> responseListener,
			Response.ErrorListener errorListener) {
		// Volley skips delivery for cancelled requests, so clearing pending typeahead requests
		// first means a slow reply for an older prefix cannot reach responseListener after the
		// newest one's.
		cancelTypeAheadRequest();
		JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
		jsonObject.addProperty("search", search);

		// creating a type token for the resoponse, cause Zalberen response is
		// generic
		Type mType = new TypeToken<ZalberenResponse<List<TypeAheadAdapter.TypeAheadItem>>>() {
		}.getType();

		Request<?> request = new ZalberenRequest<ZalberenResponse<List<TypeAheadAdapter.TypeAheadItem>>>(
				TYPEAHEAD_URL, jsonObject, mType, responseListener,
				errorListener);

		// The queue runs the request asynchronously; this method returns at once and results
		// arrive only through the listeners.
		ZalberenWebService.getRequestQueue().add(request);

	}

	public static void searchMissions(JsonObject pagingData, String search,
			Mission.MissionType type,
			Response.Listener<ZalberenResponse<PagingDataResponse<SearchContentResponse.SearchItem>>> successListener,
			Response.ErrorListener errorListener) {
		// The call receives this method's own URL and runs before the new request is added, so
		// whatever it cancels is an earlier mission search, never the one built below.
		ZalberenWebService.cancelRequest(MISSION_SEARCH_URL);
		JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
		jsonObject.add("pagingData", pagingData);
		jsonObject.addProperty("search", search);
		// The enum is sent by ordinal, so the number the server sees depends on declaration order
		// in Mission.MissionType: the first constant goes out as 0, the second as 1, and
		// reordering the constants changes what is sent.
		jsonObject.addProperty("type", type.ordinal());

		// creating a type token for the resoponse, cause Zalberen response is
		// generic
		Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<SearchContentResponse.SearchMission>>>() {
		}.getType();

		Request<?> request = new ZalberenRequest<>(MISSION_SEARCH_URL,
				jsonObject, mType, successListener, errorListener);

		ZalberenWebService.getRequestQueue().add(request);

	}

	public static void SearchUsers(JsonObject pagingData, String search,
			Response.Listener<ZalberenResponse<PagingDataResponse<SearchContentResponse.SearchItem>>> listener,
			Response.ErrorListener errListener) {
		// Like the other paged searches, the URL given to cancelRequest is this method's own
		// endpoint, and it is called before the new request exists.
		ZalberenWebService.cancelRequest(USER_SEARCH_URL);
		JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
		jsonObject.add("pagingData", pagingData);
		jsonObject.addProperty("search", search);

		Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<SearchContentResponse.UserListDto>>>() {
		}.getType();

		Request<?> request = new ZalberenRequest<>(USER_SEARCH_URL, jsonObject,
				mType, listener, errListener);

		ZalberenWebService.getRequestQueue().add(request);

	}

	public static void searchPostsAndStories(JsonObject pagingData,
			String search,
			Response.Listener<ZalberenResponse<PagingDataResponse<SearchContentResponse.SearchItem>>> listener,
			Response.ErrorListener errListener) {
		ZalberenWebService.cancelRequest(POSTS_SEARCH_URL);

		JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
		jsonObject.add("pagingData", pagingData);
		jsonObject.addProperty("search", search);

		Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<SearchContentResponse.SearchItem>>>() {
		}.getType();

		// Posts and stories go through ZalberenSearchRequest instead of ZalberenRequest, so their
		// response handling follows that class.
		Request<?> request = new ZalberenSearchRequest<>(POSTS_SEARCH_URL,
				jsonObject, mType, listener, errListener);

		ZalberenWebService.getRequestQueue().add(request);
	}

	public static void searchBrandsAndCategories(JsonObject pagingData,
			String search,
			Response.Listener<ZalberenResponse<PagingDataResponse<SearchContentResponse.SearchItem>>> listener,
			Response.ErrorListener errListener) {
		ZalberenWebService.cancelRequest(BRANDS_CATS_SEARCH_URL);

		JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
		jsonObject.add("pagingData", pagingData);
		jsonObject.addProperty("search", search);

		Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<SearchContentResponse.SearchItem>>>() {
		}.getType();

		// Same request class as searchPostsAndStories, so brand and category results follow
		// ZalberenSearchRequest's handling rather than ZalberenRequest's.
		Request<?> request = new ZalberenSearchRequest<>(BRANDS_CATS_SEARCH_URL,
				jsonObject, mType, listener, errListener);

		ZalberenWebService.getRequestQueue().add(request);
	}

	/**
	 * The filter tests each queued request's URL for exact equality with either typeahead
	 * constant; any request whose URL differs by even a query string is left running.
	 */
	public static void cancelTypeAheadRequest() {
		ZalberenWebService.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {

			@Override
			public boolean apply(Request<?> request) {
				return (request.getUrl().equals(TYPEAHEAD_URL) || request
						.getUrl().equals(MISSION_TYPEAHEAD_URL));
			}
		});
	}

	public static void getBrands(JsonObject pagingData, String search,
			Response.Listener<ZalberenResponse<PagingDataResponse<Brand>>> listener,
			Response.ErrorListener errListener) {
		// This clears typeahead requests rather than BRAND_SEARCH_URL. A second getBrands call
		// therefore does not match the first one's URL in the filter, and both can complete.
		cancelTypeAheadRequest();

		JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
		jsonObject.add("pagingData", pagingData);
		jsonObject.addProperty("search", search);

		Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<Brand>>>() {
		}.getType();

		Request<?> request = new ZalberenRequest<>(BRAND_SEARCH_URL, jsonObject,
				mType, listener, errListener);

		ZalberenWebService.getRequestQueue().add(request);
	}

	public static void searchZalberen(
			String search,
			Response.Listener<ZalberenResponse<SearchContentResponse>> listener,
			Response.ErrorListener errListener) {

		// A full content search clears pending typeahead suggestions. Earlier YAPP_SEARCH_URL
		// requests are not matched by the filter.
		cancelTypeAheadRequest();

		JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
		jsonObject.addProperty("search", search);

		Type mType = new TypeToken<ZalberenResponse<SearchContentResponse>>() {
		}.getType();

		Request<?> request = new ZalberenRequest<ZalberenResponse<SearchContentResponse>>(
				YAPP_SEARCH_URL, jsonObject, mType, listener, errListener);

		ZalberenWebService.getRequestQueue().add(request);
	}

	public static void getUsers(JsonObject pagingData, String search,
			Response.Listener<ZalberenResponse<PagingDataResponse<User>>> listener,
			Response.ErrorListener errListener) {

		// USER_SEARCH_URL is shared with SearchUsers, so the URL handed to cancelRequest here is
		// the same one SearchUsers uses. A pending request from either method is matched when the
		// other is called.
		ZalberenWebService.cancelRequest(USER_SEARCH_URL);

		JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
		jsonObject.add("pagingData", pagingData);
		jsonObject.addProperty("search", search);

		Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<User>>>() {
		}.getType();

		Request<?> request = new ZalberenRequest<>(USER_SEARCH_URL, jsonObject,
				mType, listener, errListener);

		ZalberenWebService.getRequestQueue().add(request);
	}

}
