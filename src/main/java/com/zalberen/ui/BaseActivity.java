/*
 * Base activity whose action bar shows a centred custom TextView instead of the standard title,
 * with the home item acting as back. setupActionBar runs in onCreate and inflates that view, and
 * the CustomTitleActionBarListener methods read and write its text.
 */
package com.zalberen.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;

import com.zalberen.R;

public abstract class BaseActivity extends ActionBarActivity implements CustomTitleActionBarListener {

	/**
	 * Null until onCreate has run setupActionBar, so the title methods must not be called before
	 * that.
	 */
	protected TextView mActionBarTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();

		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		//Remove the title it shows for the activity
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		/* Custom view used as the action bar title */
		mActionBarTitle = (TextView) getLayoutInflater().inflate(R.layout.actionbar_home, null);
		// The view is as wide as its text, fills the bar's height and is centred horizontally.
		ActionBar.LayoutParams titleParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
		actionBar.setCustomView(mActionBarTitle, titleParams);

		// Hides the indeterminate progress indicator in the bar.
		setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		int id = item.getItemId();
		switch (id) {
			// The home item behaves exactly like the back button.
			case android.R.id.home:
				onBackPressed();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	@Override
	public void setCustomTitle(final String title) {
		mActionBarTitle.setText(title);
	}

	@Override
	public void setCustomTitle(final int titleResId) {
		mActionBarTitle.setText(titleResId);
	}

	@Override
	public String getCustomTitle() {
		// Returns the text shown now, whether it was set from a String or a resource id.
		return mActionBarTitle.getText().toString();
	}
}
