/*
 * Has a second user act on the signed-in user through the stub server, then opens the app and
 * checks the activity tab against the server's unseen count. Pushes are sent as broadcasts to the
 * app's GCM receiver and checked in the notification manager and the tab's count. call fails the
 * test on any nonzero reply code, so a setup step cannot fail silently.
 */
package com.zalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalberen.gcm.GCMReceiver;
import com.zalberen.stubs.StubServer;
import com.zalberen.ui.activities.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Ann's notifications: the activity tab lists what the stubs/ server noted for her and marks it
 * seen; a push shows the notification and the unread count on the tab. A tall screen shows the
 * whole list.
 */
@Config(qualifiers = "h1280dp")
public class NotificationsTest extends AppHost {

    private String mAnnToken;

    @Before
    public void signIn() throws Exception {
        StubServer.reset();
        mAnnToken = storeToken("ann", "secret1");
    }

    @Test
    public void activityTabListsTheServersNotificationsAndMarksThemSeen() throws Exception {
        String dan = storeToken("dan", "secret3");
        // GetByToken's Data is the user record whose userId feeds the other calls.
        JsonObject ann = call(mAnnToken, "UserService.asmx/GetByToken", new JsonObject());
        JsonObject byUser = new JsonObject();
        byUser.addProperty("userId", ann.get("userId").getAsLong());
        // The signed-in user's first post is the target of the comment and the mood.
        long postId = call(mAnnToken, "PostService.asmx/GetByUser", byUser).getAsJsonArray("Objects")
                .get(0).getAsJsonObject().get("postId").getAsLong();
        JsonObject onPost = new JsonObject();
        onPost.addProperty("postId", postId);
        onPost.addProperty("text", "Looks good");
        // One body carries both the comment text and the mood id and is sent to both calls; call
        // copies it each time.
        onPost.addProperty("moodId", 5);
        call(dan, "UserService.asmx/Follow", byUser);
        call(dan, "PostService.asmx/Comment", onPost);
        call(dan, "PostService.asmx/SetMood", onPost);
        // The second user's token was stored last, so the signed-in user's token is stored again
        // to make the app start as them.
        storeToken(mAnnToken);

        HomeActivity home = openHome();
        home.findViewById(R.id.activity_container).performClick();
        assertTrue(waitFor(() -> texts(home).containsAll(List.of("dan follows you",
                "dan commented on your yap", "Looks good", "dan has a mood on your yap"))));
        // Opening the tab should mark the notifications seen; polling gives that request time, and
        // then the tab's count must be gone.
        assertTrue(waitFor(() -> call(mAnnToken, "NotificationService.asmx/Get", new JsonObject())
                .get("UnseenCount").getAsInt() == 0));
        assertEquals(View.GONE, home.findViewById(R.id.activity_count).getVisibility());
    }

    @Test
    public void pushShowsTheNotificationAndTheUnreadCount() throws Exception {
        HomeActivity home = openHome();
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        push("dan follows you", "3");
        // The notification is looked up by the receiver's fixed id; its text carries the badge
        // count from the push.
        Notification shown = shadowOf(manager).getNotification(GCMReceiver.NOTIFICATION_ID);
        assertEquals("dan follows you", shadowOf(shown).getContentTitle());
        assertEquals("You have 3 unread notifications", shadowOf(shown).getContentText());
        TextView count = (TextView) home.findViewById(R.id.activity_count);
        assertTrue(waitFor(() -> count.isShown() && "3".equals(count.getText().toString())));

        // A push with no message and a badge of 0 must remove the notification and hide the tab's
        // count.
        push(null, "0");
        assertNull(shadowOf(manager).getNotification(GCMReceiver.NOTIFICATION_ID));
        assertTrue(waitFor(() -> !count.isShown()));
    }

    private static HomeActivity openHome() throws Exception {
        Activity launcher = launch();
        assertTrue(waitFor(launcher::isFinishing));
        return (HomeActivity) follow(launcher);
    }

    /** Hands a GCM push to the app as the device's push service does. */
    private static void push(String message, String badge) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.zalberen")
                .putExtra("message", message).putExtra("badge", badge);
        // Idling runs the receiver's handling of the broadcast on the main looper before the test
        // looks at the result.
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the stubs/ server answers (its "Data") to a method called with the user's token. */
    private static JsonObject call(String token, String method, JsonObject body) {
        try {
            // deepCopy keeps the caller's body as built, whatever callServer does with it, since
            // bodies are reused across calls.
            JsonObject reply = callServer(token, method, body.deepCopy());
            // The whole reply becomes the failure message unless Code is 0; a Data that is not an
            // object, such as null, becomes an empty object.
            assertEquals(reply.toString(), 0, reply.get("Code").getAsInt());
            return reply.get("Data").isJsonObject() ? reply.getAsJsonObject("Data") : new JsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Only shown TextViews count, so hidden or gone views cannot satisfy the check in the tab
        // test.
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
