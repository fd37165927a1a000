package com.zalberen.ui.activities;

import android.os.Bundle;

import com.zalberen.R;
import com.zalberen.io.model.AccountType;
import com.zalberen.ui.AuthenticateActivity;
import com.zalberen.ui.fragments.LoginFragment;

/**
 * Logs a user in with a user name and password (LoginFragment), Facebook or Twitter, and returns
 * RESULT_OK once the user is signed in.
 */
public class LoginActivity extends AuthenticateActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.login_fragment_container, LoginFragment.newInstance()).commit();
		}
		mFbWrapper.setupLoginView(findViewById(R.id.login_facebook_button), this);
		mTwWrapper.setupLoginView(findViewById(R.id.login_twitter_button), this);
	}

	/**
	 * The form's login is a Zalberen account's; a Facebook or Twitter login has set mType before.
	 */
	@Override
	public void doLogin(String userId, String password) {
		if (mType == AccountType.None) {
			mType = AccountType.Zalberen;
		}
		super.doLogin(userId, password);
	}

	@Override
	public void onSocialUserConnected(String socialUserId) {
		doLogin(socialUserId, mSecurityToken);
	}
}
