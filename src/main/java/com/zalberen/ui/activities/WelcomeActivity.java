/*
 * Hosts CategoryFragment and turns its selection into the activity result. The done button reads
 * the selected ids. With none selected it shows a dialog and stays; otherwise it returns the ids
 * and closes.
 */
package com.zalberen.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalberen.R;
import com.zalberen.ui.BaseActivity;
import com.zalberen.ui.fragments.CategoryFragment;
import com.zalberen.util.ViewUtils;

import java.util.ArrayList;

/**
 * The category picker of the sign-up: returns the ids of the categories tapped in
 * CategoryFragment as the int-list extra "categoryIds".
 */
public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

	private CategoryFragment mCategoryFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		setCustomTitle(R.string.welcome_title);
		mCategoryFragment = (CategoryFragment) getSupportFragmentManager()
				.findFragmentById(R.id.welcome_categories_container);
		// After a recreation the fragment manager has already restored the fragment, so a new one
		// is added only when none is found; adding it again would stack two pickers in the
		// container.
		if (mCategoryFragment == null) {
			mCategoryFragment = CategoryFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.welcome_categories_container, mCategoryFragment).commit();
		}
		findViewById(R.id.welcome_done_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		ArrayList<Integer> categoryIds = mCategoryFragment.getSelectedCategories();
		// Registration needs at least one category.
		if (categoryIds.isEmpty()) {
			ViewUtils.showDialog(this, R.string.welcome_pick_category);
		} else {
			setResult(RESULT_OK, new Intent().putIntegerArrayListExtra("categoryIds", categoryIds));
			finish();
		}
	}
}
