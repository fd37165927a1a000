package com.zalberen.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.zalberen.R;
import com.zalberen.ui.AuthenticateActivity;

/**
 * The prompt that a guest gets for an action that needs a login: offers Login and Sign up, and
 * returns RESULT_OK once either has signed the user in.
 */
public class NeedSigninPopupActivity extends ActionBarActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_need_signin);
		findViewById(R.id.need_signin_login_button).setOnClickListener(this);
		findViewById(R.id.need_signin_signup_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.need_signin_login_button) {
			startActivityForResult(new Intent(this, LoginActivity.class), AuthenticateActivity.LOGIN_CODE);
		} else {
			startActivityForResult(new Intent(this, SignUpActivity.class), AuthenticateActivity.REGISTRATION_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
