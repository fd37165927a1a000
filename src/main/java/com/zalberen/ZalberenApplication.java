/*
 * Application object that stores itself as a static singleton when the process starts. On start it
 * resolves the build environment, starts crash reporting, analytics, cloud-messaging registration
 * and the image loader, and seeds a user location from the last known GPS and network fixes. It
 * caches the logged-in user, loading it from ZalberenWebService when a session exists, and writes
 * the user id into PreferencesManager. Location changes pass through isBetterLocation, which
 * weighs a fix's age against its accuracy. logout clears the stored keys, the web-service session
 * and the cached user, but keeps the old user's id as the last user id.
 */
package com.zalberen;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.bugsense.trace.BugSenseHandler;
import com.zalberen.gcm.GCMHelper;
import com.zalberen.io.PreferencesManager;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.io.ws.services.ImageService;
import com.zalberen.io.ws.services.PostService;
import com.zalberen.util.Analytics;
import com.zalberen.util.social.FacebookWrapper;
import com.zalberen.util.social.FoursquareWrapper;
import com.zalberen.util.social.TwitterWrapper;

public class ZalberenApplication extends Application {

    public static final String LOGGED_USER = "logged_user";

    private static ZalberenApplication sAppInstance;
    public static Environments sEnvironment;
    private int density;

    
    private User mLoggedUser;
    private Location mUserLocation;

    /**
     * Five minutes in milliseconds (300000). It is the staleness limit for the current fix and
     * also the "significantly newer/older" window in isBetterLocation.
     */
    private final static int LOCATION_TIMEOUT = 5 * 60 * 1000;

    public static ZalberenApplication getInstance() {
        return sAppInstance;
    }

    public boolean isLoggedUserNull() {
        return mLoggedUser == null;
    }

    /**
     * Fills the cache from the web service's stored user the first time it is asked while a
     * session exists. Returns null when neither source has a user.
     */
    public User getLoggedUser() {
        ZalberenWebService service = ZalberenWebService.getInstance(sAppInstance);
        if (mLoggedUser == null && service.isUserLoggedIn()) {
            mLoggedUser = service.getStoredUser();
        }

        return mLoggedUser;
    }

    public boolean isUserProfileAvailable() {
        return mLoggedUser != null;
    }

    public void setLoggedUser(User loggeduser) {
        mLoggedUser = loggeduser;
        // Only a non-null user writes its id to preferences; passing null clears the cache but
        // leaves the stored id as it is.
        if (loggeduser != null && sAppInstance != null) {
            PreferencesManager.getInstance(sAppInstance).setUserId(loggeduser.userId);
        }
    }

    /**
     * Prefers the id saved in preferences. Otherwise it falls back to the logged-in user, which
     * may be loaded on demand, and returns 0 when there is none.
     */
    public static long getLoggedUserId() {
        long id;
        if (PreferencesManager.getInstance(sAppInstance).containsValue("userId")) {
            id = PreferencesManager.getInstance(sAppInstance).getUserId();
        } else {
            User u = getInstance().getLoggedUser();
            id = u == null ? 0 : u.userId;
        }
        return id;
    }

    public int getDensity() {
        return density;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        sAppInstance = this;
        // getEnvSetting depends on sAppInstance being set on the line above, and returns an empty
        // string without it. Environments.valueOf throws unless the ENV_NAME string is exactly
        // DEV, QA, STAGE or PROD.
        sEnvironment = Environments.valueOf(getEnvSetting(R.string.ENV_NAME));

        density = getResources().getDisplayMetrics().densityDpi;
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
        Analytics.init(this);

        // Registers with GCM if a user is logged in and no valid registration is stored
        GCMHelper.setupCloudMessagingIfNeeded(this);

        YappImageLoader.getInstance().init(this);
        PostService.getSharePreferences(null, null);
        ImageService.getVideoSettings(null, null);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        Location networkLocation = locationManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // When both fixes exist, the network fix wins only if isBetterLocation prefers it over the
        // GPS fix. When only one exists it is used as is, and when neither exists the location
        // stays null.
        if (gpsLocation != null && networkLocation != null) {
            if (isBetterLocation(networkLocation, gpsLocation)) {
                mUserLocation = networkLocation;
            } else {
                mUserLocation = gpsLocation;
            }
        } else if (gpsLocation != null) {
            mUserLocation = gpsLocation;
        } else if (networkLocation != null) {
            mUserLocation = networkLocation;
        }
    }

