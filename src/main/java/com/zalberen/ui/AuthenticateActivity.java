/*
 * Base screen for signing in or registering, by password or through a Facebook or Twitter account.
 * A social login callback records the account type, a user model and an access token, then passes
 * the social user id to the subclass through onSocialUserConnected. doLogin and doRegister send
 * requests through UserService with this activity as the success listener and mErrorHandler for
 * failures. On success, syncCurrentUser fetches the logged user, records the login in analytics,
 * sets RESULT_OK and finishes. On any request error the social state is reset, that provider is
 * logged out and a dialog is shown.
 */
package com.zalberen.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Patterns;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.twitter.android.Twitter;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.model.AccountType;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.BaseErrorHandler;
import com.zalberen.io.ws.ZalberenError;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.UserService;
import com.zalberen.ui.activities.WelcomeActivity;
import com.zalberen.util.Analytics;
import com.zalberen.util.ViewUtils;
import com.zalberen.util.social.FacebookWrapper;
import com.zalberen.util.social.TwitterWrapper;

import java.util.ArrayList;
import java.util.HashMap;

import twitter4j.auth.AccessToken;

public abstract class AuthenticateActivity extends ActionBarActivity
		implements Response.Listener<ZalberenResponse<String>>, FacebookWrapper.LoginListener, TwitterWrapper.LoginListener {

	public static final String USER_MODEL = "";
	public static final int LOGIN_CODE = 422;
	public static final int REGISTRATION_CODE = 423;

	public static final int WELCOME_CODE = 23;

	/**
	 * Only one dialog is kept; showProgressDialog dismisses the current one before showing a new
	 * one.
	 */
	protected ProgressDialog mProgressDialog;

	protected User mUser;

	/**
	 * Account kind behind mUser and mSecurityToken: set by the social callbacks, passed to
	 * UserService.login, and reset to None by handleError.
	 */
	protected AccountType mType = AccountType.None;
	/**
	 * For Twitter this is the token and secret joined by ";"; for Facebook it is the session
	 * access token.
	 */
	protected String mSecurityToken;
	protected BaseErrorHandler mErrorHandler;
	protected FacebookWrapper mFbWrapper;
	protected TwitterWrapper mTwWrapper;
	/**
	 * Set only after the logged user was fetched; onBackPressed reads it to decide whether to log
	 * out of social accounts.
	 */
	protected boolean mIsResultOK = false;
	/**
	 * Filled from WelcomeActivity's result; doRegister sends a registration only when this list is
	 * non-empty.
	 */
	protected ArrayList<Integer> categoryIds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One handler is shared by every request here; it hides the progress dialog before
		// handleError resets state and reports the error.
		mErrorHandler = new BaseErrorHandler(this) {
			@Override
			public void onErrorResponse(VolleyError error) {
				AuthenticateActivity.this.hideProgressBar();
				handleError(error);
			}
		};

		mTwWrapper = new TwitterWrapper(this);
		mFbWrapper = new FacebookWrapper(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is passed to the Facebook instance first, whatever the request code, so its
		// login flow can finish.
		FacebookWrapper.getFacebookInstance(this).onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		// WelcomeActivity returns the chosen categories; doRegister then registers, or opens
		// WelcomeActivity again if the list is empty.
		if (requestCode == WELCOME_CODE && resultCode == RESULT_OK) {
			categoryIds = data.getIntegerArrayListExtra("categoryIds");
			doRegister();
		}
	}

	public void showProgressDialog(String message) {
		hideProgressBar();
		mProgressDialog = ProgressDialog.show(this, "", message);
	}

	public void hideProgressBar() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onTwitterLogin(TwitterWrapper twitterWrapper) {
		mType = AccountType.Twitter;
		mUser = twitterWrapper.createUserModel();
		// If reading the token fails, the exception is printed and onSocialUserConnected is not
		// called.
		try {
			Twitter twitter = twitterWrapper.getTwitter();
			AccessToken token = twitter.getTwitter().getOAuthAccessToken();
			// Example: token "abc" and secret "xyz" give "abc;xyz".
			mSecurityToken = token.getToken() + ";" + token.getTokenSecret();

			onSocialUserConnected(twitter.getUserId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called once mType, mUser and mSecurityToken are set for the connected account.
	 */
	public abstract void onSocialUserConnected(String socialUserId);

	@Override
	public void onFacebookLogin(FacebookWrapper facebookWrapper) {
		mType = AccountType.Facebook;
		mUser = facebookWrapper.createUserModel();
		mSecurityToken = FacebookWrapper.getFacebookInstance(this).getSession().getAccessToken();
		// The Facebook user id is turned into a String to match the Twitter path.
		onSocialUserConnected(String.valueOf(facebookWrapper.getLoggedUserId()));

	}

	@Override
	public void onResponse(ZalberenResponse<String> response) {
		// A login or registration succeeded; syncCurrentUser then shows its own dialog while the
		// full user is fetched.
		hideProgressBar();
		syncCurrentUser();
	}

	/**
	 * Returns false for null; otherwise the whole sequence must match Android's email address
	 * pattern.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	/**
	 * Fetches the logged user, then on success sets RESULT_OK, tracks "Logged in" and finishes;
	 * failures go to mErrorHandler.
	 */
	public void syncCurrentUser() {
		showProgressDialog("Getting user...");
		UserService.getLoggedUser(
				new Response.Listener<ZalberenResponse<User>>() {
					@Override
					public void onResponse(ZalberenResponse<User> response) {
						AuthenticateActivity.this.hideProgressBar();
						AuthenticateActivity.this.setResult(RESULT_OK);
						HashMap<String, String> params = new HashMap<String, String>();
						// The user name and id come from the application's logged user, not from
						// the response object.
						params.put("UserName", ZalberenApplication.getInstance().getLoggedUser().userName);
						params.put("UserId", String.valueOf(ZalberenApplication.getInstance().getLoggedUser().userId));
						Analytics.track(ZalberenApplication.getInstance(), "Logged in", params);
						// Marks success so a back press no longer logs out of the social accounts.
						mIsResultOK = true;
						AuthenticateActivity.this.finish();
					}
				}, mErrorHandler);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// If back closed the screen before a completed login, both social sessions are logged out.
		if (isFinishing() && !mIsResultOK) {
			FacebookWrapper.logout(this);
			TwitterWrapper.logout(this);
		}
	}

	/**
	 * Social fields are cleared only for a Facebook or Twitter attempt; a None attempt keeps its
	 * fields.
	 */
	protected void handleError(VolleyError error) {

		//Logout of the social account in use if any error happens.
		if (mType == AccountType.Facebook) {
			mSecurityToken = null;
			mUser = null;
			mType = AccountType.None;
			FacebookWrapper.logout(this);
		} else if (mType == AccountType.Twitter) {
			mSecurityToken = null;
			mUser = null;
			mType = AccountType.None;
			TwitterWrapper.logout(this);
		}

		// Only ZalberenError carries a server message fit to show; anything else is treated as a
		// connection problem.
		if (error instanceof ZalberenError) {
			ViewUtils.showDialog(this, error.getMessage());
		} else {
			ViewUtils.showDialog(this, getResources().getString(R.string.internet_connection_error));
		}
	}

	public void doRegister() {
		// Registration needs at least one category; a null or empty list sends the user to
		// WelcomeActivity first.
		if (categoryIds != null && categoryIds.size() > 0) {
			showProgressDialog("Registering...");
			UserService.registerUser(mUser, categoryIds, this, mErrorHandler);
		} else {
			startActivityForResult(new Intent(this, WelcomeActivity.class), WELCOME_CODE);
		}
	}
	
	public void doLogin(String userId, String password) {
		showProgressDialog("Logging in...");
		// mType tells the service which kind of account userId and password belong to.
		UserService.login(mType, userId, password, this, mErrorHandler);
	}

	@Override
	public void onLoginError(Throwable e) {
		// The dialog is posted to the UI thread, since dialogs must be shown there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewUtils.showDialog(AuthenticateActivity.this, "An error has occurred. Please try again later.");
			}
		});
	}
}
