package com.zalberen.io.ws.services;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalberen.io.model.Brand;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenRequest;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Each method builds a JSON body holding the session token, posts it to one endpoint under this
 * path and queues the request; results reach the caller only through the listener or error
 * listener.
 */
public class BrandService {

	public static final String PATH = "/BrandService.asmx";

	/**
	 * Get a specific brand
	 * 
	 * @param brandId
	 * @param listener
	 * @param errorListener
	 */
	public static void getBrand(long brandId,
			Listener<ZalberenResponse<Brand>> listener,
			ErrorListener errorListener) {

		String url = ZalberenWebService.BASE_URL_V2 + PATH + "/" + "Get";
		JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();
		jsonObj.addProperty("brandId", brandId);

		// The anonymous TypeToken subclass keeps the generic type at runtime so the response body
		// can be parsed into ZalberenResponse of Brand; a plain class literal would lose the type
		// argument.
		Type mType = new TypeToken<ZalberenResponse<Brand>>() {
		}.getType();
		ZalberenRequest<ZalberenResponse<Brand>> req = new ZalberenRequest<ZalberenResponse<Brand>>(
				url, jsonObj, mType, listener, errorListener);		
		// Adding to the shared queue returns at once, so the listener is called later, not before
		// this method returns.
		ZalberenWebService.getRequestQueue().add(req);
	}

	/**
	 * Favorite a brand at position
	 * 
	 * @param brandId brand id to favorite
	 * @param position position within user's brand order
	 * @param listener
	 * @param errorListener
	 */
	public static void favorite(Long brandId, int position,
			Listener<ZalberenResponse<String>> listener,
			ErrorListener errorListener) {

		String url = ZalberenWebService.BASE_URL_V2 + PATH + "/" + "Favorite";
		JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();
		// brandId is a boxed Long, so a null id is passed into the body rather than failing here.
		jsonObj.addProperty("brandId", brandId);
		// The position is sent as given; no range check is made on this side.
		jsonObj.addProperty("position", position);

		Type mType = new TypeToken<ZalberenResponse<String>>() {
		}.getType();
		ZalberenRequest<ZalberenResponse<String>> req = new ZalberenRequest<ZalberenResponse<String>>(
				url, jsonObj, mType, listener, errorListener);
		ZalberenWebService.getRequestQueue().add(req);
	}
	
	/**
	 * UnFavorite a brand
	 * 
	 * @param brandId brand id to UnFavorite
	 * @param position position within user's brand order
	 * @param listener
	 * @param errorListener
	 */
	public static void UnFavorite(Long brandId, int position,
			Listener<ZalberenResponse<String>> listener,
			ErrorListener errorListener) {

		// This takes the same position argument as favorite, so both requests carry the same
		// fields.
		String url = ZalberenWebService.BASE_URL_V2 + PATH + "/" + "UnFavorite";
		JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();
		jsonObj.addProperty("brandId", brandId);
		jsonObj.addProperty("position", position);

		Type mType = new TypeToken<ZalberenResponse<String>>() {
		}.getType();
		ZalberenRequest<ZalberenResponse<String>> req = new ZalberenRequest<ZalberenResponse<String>>(
				url, jsonObj, mType, listener, errorListener);
		ZalberenWebService.getRequestQueue().add(req);
	}
	
	/**
	 * Favorite a list of brands
	 * 
	 * @param brandIds
	 * @param listener
	 * @param errorListener
	 */
	public static void favoriteBrand(List<Long> brandIds,
			Listener<ZalberenResponse<String>> listener,
			ErrorListener errorListener) {
		String url = ZalberenWebService.BASE_URL_V2 + PATH + "/"
				+ "FavoriteBrand";
		JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();
		// The ids go in as a JSON array tree under the singular key "brandId", so an empty list is
		// sent as an empty array.
		jsonObj.add("brandId", ZalberenWebService.getDefaultGson()
				.toJsonTree(brandIds));

		Type mType = new TypeToken<ZalberenResponse<String>>() {
		}.getType();
		ZalberenRequest<ZalberenResponse<String>> req = new ZalberenRequest<ZalberenResponse<String>>(
				url, jsonObj, mType, listener, errorListener);
		ZalberenWebService.getRequestQueue().add(req);
	}
	
	/**
	 * Favorite a single brand through the list endpoint
	 * 
	 * @param brandId
	 * @param listener
	 * @param errorListener
	 */
	public static void favoriteBrandList(long brandId,
			Listener<ZalberenResponse<String>> listener,
			ErrorListener errorListener) {
		// This wraps one id in a one-element list so a single favorite uses the same list endpoint
		// as favoriteBrand.
		List<Long> ids = new ArrayList<Long>();
		ids.add(brandId);
		favoriteBrand(ids, listener, errorListener);
	}

