/*
 * Shows one reward offer and redeems it with a single request. onCreate reads the offer and its
 * type from the intent and fills the views. A tap on the button calls RewardService with this
 * activity as the success listener and a BaseErrorHandler for failures. onResponse then lowers the
 * logged user's coin total on the client and closes.
 */
package com.zalberen.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Offer;
import com.zalberen.io.model.OfferRedeem;
import com.zalberen.io.model.OfferType;
import com.zalberen.io.ws.BaseErrorHandler;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.RewardService;
import com.zalberen.ui.BaseActivity;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * One offer (extras "key_offer" and "key_offer_type") and its redeem button. A redeem spends the
 * offer's cost from the user's coins and returns RESULT_OK; a refusal shows the server's message.
 */
public class RedeemRewardActivity extends BaseActivity implements View.OnClickListener,
		Response.Listener<ZalberenResponse<OfferRedeem>> {

	private Offer mOffer;
	private OfferType mOfferType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redeem_reward);
		// Both extras are cast without a check, so the caller must put an Offer under "key_offer"
		// and an OfferType under "key_offer_type"; every later method uses these two fields.
		mOffer = (Offer) getIntent().getSerializableExtra("key_offer");
		mOfferType = (OfferType) getIntent().getSerializableExtra("key_offer_type");
		// The title is the offer type's name; the cost below is grouped US-style, so a cost of
		// 12500 shows as 12,500.
		setCustomTitle(mOfferType.name);
		((TextView) findViewById(R.id.redeem_offer_name)).setText(mOffer.Name);
		((TextView) findViewById(R.id.redeem_offer_description)).setText(mOffer.Description);
		((TextView) findViewById(R.id.redeem_offer_cost)).setText(NumberFormat.getNumberInstance(Locale.US).format(mOffer.Cost));
		YappImageLoader.getInstance().loadImage(mOffer.Image, (ImageView) findViewById(R.id.redeem_offer_image));
		findViewById(R.id.redeem_offer_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each tap sends a new request; the offer's Id and the type's id together pick what is
		// redeemed.
		RewardService.redeemGiftCard(mOffer.Id, mOfferType.id, this, new BaseErrorHandler(this));
	}

	@Override
	public void onResponse(ZalberenResponse<OfferRedeem> resp) {
		// The cached balance is lowered here rather than reloaded: 5,000 coins with a cost of
		// 1,200 leaves 3,800.
		ZalberenApplication.getInstance().getLoggedUser().totalCoins -= mOffer.Cost;
		// The application context is used because the activity finishes on the next lines while
		// the toast is still showing.
		Toast.makeText(getApplicationContext(), resp.response.message, Toast.LENGTH_LONG).show();
		setResult(RESULT_OK);
		finish();
	}
}