    public Location getCurrentLocation() {
        return mUserLocation;
    }

    public boolean requiresLocationUpdate() {
        boolean required = true;

        if (mUserLocation != null) {
            // True once the fix is older than LOCATION_TIMEOUT: for a fix taken at time T it
            // becomes required after T + 300000 ms. It is always required while no fix is known.
            required = mUserLocation.getTime() + LOCATION_TIMEOUT < System.currentTimeMillis();
        }

        return required;
    }

    public void setCurrentLocation(Location location) {        
        // Replaces the current fix only when isBetterLocation prefers the new one; the first fix
        // is always accepted.
        if (isBetterLocation(location, mUserLocation)) {
            mUserLocation = location;
        }
    }

    public static String getEnvSetting(int key) {
        ZalberenApplication app = getInstance();
        String setting = "";
        if (app != null) {
            setting = app.getString(key);
        }

        return setting;
    }

    /**
     * Example: a fix 2 minutes newer with accuracy 50 m, against a current fix of 30 m, gives
     * accuracyDelta 20. That is less accurate but not by more than 200, so it wins only if both
     * fixes come from the same provider. A fix 6 minutes newer wins whatever its accuracy, and one
     * 6 minutes older always loses.
     */
    protected static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean retVal = false;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            retVal = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > LOCATION_TIMEOUT;
            boolean isSignificantlyOlder = timeDelta < -LOCATION_TIMEOUT;
            boolean isNewer = timeDelta > 0;
            // If it's been more than the timeout since the current location,
            // use the new location
            if (isSignificantlyNewer) {
                retVal = true;
                // If the new location is older by more than the timeout, it
                // must be worse
            } else if (isSignificantlyOlder) {
                retVal = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                        .getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());
                // Determine location quality using a combination of timeliness
                // and accuracy
                if (isMoreAccurate) {
                    retVal = true;
                } else if (isNewer && !isLessAccurate) {
                    retVal = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    retVal = true;
                }
            }
        }

        return retVal;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String newProvider, String currentProvider) {
        // Two null providers count as the same; a null provider and a named one do not.
        if (newProvider == null) {
            return currentProvider == null;
        }
        return newProvider.equals(currentProvider);
    }

    public static void clearNetworksHistory() {
        FacebookWrapper.logout(sAppInstance);
        TwitterWrapper.logout(sAppInstance);
        FoursquareWrapper.logout(sAppInstance);
    }

    /**
     * oldUser.userId is read after the key preferences are cleared; a token refused before its
     * user was ever loaded leaves no user, and then no last user id is kept.
     */
    public static void logout() {

        // Fetched before anything is cleared, so its id can still be saved as the last user id
        // after the web-service logout.
        User oldUser = getInstance().getLoggedUser();

        // clear user SharedPreferences - keys
        sAppInstance.getSharedPreferences("com.zalberen.keys", Context.MODE_PRIVATE)
                .edit().clear().commit();

        ZalberenWebService.logout();
        if (oldUser != null) {
            PreferencesManager.getInstance(sAppInstance).setLastUserId(oldUser.userId);
        }
        // Clears only the in-memory user, because setLoggedUser writes nothing to preferences when
        // given null.
        getInstance().setLoggedUser(null);
        Analytics.flush(getInstance());
        ZalberenWebService.cancelAll();
    }

    public static enum Environments {
        DEV, QA, STAGE, PROD
    }
}
