/*
 * Builds and enqueues Volley requests for a post, story, comment and mood web service, with one
 * request type per endpoint. Most methods start from ZalberenWebService.newTokenJsonObject(), add
 * their own keys, and pick a Gson TypeToken for the expected ZalberenResponse wrapper. They then
 * add a ZalberenRequest to the shared queue from ZalberenWebService.getRequestQueue(), and the
 * result arrives later through the listener or errorListener. The Dispatch helpers and the Post
 * overload of deletePost wrap another method here with their own success listener, which forwards
 * the result to EventBroadCastManager, so callers pass only an error listener. The class keeps no
 * mutable state, only static URL and path constants.
 */
package com.zalberen.io.ws.services;

import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.EventBroadCastManager;
import com.zalberen.io.PreferencesManager;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.Post;
import com.zalberen.io.model.StorySliverData;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.FeedResponse;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenError;
import com.zalberen.io.ws.ZalberenRequest;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Every member is static and no instance is needed; each call builds a fresh body and request, so
 * calls do not share state.
 */
public class PostService {

    /**
     * Every endpoint URL is BASE_URL_V2 + PATH + "/Name", so GetHomeFeed resolves to BASE_URL_V2 +
     * "/PostService.asmx/GetHomeFeed"; changing PATH moves all endpoints at once.
     */
    public static final String PATH = "/PostService.asmx";
    /**
     * Read once, when the class is first loaded, from the environment settings; comment and
     * commentToStory put it in front of a non-null imageUrl.
     */
    public static final String S3_PATH = ZalberenApplication.getEnvSetting(R.string.S3_PATH);
    /**
     * Prebuilt full URL for getByStory; the other methods build their URL inline with the same
     * pattern.
     */
    public static final String GET_BY_STORY = ZalberenWebService.BASE_URL_V2 + PATH + "/GetByStory";

    /**
     * Success payload of the create endpoints (Create, CreateRepost, CreateStory,
     * CreateStoryWithPost); Gson fills it by the JSON keys in the annotations, so fields can be
     * renamed but the keys must match the server.
     */
    public static class PostResponse {
        @SerializedName("CreatedPostId")
        public long createdPostId;

        /**
         * The Java name differs from the JSON key; the key TotalCoinsEarned is what Gson matches,
         * and the field stays 0 if the key is absent.
         */
        @SerializedName("TotalCoinsEarned")
        public int coinsEarned;
    }



    /**
     * The int type goes to the server under the key "filter", not "type"; unlike the other feed
     * methods, the reply is parsed as FeedResponse rather than PagingDataResponse.
     */
    public static void getFeedItems(int type, JsonObject pagingData, Response.Listener<ZalberenResponse<FeedResponse<FeedItem>>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.add("pagingData", pagingData);
        jsonObject.addProperty("filter", type);

        // The anonymous TypeToken subclass keeps the full generic type at runtime, so Gson can
        // build the nested FeedResponse<FeedItem> instead of generic maps; a plain class literal
        // would lose the type arguments.
        Type mType = new TypeToken<ZalberenResponse<FeedResponse<FeedItem>>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/GetHomeFeed", jsonObject, mType, listener, errorListener));
    }

    /**
     * interestID is sent under "categoryId"; it hits GetExploreFeed, while getFeedByCategory sends
     * the same key to GetByCategory with a different response type.
     */
    public static void getExploreFeed(int interestID, JsonObject pagingData, Response.Listener<ZalberenResponse<FeedResponse<FeedItem>>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.addProperty("categoryId", interestID);
        jsonObject.add("pagingData", pagingData);

        Type mType = new TypeToken<ZalberenResponse<FeedResponse<FeedItem>>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/GetExploreFeed", jsonObject, mType, listener, errorListener));
    }

    /**
     * messageId travels as "postId" and messageText as "comment"; messageType is sent as "type".
     */
    public static void shareMessage(int messageType, long messageId, String messageText, Response.Listener<ZalberenResponse<String>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.addProperty("type", messageType);
        jsonObject.addProperty("postId", messageId);
        jsonObject.addProperty("comment", messageText);

        // Endpoints that return no structured data are parsed as ZalberenResponse<String>.
        Type returnType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/Share", jsonObject, returnType, listener, errorListener));
    }

