package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the simple-facebook library (a Facebook sign-in service that no registry serves and
 * that needs Facebook's servers): a login goes through as a user who accepts the dialog would. It
 * opens a real Facebook SDK Session on a token that this class makes, granted the configured
 * permissions, for one user whose id comes from the app id; logout closes the session. No network.
 */
public class SimpleFacebook {

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static SimpleFacebook sInstance;
    private static SimpleFacebookConfiguration sConfiguration;

    private Context mContext;
    private Session mSession;

    public static SimpleFacebook getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new SimpleFacebook();
        }
        sInstance.mContext = activity.getApplicationContext();
        return sInstance;
    }

    public static void setConfiguration(SimpleFacebookConfiguration configuration) {
        sConfiguration = configuration;
    }

    public Session getSession() {
        return mSession;
    }

    public boolean isLogin() {
        return mSession != null && mSession.isOpened();
    }

    /**
     * Unlike the real library, this never calls onFail or onNotAcceptingPermissions.
     */
    public void login(OnLoginListener listener) {
        listener.onThinking();
        List<String> permissions = new ArrayList<String>();
        for (Permission permission : sConfiguration.mPermissions) {
            permissions.add(permission.getValue());
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        Date now = new Date();
        try {
            mSession = new Session.Builder(mContext).setApplicationId(sConfiguration.mAppId).build();
            mSession.open(AccessToken.createFromExistingAccessToken(token,
                    new Date(now.getTime() + TOKEN_LIFETIME_MS), now, AccessTokenSource.WEB_VIEW,
                    permissions), null);
        } catch (RuntimeException e) {
            listener.onException(e);
            return;
        }
        listener.onLogin();
    }

    public void logout(OnLogoutListener listener) {
        if (mSession != null) {
            mSession.closeAndClearTokenInformation();
        }
        listener.onLogout();
    }

    /**
     * Answers on the main thread once the caller has returned, as the real profile request does.
     */
    public void getProfile(final OnProfileListener listener) {
        String id = String.valueOf(100000000000000L + (sConfiguration.mAppId.hashCode() & 0x7fffffffL));
        final Profile profile = new Profile(id,
                mSession.isPermissionGranted(Permission.EMAIL.getValue())
                        ? "facebook.user." + id + "@example.com" : null,
                mSession.isPermissionGranted(Permission.USER_BIRTHDAY.getValue())
                        ? "01/01/1990" : null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(profile);
            }
        });
    }

    /** The stand-in starts no login activity, so no result is its own. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
