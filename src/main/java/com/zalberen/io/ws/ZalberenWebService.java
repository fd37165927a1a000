/*
 * Process-wide singleton that owns the Volley request queue, the default Gson, the service base
 * URLs, the app version and the auth token. init fills the URLs, version and token when the
 * instance is first created. Static helpers reach the instance through the application object, so
 * they work without a Context. newTokenJsonObject reads sInstance directly and needs getInstance
 * to have run first.
 */
package com.zalberen.io.ws;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.PreferencesManager;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.services.RewardService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ZalberenWebService {

	/**
	 * Created on the first getInstance call; Contexts passed on later calls are ignored.
	 */
	private static ZalberenWebService sInstance;

	public static String BASE_URL_V2 = "http://ws.dev.service.example/v2";
	public static String sAppVersion = "2.0";
	public static String WEB_BASE_URL;

	public static final String AUTH_TOKEN = "auth_token";

	protected Context mContext;
	protected RequestQueue mRequestQueue;
	public String authToken;

	protected static Gson sGson;

	private ZalberenWebService(Context context) {
		// Keeps the application context, so the singleton holds no reference to the caller's
		// Activity.
		mContext = context.getApplicationContext();
		mRequestQueue = Volley.newRequestQueue(mContext);
		init();
	}

	public static ZalberenWebService getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ZalberenWebService(context);
		}
		return sInstance;
	}

	public Context getContext() {
		return mContext;
	}

	public User getStoredUser() {
		User data = null;
		RequestQueue queue = getRequestQueue();
		Cache.Entry entry = queue.getCache().get("logged_user");
		if (entry != null) {
			Type userType = new TypeToken<ZalberenResponse<User>>(){}.getType();
			// Reads the user from the raw cache entry under the key "logged_user", which has to
			// hold a ZalberenResponse JSON body.
			ZalberenResponse<User> response = getDefaultGson().fromJson(new String(entry.data), userType);
			// Fails with a NullPointerException if the cached JSON has no "d" object.
			data = response.response.data;
		}
		return data;

	}

	public static void logout() {
		if (sInstance != null) {
			// Clears only the in-memory token; the value in preferences is left as it is.
			sInstance.authToken = null;
		}
	}

	public static RequestQueue getRequestQueue() {
		return getInstance(ZalberenApplication.getInstance()).mRequestQueue;
	}

	public static Gson getDefaultGson() {
		if (sGson == null) {
			// Shared by ZalberenRequest and getStoredUser; FeedItem and RewardItem elements go to
			// their custom deserializers.
			GsonBuilder builder = new GsonBuilder().registerTypeAdapter(FeedItem.class, new FeedResponse.FeedItemDeserializer()).registerTypeAdapter(RewardService.RewardItem.class, new RewardService.RewardItemDeserializer());
			sGson = builder.create();
		}
		return sGson;
	}

	public void init() {

		try {
			// If the lookup fails, the exception is swallowed and sAppVersion keeps its previous
			// value, initially "2.0".
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			sAppVersion = packageInfo.versionName;
		} catch (Exception e) {
		}

		// Replaces the static URL defaults with the environment settings.
		WEB_BASE_URL = ZalberenApplication.getEnvSetting(R.string.WEB_BASE_URL);
		BASE_URL_V2 = ZalberenApplication.getEnvSetting(R.string.WS_BASE_URL);

		// A null result means no stored session, and isUserLoggedIn then returns false.
		authToken = PreferencesManager.getInstance(mContext).getValue(AUTH_TOKEN);
	}

	public boolean isUserLoggedIn() {
		return authToken != null;
	}

	/**
	 * Produces {"token":{"token":"<value>"}} when a token exists. Without one, Gson's
	 * JsonObject.add stores JsonNull, giving {"token":null}.
	 */
	public static JsonObject newTokenJsonObject() {
		JsonObject requestObject = new JsonObject();
		JsonObject tokenJson = null;
		if (sInstance.authToken == null) {
		} else {
			tokenJson = new JsonObject();
			tokenJson.addProperty("token", sInstance.authToken);
		}
		requestObject.add("token", tokenJson);
		return requestObject;
	}

	public void cancelRequests(RequestQueue.RequestFilter filter) {
		mRequestQueue.cancelAll(filter);
	}

	public static void cancelRequest(final String url) {
		getInstance(ZalberenApplication.getInstance()).mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {

			@Override
			public boolean apply(Request<?> request) {
				// Exact string match, so a URL that differs only in its query string is not
				// cancelled.
				return request.getUrl().equals(url);
			}
		});
	}

	public static void cancelAll() {
		getInstance(ZalberenApplication.getInstance()).mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {

			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
	}

	/**
	 * Keeps the order of the input; a null list throws a NullPointerException.
	 */
	public static List<Long> toIdList(List<FeedItem> items) {
		List<Long> returnList = new ArrayList<Long>();
		for (FeedItem item : items) {
			returnList.add(item.getFeedId());
		}
		return returnList;
	}

}