    /**
     * Pages through stories with no filter other than what pagingData carries.
     */
    public static void getStories(JsonObject pagingData, Response.Listener<ZalberenResponse<PagingDataResponse<StorySliverData>>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.add("pagingData", pagingData);

        Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<StorySliverData>>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/GetStories", jsonObject, mType, listener, errorListener));
    }

    /**
     * No paging: the whole list of stories that hold the post comes back as a plain List.
     */
    public static void getStoriesByPost(long postId, Response.Listener<ZalberenResponse<List<StorySliverData>>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.addProperty("postId", postId);

        Type mType = new TypeToken<ZalberenResponse<List<StorySliverData>>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/GetStoriesByPost", jsonObject, mType, listener, errorListener));
    }

    /**
     * Parameter order here is id then pagingData, the reverse of the getPostsBy* methods, so check
     * the order when switching between them.
     */
    public static void getStoriesByBrand(long brandId, JsonObject pagingData, Response.Listener<ZalberenResponse<PagingDataResponse<StorySliverData>>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.add("pagingData", pagingData);
        jsonObject.addProperty("brandId", brandId);

        Type returnType = new TypeToken<ZalberenResponse<PagingDataResponse<StorySliverData>>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/GetStoriesByBrand", jsonObject, returnType, listener, errorListener));
    }

    /**
     * Same shape as getStoriesByBrand, keyed by "userId" and hitting GetStoriesByUser.
     */
    public static void getStoriesByUser(long userId, JsonObject pagingData, Response.Listener<ZalberenResponse<PagingDataResponse<StorySliverData>>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.add("pagingData", pagingData);
        jsonObject.addProperty("userId", userId);

        Type returnType = new TypeToken<ZalberenResponse<PagingDataResponse<StorySliverData>>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/GetStoriesByUser", jsonObject, returnType, listener, errorListener));
    }

    public static void getPostsByMission(JsonObject pagingData, long missionId, Response.Listener<ZalberenResponse<PagingDataResponse<FeedItem>>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.add("pagingData", pagingData);
        jsonObject.addProperty("missionId", missionId);

        Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<FeedItem>>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/GetByMission", jsonObject, mType, listener, errorListener));
    }

    /**
     * The location id is a String, not a long, and is sent under "locationId".
     */
    public static void getPostsByLocation(JsonObject pagingData, String geoId, Response.Listener<ZalberenResponse<PagingDataResponse<FeedItem>>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.add("pagingData", pagingData);
        jsonObject.addProperty("locationId", geoId);

        Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<FeedItem>>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/GetByLocation", jsonObject, mType, listener, errorListener));
    }

    /**
     * The key is spelled "hashTagId" with a capital T, and the endpoint is GetByHashTag.
     */
    public static void getPostsByHashtag(JsonObject pagingData, long hashTagId, Response.Listener<ZalberenResponse<PagingDataResponse<FeedItem>>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.add("pagingData", pagingData);
        jsonObject.addProperty("hashTagId", hashTagId);

        Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<FeedItem>>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/GetByHashTag", jsonObject, mType, listener, errorListener));
    }

    /**
     * Posts by one user; getStoriesByUser is the story-level counterpart with the same "userId"
     * key.
     */
    public static void getPostsByUser(JsonObject pagingData, long userId, Response.Listener<ZalberenResponse<PagingDataResponse<FeedItem>>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.add("pagingData", pagingData);
        jsonObject.addProperty("userId", userId);

        Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<FeedItem>>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/GetByUser", jsonObject, mType, listener, errorListener));
    }

    /**
     * Same body shape as the getPostsBy* group, with the category id under "categoryId".
     */
    public static void getFeedByCategory(JsonObject pagingData, long categoryId, Response.Listener<ZalberenResponse<PagingDataResponse<FeedItem>>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.add("pagingData", pagingData);
        jsonObject.addProperty("categoryId", categoryId);

        Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<FeedItem>>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/GetByCategory", jsonObject, mType, listener, errorListener));
    }

    /**
     * Posts filtered by "brandId"; getStoriesByBrand sends the same key for stories.
     */
    public static void getPostsByBrand(JsonObject pagingData, long brandId, Response.Listener<ZalberenResponse<PagingDataResponse<FeedItem>>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.add("pagingData", pagingData);
        jsonObject.addProperty("brandId", brandId);

        Type mType = new TypeToken<ZalberenResponse<PagingDataResponse<FeedItem>>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/GetByBrand", jsonObject, mType, listener, errorListener));
    }

