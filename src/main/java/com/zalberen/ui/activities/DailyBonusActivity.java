/*
 * Shows the daily login bonus handed over as a DailyBonus extra: a background picture for the
 * current day, the five daily award amounts, messages and the coin count for the next day.
 * Claiming sends a RewardService request with this activity as both success and error listener. A
 * successful reply shows any server message, sets RESULT_OK and finishes. mIsFinished stops either
 * callback from touching the activity once it has been destroyed, and onDestroy also cancels the
 * pending claim request by its URL.
 */
package com.zalberen.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.io.model.DailyBonus;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.io.ws.services.RewardService;
import com.zalberen.util.ViewUtils;

public class DailyBonusActivity extends Activity implements Response.ErrorListener,
		Response.Listener<ZalberenResponse<DailyBonus>> {

	/**
	 * The key the caller must use for the DailyBonus extra.
	 */
	public static final String KEY_DAILY_BONUS = "dailyer_bonus";

	private ImageView mDailyBonusImageView;
	private View bonusNumberContainer;
	private TextView mDay1AwardTextView;
	private TextView mDay2AwardTextView;
	private TextView mDay3AwardTextView;
	private TextView mDay4AwardTextView;
	private TextView mDay5AwardTextView;
	private TextView mDaysInARowTextView;
	private TextView loginToEarnTextView;
	private TextView bonusNumberTextView;

	private DailyBonus dailyBonus;
	/**
	 * Set in onDestroy and checked by both response callbacks, since the network reply can arrive
	 * after the activity is gone.
	 */
	private boolean mIsFinished;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsFinished = false;
		setContentView(R.layout.activity_daily_bonus);
		mDaysInARowTextView = (TextView) findViewById(R.id.daysInARowTextView);

		mDailyBonusImageView = (ImageView) findViewById(R.id.bonusBackgroundImageView);
		bonusNumberContainer = findViewById(R.id.bonusNumberContainer);
		mDay1AwardTextView = (TextView) findViewById(R.id.day1AwardTextView);
		mDay2AwardTextView = (TextView) findViewById(R.id.day2AwardTextView);
		mDay3AwardTextView = (TextView) findViewById(R.id.day3AwardTextView);
		mDay4AwardTextView = (TextView) findViewById(R.id.day4AwardTextView);
		mDay5AwardTextView = (TextView) findViewById(R.id.day5AwardTextView);
		loginToEarnTextView = (TextView) findViewById(R.id.loginToEarnTextView);
		bonusNumberTextView = (TextView) findViewById(R.id.bonusNumberTextView);

		dailyBonus = (DailyBonus) getIntent().getSerializableExtra(
				KEY_DAILY_BONUS);
		if (dailyBonus != null) {
			// The picture is found by name, e.g. Day 3 gives "dailybonus3"; getIdentifier returns
			// 0 when no drawable has that name.
			String drawableName = "dailybonus" + dailyBonus.Day;
			int resId = getResources().getIdentifier(drawableName, "drawable",
					getPackageName());
			mDailyBonusImageView.setImageResource(resId);
			// Message1 and Message2 are shown on two lines of the same view.
			mDaysInARowTextView.setText(dailyBonus.Message1 + "\n"
					+ dailyBonus.Message2);
			mDay1AwardTextView.setText(String.valueOf(dailyBonus.Level1Award));
			mDay2AwardTextView.setText(String.valueOf(dailyBonus.Level2Award));
			mDay3AwardTextView.setText(String.valueOf(dailyBonus.Level3Award));
			mDay4AwardTextView.setText(String.valueOf(dailyBonus.Level4Award));
			mDay5AwardTextView.setText(String.valueOf(dailyBonus.Level5Award));
			loginToEarnTextView.setText(dailyBonus.Message3);
			bonusNumberTextView.setText(String
					.valueOf(dailyBonus.NextDayCoinCount));
		}

	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The image width is only known after layout, so the number container is sized to match it
		// here rather than in onCreate.
		int width = mDailyBonusImageView.getWidth();
		ViewGroup.LayoutParams params = bonusNumberContainer.getLayoutParams();
		params.width = width;
		bonusNumberContainer.setLayoutParams(params);
	}

	/**
	 * Not registered as a listener anywhere in this class, so it must be wired to the views
	 * elsewhere; it decides by view id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.closeBtn:
			this.finish();
			break;

		case R.id.claimBonusButton:
			// Passes this activity as both the success and the error listener, so the reply
			// arrives in onResponse or onErrorResponse.
			RewardService.claimDailyBonus(this, this);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mIsFinished = true;
		// The URL must be the same one RewardService uses for the claim, or the cancel matches no
		// request.
		ZalberenWebService
				.cancelRequest(ZalberenWebService.BASE_URL_V2
						+ "/RewardService.asmx"
						+ "/ClaimDailyBonus");
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (!mIsFinished) {
			ViewUtils.showDialog(this, error.getMessage());
		}
	}

	@Override
	public void onResponse(ZalberenResponse<DailyBonus> result) {
		if (!mIsFinished) {
			if (result != null && result.response != null) {
				String message = result.response.message;
				if (!TextUtils.isEmpty(message)) {
					Toast.makeText(getApplicationContext(), message,
							Toast.LENGTH_LONG).show();
				}
			}
			// RESULT_OK is set whether or not the server sent a message.
			this.setResult(Activity.RESULT_OK);
			this.finish();
		}
	}
}
