/*
 * Collects a username and password, checks that neither is empty, and hands them to the hosting
 * AuthenticateActivity to log in. The login button and the Done key on the password field both go
 * through onZalberenConnect. A forgot-password link opens a URL from resources, and the terms text
 * is styled by TagParser.
 */
package com.zalberen.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.ui.AuthenticateActivity;
import com.zalberen.util.parser.TagParser;

public class LoginFragment extends Fragment implements
		TextView.OnEditorActionListener, Response.ErrorListener {

	private Button mLoginButton;

	private View mLoginView;
	private EditText mUserNameEdittext;
	private EditText mPasswordEditText;
	private TextView termOfServiceView;

	public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mLoginView = inflater.inflate(R.layout.fragment_login, container, false);
		mUserNameEdittext = (EditText) mLoginView
				.findViewById(R.id.fragment_login_edtxt_username);
		mPasswordEditText = (EditText) mLoginView
				.findViewById(R.id.fragment_login_edtxt_password);

		// Zero resource ids remove any compound drawables from both fields.
		mUserNameEdittext.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		mPasswordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		// Only the password field listens, so pressing Done there submits the form.
		mPasswordEditText.setOnEditorActionListener(this);

		termOfServiceView = (TextView) mLoginView.findViewById(R.id.tosTextView);
        // TagParser turns the tagged terms string into styled text for the view.
        termOfServiceView.setText(TagParser.toSpan(getResources(),getString(R.string.terms_login_text)));
		mLoginButton = (Button) mLoginView
				.findViewById(R.id.fragment_login_btn_login);
		mLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onZalberenConnect();
			};

		});
		mUserNameEdittext.clearFocus();

		// Opens the lost-password URL in whichever app handles ACTION_VIEW for it.
		mLoginView.findViewById(R.id.forgot_password).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse(getResources().getString(
										R.string.url_lost_password)));
						startActivity(i);
					}
				});
		return mLoginView;
	}

	// Clears the field errors and hands the login on to the hosting AuthenticateActivity.
	private void doLogin(String userId, String password) {
		mUserNameEdittext.setError(null);
		mPasswordEditText.setError(null);
		((AuthenticateActivity) getActivity()).doLogin(userId, password);
	}

	
	/**
	 * The username is checked first, and only the first empty field gets the error and focus, so
	 * when both are empty only the username is flagged.
	 */
	public void onZalberenConnect() {
		if (mUserNameEdittext.getText().length() == 0) {
			mUserNameEdittext
					.setError("Please fill in your username to login.");
			mUserNameEdittext.requestFocus();
		} else if (mPasswordEditText.getText().length() == 0) {
			mPasswordEditText
					.setError("Please fill in your password to login.");
			mPasswordEditText.requestFocus();
		} else {
			doLogin(mUserNameEdittext.getText().toString(), mPasswordEditText
					.getText().toString());
		}
		
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only IME_ACTION_DONE is consumed; other actions return false so the default handling
		// still runs.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			onZalberenConnect();
			handled = true;
		}
		return handled;
	}

	/**
	 * Volley errors are ignored here; the body is empty.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
	}
}