    /**
     * Fetches one post from the "/Get" endpoint; the getPostAndDispatch and setPostMoodDispatch
     * chains reuse it.
     */
    public static void getPost(long postId, Response.Listener<ZalberenResponse<FeedItem>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.addProperty("postId", postId);

        Type returnType = new TypeToken<ZalberenResponse<FeedItem>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/Get", jsonObject, returnType, listener, errorListener));
    }

    /**
     * Re-fetches a post and, on success, broadcasts response.response.data as an update; callers
     * get no success callback, only errorListener on failure.
     */
    public static void getPostAndDispatch(final long postId, final Response.ErrorListener errorListener) {
        getPost(postId, new Response.Listener<ZalberenResponse<FeedItem>>() {
                    @Override
                    public void onResponse(ZalberenResponse<FeedItem> response) {
                        EventBroadCastManager.getInstance().dispatchUpdate(response.response.data);
                    }
                }, errorListener);
    }

    /**
     * Low-level delete; the server's reply is parsed only as a String wrapper, and the caller
     * decides what happens locally.
     */
    public static void deletePost(final long postId, Response.Listener<ZalberenResponse<String>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.addProperty("postId", postId);

        Type returnType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/Delete", jsonObject, returnType, listener, errorListener));
    }

    /**
     * Deletes by post.postId and, only after the server reports success, broadcasts the same local
     * Post object (not server data) as deleted; on error nothing is dispatched.
     */
    public static void deletePost(final Post post, Response.ErrorListener errorListener) {
        deletePost(post.postId, new Response.Listener<ZalberenResponse<String>>() {
            @Override
            public void onResponse(ZalberenResponse<String> response) {
                EventBroadCastManager.getInstance().dispatchDelete(post);
            }
        }, errorListener);
    }

