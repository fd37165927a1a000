/*
 * Generic paged reply whose items arrive under Objects. toListResponse copies code, count and
 * message into a list envelope and keeps only the list from the payload, dropping pagingData.
 */
package com.zalberen.io.ws;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PagingDataResponse<T> {
	@SerializedName("PagingData")
	public JsonElement pagingData;

	@SerializedName("Objects")
	public List<T> list;

	public static <T> ZalberenResponse<List<T>> toListResponse(ZalberenResponse<PagingDataResponse<T>> response) {
		ZalberenResponse<List<T>> resp = new ZalberenResponse<List<T>>();
		resp.response = new BaseResponse<List<T>>();
		resp.response.code = response.response.code;
		resp.response.count = response.response.count;
		resp.response.message = response.response.message;

		// Without a payload, the result's data stays null.
		if (response.response.data != null) {
			resp.response.data = response.response.data.list;
		}
		return resp;
	}
}
