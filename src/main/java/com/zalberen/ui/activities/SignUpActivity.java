package com.zalberen.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalberen.R;
import com.zalberen.io.model.AccountType;
import com.zalberen.io.model.User;
import com.zalberen.ui.AuthenticateActivity;

/**
 * Registers a new user from the sign-up form, or from a Facebook or Twitter account; the
 * categories are picked in WelcomeActivity before the account is made. Returns RESULT_OK once
 * the new user is signed in.
 */
public class SignUpActivity extends AuthenticateActivity implements View.OnClickListener {

	/** The shortest password accepted, as ChangePasswordFragment checks it. */
	private static final int MIN_PASSWORD_LENGTH = 7;

	private EditText mUserNameEditText;
	private EditText mEmailEditText;
	private EditText mPasswordEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		mUserNameEditText = (EditText) findViewById(R.id.signup_username);
		mEmailEditText = (EditText) findViewById(R.id.signup_email);
		mPasswordEditText = (EditText) findViewById(R.id.signup_password);
		findViewById(R.id.signup_register_button).setOnClickListener(this);
		// Both social buttons call back onSocialUserConnected on this activity once their account
		// is in mUser.
		mFbWrapper.setupLoginView(findViewById(R.id.signup_facebook_button), this);
		mTwWrapper.setupLoginView(findViewById(R.id.signup_twitter_button), this);
	}

	/**
	 * Fields are checked in order, so only the first wrong one gets the error and focus.
	 */
	@Override
	public void onClick(View v) {
		// Name and email are trimmed, so a name of only spaces counts as empty.
		String userName = mUserNameEditText.getText().toString().trim();
		String email = mEmailEditText.getText().toString().trim();
		// The password is not trimmed, so spaces count towards the minimum. For example, "abc 123"
		// is 7 characters and passes.
		String password = mPasswordEditText.getText().toString();
		if (userName.length() == 0) {
			showFieldError(mUserNameEditText, R.string.signup_username_required);
		} else if (!isValidEmail(email)) {
			showFieldError(mEmailEditText, R.string.signup_email_invalid);
		} else if (password.length() < MIN_PASSWORD_LENGTH) {
			showFieldError(mPasswordEditText, R.string.password_too_short);
		} else {
			// mType and mUser must both be set before doRegister(), which reads them.
			mType = AccountType.Zalberen;
			mUser = new User();
			// The account type is sent as the enum's ordinal, so the order of AccountType must not
			// change.
			mUser.accountType = AccountType.Zalberen.ordinal();
			mUser.userName = userName;
			mUser.email = email;
			mUser.password = password;
			doRegister();
		}
	}

	private void showFieldError(EditText field, int messageId) {
		field.setError(getString(messageId));
		field.requestFocus();
	}

	/**
	 * mUser holds the account that Facebook or Twitter gave.
	 */
	@Override
	public void onSocialUserConnected(String socialUserId) {
		doRegister();
	}
}
