/*
 * Wraps the mission endpoints as static calls that each send one request and return nothing. Every
 * call follows the same order: it starts from the token-bearing JSON body given by
 * ZalberenWebService.newTokenJsonObject(), adds any ids or paging data, and captures the full
 * generic reply type with a TypeToken. It then builds a ZalberenRequest for BASE_URL_V2 + PATH +
 * endpoint name and adds it to the shared request queue. Results and failures come back only
 * later, through the listener and errorListener the caller passed in.
 */
package com.zalberen.io.ws.services;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zalberen.io.model.Mission;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenRequest;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;

import java.lang.reflect.Type;
import java.util.List;

public class MissionService {

    /**
     * Placed between BASE_URL_V2 and the endpoint name; for example "%s%s/Feed" becomes
     * BASE_URL_V2 followed by "/MissionService.asmx/Feed".
     */
    public static final String PATH = "/MissionService.asmx";

    public static class MissionResponse {
        @SerializedName("Featured")
        public List<Mission> featuredMissions;

        @SerializedName("Trending")
        public List<Mission> trendingMissions;

        @SerializedName("Promo")
        public List<Mission> promoMissions;

        @SerializedName("New")
        public List<Mission> newMissions;

    }

    /**
     * The body holds only the token, and the listener receives the four feed lists inside the
     * ZalberenResponse wrapper.
     */
    public static void getMissionsFeed(Response.Listener<ZalberenResponse<MissionResponse>> listener, Response.ErrorListener errorListener) {
        final JsonObject postData = ZalberenWebService.newTokenJsonObject();
        // The anonymous TypeToken subclass keeps the generic argument at runtime, so Gson can
        // build ZalberenResponse<MissionResponse> and not a raw map.
        final Type responseType = new TypeToken<ZalberenResponse<MissionResponse>>(){}.getType();
        final ZalberenRequest<ZalberenResponse<MissionResponse>> request =
                new ZalberenRequest<>(String.format("%s%s/Feed", ZalberenWebService.BASE_URL_V2, PATH), postData, responseType, listener, errorListener);

        // Adding the request to the shared queue is what dispatches it; the method returns at once
        // and the reply arrives through the listeners.
        ZalberenWebService.getRequestQueue().add(request);
    }

    /**
     * missionId is added as a JSON number next to the token, and the reply is decoded as a single
     * Mission.
     */
    public static void getMission(long missionId, Response.Listener<ZalberenResponse<Mission>> listener, Response.ErrorListener errorListener) {
        final JsonObject postData = ZalberenWebService.newTokenJsonObject();
        postData.addProperty("missionId", missionId);
        final Type responseType = new TypeToken<ZalberenResponse<Mission>>(){}.getType();
        final ZalberenRequest<ZalberenResponse<Mission>> request =
                new ZalberenRequest<>(String.format("%s%s/Get", ZalberenWebService.BASE_URL_V2, PATH), postData, responseType, listener, errorListener);

        ZalberenWebService.getRequestQueue().add(request);
    }

    /**
     * pagingData is attached under "pagingData" exactly as the caller built it, and the reply is
     * one page of missions wrapped in PagingDataResponse.
     */
    public static void getForBrand(long brandId, JsonObject pagingData, Response.Listener<ZalberenResponse<PagingDataResponse<Mission>>> listener, Response.ErrorListener errorListener) {
        final JsonObject postData = ZalberenWebService.newTokenJsonObject();
        postData.addProperty("brandId", brandId);
        postData.add("pagingData", pagingData);
        final Type responseType = new TypeToken<ZalberenResponse<PagingDataResponse<Mission>>>(){}.getType();
        final ZalberenRequest<ZalberenResponse<PagingDataResponse<Mission>>> request =
                new ZalberenRequest<>(String.format("%s%s/GetForBrand", ZalberenWebService.BASE_URL_V2, PATH), postData, responseType, listener, errorListener);

        ZalberenWebService.getRequestQueue().add(request);
    }

    /**
     * Builds the same body shape as getForBrand, with categoryId in place of brandId, and sends it
     * to the GetForCategory endpoint.
     */
    public static void getForCategory(long categoryId, JsonObject pagingData, Response.Listener<ZalberenResponse<PagingDataResponse<Mission>>> listener, Response.ErrorListener errorListener) {
        final JsonObject postData = ZalberenWebService.newTokenJsonObject();
        postData.addProperty("categoryId", categoryId);
        postData.add("pagingData", pagingData);
        final Type responseType = new TypeToken<ZalberenResponse<PagingDataResponse<Mission>>>(){}.getType();
        final ZalberenRequest<ZalberenResponse<PagingDataResponse<Mission>>> request =
                new ZalberenRequest<>(String.format("%s%s/GetForCategory", ZalberenWebService.BASE_URL_V2, PATH), postData, responseType, listener, errorListener);

        ZalberenWebService.getRequestQueue().add(request);
    }
}
