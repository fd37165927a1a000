/*
 * Empty listener for both success and failure, so it can be passed where a callback is required
 * and extended to override only one side.
 */
package com.zalberen.io.ws;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class SimpleWSListener<T> implements Response.ErrorListener, Response.Listener<ZalberenResponse<T>> {

	@Override
	public void onResponse(ZalberenResponse<T> response) {
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		
	}

}
