/*
 * Models a paged notification reply. toListResponse copies code, count and message and lifts the
 * Notifications list out as data, leaving pagingData and unseenCount behind.
 */
package com.zalberen.io.ws;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotificationResponse<T> {
	@SerializedName("PagingData")
	public JsonElement pagingData;

	@SerializedName("Notifications")
	public List<T> list;

	@SerializedName("UnseenCount")
	public int unseenCount;

	public static <T> ZalberenResponse<List<T>> toListResponse(ZalberenResponse<NotificationResponse<T>> response) {
		ZalberenResponse<List<T>> resp = new ZalberenResponse<List<T>>();
		resp.response = new BaseResponse<List<T>>();
		resp.response.code = response.response.code;
		resp.response.count = response.response.count;
		resp.response.message = response.response.message;

		// A null payload is allowed here and leaves data null in the result.
		if (response.response.data != null) {
			resp.response.data = response.response.data.list;
		}

		return resp;
	}
}
