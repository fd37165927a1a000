/*
 * Volley error that carries the numeric code the server sent alongside its message.
 */
package com.zalberen.io.ws;

import com.android.volley.VolleyError;

public class ZalberenError extends VolleyError {

	private static final long serialVersionUID = 3694453461970963006L;

	public int serverCode;

	public ZalberenError(int code, String exceptionMessage) {
		super(exceptionMessage);

		this.serverCode = code;
	}

}
