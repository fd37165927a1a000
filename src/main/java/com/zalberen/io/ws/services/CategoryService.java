/*
 * Builds and queues authenticated JSON calls to the category web-service endpoints, and each call
 * reports back asynchronously through the caller's Volley listener or error listener. Every public
 * method starts from a token-bearing JSON object supplied by ZalberenWebService and adds its own
 * parameters. It then pairs that body with a Gson type describing the expected reply and adds the
 * request to the shared request queue. The followers and featured-users lookups share one private
 * helper and differ only in the sub-path they pass.
 */
package com.zalberen.io.ws.services;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalberen.io.model.Category;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenRequest;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;

import java.lang.reflect.Type;
import java.util.List;

public class CategoryService {

	/**
	 * Joined after BASE_URL_V2 and before a "/Name" suffix, so it begins with a slash and must not
	 * end with one; for Get the url becomes BASE_URL_V2 + "/CategoryService.asmx/Get".
	 */
	public static final String PATH = "/CategoryService.asmx";

	/**
	 * Gets a list of available categories
	 * 
	 * @param pagingData
	 * @param listener
	 * @param errorListener
	 */
	public static void getCategories(
			JsonObject pagingData,
			Listener<ZalberenResponse<PagingDataResponse<Category>>> listener,
			ErrorListener errorListener) {

		String url = ZalberenWebService.BASE_URL_V2 + PATH + "/" + "Get";
		JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();
		// The caller's paging object is nested unchanged under "pagingData"; this method neither
		// builds nor checks it.
		jsonObj.add("pagingData", pagingData);

		// The reply is parsed into a page of Category items, the same PagingDataResponse shape the
		// follower lookups use for users.
		Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<Category>>>() {
		}.getType();
		ZalberenRequest<ZalberenResponse<PagingDataResponse<Category>>> req = new ZalberenRequest<ZalberenResponse<PagingDataResponse<Category>>>(
				url, jsonObj, mType, listener, errorListener);
		ZalberenWebService.getRequestQueue().add(req);
	}

	/**
	 * follow a list of categories
	 * 
	 * @param categoryIds
	 * @param listener
	 * @param errorListener
	 */
	public static void followCategories(List<Integer> categoryIds,
			Listener<ZalberenResponse<String>> listener,
			ErrorListener errorListener) {

		String url = ZalberenWebService.BASE_URL_V2 + PATH + "/" + "FollowMany";
		JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();
		// Gson turns the list into JSON text that is stored as a string property, so for ids [3,
		// 7] the body carries "categoryIds": "[3,7]" instead of a nested array, unlike
		// BrandService.favoriteBrand, which uses toJsonTree.
		jsonObj.addProperty("categoryIds",
				ZalberenWebService.getDefaultGson().toJson(categoryIds));

		Type mType = new TypeToken<ZalberenResponse<String>>() {
		}.getType();
		ZalberenRequest<ZalberenResponse<String>> req = new ZalberenRequest<ZalberenResponse<String>>(
				url, jsonObj, mType, listener, errorListener);
		ZalberenWebService.getRequestQueue().add(req);
	}

	/**
	 * Get a list of categories by id
	 * 
	 * @param categoryId
	 * @param listener
	 * @param errorListener
	 */
	public static void getById(long categoryId,
			Listener<ZalberenResponse<Category[]>> listener,
			ErrorListener errorListener) {
		String url = ZalberenWebService.BASE_URL_V2 + PATH + "/" + "GetById";
		JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();
		// This endpoint takes the id under "catId" rather than "categoryId" as the other calls
		// here do, and its reply is decoded as an array of Category.
		jsonObj.addProperty("catId", categoryId);

		Type mType = new TypeToken<ZalberenResponse<Category[]>>() {
		}.getType();
		ZalberenRequest<ZalberenResponse<Category[]>> req = new ZalberenRequest<ZalberenResponse<Category[]>>(
				url, jsonObj, mType, listener, errorListener);
		ZalberenWebService.getRequestQueue().add(req);
	}

