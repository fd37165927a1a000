/*
 * Signs a user in through the Twitter dialog, keeps the access token, secret and user id in
 * preferences, loads the twitter4j user, and links that account to the logged-in Zalberen user
 * through the server. One static Twitter object is shared by all wrappers and restored from
 * preferences when first created. login either reuses a loaded user, verifies an existing session
 * on a background thread, or opens the authorize dialog whose result arrives in onComplete;
 * background results are posted to the main thread through mHandler. merge wraps login, compares
 * Twitter ids and, for an unlinked account, calls UserService.merge with this wrapper as listener,
 * so onResponse and onErrorResponse finish it. createUserModel turns the loaded Twitter user into
 * a Zalberen user model.
 */
package com.zalberen.util.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.android.UtilYappem;
import com.twitter.android.DialogError;
import com.twitter.android.Twitter;
import com.twitter.android.TwitterError;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.PreferencesManager;
import com.zalberen.io.model.AccountType;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.UserService;
import com.zalberen.ui.view.CoinAnimationPopupWindow;

import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.auth.AccessToken;

/**
 * Wraps the Twitter dialog login, stores the OAuth token in preferences, and asks the server to
 * merge the account into the logged-in Zalberen user.
 */
public class TwitterWrapper implements Twitter.DialogListener, Response.Listener<ZalberenResponse<String>>,
        Response.ErrorListener {

    /**
     * Results from background work arrive through mHandler; when a user is already loaded, and in
     * onTwitterError and onError, the listener is called directly.
     */
    public interface LoginListener {
        void onTwitterLogin(TwitterWrapper wrapper);

        void onLoginError(Throwable exception);
    }

    public interface MergeListener {
        void onTwitterMerged(TwitterWrapper wrapper);

        void onMergeError(Exception exception);
    }

    private Context mContext;
    private LoginListener mLoginListener;
    private Twitter mTwitter;
    /**
     * Null until verifyCredentials succeeds; it belongs to the instance, unlike sInstance, so a
     * new wrapper must verify again even when the session is valid.
     */
    private User mUser;
    /**
     * Bound to the looper of the thread that built the wrapper, which must have one; results from
     * background work are posted through it.
     */
    private Handler mHandler;
    private MergeListener mMergeListener;
    private ProgressDialog mDialog;

    public static final String TWITTER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String TWITTER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    /**
     * Shared session object; logout works on this same instance.
     */
    private static Twitter sInstance;

    /**
     * Created on first use; the stored session is restored only when the token key exists, and the
     * secret and user id are then read as well, since onComplete stores all three together.
     */
    public static Twitter getTwitterInstance(Context context) {
        PreferencesManager prefsManager;
        if (sInstance == null) {
            prefsManager = PreferencesManager.getInstance(context);

            if (sInstance == null) {
                sInstance = new Twitter(TWITTER_KEY, TWITTER_SECRET);

                if (prefsManager
                        .containsValue("twitter_token_preferences")) {
                    // Retrieves the twitter session from preferences.
                    sInstance.setOAuthAccessToken(
                            prefsManager
                                    .getValue("twitter_token_preferences"),
                            prefsManager
                                    .getValue("twitter_token_secret_preferences"));
                    sInstance.setUserId(prefsManager
                            .getValue("twitter_user_id_preferences"));
                }
            }
        }
        return sInstance;
    }

    /**
     * The shared Twitter object is fetched here, so any stored session is restored before login or
     * merge is called.
     */
    public TwitterWrapper(Context context) {
        this.mContext = context;
        this.mHandler = new Handler();
        this.mTwitter = getTwitterInstance(this.mContext);
    }

    /**
     * The click handler casts the context to Activity, so the wrapper must be built with an
     * Activity for this to work.
     */
    public void setupLoginView(View loginButton, final LoginListener listener) {

        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    login((Activity) mContext, listener);
                }
            });
        }
    }

    public void setupMergeView(View mergeView, final MergeListener listener) {
        if (mergeView != null) {
            mergeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    merge((Activity) mContext, listener);
                }
            });
        }

    }

    /**
     * There are three paths: a valid session with a loaded user reports at once, a valid session
     * without a user verifies it first, and no session opens the authorize dialog.
     */
    public void login(final Activity activity, final LoginListener listener) {
        this.mLoginListener = listener;
        if (mTwitter.isSessionValid()) {

            if (mUser == null) {
                // verifyCredentials is a network call, so it runs on a new thread and the outcome
                // is posted back through mHandler.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            mUser = mTwitter.getTwitter().verifyCredentials();
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    mLoginListener.onTwitterLogin(TwitterWrapper.this);
                                }
                            });
                        } catch (final TwitterException e) {
                            e.printStackTrace();
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    mLoginListener.onLoginError(e);
                                }
                            });
                        }
                    }
                });

                thread.start();
            } else {
                // The user is already loaded, so the listener is called synchronously.
                listener.onTwitterLogin(this);
            }
        } else {
            // The outcome arrives later in onComplete, onError, onTwitterError or onCancel;
            // onCancel calls no listener.
            mTwitter.authorize(mContext, this);
        }
    }

    public void merge(final Activity activity, final MergeListener listener) {
        this.mMergeListener = listener;

        // An existing session whose loaded user is already the logged user's Twitter link is
        // reported as merged at once; any other goes through login, which checks the id and asks
        // the server to merge.
        if (mTwitter.isSessionValid() && mUser != null
                && ZalberenApplication.getInstance().getLoggedUser().twitterId == mUser.getId()) {
            listener.onTwitterMerged(this);
        } else {
            login(activity, new LoginListener() {

                @Override
                public void onTwitterLogin(TwitterWrapper wrapper) {

                    com.zalberen.io.model.User loggedUser =
                            ZalberenApplication.getInstance().getLoggedUser();

                    // -1 marks a Zalberen account without a Twitter link, so only then is the
                    // server asked to merge; a different existing id is reported as a mismatch.
                    if (loggedUser.twitterId == -1) {
                        mDialog = ProgressDialog.show(mContext, "", mContext.getResources()
                                .getString(R.string.merge_loading));

                        // Asks the server to merge this user from twitter.
                        UserService.merge(AccountType.Twitter,
                                mUser.getId(), getSecurityToken(), TwitterWrapper.this,
                                TwitterWrapper.this);
                    } else if (loggedUser.twitterId == mUser.getId()) {
                        mMergeListener.onTwitterMerged(wrapper);
                    } else {
                        mMergeListener.onMergeError(new Exception(mContext.getResources()
                                .getString(R.string.twitter_merge_ids_not_matching)));
                    }

                }

                @Override
                public void onLoginError(final Throwable exception) {
                    exception.printStackTrace();

                    // Posted to the UI thread because login errors can come from onTwitterError or
                    // onError, which call the listener directly.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mMergeListener.onMergeError(new Exception(exception));
                        }
                    });
                }
            });
        }
    }

    /**
     * Called after the authorize dialog succeeds. The token, secret and user id are stored first
     * and the user is loaded afterwards; if loading fails, logout removes what was just stored and
     * the error is posted.
     */
    @Override
    public void onComplete(Bundle values) {

        try {
            PreferencesManager prefsManager = PreferencesManager.getInstance(mContext);
            AccessToken accessToken = mTwitter.getTwitter().getOAuthAccessToken();
            prefsManager.storeStringValue("twitter_token_preferences",
                    accessToken.getToken());
            prefsManager.storeStringValue(
                    "twitter_token_secret_preferences",
                    accessToken.getTokenSecret());
            prefsManager.storeStringValue("twitter_user_id_preferences",
                    mTwitter.getUserId());

            // Loads the authenticated user.
            mUser = mTwitter.getTwitter().verifyCredentials();

        } catch (final TwitterException e) {
            e.printStackTrace();
            logout(mContext);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mLoginListener.onLoginError(e);
                }
            });
            return;
        }
        // Reported only after mUser is set, so listeners can use getCurrentUser and the id in
        // merge.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mLoginListener.onTwitterLogin(TwitterWrapper.this);
            }
        });

    }

    /**
     * Gets the security token for this twitter account.
     *
     * @return the stored access token and its secret, joined by ";".
     */
    public String getSecurityToken() {
        // The same "token;secret" form that createUserModel puts in the password field.
        PreferencesManager prefsManager = PreferencesManager.getInstance(mContext);
        return prefsManager
                .getValue("twitter_token_preferences")
                + ";"
                + prefsManager
                        .getValue("twitter_token_secret_preferences");
    }

    public User getCurrentUser() {
        return mUser;
    }

    /**
     * Gets the underlying twitter object.
     *
     * @return The twitter object.
     */
    public Twitter getTwitter() {
        return mTwitter;
    }

    @Override
    public void onTwitterError(TwitterError e) {
        e.printStackTrace();
        if (this.mLoginListener != null) {
            this.mLoginListener.onLoginError(e);
        }
    }

    @Override
    public void onError(DialogError e) {
        e.printStackTrace();
        if (this.mLoginListener != null) {
            this.mLoginListener.onLoginError(e);
        }
    }

    @Override
    public void onCancel() {
        // Does nothing.
    }

    /**
     * Creates a user model from the current TwitterWrapper. Instances of User will not contain
     * bitmaps or any additional information.
     *
     * @return <ol>
     *         <li>{@link com.zalberen.io.model.User} the user that is set.
     *         <li>Null if no twitter user is loaded.
     *         </ol>
     */
    public com.zalberen.io.model.User createUserModel() {
        // Splits the display name on single spaces: "Ana Maria Lopez" gives firstName "Ana" and
        // lastName "Maria Lopez"; a one-word name becomes firstName and leaves lastName unset. If
        // the access token cannot be read, the password stays unset and the model is still
        // returned.
        com.zalberen.io.model.User user;
        if (mUser == null) {
            user = null;
        } else {
            user = new com.zalberen.io.model.User();

            user.userName = mUser.getScreenName();
            user.accountType = AccountType.Twitter.ordinal();
            user.twitterId = mUser.getId();
            String twitterName = mUser.getName();
            String[] nameSplit = twitterName.split(" ");
            if (nameSplit.length > 1) {
                user.firstName = nameSplit[0];
                user.lastName = "";
                // Joins the middle parts, each with a trailing space; the last part is appended
                // below without one.
                for (int i = 1; i < nameSplit.length - 1; i++) {
                    user.lastName += nameSplit[i] + " ";
                }
                user.lastName += nameSplit[nameSplit.length - 1];
            } else {
                user.firstName = twitterName;
            }
            try {
                AccessToken accessToken = mTwitter.getTwitter().getOAuthAccessToken();
                user.password = accessToken.getToken() + ";" + accessToken.getTokenSecret();
            } catch (TwitterException e) {
                e.printStackTrace();
            }
        }
        return user;
    }

    /**
     * Logout the twitter profile.
     */
    public static void logout(Context context) {
        // Acts only while the shared session is valid; otherwise the stored preferences are left
        // as they are.
        Twitter twitter = getTwitterInstance(context);

        if (twitter.isSessionValid()) {
            UtilYappem.clearCookies(context);
            twitter.logout(context);
            PreferencesManager manager = PreferencesManager.getInstance(context);
            SharedPreferences.Editor preferences = manager.getAppSharedPreferences().edit();

            preferences.remove("twitter_token_preferences");
            preferences.remove("twitter_token_secret_preferences");
            preferences.remove("twitter_user_id_preferences");

            preferences.commit();
        }
    }

    /**
     * Failure of the server merge request; logging out drops the session, so the next merge has to
     * authorize again.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        mDialog.dismiss();
        if (mMergeListener != null) {
            mMergeListener.onMergeError(error);
        }
        logout(mContext);

    }

    /**
     * Copies the Twitter id to the logged user, so a later merge with the same loaded user takes
     * the direct path in merge. The coin popup appears only when the context is an Activity and
     * the count is above zero.
     */
    @Override
    public void onResponse(ZalberenResponse<String> response) {

        mDialog.dismiss();

        com.zalberen.io.model.User loggedUser =
                ZalberenApplication.getInstance().getLoggedUser();

        loggedUser.twitterId = mUser.getId();
        mMergeListener.onTwitterMerged(this);

        if (mContext instanceof Activity) {
            if (response.response.count > 0) {
                View view = ((Activity) mContext).findViewById(android.R.id.content);
                CoinAnimationPopupWindow.showSingleCoinAt(view);
            }
        }

    }

}
