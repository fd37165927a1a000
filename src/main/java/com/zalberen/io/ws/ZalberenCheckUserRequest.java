package com.zalberen.io.ws;

import com.android.volley.Response;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Request that hands every parsed response to the listener, skipping the server code check done in
 * ZalberenRequest.
 */
public class ZalberenCheckUserRequest<T> extends ZalberenRequest<T> {

	public ZalberenCheckUserRequest(String url, JsonObject body, Type clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(url, body, clazz, listener, errorListener);
	}

	@Override
	protected void deliverResponse(T response) {
		if (listener != null) {
			listener.onResponse(response);
		}
	}

}
