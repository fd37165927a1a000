/*
 * Turns incoming GCM messages into one status-bar notification plus an app-wide unread-count
 * broadcast. onReceive ignores send-error and deleted messages. For any other message it reads the
 * text and a numeric badge from the extras, posts or cancels the notification under
 * NOTIFICATION_ID, and rebroadcasts all extras as com.zalberen.notifications.UNREADCOUNT.
 */
package com.zalberen.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalberen.R;
import com.zalberen.ui.activities.HomeActivity;

public class GCMReceiver extends BroadcastReceiver {
    static final String TAG = "ZalberenBroadcastReceiver";

    /**
     * Every notification reuses this id, so a new message replaces the previous one instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    
    private NotificationManager mNotificationManager;
    
    /**
     * Set at the start of each onReceive; the private helpers read it, so they can only run from
     * within onReceive.
     */
    Context ctx;
    
    /**
     * Returns 0 when the badge key is absent or its value does not parse as an integer: "5" gives
     * 5, and "five" gives 0.
     */
    public static int getNotificationCountFromPayload (Bundle payload) {
        int count = 0;
        if (payload.containsKey("badge")) {
            try {
                count = Integer.parseInt(payload.getString("badge"));
            } catch (NumberFormatException ex) {}
        }
        
        return count;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        ctx = context;
        String messageType = gcm.getMessageType(intent);
        
        if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            if (!GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Bundle payload = intent.getExtras();
                
                final String detailMessage = payload.getString("message");
                final int badge = getNotificationCountFromPayload(payload);
                
                // A notification is posted when there is non-empty text or a non-zero badge. Badge
                // 1 gives "You have 1 unread notification", badge 3 gives "You have 3 unread
                // notifications", and text with no badge gives "You have 0 unread notifications".
                if ((detailMessage != null && !detailMessage.equals("")) || badge != 0) {
                    String pluralSuffix = badge == 1 ? "" : "s";
                    String summaryMessage = "You have " + badge + " unread notification" + pluralSuffix;
                    
                    sendNotification(context, summaryMessage, detailMessage);
                } else {
                    clearNotifications();
                }
                
                // Sent in both branches and carries the whole payload, so receivers can read the
                // badge and message themselves.
                Intent unreadCountIntent = new Intent("com.zalberen.notifications.UNREADCOUNT");
                unreadCountIntent.putExtras(payload);
                
                context.sendBroadcast(unreadCountIntent);
                
            }
        }
        setResultCode(Activity.RESULT_OK);
    }
    
    /**
     * Cancels only this receiver's notification, while the static variant below cancels all of the
     * app's notifications.
     */
    private void clearNotifications() {
        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
    
    public static void clearNotifications(Context ctx) {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
    
    private void sendNotification(Context context, String summaryMessage, String detailMessage) {
        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Intent mainActivityIntent = new Intent(context, HomeActivity.class);
        // FLAG_CANCEL_CURRENT replaces the earlier pending intent each time; SDK 31 and later also
        // require FLAG_IMMUTABLE or FLAG_MUTABLE.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // The detail message becomes the title, and it may be null when only a badge arrived.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ctx)
        .setSmallIcon(R.drawable.ic_zalberen_gcm_sm)
        .setContentTitle(detailMessage)
        .setContentText(summaryMessage);
    
        builder.setContentIntent(contentIntent);
        // Auto-cancel removes the notification once the user taps it and HomeActivity opens.
        builder.setAutoCancel(true);
        
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
