package com.zalberen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalberen.io.PreferencesManager;
import com.zalberen.io.model.AccountType;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.stubs.StubServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its host does here: the stubs/ web service is started before the app is
 * created, the app starts from the launcher activity of its manifest, and the activities it starts
 * are followed. After each run the app's process-wide singletons are dropped, as a new process
 * would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @After
    public void endProcess() throws Exception {
        // The process's requests end with it, so no late reply reaches the next run.
        Field webService = ZalberenWebService.class.getDeclaredField("sInstance");
        webService.setAccessible(true);
        // The field is read directly, and the queue is only touched when this run made a web
        // service.
        if (webService.get(null) != null) {
            RequestQueue queue = ZalberenWebService.getRequestQueue();
            // The filter accepts every request, whatever its tag.
            queue.cancelAll(request -> true);
            queue.stop();
        }
        // Each class must keep a static field named sInstance; a rename makes getDeclaredField
        // throw NoSuchFieldException in every teardown.
        for (Class<?> c : new Class<?>[] {ZalberenWebService.class, PreferencesManager.class}) {
            Field instance = c.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Signs in on the stubs/ web service and stores the token as a past sign-in leaves it; the web
     * service reads it as it does at start.
     */
    protected static String storeToken(String userName, String password) throws Exception {
        JsonObject body = new JsonObject();
        // The account type goes over as the enum's ordinal, so reordering AccountType changes what
        // is sent.
        body.addProperty("type", AccountType.Zalberen.ordinal());
        body.addProperty("userName", userName);
        body.addProperty("password", password);
        // The token is the envelope's "Data" member; a reply without one ends here with a
        // NullPointerException.
        String token = callServer(null, "UserService.asmx/Authenticate", body).get("Data").getAsString();
        storeToken(token);
        return token;
    }

    /**
     * Calls a method of the stubs/ web service (e.g. "UserService.asmx/Get") with the user's token,
     * or with none when it is null; answers the reply's envelope ("d").
     */
    protected static JsonObject callServer(String token, String method, JsonObject body) throws Exception {
        // The token is nested as {"token": {"token": ...}}, and the caller's body is changed in
        // place.
        if (token != null) {
            JsonObject tokenObject = new JsonObject();
            tokenObject.addProperty("token", token);
            body.add("token", tokenObject);
        }
        // For example StubServer.BASE + "/v2/UserService.asmx/Authenticate".
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE + "/v2/" + method).openConnection();
        // With output on, writing the body sends the request as a POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an HTTP error status, so a failing call ends the test here
        // rather than answering null.
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("d");
    }

    protected static void storeToken(String token) {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesManager.getInstance(app).storeStringValue(ZalberenWebService.AUTH_TOKEN, token);
        // init runs after the token is stored, so the web service finds it as it would at start.
        ZalberenWebService.getInstance(app).init();
    }

    /** Starts the launcher activity of the manifest. */
    protected static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity that the given one started last, or returns null if it started none. */
    protected static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    private static Activity start(Intent intent) throws Exception {
        // The intent must name its component; an implicit intent fails here.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible in turn.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * Runs the main looper, where Volley delivers the web service's replies, until the condition
     * holds or the time (10 seconds unless given) passes; returns the condition.
     */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 10000);
    }

    protected static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before each idle, so one that already holds returns without
        // running the looper.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives Volley's network threads time to post their replies between idles.
            Thread.sleep(20);
        }
        // Tested once more after the deadline, so a reply delivered by the last idle still counts.
        return condition.getAsBoolean();
    }
}
