/*
 * POST request whose body is a JSON object and whose response is parsed with Gson into the given
 * type. It sends client version and timezone headers with each call. Parsing runs through
 * parseNetworkResponse, using the parser set by withParser or else the shared default. The cache
 * entry follows mCacheExp. deliverResponse then sends the result to the listener only when the
 * server code is OK, and turns any other code into a ZalberenError.
 */
package com.zalberen.io.ws;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ZalberenRequest<T> extends Request<T> {

	/**
	 * Values of BaseResponse.code; deliverResponse treats only OK as success.
	 */
	public interface ServerCode {

		public final static int OK = 0;
		public final static int WARNING = 1;
		public final static int ERROR = -1;
		public final static int LOGOUT = -2;

	}

	public static final boolean DEBUG = false;

	/**
	 * Per-attempt socket timeout in milliseconds.
	 */
	public static final int TIMEOUT_MS = 20000;

	public static final int CACHE_DEFAULT_EXP = 0;
	public static final int CACHE_IGNORE_EXP = -1;
	/**
	 * Millisecond duration added to the current time when CACHE_IGNORE_EXP is requested.
	 */
	public static final long CACHE_MAX_AGE = 1492154928;

	protected long mCacheExp = CACHE_DEFAULT_EXP;

	protected final Response.Listener<T> listener;
	protected final JsonObject body;
	protected final Type clazz;
	protected Gson mGson;

	public ZalberenRequest(String url, JsonObject body, Type clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		// Allows one retry; with a backoff multiplier of 1.0, Volley doubles the timeout for the
		// retry, from 20000 to 40000 ms.
		setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 1, 1.0f));
		this.body = body;
		this.clazz = clazz;
		this.listener = listener;
	}

	/**
	 * Must be called before the request is parsed; otherwise parseNetworkResponse fills mGson with
	 * the default parser.
	 */
	public ZalberenRequest<T> withParser(Gson gson) {
		mGson = gson;
		return this;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("accept", "application/json");
		headerMap.put("ClientVersion", "ANDROID_" + ZalberenWebService.sAppVersion);
		headerMap.put("Timezone", getCurrentTimezoneAbbreviation());
		headerMap.put("TimezoneOffsetHours", getCurrentTimezoneOffset());
		return headerMap;
	}

	public void setCacheExpirationTime(long time) {
		mCacheExp = time;
	}

	@Override
	public String getBodyContentType() {
		return "application/json";
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// The body must be non-null. It is encoded with the platform default charset.
		return body.toString().getBytes();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void deliverResponse(T response) {
		// With no listener, nothing is delivered, not even the error for a non-OK server code.
		if (listener != null) {
			// Assumes T is a ZalberenResponse; any other response type fails this cast with a
			// ClassCastException.
			ZalberenResponse<T> yappResponse = (ZalberenResponse<T>) response;
			BaseResponse<T> baseResponse = yappResponse.response;
			if (baseResponse.code == ServerCode.OK) {
				listener.onResponse(response);
			} else {
				// Server-side failures reach the error listener as ZalberenError with the server
				// code and message.
				deliverError(new ZalberenError(baseResponse.code, baseResponse.message));
			}
		}
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// Volley falls back to ISO-8859-1 when the Content-Type header names no charset.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

			if (mGson == null) {
				mGson = ZalberenWebService.getDefaultGson();
			}
			return Response.success(mGson.fromJson(json, clazz), parseCacheHeaders(response, mCacheExp));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}

	public static String getCurrentTimezoneAbbreviation() {
		TimeZone tz = TimeZone.getDefault();
		return tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault());
	}

	public static String getCurrentTimezoneOffset() {

		// The offset is taken at the current instant, so daylight saving time is included.
		TimeZone tz = TimeZone.getDefault();
		Calendar cal = GregorianCalendar.getInstance(tz);
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

		// Example: UTC-5:30 is -19800000 ms; /3600000 gives -5 and abs gives 5; /60000 gives -330,
		// %60 gives -30 and abs gives 30, so the result is "05:30".
		String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));

		return (offsetInMillis >= 0 ? "+" : "-") + offset;
	}

	public static Cache.Entry parseCacheHeaders(NetworkResponse response, long cacheExp) {
		Cache.Entry entry = null;
		// The default of 0 keeps whatever caching the server's HTTP headers allow.
		if (cacheExp == CACHE_DEFAULT_EXP) {
			entry = HttpHeaderParser.parseCacheHeaders(response);
		} else {
			// Ignore server cache headers and keep the response for the given time (or the maximum age)
			long now = System.currentTimeMillis();
			long cacheExpired = cacheExp == CACHE_IGNORE_EXP ? CACHE_MAX_AGE : cacheExp;
			long softExpire = now + cacheExpired;
			// Soft and hard expiry are equal, so there is no window for a background refresh. For
			// example, cacheExp 60000 expires the entry at now+60000. A null etag means no
			// conditional revalidation.
			long ttl = now + cacheExpired;
			entry = new Cache.Entry();
			entry.data = response.data;
			entry.etag = null;
			entry.softTtl = softExpire;
			entry.ttl = ttl;
			entry.serverDate = now;
			entry.responseHeaders = response.headers;
		}
		return entry;
	}

}
