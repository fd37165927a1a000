/*
 * Wraps SimpleFacebook for login, profile fetch, merging a Facebook account into the logged
 * Zalberen user, and logout. The SimpleFacebook instance and the Facebook user id are static and
 * shared by every wrapper, so the constructor or getFacebookInstance must run before isLoggedIn or
 * logout can act. On login, an open session goes straight to a profile fetch. Otherwise the login
 * callback routes through onComplete(null), which fetches the profile. onCompleteProfile then
 * stores the id in preferences before the LoginListener is told. merge builds on login and
 * finishes in onResponse or onErrorResponse after the UserService.merge call.
 */
package com.zalberen.util.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.SessionLoginBehavior;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.PreferencesManager;
import com.zalberen.io.model.AccountType;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.UserService;
import com.zalberen.ui.view.CoinAnimationPopupWindow;

public class FacebookWrapper implements Facebook.DialogListener,
		Response.Listener<ZalberenResponse<String>>, Response.ErrorListener {

	public static final String				FACEBOOK_ID			= "YOUR_FACEBOOK_APP_ID";

	/**
	 * Each constructor call replaces this static instance, while getFacebookInstance creates one
	 * only if none exists.
	 */
	private static SimpleFacebook			mSimpleFacebook;

	public static final String[]			FACEBOOK_PERMISSIONS	= {
			"publish_stream", "email", "user_birthday"			};

	public static final Permission[]		permissions				= new Permission[] {
			Permission.USER_BIRTHDAY, Permission.EMAIL,
			Permission.PUBLISH_ACTION							};

	private Profile							mProfile;

	private Context							mContext;
	private Handler							mHandler;
	private LoginListener					mLoginListener;
	private MergeListener					mMergeListener;

	/**
	 * Filled from a fetched profile, or from preferences in getFacebookInstance. It starts at 0
	 * until one of those runs.
	 */
	private static long						sFacebookId;
	private ProgressDialog					mDialog;

	public static interface LoginListener {
		void onFacebookLogin(FacebookWrapper fb);

		void onLoginError(Throwable e);
	}

	public static interface MergeListener {
		void onFacebookMerged(FacebookWrapper fb);

		void onMergeError(Exception e);
	}

	// Checks to see whether the session has a valid accesstoken.
	public static boolean isLoggedIn() {
		return mSimpleFacebook != null ? mSimpleFacebook.isLogin() : false;
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context
	 */
	public FacebookWrapper(Activity context) {
		mContext = context;
		mHandler = new Handler();
		// SUPPRESS_SSO makes login use the web dialog rather than the installed Facebook app.
		// getFacebookInstance builds its configuration without this setting.
		SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
				.setAppId(FACEBOOK_ID).setNamespace("zalberen")
				.setPermissions(permissions)
				.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO).build();
		SimpleFacebook.setConfiguration(configuration);

		mSimpleFacebook = SimpleFacebook.getInstance(context);

	}

	public static SimpleFacebook getFacebookInstance(Activity context) {
		if (mSimpleFacebook == null) {
			SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
					.setAppId(FACEBOOK_ID).setNamespace("zalberen")
					.setPermissions(permissions).build();
			SimpleFacebook.setConfiguration(configuration);

			mSimpleFacebook = SimpleFacebook.getInstance(context);
		}

		PreferencesManager prefsManager = PreferencesManager
				.getInstance(context);
		// The saved user id is reloaded only when the token key exists, and it defaults to -1 if
		// the id key is absent.
		if (prefsManager.containsValue("facebook_token_preferences")) {
			sFacebookId = prefsManager.getAppSharedPreferences().getLong(
					"facebook_userid", -1);
		}

		return mSimpleFacebook;
	}

	public long getLoggedUserId() {
		return sFacebookId;
	}

	public void setupLoginView(View loginView, final LoginListener listener) {
		if (loginView != null) {
			loginView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The clicked view's context is cast to Activity, so the view must belong to
					// an Activity.
					login((Activity) v.getContext(), listener);
				}
			});
		}
	}

	public void setupMergeView(View loginView, final MergeListener listener) {
		if (loginView != null) {
			loginView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					merge((Activity) v.getContext(), listener);
				}
			});
		}
	}

	/**
	 * Login to Facebook. If a session is already open, the profile is fetched;
	 * otherwise a new session is opened.
	 * 
	 * @param listener
	 *            LoginListener
	 */
	public void login(Activity context, final LoginListener listener) {
		// The callbacks read the listener from this field, so a later login or merge call replaces
		// it.
		mLoginListener = listener;

		// With an open session the profile is fetched directly, then the login listener is told.
		if (mSimpleFacebook.isLogin()) {
			// user already logged in
			mSimpleFacebook.getProfile(new OnProfileListener() {
				@Override
				public void onComplete(Profile response) {
					super.onComplete(response);
					onCompleteProfile(response);
					mLoginListener.onFacebookLogin(FacebookWrapper.this);
				}
			});
		} else {
			mSimpleFacebook.login(new OnLoginListener() {

				@Override
				public void onFail(String reason) {
					FacebookError error = new FacebookError(reason);
					mLoginListener.onLoginError(error);
				}

				@Override
				public void onException(Throwable throwable) {

					mLoginListener.onLoginError(throwable);
				}

				@Override
				public void onThinking() {
				}

				@Override
				public void onNotAcceptingPermissions(Permission.Type type) {
					FacebookError error = new FacebookError(
							"Not accepting permissions");
					mLoginListener.onLoginError(error);
				}

				@Override
				public void onLogin() {
					// A successful login goes through onComplete(null), which shows a progress
					// dialog and fetches the profile.
					FacebookWrapper.this.onComplete(null);
					
				}
			});
		}
	}

	/**
	 * True if the facebook session for Yappe account is active.
	 * 
	 * @return boolean
	 */
	public boolean hasValidSession() {
		return mSimpleFacebook.isLogin();
	}

	/**
	 * Merge your existing Yappe account with your Facebook account.
	 * 
	 * @param listener
	 *            MergeListener
	 */
	public void merge(final Activity activity, final MergeListener listener) {
		mMergeListener = listener;

		// An open session is reported as merged at once, without any server call.
		if (mSimpleFacebook.isLogin()) {
			listener.onFacebookMerged(this);
		} else {
			// This inner listener becomes mLoginListener, so onComplete's profile callback ends
			// here.
			login(activity, new LoginListener() {

				@Override
				public void onLoginError(Throwable e) {
					if (e != null) {
						e.printStackTrace();
						mMergeListener.onMergeError(new Exception(e));
					}
				}

				@Override
				public void onFacebookLogin(FacebookWrapper fb) {
					User yappUser = ZalberenApplication.getInstance()
							.getLoggedUser();
					// onCompleteProfile sets mProfile before onFacebookLogin is called, so -1
					// appears only when no profile was stored.
					long facebookId = (mProfile != null) ? Long
							.parseLong(mProfile.getId()) : -1;

					// A merge call is made only when the Zalberen user has no Facebook id linked
					// yet; the same id means already linked, another id is a conflict.
					if (yappUser.facebookId == -1) {
						mDialog = ProgressDialog.show(
								mContext,
								"",
								mContext.getResources().getString(
										R.string.merge_loading));
						// The wrapper is both Volley listener and error listener, and both
						// callbacks dismiss the dialog shown just above.
						UserService.merge(AccountType.Facebook, facebookId,
								mSimpleFacebook.getSession().getAccessToken(),
								fb, fb);
					} else if (yappUser.facebookId == facebookId) {
						mMergeListener.onFacebookMerged(fb);
					} else {
						mMergeListener
								.onMergeError(new Exception(
										mContext.getResources()
												.getString(
														R.string.facebook_merge_ids_not_matching)));
					}
				}
			});
		}
	}

	@Override
	public void onComplete(Bundle values) {
		// The profile callback cancels the dialog that is shown right after this request is made.
		mSimpleFacebook.getProfile(new OnProfileListener() {
			@Override
			public void onComplete(Profile response) {
				super.onComplete(response);
				mDialog.cancel();
				onCompleteProfile(response);
				mLoginListener.onFacebookLogin(FacebookWrapper.this);
			}
		});
		mDialog = ProgressDialog.show(mContext, "",
				"Obtaing facebook information...");
	}

	@Override
	public void onFacebookError(FacebookError e) {
		e.printStackTrace();
		if (mLoginListener != null) {
			mLoginListener.onLoginError(e);
		}
	}

	@Override
	public void onError(DialogError e) {
		e.printStackTrace();
		if (mLoginListener != null) {
			// The listener gets the dialog error's cause, not the DialogError itself.
			mLoginListener.onLoginError(e.getCause());
		}
	}

	@Override
	public void onCancel() {

	}

	/**
	 * Local state and preferences are cleared only if a session is open (there is none before the
	 * static instance exists).
	 */
	public static void logout(Context context) {

		// Only an open session leads to clearing the token and the three preference keys. With no
		// session, nothing is changed.
		if (isLoggedIn()) {
			mSimpleFacebook.getSession().closeAndClearTokenInformation();
			mSimpleFacebook.logout(new OnLogoutListener() {

				@Override
				public void onFail(String reason) {
				}

				@Override
				public void onException(Throwable throwable) {

				}

				@Override
				public void onThinking() {
				}

				@Override
				public void onLogout() {
				}
			});

			// A guest (a failed or abandoned Facebook login) has no logged user.
			if (ZalberenApplication.getInstance().getLoggedUser() != null) {
				ZalberenApplication.getInstance().getLoggedUser().facebookId = -1;
			}

			PreferencesManager manager = PreferencesManager
					.getInstance(context);
			SharedPreferences.Editor preferences = manager.getAppSharedPreferences().edit();
			preferences.remove("facebook_token_preferences");
			preferences.remove("facebook_expires_preferences");
			preferences.remove("facebook_userid");
			preferences.commit();
		}
	}

	/**
	 * Stores the received profile and saves its Facebook user id in the
	 * preferences.
	 * 
	 * @param profile
	 *            Profile
	 */
	public void onCompleteProfile(Profile profile) {
		// Long.parseLong throws NumberFormatException for a non-numeric id. The preference write
		// is posted to the handler, which is bound to the thread that built this wrapper.
		sFacebookId = Long.parseLong(profile.getId());
		mProfile = profile;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				hideDialog();
				PreferencesManager manager = PreferencesManager
						.getInstance(mContext);
				SharedPreferences.Editor editor = manager.getAppSharedPreferences().edit();
				editor.putLong("facebook_userid", sFacebookId);
				editor.commit();
			}
		});
	}

	private void hideDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	/**
	 * Logs out before the error is posted to the login listener on the handler's thread.
	 */
	private void onGetUserError(final Exception e) {
		hideDialog();
		logout(mContext);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mLoginListener != null) {
					mLoginListener.onLoginError(e);
				}
			}
		});
	}

	/**
	 * mProfile must be set by a prior profile fetch. The access token is stored as the password,
	 * and gender is cut to its first letter, so "male" becomes "m".
	 */
	public User createUserModel() {
		User user = new User();
		user.userName = mProfile.getUsername();
		user.facebookId = Long.parseLong(mProfile.getId());
		user.accountType = AccountType.Facebook.ordinal();
		user.password = mSimpleFacebook.getSession().getAccessToken();
		user.email = mProfile.getEmail();
		user.gender = mProfile.getGender();
		if (!TextUtils.isEmpty(user.gender)) {
			user.gender = user.gender.substring(0, 1);
		}
		user.birthDate = mProfile.getBirthday();
		user.firstName = mProfile.getFirstName();
		user.lastName = mProfile.getLastName();
		return user;
	}

	/*
	 * Response Listener - callback impl
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		// A failed merge request dismisses the dialog, reports the error, and then logs out, which
		// drops the Facebook session.
		mDialog.dismiss();
		if (mMergeListener != null) {
			mMergeListener.onMergeError(error);
		}
		logout(mContext);
	}

	/*
	 * Response Listener - callback impl
	 */
	@Override
	public void onResponse(ZalberenResponse<String> response) {
		mDialog.dismiss();
		// Links the stored Facebook id to the logged user. A positive count in the reply shows a
		// coin animation, but only when the context is an Activity.
		User yappUser = ZalberenApplication.getInstance().getLoggedUser();
		yappUser.facebookId = sFacebookId;
		mMergeListener.onFacebookMerged(this);
		if ((mContext instanceof Activity) && response.response.count > 0) {
			final View contentView = ((Activity) mContext)
					.findViewById(android.R.id.content);
			CoinAnimationPopupWindow.showSingleCoinAt(contentView);
		}
	}

}