	/**
	 * Stop following a brand
	 * 
	 * @param brandId
	 * @param listener
	 * @param errorListener
	 */
	public static void unFollowBrand(long brandId,
			Listener<ZalberenResponse<String>> listener,
			ErrorListener errorListener) {

		String url = ZalberenWebService.BASE_URL_V2 + PATH + "/" + "UnFollow";
		JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();
		jsonObj.addProperty("brandId", brandId);

		Type mType = new TypeToken<ZalberenResponse<String>>() {
		}.getType();
		ZalberenRequest<ZalberenResponse<String>> req = new ZalberenRequest<ZalberenResponse<String>>(
				url, jsonObj, mType, listener, errorListener);
		ZalberenWebService.getRequestQueue().add(req);
	}

	/**
	 * Follow a brand
	 * 
	 * @param brandId
	 * @param listener
	 * @param errorListener
	 */
	public static void followBrand(long brandId,
			Listener<ZalberenResponse<String>> listener,
			ErrorListener errorListener) {

		String url = ZalberenWebService.BASE_URL_V2 + PATH + "/" + "Follow";
		JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();
		jsonObj.addProperty("brandId", brandId);

		Type mType = new TypeToken<ZalberenResponse<String>>() {
		}.getType();
		ZalberenRequest<ZalberenResponse<String>> req = new ZalberenRequest<ZalberenResponse<String>>(
				url, jsonObj, mType, listener, errorListener);
		ZalberenWebService.getRequestQueue().add(req);
	}

	/**
	 * Get Followers of a Brand
	 * 
	 * @param brandId
	 * @param pagingData
	 * @param listener
	 * @param errorListener
	 */
	public static void getFollowers(long brandId,
			JsonObject pagingData,
			Listener<ZalberenResponse<PagingDataResponse<User>>> listener,
			ErrorListener errorListener) {

		String url = ZalberenWebService.BASE_URL_V2 + PATH + "/" + "GetFollowers";
		JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();
		jsonObj.addProperty("brandId", brandId);
		// pagingData is attached as it is; its fields are whatever the caller built.
		jsonObj.add("pagingData", pagingData);

		Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<User>>>() {
		}.getType();
		ZalberenRequest<ZalberenResponse<PagingDataResponse<User>>> req = new ZalberenRequest<ZalberenResponse<PagingDataResponse<User>>>(
				url, jsonObj, mType, listener, errorListener);
		ZalberenWebService.getRequestQueue().add(req);
	}

	/**
	 * Fetches the brands linked to a user; the list comes back unpaged, unlike the category and
	 * follower lookups.
	 */
	public static void getBrandByUser(long userId,
			Listener<ZalberenResponse<List<Brand>>> listener,
			ErrorListener errorListener) {
		String url = ZalberenWebService.BASE_URL_V2 + PATH + "/" + "GetForUser";
		JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();
		jsonObj.addProperty("userId", userId);

		Type mType = new TypeToken<ZalberenResponse<List<Brand>>>() {
		}.getType();
		ZalberenRequest<ZalberenResponse<List<Brand>>> req = new ZalberenRequest<ZalberenResponse<List<Brand>>>(
				url, jsonObj, mType, listener, errorListener);
		ZalberenWebService.getRequestQueue().add(req);
	}

	/**
	 * Get brands for a certain category
	 * 
	 * @param pagingData
	 * @param categoryId
	 * @param listener
	 * @param errorListener
	 */
	public static void getBrandForCategory(JsonObject pagingData,
			long categoryId,
			Listener<ZalberenResponse<PagingDataResponse<Brand>>> listener,
			ErrorListener errorListener) {

		String url = ZalberenWebService.BASE_URL_V2 + PATH + "/"
				+ "GetForCategory";
		JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();
		// The two ids here go in as separate properties beside the token, in the same body as the
		// paging object.
		jsonObj.addProperty("categoryId", categoryId);
		jsonObj.add("pagingData", pagingData);

		Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<Brand>>>() {
		}.getType();
		ZalberenRequest<ZalberenResponse<PagingDataResponse<Brand>>> req = new ZalberenRequest<ZalberenResponse<PagingDataResponse<Brand>>>(
				url, jsonObj, mType, listener, errorListener);
		ZalberenWebService.getRequestQueue().add(req);
	}

}