    /**
     * Uses the prebuilt GET_BY_STORY constant; the reply is every FeedItem in the story as a List,
     * with no paging.
     */
    public static void getByStory(long storyId, Response.Listener<ZalberenResponse<List<FeedItem>>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.addProperty("storyId", storyId);

        Type returnType = new TypeToken<ZalberenResponse<List<FeedItem>>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(PostService.GET_BY_STORY, jsonObject, returnType, listener, errorListener));
    }

    /**
     * moodType is sent under "moodId"; the story id goes under "storyId", unlike setPostMood,
     * which uses "postId".
     */
    public static void setStoryMood(long storyId, int moodType, Response.Listener<ZalberenResponse<String>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.addProperty("storyId", storyId);
        jsonObject.addProperty("moodId", moodType);

        Type returnType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/SetMoodForStory", jsonObject, returnType, listener, errorListener));
    }

    /**
     * Sets a mood on a single post; the reply carries no post data, so setPostMoodDispatch
     * re-fetches the post afterwards.
     */
    public static void setPostMood(long postId, int moodType, Response.Listener<ZalberenResponse<String>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.addProperty("postId", postId);
        jsonObject.addProperty("moodId", moodType);

        Type returnType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/SetMood", jsonObject, returnType, listener, errorListener));
    }

    /**
     * Two requests in sequence: SetMood, then on its success getPostAndDispatch fetches and
     * broadcasts the refreshed post. The same errorListener serves both steps, so it fires for
     * whichever step fails, e.g. mood saved but Get failed.
     */
    public static void setPostMoodDispatch(final long postId, int moodType, final Response.ErrorListener errorListener) {
        setPostMood(postId, moodType, new Response.Listener<ZalberenResponse<String>>() {
                    @Override
                    public void onResponse(ZalberenResponse<String> response) {
                        getPostAndDispatch(postId, errorListener);
                    }
                }, errorListener);
    }

    /**
     * The body is sent exactly as given: no token object is made here, so the caller builds the
     * full JSON, token fields included.
     */
    public static void createPost(JsonObject postBody, Response.Listener<ZalberenResponse<PostResponse>> listener, Response.ErrorListener errorListener) {
        Type responseType = new TypeToken<ZalberenResponse<PostResponse>>(){}.getType();
        ZalberenRequest<ZalberenResponse<PostResponse>> postRequest = new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2+PATH+"/Create", postBody, responseType, listener, errorListener);
        // DefaultRetryPolicy(TIMEOUT_MS, 0, 1f) means zero retries; after a timeout Volley reports
        // to errorListener instead of sending the same create request a second time.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(ZalberenRequest.TIMEOUT_MS, 0, 1f));
        ZalberenWebService.getRequestQueue().add(postRequest);
    }

    /**
     * Same as createPost but hits CreateRepost; the caller-built body and the no-retry policy work
     * the same way.
     */
    public static void createRePost(JsonObject postBody, Response.Listener<ZalberenResponse<PostResponse>> listener, Response.ErrorListener errorListener) {
        Type responseType = new TypeToken<ZalberenResponse<PostResponse>>(){}.getType();
        ZalberenRequest<ZalberenResponse<PostResponse>> postRequest = new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2+PATH+"/CreateRepost", postBody, responseType, listener, errorListener);
        postRequest.setRetryPolicy(new DefaultRetryPolicy(ZalberenRequest.TIMEOUT_MS, 0, 1f));
        ZalberenWebService.getRequestQueue().add(postRequest);
    }

    /**
     * Unlike createPost, this keeps the request's default retry policy; storyTitle is sent as
     * "title".
     */
    public static void createStoryWithPost(long postId, String storyTitle, Response.Listener<ZalberenResponse<PostResponse>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.addProperty("postId", postId);
        jsonObject.addProperty("title", storyTitle);

        Type returnType = new TypeToken<ZalberenResponse<PostResponse>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/CreateStoryWithPost", jsonObject, returnType, listener, errorListener));
    }

    /**
     * Creates an empty story with only a title; the new id comes back in
     * PostResponse.createdPostId.
     */
    public static void createStory(String title, Response.Listener<ZalberenResponse<PostResponse>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.addProperty("title", title);

        Type returnType = new TypeToken<ZalberenResponse<PostResponse>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/CreateStory", jsonObject, returnType, listener, errorListener));
    }

    /**
     * The story id is sent under "postId", not "storyId", and the title under "storyTitle", unlike
     * createStory's "title".
     */
    public static void updateStory(long storyId, String newTitle, Response.Listener<ZalberenResponse<String>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.addProperty("postId", storyId);
        jsonObject.addProperty("storyTitle", newTitle);

        Type returnType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/UpdateStory", jsonObject, returnType, listener, errorListener));
    }

    /**
     * storyIds is turned into a JSON array with the default Gson, e.g. [5, 9] becomes
     * "storyIds":[5,9]; an empty list sends [], and a null list becomes a JSON null.
     */
    public static void addToStory(long postId, List<Long> storyIds, Response.Listener<ZalberenResponse<String>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.add("storyIds", ZalberenWebService.getDefaultGson().toJsonTree(storyIds));
        jsonObject.addProperty("postId", postId);

        Type returnType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/AddToStory", jsonObject, returnType, listener, errorListener));
    }

    /**
     * Mirror of addToStory: same keys and array encoding, and only the endpoint differs.
     */
    public static void removeFromStory(long postId, List<Long> storyIds, Response.Listener<ZalberenResponse<String>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.add("storyIds", ZalberenWebService.getDefaultGson().toJsonTree(storyIds));
        jsonObject.addProperty("postId", postId);

        Type returnType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/RemoveFromStory", jsonObject, returnType, listener, errorListener));
    }

    /**
     * imageUrl is a path relative to S3_PATH; e.g. "img/a.jpg" is sent as S3_PATH + "img/a.jpg".
     * The reply is the new comment as a FeedItem.
     */
    public static void commentToStory(long storyId, String text, String imageUrl, Response.Listener<ZalberenResponse<FeedItem>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.addProperty("storyId", storyId);
        jsonObject.addProperty("text", text);

        // When there is no image, the key is still sent with an explicit JSON null, so
        // "messageImage" is always present in the body.
        if (imageUrl != null)
            jsonObject.addProperty("messageImage", S3_PATH + imageUrl);
        else
            jsonObject.add("messageImage", JsonNull.INSTANCE);

        Type returnType = new TypeToken<ZalberenResponse<FeedItem>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/CommentForStory", jsonObject, returnType, listener, errorListener));
    }

    /**
     * Same body rules as commentToStory (S3 prefix or explicit null), but keyed by "postId" and
     * sent to the Comment endpoint.
     */
    public static void comment(long postId, String text, String imageUrl, Response.Listener<ZalberenResponse<FeedItem>> listener, Response.ErrorListener errorListener) {
        JsonObject jsonObject = ZalberenWebService.newTokenJsonObject();
        jsonObject.addProperty("postId", postId);
        jsonObject.addProperty("text", text);

        if (imageUrl != null)
            jsonObject.addProperty("messageImage", S3_PATH + imageUrl);
        else
            jsonObject.add("messageImage", JsonNull.INSTANCE);

        Type returnType = new TypeToken<ZalberenResponse<FeedItem>>(){}.getType();
        ZalberenWebService.getRequestQueue().add(new ZalberenRequest<>(ZalberenWebService.BASE_URL_V2 + PATH + "/Comment", jsonObject, returnType, listener, errorListener));
    }

    /**
     * Posts the comment and broadcasts the FeedItem the server returns as an update; callers get
     * only error callbacks.
     */
    public static void commentDispatch(long postId, String text, String imageUrl, Response.ErrorListener errorListener) {
        comment(postId, text, imageUrl, new Response.Listener<ZalberenResponse<FeedItem>>() {
            @Override
            public void onResponse(ZalberenResponse<FeedItem> response) {
                EventBroadCastManager.getInstance().dispatchUpdate(response.response.data);
            }
        }, errorListener);
    }

    /**
     * Pages through the users who reposted a post; the request is built in a local so it could be
     * configured before being queued.
     */
    public static void getReposter(long postId, JsonObject pagingData, Response.Listener<ZalberenResponse<PagingDataResponse<User>>> listener, Response.ErrorListener errorListener) {
        JsonObject requestBody = ZalberenWebService.newTokenJsonObject();
        requestBody.addProperty("postId", postId);
        requestBody.add("pagingData", pagingData);

        Type returnType = new TypeToken<ZalberenResponse<PagingDataResponse<User>>>(){}.getType();
        ZalberenRequest<ZalberenResponse<PagingDataResponse<User>>> request = new ZalberenRequest<ZalberenResponse<PagingDataResponse<User>>>(ZalberenWebService.BASE_URL_V2+PATH+"/GetRePosters", requestBody, returnType, listener, errorListener);
        ZalberenWebService.getRequestQueue().add(request);
    }

    /**
     * A caller using this overload gets only success callbacks, because failures are handled by
     * the built-in toast handler.
     */
    public static void getSharePreferences(Response.Listener<ZalberenResponse<PreferencesManager.ShareStringPreference>> listener) {
        // This overload supplies a default error handler. A ZalberenError shows its own message in a
        // toast. Any other Volley error shows the generic R.string.proccess_error text. The
        // application context is used for the toast, so no Activity is needed.
        getSharePreferences(listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof ZalberenError) {
                    Toast.makeText(ZalberenApplication.getInstance(), error.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ZalberenApplication.getInstance(), R.string.proccess_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The body holds only what newTokenJsonObject() gives; no other parameters are sent.
     */
    public static void getSharePreferences(Response.Listener<ZalberenResponse<PreferencesManager.ShareStringPreference>> listener, Response.ErrorListener errorListener) {
        JsonObject requestBody = ZalberenWebService.newTokenJsonObject();

        Type returnType = new TypeToken<ZalberenResponse<PreferencesManager.ShareStringPreference>>(){}.getType();
        ZalberenRequest<ZalberenResponse<PreferencesManager.ShareStringPreference>> request = new ZalberenRequest<ZalberenResponse<PreferencesManager.ShareStringPreference>>(ZalberenWebService.BASE_URL_V2 + PATH + "/GetShareDefaults", requestBody, returnType, listener, errorListener);
        // 24 * 60 * 60 * 1000L = 86,400,000 ms, one day; the L suffix keeps the product in long
        // arithmetic. It is the only request in this class given a cache expiration.
        request.setCacheExpirationTime(24 * 60 * 60 * 1000L);
        ZalberenWebService.getRequestQueue().add(request);
    }

}
