/*
 * Entry screen for users not yet inside the app; it shows GetStartedFragment with login and
 * sign-up choices. A link that opened the activity may name an entity through its host and first
 * path segment. If a user is already logged in, the activity forwards straight to HomeActivity
 * with those values and finishes. Otherwise the fragment is shown and gets the values, and a
 * successful login or registration started from here opens HomeActivity with the same values.
 * While the fragment reports work in progress, Back is ignored.
 */
package com.zalberen.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import com.zalberen.ZalberenApplication;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.ui.AuthenticateActivity;
import com.zalberen.ui.fragments.GetStartedFragment;

import java.util.List;

public class GetStartedActivity extends ActionBarActivity implements
		GetStartedFragment.GetStartedActionsListener {

	public static final String LAUNCH_ENTITY_KEY = "launch_LAUNCH_ENTITY_KEY";
	public static final String LAUNCH_ENTITY_VALUE = "launch_LAUNCH_ENTITY_VALUE";
	
	private GetStartedFragment mFragment;
	
	/**
	 * Filled from the launching link; null when there is no link or it lacks the part.
	 */
	public String entityKey;
	public String entityValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When this returns true the activity has already started HomeActivity and finished, so no
		// fragment is created and mFragment stays null.
		if(!launchHomeActivityFromLinkIfNeeded()) {
			if (savedInstanceState == null) {
				mFragment = GetStartedFragment
						.newInstance();
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.add(android.R.id.content, mFragment,
						GetStartedFragment.class.getSimpleName());
				ft.commit();
			} else {
				// After recreation the fragment manager has already put back the fragment, so it
				// is looked up by tag instead of adding a second one.
				mFragment = (GetStartedFragment) getSupportFragmentManager()
						.findFragmentByTag(GetStartedFragment.class.getSimpleName());
			}
			// Called on every creation, but the values come from the Intent each time, so they are
			// the same after recreation.
			mFragment.setLaunchValues(entityKey, entityValue);
		}
	}
	
	/**
	 * Test if there is a user logged in and then if intent used to launch this has entityKey and Value to be used to redirect HomeActivity
	 * @return true if redirect done
	 */
	private boolean launchHomeActivityFromLinkIfNeeded() {
		boolean launchHome = false;
		Uri data = getIntent().getData();
		if (data != null) {
			// For a link whose host is "post" and whose path is "/42", entityKey is "post" and
			// entityValue is "42".
			entityKey = data.getHost();
			List<String> pathSegments = data.getPathSegments();
			if (pathSegments != null && pathSegments.size() > 0) {
				entityValue = pathSegments.get(0);
			}
		}
		ZalberenWebService webService = ZalberenWebService.getInstance(this);
		ZalberenApplication application = ZalberenApplication.getInstance();

		// All four conditions are needed: both link values, plus a logged-in state in both the web
		// service and the application.
		if(entityKey != null && entityValue != null && webService.isUserLoggedIn() && !application.isLoggedUserNull()) {
			Intent i = new Intent(this, HomeActivity.class);
			i.putExtra(LAUNCH_ENTITY_KEY, entityKey);
			i.putExtra(LAUNCH_ENTITY_VALUE, entityValue);
			startActivity(i);
			finish();
			launchHome = true;
		}
		return launchHome;
	}
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		if(mFragment != null)
			mFragment.onUserInteraction();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the login or sign-up screen started below leads on to
		// HomeActivity; a cancelled one stays here.
		if ((requestCode == AuthenticateActivity.LOGIN_CODE
				|| requestCode == AuthenticateActivity.REGISTRATION_CODE)
				&& resultCode == RESULT_OK) {
			Intent i = new Intent(this, HomeActivity.class);
			// Extras are added only when present, so HomeActivity sees a missing key instead of a
			// null value.
			if(entityKey != null)
				i.putExtra(LAUNCH_ENTITY_KEY, entityKey);
			if(entityValue != null)
				i.putExtra(LAUNCH_ENTITY_VALUE, entityValue);
			startActivity(i);
			finish();
		}
	}
	@Override
	public void onBackPressed() {
		if(mFragment == null)
			super.onBackPressed();
		else if(!mFragment.isInProgress())
			super.onBackPressed();
	}
	@Override
	public void onGetStartedLoginClick() {
		startActivityForResult(new Intent(this,
				LoginActivity.class),
				AuthenticateActivity.LOGIN_CODE);
		
	}
	@Override
	public void onGetStartedSignUpClick() {
		startActivityForResult(new Intent(this,
				SignUpActivity.class),
				AuthenticateActivity.REGISTRATION_CODE);
		
	}

}
