/*
 * Runs onPostResume once, on the next resume after setPostResumeState(true). The flag is cleared
 * in onCreate and after each run, so later resumes skip the hook.
 */
package com.zalberen.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalberen.ui.PostResumeListener;

public class MainNavigationFragment extends Fragment implements
		PostResumeListener {
	protected boolean mPostResume = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPostResume = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mPostResume) {
			onPostResume();
			mPostResume = false;
		}
	}

	/**
	 * Empty hook for subclasses to override.
	 */
	public void onPostResume() {
	}

	@Override
	public void setPostResumeState(boolean fromNavigation) {
		mPostResume = fromNavigation;
	}

}
