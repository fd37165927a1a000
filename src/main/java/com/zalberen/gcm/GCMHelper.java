/*
 * Handles GCM registration for a logged-in user. At app start it looks for a valid stored
 * registration id; if there is none, it registers with GCM on a background thread and sends the id
 * to the server through UserService.addUserDevice. A GCMHelper holding that id acts as both the
 * success and the error listener for that request. It stores the id, or null on failure, in
 * private preferences along with the app version code and an expiry seven days ahead.
 * getRegistrationId treats an id as missing after a version change or once that expiry passes,
 * which causes a new registration on the next start.
 */
package com.zalberen.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.io.ws.services.UserService;

import java.io.IOException;

public class GCMHelper implements Response.Listener<ZalberenResponse<String>>, Response.ErrorListener {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; // GCM Project number

    public static final String GCM_REGISTRATION_ID = "registration_id";
    public static final String GCM_APP_VERSION = "app_version";
    public static final String GCM_PREFERENCES = "gcm_prefs";
    public static final String GCM_EXPIRATION_TIME = "expiration_time";

    /**
     * 604800000 ms, which fits in an int before it is widened to long.
     */
    public static final long GCM_EXPIRE_TIME_MS = 1000 * 60 * 60 * 24 * 7; // 7
                                                                             // days

    private String mRegistrationId;

    /**
     * Does nothing without a logged-in user; with one, it registers only when getRegistrationId
     * returns null.
     */
    public static void setupCloudMessagingIfNeeded(Context context) {
        if (ZalberenWebService.getInstance(context).isUserLoggedIn()) {
            String regId = getRegistrationId(context);
            if (regId == null) {
                doRegister(context);
            }
        }
    }

    /**
     * Holds the id whose server upload this instance listens for, so onResponse knows which id to
     * store.
     */
    public GCMHelper(String registrationId) {
        super();
        mRegistrationId = registrationId;
    }

    private static void doRegister(Context context) {
        final GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(context);
        // GoogleCloudMessaging.register blocks on network I/O, so it runs off the calling thread.
        // An IOException is only printed and nothing is stored, so the next start tries again.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String regid = googleCloudMessaging.register(SENDER_ID);
                    GCMHelper helper = new GCMHelper(regid);
                    UserService.addUserDevice(regid, helper, helper);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Gets the current registration ID for application on GCM service.
     * <p>
     * Returns null if none is stored, the app version changed or the
     * registration has expired.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(GCM_PREFERENCES,
                Context.MODE_PRIVATE);
        String registrationId = prefs.getString(GCM_REGISTRATION_ID, null);

        // Defaults to 1 when nothing is stored. With no entry and a version code of 1 the version
        // check passes, but the missing expiry reads as -1 and counts as expired, so null is still
        // returned.
        int registeredVersion = prefs.getInt(GCM_APP_VERSION, 1);

        int currentVersion = getAppVersion(context);

        if (registeredVersion != currentVersion || isRegistrationExpired(context)) {
            // Stale after an app update or once expired
            registrationId = null;
        }

        return registrationId;
    }

    /**
     * Stores the given registration ID together with the app version and a new
     * expiration time.
     */
    private static void setRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = context.getSharedPreferences(GCM_PREFERENCES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GCM_REGISTRATION_ID, regId);
        // Storing the version code lets getRegistrationId drop the id after an app update.
        editor.putInt(GCM_APP_VERSION, getAppVersion(context));
        long expirationTime = System.currentTimeMillis() + GCM_EXPIRE_TIME_MS;

        editor.putLong(GCM_EXPIRATION_TIME, expirationTime);
        editor.commit();
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public static int getAppVersion(Context context) {
        int versionCode = 1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
        }
        return versionCode;
    }

    /**
     * @return Application's version name from the {@code PackageManager}.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "1.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
        }
        return versionName;
    }

    /**
     * Checks whether the stored GCM registration has expired.
     */
    private static boolean isRegistrationExpired(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(GCM_PREFERENCES,
                Context.MODE_PRIVATE);
        // A missing expiry reads as -1, which is always in the past, so an unset registration
        // counts as expired.
        long expirationTime = prefs.getLong(GCM_EXPIRATION_TIME, -1);
        return System.currentTimeMillis() > expirationTime;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Storing null with a new expiry makes getRegistrationId return null, so registration is
        // tried again on the next start.
        setRegistrationId(ZalberenApplication.getInstance(), null);
    }

    @Override
    public void onResponse(ZalberenResponse<String> response) {
        setRegistrationId(ZalberenApplication.getInstance(), mRegistrationId);
    }
    
    /**
     * Returns true only when Play services report SUCCESS. For an error the user can resolve, it
     * shows the resolution dialog, which needs the context to be an Activity; for any other error
     * it shows a toast.
     */
    public static boolean checkPlayServices(Context context) {
        boolean retVal = true;
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            retVal = false;
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil
                        .getErrorDialog(resultCode, (Activity) context,
                                PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(context, "No Google Play Services", Toast.LENGTH_SHORT).show();
            }
        }
        return retVal;
    }
}
