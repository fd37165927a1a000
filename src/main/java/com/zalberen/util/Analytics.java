package com.zalberen.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's own event log: tracked events are logged and kept, and a flush appends them to a file
 * of the app's private storage.
 */
public class Analytics {

    private static final String TAG = "Analytics";
    private static final String LOG_FILE = "analytics.log";
    /**
     * Events tracked since the last successful flush, oldest first; only the synchronized methods
     * touch it.
     */
    private static final List<String> sPendingEvents = new ArrayList<String>();
    private static File sLogFile;

    public static void init(Context context) {
        // Until this runs, flush returns at once and tracked events stay in memory.
        sLogFile = new File(context.getFilesDir(), LOG_FILE);
    }

    public static synchronized void track(Context context, String event, Map<String, String> properties) {
        // One tab-separated line: time in milliseconds, the event, then the map's toString, such
        // as "{screen=home}".
        String line = System.currentTimeMillis() + "\t" + event + "\t" + properties;
        Log.i(TAG, line);
        sPendingEvents.add(line);
    }

    /**
     * Appends the events kept since the last flush to the log file; they stay kept if it fails.
     */
    public static synchronized void flush(Context context) {
        if (sLogFile == null || sPendingEvents.isEmpty()) {
            return;
        }
        // Opened in append mode, so the lines of earlier flushes stay in the file.
        try (FileWriter writer = new FileWriter(sLogFile, true)) {
            for (String line : sPendingEvents) {
                writer.write(line + "\n");
            }
            sPendingEvents.clear();
        } catch (IOException e) {
            Log.e(TAG, "Could not write " + sLogFile, e);
        }
    }
}
