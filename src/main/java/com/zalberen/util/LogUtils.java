package com.zalberen.util;

import android.util.Log;

import com.android.volley.VolleyError;

/**
 * Static logging helpers.
 */
public class LogUtils {

    private static final String TAG = "Zalberen";

    /**
     * Logs a request's failure, with the server's reply body when there is one.
     */
    public static void LOGE(VolleyError error) {
        // The message can be null; valueOf logs it as "null".
        Log.e(TAG, String.valueOf(error.getMessage()), error);
        if (error.networkResponse != null && error.networkResponse.data != null) {
            // The body is decoded with the platform's default charset.
            Log.e(TAG, new String(error.networkResponse.data));
        }
    }
}
