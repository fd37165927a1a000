package com.zalberen.io.ws.services;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalberen.io.model.Location;
import com.zalberen.io.ws.ZalberenRequest;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;

import java.lang.reflect.Type;
import java.util.List;

public class LocationService {

	public static final String PATH = "/LocationService.asmx";	
	
	/**
	 * Get a list of locations based on query
	 * 
	 * @param latitude
	 * @param longitude
	 * @param query
	 * @param listener
	 * @param errorListener
	 */
	public static void getLocations(double latitude, double longitude,
			String query,
			Listener<ZalberenResponse<List<Location>>> listener,
			ErrorListener errorListener) {
		// The URL is also the key used to cancel requests still pending for it.
		String url = ZalberenWebService.BASE_URL_V2 + PATH + "/"
				+ "GetByLatLong";
		// Cancel pending requests so only the last one is issued.
		ZalberenWebService.cancelRequest(url);

		JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();
		jsonObj.addProperty("latitude", latitude);
		jsonObj.addProperty("longitude", longitude);
		jsonObj.addProperty("query", query);

		Type mType = new TypeToken<ZalberenResponse<List<Location>>>(){}.getType();
		ZalberenRequest<ZalberenResponse<List<Location>>> req = new ZalberenRequest<ZalberenResponse<List<Location>>>(
				url, jsonObj, mType, listener, errorListener);
		ZalberenWebService.getRequestQueue().add(req);

	}
}
