package com.zalberen.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalberen.io.model.OfferType;
import com.zalberen.ui.BaseActivity;
import com.zalberen.ui.adapter.RedeemItemsAdapter;

/**
 * The offers of one offer type (extra "offer_type"), of its picked category if it has one. A tap
 * opens the offer's redeem screen; a redeem made there is handed back as RESULT_OK.
 */
public class OfferListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "offer_type" extra is required, because a missing one fails at offerType.name.
		OfferType offerType = (OfferType) getIntent().getSerializableExtra("offer_type");
		setCustomTitle(offerType.name);
		RedeemItemsAdapter adapter = new RedeemItemsAdapter(this);
		adapter.setRedeemHeaderVisibility(false);
		adapter.setOfferType(offerType);
		PullToRefreshListView list = new PullToRefreshListView(this);
		adapter.initPullToRefreshListView(list);
		list.setAdapter(adapter);
		setContentView(list);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a redeem started from this list's adapter counts. The list stays open, and the
		// caller gets RESULT_OK whenever the user leaves it.
		if (requestCode == RedeemItemsAdapter.OFFER_REDEEM_CODE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
		}
	}
}
