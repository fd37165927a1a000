package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the BugSense crash-reporting SDK (no registry serves it and its service is gone):
 * starting a session only notes it in the log; nothing is sent.
 */
public class BugSenseHandler {

    private static final String TAG = "BugSenseHandler";

    /**
     * The API key is ignored.
     */
    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "crash-report session started for " + context.getPackageName());
    }
}
