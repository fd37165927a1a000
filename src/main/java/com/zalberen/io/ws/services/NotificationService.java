/*
 * Wraps the notification endpoints as static calls that each build a token-bearing JSON body, add
 * any paging data or id, and queue one ZalberenRequest on the shared queue. The reply type for
 * each call is fixed by a TypeToken. The listener or errorListener receives the outcome
 * asynchronously.
 */
package com.zalberen.io.ws.services;

import com.android.volley.Response;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalberen.io.model.Notification;
import com.zalberen.io.ws.NotificationResponse;
import com.zalberen.io.ws.ZalberenRequest;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;

import java.lang.reflect.Type;

public class NotificationService {

    public static final String PATH = "/NotificationService.asmx";

    /**
     * Fetches one page of notifications; pagingData goes under "pagingData", and the reply is
     * decoded as NotificationResponse of Notification.
     */
    public static void get(JsonObject pagingData, Response.Listener<ZalberenResponse<NotificationResponse<Notification>>> listener, Response.ErrorListener errorListener) {
        final JsonObject postData = ZalberenWebService.newTokenJsonObject();
        postData.add("pagingData", pagingData);
        final Type responseType = new TypeToken<ZalberenResponse<NotificationResponse<Notification>>>(){}.getType();
        final ZalberenRequest<ZalberenResponse<NotificationResponse<Notification>>> request =
                new ZalberenRequest<>(String.format("%s%s/Get", ZalberenWebService.BASE_URL_V2, PATH), postData, responseType, listener, errorListener);

        ZalberenWebService.getRequestQueue().add(request);
    }

    /**
     * Leaves the reply as a raw JsonElement, so callers must read the shape of the type list
     * themselves.
     */
    public static void getNotificationTypes(Response.Listener<ZalberenResponse<JsonElement>> listener, Response.ErrorListener errorListener) {
        final JsonObject postData = ZalberenWebService.newTokenJsonObject();
        final Type responseType = new TypeToken<ZalberenResponse<JsonElement>>(){}.getType();
        final ZalberenRequest<ZalberenResponse<JsonElement>> request =
                new ZalberenRequest<>(String.format("%s%s/GetNotificationTypes", ZalberenWebService.BASE_URL_V2, PATH), postData, responseType, listener, errorListener);

        ZalberenWebService.getRequestQueue().add(request);
    }

    /**
     * The body carries only the token, so the request names no particular notifications; the reply
     * payload is read as a String.
     */
    public static void markAllSeen(Response.Listener<ZalberenResponse<String>> listener, Response.ErrorListener errorListener) {
        final JsonObject postData = ZalberenWebService.newTokenJsonObject();
        final Type responseType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        final ZalberenRequest<ZalberenResponse<String>> request =
                new ZalberenRequest<>(String.format("%s%s/MarkAllSeen", ZalberenWebService.BASE_URL_V2, PATH), postData, responseType, listener, errorListener);

        ZalberenWebService.getRequestQueue().add(request);
    }

    /**
     * Marks a single notification by id; notificationId is added to the body as a JSON number.
     */
    public static void markSeen(long notificationId, Response.Listener<ZalberenResponse<String>> listener, Response.ErrorListener errorListener) {
        final JsonObject postData = ZalberenWebService.newTokenJsonObject();
        postData.addProperty("notificationId", notificationId);
        final Type responseType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        final ZalberenRequest<ZalberenResponse<String>> request =
                new ZalberenRequest<>(String.format("%s%s/MarkSeen", ZalberenWebService.BASE_URL_V2, PATH), postData, responseType, listener, errorListener);

        ZalberenWebService.getRequestQueue().add(request);
    }

}
