/*
 * Signs a user in through a Foursquare OAuth dialog, reads the profile to learn the numeric
 * Foursquare id, and links that account to the logged-in Zalberen user through the server. The
 * token and id are static, so every instance shares one session; they are loaded from preferences
 * when the token is still null. Control runs from login to the dialog, then to
 * onFoursquareLogin(token), then to a profile request whose callbacks report to the stored
 * LoginListener. merge wraps login with a listener that compares ids and, when the account is not
 * linked, calls UserService.merge with this wrapper as listener, so onResponse and onErrorResponse
 * finish the merge. logout clears the shared fields and both stored keys.
 */
package com.zalberen.util.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.android.UtilYappem;
import com.ixtaren.android.FoursquareOAuthDialog;
import com.ixtaren.android.FoursquareOAuthListener;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.PreferencesManager;
import com.zalberen.io.model.AccountType;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.io.ws.services.UserService;
import com.zalberen.ui.view.CoinAnimationPopupWindow;

import org.json.JSONObject;

public class FoursquareWrapper implements FoursquareOAuthListener, Response.Listener<ZalberenResponse<String>>,
        Response.ErrorListener {
    /**
     * The OAuth token is concatenated directly after this value, followed by VERSION, to form the
     * profile request URL.
     */
    public static final String REQUEST_ME_URL = ZalberenApplication.getEnvSetting(R.string.url_foursquare_me);
    public static final String VERSION = "&v=20140303";
    private ProgressDialog mDialog;
    private LoginListener mLoginListener;
    private Context mContext;
    private JSONObject mUserObject;
    /**
     * Shared by all instances; -1 means no Foursquare id is known, the same value merge treats as
     * an unlinked Zalberen account.
     */
    private static long mFoursquareId = -1;
    /**
     * Null means no session; isSessionValid tests nothing but this field.
     */
    private static String mFoursquareToken;
    private PreferencesManager mManager;
    private MergeListener mMergeListener;

    public interface LoginListener {
        void onFoursquareLogin(FoursquareWrapper wrapper);

        void onLoginError(Throwable exception);
    }

    public interface MergeListener {
        void onFoursquareMerge(FoursquareWrapper wrapper);

        void onMergeError(Exception e);
    }

    /**
     * Stored values are read only while the shared token is null, so a token already set by an
     * earlier login or instance is not overwritten.
     */
    public FoursquareWrapper(Context context) {
        this.mContext = context;
        this.mManager = PreferencesManager.getInstance(mContext);
        if (mFoursquareToken == null) {
            mFoursquareToken = this.mManager.getValue("foursquare_token");
            mFoursquareId = this.mManager.getLong("foursquare_userid");
        }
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

    /**
     * With a token present the listener is called at once, without any dialog or network call;
     * otherwise it is kept in mLoginListener and called later from the profile request callbacks.
     */
    public void login(final Activity activity, final LoginListener listener) {
        if (isSessionValid()) {
            listener.onFoursquareLogin(this);
        } else {
            this.mLoginListener = listener;
            new FoursquareOAuthDialog(mContext, this).show();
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
     * The listener goes in a field because the server callbacks onResponse and onErrorResponse,
     * which get no listener argument, report through it.
     */
    public void merge(final Activity activity, final MergeListener listener) {
        this.mMergeListener = listener;

        login(activity, new LoginListener() {
            @Override
            public void onLoginError(Throwable exception) {
                mMergeListener.onMergeError(new Exception(exception));
            }

            @Override
            public void onFoursquareLogin(FoursquareWrapper wrapper) {

                User yappUser =
                        ZalberenApplication.getInstance().getLoggedUser();

                // -1 means the Zalberen account has no Foursquare link yet, so the server is asked
                // to create one; an equal id is already merged, any other id is a conflict.
                if (yappUser.foursquareId == -1) {
                    // Kept in mDialog so that onResponse or onErrorResponse can dismiss it when
                    // the server answers.
                    mDialog = ProgressDialog.show(mContext, "",
                            mContext.getResources().getString(R.string.merge_loading));

                    // Asks the server to merge this user from foursquare.
                    UserService.merge(AccountType.Foursquare, mFoursquareId, mFoursquareToken,
                            wrapper, wrapper);
                } else if (yappUser.foursquareId == mFoursquareId) {
                    mMergeListener.onFoursquareMerge(wrapper);
                } else {
                    mMergeListener.onMergeError(new Exception(mContext.getResources().getString(
                            R.string.foursquare_merge_ids_not_matching)));
                }
            }
        });
    }

    /**
     * Called by the OAuth dialog with the new token; the token is not stored until the profile
     * request succeeds and yields an id.
     */
    @Override
    public void onFoursquareLogin(final String authToken) {

        RequestQueue queue = ZalberenWebService.getRequestQueue();
        mDialog = ProgressDialog.show(mContext, "", "Loading...");

        JsonObjectRequest profileRequest = new JsonObjectRequest(REQUEST_ME_URL + authToken + VERSION, null,

                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        mDialog.dismiss();
                        try {

                            mUserObject = response;

                            // Reads response.user.id; a missing key throws a JSONException, which
                            // is caught below and reported before the token is stored.
                            mFoursquareId = mUserObject.getJSONObject("response").getJSONObject("user").getLong("id");
                            mManager.storeStringValue("foursquare_token", authToken);
                            mFoursquareToken = authToken;
                            // commit writes synchronously, so the id is on disk before the
                            // listener runs.
                            mManager.getAppSharedPreferences().edit()
                                    .putLong("foursquare_userid", mFoursquareId)
                                    .commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                            mLoginListener.onLoginError(e);
                            return;
                        }
                        // Outside the try, so an exception thrown by the listener is not reported
                        // back to it as a login error.
                        mLoginListener.onFoursquareLogin(FoursquareWrapper.this);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed profile request also drops any stored session through logout.
                        mDialog.dismiss();
                        mLoginListener.onLoginError(error);
                        logout(mContext);
                    }
                });

        queue.add(profileRequest);

    }

    /**
     * Only the presence of a token counts; it is not checked against Foursquare.
     */
    public boolean isSessionValid() {
        return (mFoursquareToken != null);
    }

    @Override
    public void onCancel() {
        // Does nothing.
    }

    /**
     * Static, so it works without an instance; it resets the shared fields that every wrapper
     * reads and removes both stored keys.
     */
    public static void logout(Context context) {

        mFoursquareToken = null;
        mFoursquareId = -1;

        UtilYappem.clearCookies(context);

        PreferencesManager manager = PreferencesManager.getInstance(context);
        SharedPreferences.Editor preferences = manager.getAppSharedPreferences().edit();

        preferences.remove("foursquare_token");
        preferences.remove("foursquare_userid");

        preferences.commit();

    }

    /**
     * Failure of the server merge request; logging out drops the session, so the next merge
     * attempt goes through the OAuth dialog again.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

        mDialog.dismiss();
        mMergeListener.onMergeError(error);
        logout(mContext);

    }

    /**
     * On a successful merge the id is copied to the logged user, so a later merge finds equal ids
     * and skips the server. The coin popup appears only when the context is an Activity and the
     * response count is above zero.
     */
    @Override
    public void onResponse(ZalberenResponse<String> response) {

        mDialog.dismiss();

        User yappUser =
                ZalberenApplication.getInstance().getLoggedUser();

        yappUser.foursquareId = mFoursquareId;
        mMergeListener.onFoursquareMerge(this);

        if (mContext instanceof Activity) {
            if (response.response.count > 0) {
                View view = ((Activity) mContext).findViewById(android.R.id.content);
                CoinAnimationPopupWindow.showSingleCoinAt(view);
            }
        }

    }

}
