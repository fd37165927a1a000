/*
 * Builds JSON request bodies for user account, device, follow, block and profile endpoints and
 * queues each one as a Volley request on the shared queue. Replies are parsed by Gson into
 * ZalberenResponse wrappers of the TypeToken type. Most bodies start from
 * ZalberenWebService.newTokenJsonObject(), but login, registration, the uniqueness checks and the
 * password reset start from an empty JsonObject. Login and registration send their success through
 * AuthListener, which saves the returned token before the caller hears back. Logout chains
 * RemoveUserDevice and then DeAuthenticate, and fetching the logged user caches the raw reply and
 * records the user id.
 */
package com.zalberen.io.ws.services;

import android.content.Context;
import android.os.Build;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalberen.ZalberenApplication;
import com.zalberen.gcm.GCMHelper;
import com.zalberen.io.PreferencesManager;
import com.zalberen.io.model.AccountType;
import com.zalberen.io.model.Brand;
import com.zalberen.io.model.User;
import com.zalberen.io.model.UserAbbrev;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenCheckUserRequest;
import com.zalberen.io.ws.ZalberenRequest;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class UserService {

	/**
	 * Each endpoint URL is BASE_URL_V2 + PATH + "/Name", for example "/Authenticate".
	 */
	public static final String PATH = "/UserService.asmx";
	
	/**
	 * GetLoggedUserRequest adds this to System.currentTimeMillis(), so it counts milliseconds
	 * there: 31,556,926 ms is about 8.8 hours of cache lifetime.
	 */
	public static final long MAX_EXPIRE = 31556926L;
	
	/**
	 * Sends the given registrationId with the OS release, the app version name and the device
	 * model; the platform value 1 is the same one removeDevice sends.
	 */
	public static void addUserDevice(final String registrationId, final Listener<ZalberenResponse<String>> listener, final ErrorListener errorListener) {
		final Context context = ZalberenApplication.getInstance();
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
		data.addProperty("deviceToken", registrationId);
		data.addProperty("osVersion", Build.VERSION.RELEASE);
		data.addProperty("appVersion", GCMHelper.getAppVersionName(context));
		data.addProperty("platform", 1);
		data.addProperty("model", Build.MODEL);
        // The anonymous TypeToken subclass keeps the full generic type at runtime, which Gson
        // needs to parse the nested ZalberenResponse<String>; a plain class literal would lose the
        // type argument. Every method below uses the same pattern.
        final Type mType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<ZalberenResponse<String>>(ZalberenWebService.BASE_URL_V2 + PATH + "/AddUserDevice", data, mType, listener, errorListener));
	}
	
	/**
	 * Takes no token argument: the device token comes from GCMHelper.getRegistrationId at call
	 * time, so it removes whatever id is currently stored.
	 */
	public static void removeDevice(final Listener<ZalberenResponse<String>> listener, final ErrorListener errorListener) {
		final Context context = ZalberenApplication.getInstance();
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
		data.addProperty("deviceToken", GCMHelper.getRegistrationId(context));
		data.addProperty("platform", 1);
		final Type mType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<ZalberenResponse<String>>(ZalberenWebService.BASE_URL_V2 + PATH + "/RemoveUserDevice", data, mType, listener, errorListener));
	}
	
	/**
	 * Wraps the caller's listener for Authenticate and Registrate replies, and takes the reply's
	 * data string as the new auth token.
	 */
	private static final class AuthListener implements Listener<ZalberenResponse<String>> {

		private final Listener<ZalberenResponse<String>> listener;
		
		private AuthListener(final Listener<ZalberenResponse<String>> listener) {
			this.listener = listener;
		}
		
		@Override
		public void onResponse(final ZalberenResponse<String> resp) {
			final Context context = ZalberenApplication.getInstance();
			final ZalberenWebService webService = ZalberenWebService.getInstance(context);
			// The token goes both to preferences under "auth_token" and to the live web service
			// instance, and both are updated before setupCloudMessagingIfNeeded and the caller's
			// listener run.
			PreferencesManager.getInstance(context).storeStringValue("auth_token", resp.response.data);
			webService.authToken = resp.response.data;
	        GCMHelper.setupCloudMessagingIfNeeded(context);
			
			// A null caller listener is allowed; the token is still stored.
			if (listener != null) {
				listener.onResponse(resp);
			}
		}
		
	}
	
	/**
	 * Sends no auth token because the body starts from an empty JsonObject. Success goes through
	 * AuthListener, and errors go straight to errorListener.
	 */
	public static void login(final AccountType type, final String userId, final String password, final Listener<ZalberenResponse<String>> listener, final ErrorListener errorListener) {
		final JsonObject data = new JsonObject();
		// The wire value is the enum's ordinal, so reordering the AccountType constants changes
		// what the server receives.
		data.addProperty("type", type.ordinal());
		// Non-Zalberen accounts send the user name as a JSON number. The id must be numeric text, or
		// Long.parseLong throws NumberFormatException before anything is queued.
		if (type != AccountType.Zalberen) {
			data.addProperty("userName", Long.parseLong(userId));
		} else {
			data.addProperty("userName", userId);
		}
		data.addProperty("password", password);
        final Type mType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        // Wrapping the listener in AuthListener means the token is saved before the caller's
        // listener runs.
        final ZalberenRequest<ZalberenResponse<String>> request = new ZalberenRequest<ZalberenResponse<String>>(ZalberenWebService.BASE_URL_V2 + PATH + "/Authenticate", data, mType, new AuthListener(listener), errorListener);
        ZalberenWebService.getRequestQueue().add(request);
	}
	
	/**
	 * Runs RemoveUserDevice first and only then DeAuthenticate. doLogout is called from both the
	 * success and the error callback, so a failed device removal still logs out. The caller's
	 * listeners see only the DeAuthenticate outcome.
	 */
	public static void logout(final Listener<ZalberenResponse<String>> listener, final ErrorListener errorListener) {
		removeDevice(new Listener<ZalberenResponse<String>>() {
			@Override
			public void onResponse(ZalberenResponse<String> response) {
				doLogout(listener, errorListener);
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				doLogout(listener, errorListener);
			}
		});
	}
	
	/**
	 * The type ordinal and a numeric userId go out together with the current token fields and the
	 * given securityToken.
	 */
	public static void merge(final AccountType type, final long userId, final String securityToken, final Listener<ZalberenResponse<String>> listener, final ErrorListener errorListener) {
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
		data.addProperty("type", type.ordinal());
		data.addProperty("userId", userId);
		data.addProperty("securityToken", securityToken);
        final Type mType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<ZalberenResponse<String>>(ZalberenWebService.BASE_URL_V2 + PATH + "/Merge", data, mType, listener, errorListener));
	}
	
	/**
	 * Public, so callers can invoke it directly and skip device removal; the body carries only the
	 * fields from newTokenJsonObject.
	 */
	public static void doLogout(final Listener<ZalberenResponse<String>> listener, final ErrorListener errorListener) {
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
        final Type mType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<ZalberenResponse<String>>(ZalberenWebService.BASE_URL_V2 + PATH + "/DeAuthenticate", data, mType, listener, errorListener));
	}
	
	public static void checkUserName(final String userName, final Listener<ZalberenResponse<String[]>> listener, final ErrorListener errorListener) {
		final JsonObject data = new JsonObject();
		data.addProperty("username", userName);
        final Type mType = new TypeToken<ZalberenResponse<String[]>>(){}.getType();
        // This check uses ZalberenCheckUserRequest and expects a String[] reply, unlike the other
        // calls, which use ZalberenRequest.
        ZalberenWebService.getRequestQueue().add(new ZalberenCheckUserRequest<ZalberenResponse<String[]>>(ZalberenWebService.BASE_URL_V2 + PATH + "/ValidateUniqueUsername", data, mType, listener, errorListener));
	}
	
	/**
	 * Like checkUserName, but sent through ZalberenRequest with a single String reply and no
	 * token.
	 */
	public static void checkEmail(final String email, final Listener<ZalberenResponse<String>> listener, final ErrorListener errorListener) {
		final JsonObject data = new JsonObject();
		data.addProperty("email", email);
        final Type mType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<ZalberenResponse<String>>(ZalberenWebService.BASE_URL_V2 + PATH + "/ValidateUniqueEmail", data, mType, listener, errorListener));
	}
	
	/**
	 * Sends only the email, with no token fields.
	 */
	public static void requestPasswordReset(final String email, final Listener<ZalberenResponse<String>> listener, final ErrorListener errorListener) {
		final JsonObject data = new JsonObject();
		data.addProperty("email", email);
        final Type mType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<ZalberenResponse<String>>(ZalberenWebService.BASE_URL_V2 + PATH + "/RequestPasswordReset", data, mType, listener, errorListener));
	}
	
	/**
	 * pagingData is inserted as given, so its shape is up to the caller; getFollowers builds the
	 * identical body for the /Followers endpoint.
	 */
	public static void getFollowing(final long userId, final JsonObject pagingData, final Listener<ZalberenResponse<PagingDataResponse<User>>> listener, final ErrorListener errorListener) {
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
		data.addProperty("userId", userId);
		data.add("pagingData", pagingData);
        final Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<User>>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<ZalberenResponse<PagingDataResponse<User>>>(ZalberenWebService.BASE_URL_V2 + PATH + "/Following", data, mType, listener, errorListener));
		
	}
	
	public static void getFollowers(final long userId, final JsonObject pagingData, final Listener<ZalberenResponse<PagingDataResponse<User>>> listener, final ErrorListener errorListener) {
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
		data.addProperty("userId", userId);
		data.add("pagingData", pagingData);
        final Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<User>>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<ZalberenResponse<PagingDataResponse<User>>>(ZalberenWebService.BASE_URL_V2 + PATH + "/Followers", data, mType, listener, errorListener));
	}
	
	/**
	 * Unlike login, type here is user.accountType as stored on the User, not an enum ordinal.
	 * Success goes through AuthListener, so the returned token is saved just as after login.
	 */
	public static void registerUser(final User user, final List<Integer> catIds, final Listener<ZalberenResponse<String>> listener, final ErrorListener errorListener) {
		final JsonObject data = new JsonObject();
		data.addProperty("type", user.accountType);
		data.addProperty("userName", user.userName);
		// Null names become empty strings, but a null zipCode becomes a single space " "; email,
		// password and the other fields go out as given.
		data.addProperty("firstName", (user.firstName == null)?"":user.firstName);
		data.addProperty("lastName", (user.lastName == null)?"":user.lastName);
		data.addProperty("email", user.email);
		data.addProperty("birthDate", user.birthDate);
		data.addProperty("zipCode", (user.zipCode == null)?" ":user.zipCode);
		data.addProperty("gender", user.gender);
		data.addProperty("password", user.password);
		
		// catIds is serialized with the shared Gson, so a list [3, 7] becomes the JSON array
		// [3,7].
		data.add("categoryIds", ZalberenWebService.getDefaultGson().toJsonTree(catIds));
		// account type codes: 2 = Facebook, 3 = Twitter
		switch (user.accountType) {
		case AccountType.FACEBOOK_TYPE:
			data.addProperty("socialNetworkId", user.facebookId);
			break;
		case AccountType.TWITTER_TYPE:
			data.addProperty("socialNetworkId", user.twitterId);
			break;
		default:
			// The explicit JsonNull keeps the socialNetworkId key in the body for other account
			// types instead of omitting it.
			data.add("socialNetworkId", JsonNull.INSTANCE);
			break;
		}
		
        final Type mType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        final ZalberenRequest<ZalberenResponse<String>> request = new ZalberenRequest<ZalberenResponse<String>>(ZalberenWebService.BASE_URL_V2 + PATH + "/Registrate", data, mType, new AuthListener(listener), errorListener);
        ZalberenWebService.getRequestQueue().add(request);
	}
	
	/**
	 * Request for GetByToken that, besides normal parsing, saves a successful raw reply in the
	 * Volley cache under "logged_user".
	 */
	public static class GetLoggedUserRequest extends ZalberenRequest<ZalberenResponse<User>> {

		public GetLoggedUserRequest(String url, JsonObject jsonRequest,
				Type clazz, Listener<ZalberenResponse<User>> listener,
				ErrorListener errorListener) {
			super(url, jsonRequest, clazz, listener, errorListener);
		}
		
		@Override
		protected Response<ZalberenResponse<User>> parseNetworkResponse(NetworkResponse response) {
			final Type userType = new TypeToken<ZalberenResponse<User>>(){}.getType();
	        // new String(response.data) decodes with the platform default charset. The bytes are
	        // parsed here only to read the code, and parsed again by super.parseNetworkResponse
	        // for delivery.
	        ZalberenResponse<User> serverResponse = 
	                ZalberenWebService.getDefaultGson().fromJson(new String(response.data), userType);
	        if (serverResponse.response.code == ServerCode.OK) {
				// softTtl and ttl are the same timestamp, so the entry turns stale and expires at
				// once: written at now = 1,000,000 ms, both become 32,556,926. The etag and
				// headers are null, and only OK replies are cached.
				final long now = System.currentTimeMillis();
				final long softExpire = now + MAX_EXPIRE;
				final long ttl = now + MAX_EXPIRE;
				Cache.Entry e = new Cache.Entry();
				e.data = response.data;
				e.etag = null;
				e.softTtl= softExpire;
				e.ttl = ttl;
				e.serverDate = now;
				e.responseHeaders = null;
				ZalberenWebService.getRequestQueue().getCache().put("logged_user", e);
			}
	        // The returned Response always comes from the parent parse, whatever the code, so the
	        // parent class decides what a non-OK reply delivers.
	        return super.parseNetworkResponse(response);
		}
		
	}
	
	/**
	 * Uses GetLoggedUserRequest so a successful reply is also cached; the inner listener updates
	 * app state before passing the reply on.
	 */
	public static void getLoggedUser(final Listener<ZalberenResponse<User>> listener, final ErrorListener errorListener) {
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
        final Type mType = new TypeToken<ZalberenResponse<User>>(){}.getType();
        final ZalberenRequest<ZalberenResponse<User>> request = 
        		new GetLoggedUserRequest(ZalberenWebService.BASE_URL_V2 + PATH + "/GetByToken", data, mType, new Listener<ZalberenResponse<User>>() {

					@Override
					public void onResponse(ZalberenResponse<User> response) {
						// The previous id is read before setLastUserId overwrites it. If the
						// fetched user differs, for example stored 12 and fetched 40,
						// clearNetworksHistory runs; fetching 12 again keeps the history.
						final long oldUserId = PreferencesManager.getInstance(ZalberenApplication.getInstance()).getLastUserId();
						ZalberenApplication.getInstance().setLoggedUser(response.response.data);
						if (oldUserId != response.response.data.userId) {
							ZalberenApplication.clearNetworksHistory();
						}
						PreferencesManager.getInstance(ZalberenApplication.getInstance()).setLastUserId(response.response.data.userId);
						if (listener != null) {
							listener.onResponse(response);
						}
					}
				}, errorListener);
        ZalberenWebService.getRequestQueue().add(request);
	}
	
	/**
	 * Fetches a user by id with the plain request class, so nothing is cached or stored here.
	 */
	public static void getUser(final long userId, final Listener<ZalberenResponse<User>> listener, final ErrorListener errorListener) {
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
		data.addProperty("userId", userId);
        final Type mType = new TypeToken<ZalberenResponse<User>>(){}.getType();
        final ZalberenRequest<ZalberenResponse<User>> request = new ZalberenRequest<ZalberenResponse<User>>(ZalberenWebService.BASE_URL_V2 + PATH + "/Get", data, mType, listener, errorListener);
        ZalberenWebService.getRequestQueue().add(request);
	}
	
	
	
	/**
	 * loginType is sent as given under "type", with none of the ordinal conversion that login
	 * applies.
	 */
	public static void invite(final String text, final int loginType, final Listener<ZalberenResponse<String>> listener, final ErrorListener errorListener) {
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
		data.addProperty("type", loginType);
		data.addProperty("text", text);
        final Type mType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<ZalberenResponse<String>>(ZalberenWebService.BASE_URL_V2 + PATH + "/Invite", data, mType, listener, errorListener));
		
	}
	
	/**
	 * follow and unFollow send the same body shape and differ only in endpoint.
	 */
	public static void follow(final long userId, final Listener<ZalberenResponse<String>> listener, final ErrorListener errorListener) {
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
		data.addProperty("userId", userId);
        final Type mType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<ZalberenResponse<String>>(ZalberenWebService.BASE_URL_V2 + PATH + "/Follow", data, mType, listener, errorListener));
	}
	
	public static void unFollow(final long userId, final Listener<ZalberenResponse<String>> listener, final ErrorListener errorListener) {
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
		data.addProperty("userId", userId);
        final Type mType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<ZalberenResponse<String>>(ZalberenWebService.BASE_URL_V2 + PATH + "/UnFollow", data, mType, listener, errorListener));
	}
	
	public static void changePassword(final String existingPassword, final String newPassword, final Listener<ZalberenResponse<String>> listener, final ErrorListener errorListener) {
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
		data.addProperty("existingPassword", existingPassword);
		data.addProperty("newPassword", newPassword);
        final Type mType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<ZalberenResponse<String>>(ZalberenWebService.BASE_URL_V2 + PATH + "/ChangePassword", data, mType, listener, errorListener));
	}
	
	/**
	 * Changes the passed User before serializing it: favoriteBrands is compacted and capped, and
	 * posts and brands are cleared, so the caller's object stays changed afterwards.
	 */
	public static void updateProfile(final User user, final Listener<ZalberenResponse<String>> listener, final ErrorListener errorListener) {
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
		final ArrayList<Brand> brandList = new ArrayList<Brand>();
		if (user.favoriteBrands != null) {
			// Nulls are dropped first, then at most five brands are kept in their original order:
			// [A, null, B, C, D, E, F] becomes [A, B, C, D, E]. An empty array stays empty, and a
			// null one is left null.
			for (int i = 0; i < user.favoriteBrands.length; i ++) {
				if (user.favoriteBrands[i] != null) {
					brandList.add(user.favoriteBrands[i]);
				}
			}
			final int size = Math.min(5, brandList.size());
			user.favoriteBrands = new Brand[size];
			for (int i = 0; i < size; i ++) {
				user.favoriteBrands[i] = brandList.get(i);
			}
		}
		// Cleared before the whole user object is turned into the userProfile tree, so those lists
		// are not sent as they were.
		user.posts = null;
		user.brands = null;
		data.add("userProfile", ZalberenWebService.getDefaultGson().toJsonTree(user));
        final Type mType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<ZalberenResponse<String>>(ZalberenWebService.BASE_URL_V2 + PATH + "/UpdateProfile", data, mType, listener, errorListener));
	}
	
	/**
	 * searchToken and the int type are sent as given next to the caller's pagingData.
	 */
	public static void getUsers(final String searchToken, final JsonObject pagingData, final int type, final Listener<ZalberenResponse<PagingDataResponse<User>>> listener, final ErrorListener errorListener) {
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
		data.add("pagingData", pagingData);
		data.addProperty("type", type);
		data.addProperty("searchToken", searchToken);
        final Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<User>>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<ZalberenResponse<PagingDataResponse<User>>>(ZalberenWebService.BASE_URL_V2 + PATH + "/GetUsers", data, mType, listener, errorListener));
		
	}
	
	public static void getUsersFromAddressBook(final ArrayList<String> emailList, final JsonObject pagingData, 
			final Listener<ZalberenResponse<PagingDataResponse<User>>> listener, final ErrorListener errorListener) {
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
		data.add("pagingData", pagingData);
		// The address-book emails go out as a JSON array of strings, in list order.
		data.add("emails", ZalberenWebService.getDefaultGson().toJsonTree(emailList));
        final Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<User>>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<ZalberenResponse<PagingDataResponse<User>>>(ZalberenWebService.BASE_URL_V2 + PATH + "/GetUsersFromAddressBook", data, mType, listener, errorListener));
		
	}
	
	/**
	 * reportUser sends the same blockedUserId key as blockUser and unBlockUser; only the endpoint
	 * differs among the three.
	 */
	public static void reportUser(final long userId, final Listener<ZalberenResponse<String>> listener, final ErrorListener errorListener) {
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
		data.addProperty("blockedUserId", userId);
		final Type mType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<ZalberenResponse<String>>(ZalberenWebService.BASE_URL_V2 + PATH + "/ReportUser", data, mType, listener, errorListener));
	}
	
	public static void blockUser(final long userId, final Listener<ZalberenResponse<String>> listener, final ErrorListener errorListener) {
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
		data.addProperty("blockedUserId", userId);
		final Type mType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<ZalberenResponse<String>>(ZalberenWebService.BASE_URL_V2 + PATH + "/BlockUser", data, mType, listener, errorListener));
	}
	
	public static void unBlockUser(final long userId, final Listener<ZalberenResponse<String>> listener, final ErrorListener errorListener) {
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
		data.addProperty("blockedUserId", userId);
		final Type mType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<ZalberenResponse<String>>(ZalberenWebService.BASE_URL_V2 + PATH + "/UnBlockUser", data, mType, listener, errorListener));
	}
	
	/**
	 * Token-only body, like doLogout, with the reply parsed as UserAbbrev.
	 */
	public static void getUserAbbrev(final Listener<ZalberenResponse<UserAbbrev>> listener, final ErrorListener errorListener) {
		final JsonObject data = ZalberenWebService.newTokenJsonObject();
        final Type mType = new TypeToken<ZalberenResponse<UserAbbrev>>(){}.getType();
        final ZalberenRequest<ZalberenResponse<UserAbbrev>> request = new ZalberenRequest<ZalberenResponse<UserAbbrev>>(ZalberenWebService.BASE_URL_V2 + PATH + "/GetAbbrev", data, mType, listener, errorListener);
        ZalberenWebService.getRequestQueue().add(request);
	}
}
