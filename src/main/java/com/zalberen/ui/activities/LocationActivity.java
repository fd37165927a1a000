/*
 * Shows the location attached to a post, with its name as the action bar title and an Up arrow
 * that goes back. The static launchActivity method puts the PostLocation into the Intent as a
 * serializable extra, and onCreate reads it back under the same private key.
 */
package com.zalberen.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.zalberen.R;
import com.zalberen.io.model.PostLocation;

public class LocationActivity extends ActionBarActivity {
	
	private static final String LOCATION_KEY = "location_key";
	
	private PostLocation location;

	/**
	 * The only caller that uses the private key, so launching the activity any other way leaves no
	 * location, and onCreate then fails when it reads locationName.
	 */
	public static void launchActivity(Context ctx, PostLocation location) {
		Intent i = new Intent(ctx, LocationActivity.class);
		i.putExtra(LOCATION_KEY, location);
		ctx.startActivity(i);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_location);
		Intent i = getIntent();
		location = (PostLocation) i.getExtras().getSerializable(LOCATION_KEY);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(location.locationName);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Replaces the default icon with a white left arrow next to the title.
		actionBar.setIcon(R.drawable.button_left_arrow_white);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int id = item.getItemId();
		switch (id) {
		// Up acts as Back and returns to the screen that launched this one.
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}
}
