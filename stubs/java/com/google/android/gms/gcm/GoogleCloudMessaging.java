package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging (a push service that no registry serves
 * and that needs a device with Play services): registering hands back an id that this class makes;
 * pushes are intents whose "message_type" extra tells their kind. No network.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private static GoogleCloudMessaging sInstance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /** Answers a new registration id for the given senders. */
    public String register(String... senderIds) throws IOException {
        return TextUtils.join(",", senderIds) + ":" + UUID.randomUUID().toString().replace("-", "");
    }

    /** The push's kind; a plain data message when the intent names none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
