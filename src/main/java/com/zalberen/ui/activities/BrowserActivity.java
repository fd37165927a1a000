/*
 * Hosts a BrowserFragment that loads a URL, under an action bar whose title is a custom TextView
 * instead of the built-in title. The static launch method packs the title and URL into the Intent,
 * and onCreate reads them back out. The fragment is built from the URL and gets the title through
 * its arguments bundle. Through CustomTitleActionBarListener, other code can read or replace the
 * title text; the Up button acts as Back.
 */
package com.zalberen.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.ui.fragments.BrowserFragment;
import com.zalberen.util.ViewUtils;

public class BrowserActivity extends ActionBarActivity implements
		CustomTitleActionBarListener {

	private BrowserFragment mFragment;
	private TextView titleTextView;

	/**
	 * The extra keys written here must match the ones onCreate reads; a missing extra reaches
	 * onCreate as null.
	 */
	public static void launch(Context ctx, String title, String url) {
		Intent i = new Intent(ctx, BrowserActivity.class);
		i.putExtra("browser_title", title);
		i.putExtra("browser_url", url);
		ctx.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before any content is attached, which is why this
		// comes before the fragment transaction.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Must run before the title is set further down, because it creates titleTextView; calling
		// setText first would hit a null field.
		setupActionBar();
		Intent i = getIntent();
		String title = i.getStringExtra("browser_title");
		String url = i.getStringExtra("browser_url");

		mFragment = BrowserFragment.newInstance(this, url);
		// Adds the title to the arguments bundle that newInstance created, before the transaction
		// attaches the fragment, so the fragment can read it from its arguments.
		mFragment.getArguments().putString(BrowserFragment.KEY_BROWSER_TITLE, title);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(ViewUtils.getContentViewCompat(), mFragment,
				BrowserFragment.class.getSimpleName());
		ft.commit();
		titleTextView.setText(title);
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		// Inflated with a null parent, so its layout comes from the ActionBar.LayoutParams passed
		// to setCustomView below.
		titleTextView = (TextView) getLayoutInflater().inflate(
				R.layout.actionbar_home, null);
		ActionBar.LayoutParams titleParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.MATCH_PARENT,
				android.view.Gravity.CENTER_HORIZONTAL);
		actionBar.setCustomView(titleTextView, titleParams);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int id = item.getItemId();
		switch (id) {
		// The Up button is treated as Back, so it returns to whatever screen launched this
		// activity.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}

		return consumed;
	}

	@Override
	public void setCustomTitle(String title) {
		titleTextView.setText(title);
	}

	@Override
	public String getCustomTitle() {
		return titleTextView.getText().toString();
	}

	@Override
	public void setCustomTitle(int titleResId) {
		titleTextView.setText(titleResId);
	}

}