	/**
	 * Get all followers for a category
	 * 
	 * @param categoryId
	 * @param pagingData
	 * @param listener
	 * @param errorListener
	 */
	public static void getFollowers(long categoryId,
			JsonObject pagingData,
			Listener<ZalberenResponse<PagingDataResponse<User>>> listener,
			ErrorListener errorListener) {
		String subPath = "/"+"GetFollowers";
		// subPath carries its own leading slash because getForCategory appends it straight after
		// PATH.
		getForCategory(subPath, categoryId,pagingData,listener, errorListener);
	}

	/**
	 * Get list of featured users to follow 
	 * @param categoryId
	 * @param pagingData
	 * @param listener
	 * @param errorListener
	 */
	public static void getFeaturedUsers(long categoryId,
			JsonObject pagingData,
			Listener<ZalberenResponse<PagingDataResponse<User>>> listener, 
			ErrorListener errorListener) {
		String subPath = "/"+"GetFeaturedUsersForCategory";
		getForCategory(subPath, categoryId,pagingData,listener, errorListener);		
	}

	/**
	 * Common method to get followers and featured users per category
	 * @param subPath
	 * @param categoryId
	 * @param pagingData
	 * @param listener
	 * @param errorListener
	 */
	private static void getForCategory(String subPath, long categoryId,
			JsonObject pagingData,
			Listener<ZalberenResponse<PagingDataResponse<User>>> listener, 
			ErrorListener errorListener) {				
		// With subPath "/GetFollowers" the url ends in "/CategoryService.asmx/GetFollowers"; a
		// sub-path without the leading slash would run into the service name.
		String url = ZalberenWebService.BASE_URL_V2 + PATH + subPath;
		JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();
		jsonObj.addProperty("categoryId", categoryId);
		jsonObj.add("pagingData", pagingData);

		Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<User>>>() {
		}.getType();
		ZalberenRequest<ZalberenResponse<PagingDataResponse<User>>> req = new ZalberenRequest<ZalberenResponse<PagingDataResponse<User>>>(
				url, jsonObj, mType, listener, errorListener);
		ZalberenWebService.getRequestQueue().add(req);		
	}

	/**
	 * unfollow a category
	 * 
	 * @param categoryId
	 * @param listener
	 * @param errorListener
	 */
	public static void unFollow(long categoryId,
			Listener<ZalberenResponse<String>> listener,
			ErrorListener errorListener) {
		// Follow and UnFollow send the same single-field body and differ only in endpoint; both
		// replies are decoded as a plain string.
		String url = ZalberenWebService.BASE_URL_V2 + PATH + "/" + "UnFollow";
		JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();
		jsonObj.addProperty("categoryId", categoryId);

		Type mType = new TypeToken<ZalberenResponse<String>>() {
		}.getType();
		ZalberenRequest<ZalberenResponse<String>> req = new ZalberenRequest<ZalberenResponse<String>>(
				url, jsonObj, mType, listener, errorListener);

		ZalberenWebService.getRequestQueue().add(req);
	}
	/**
	 * follow  category
	 * 
	 * @param categoryId
	 * @param listener
	 * @param errorListener
	 */
	public static void follow(long categoryId,
			Listener<ZalberenResponse<String>> listener,
			ErrorListener errorListener) {
		String url = ZalberenWebService.BASE_URL_V2 + PATH + "/" + "Follow";
		JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();
		jsonObj.addProperty("categoryId", categoryId);

		Type mType = new TypeToken<ZalberenResponse<String>>() {
		}.getType();
		ZalberenRequest<ZalberenResponse<String>> req = new ZalberenRequest<ZalberenResponse<String>>(
				url, jsonObj, mType, listener, errorListener);
		ZalberenWebService.getRequestQueue().add(req);
	}

}
