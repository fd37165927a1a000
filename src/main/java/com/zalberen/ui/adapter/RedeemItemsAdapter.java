/*
 * List adapter for a rewards screen that can show a promo-code entry row at position 0 above
 * reward items. While no offer type is selected it loads offer types; once setOfferType picks one,
 * clear() resets paging and the next load fetches offers for that type, optionally narrowed by
 * category. Tapping an offer row starts RedeemRewardActivity for a result. Submitting a code calls
 * PromotionService.redeem and shows the reply in a dialog. The context must be an
 * ActionBarActivity, and a successful redeem also requires it to be a HomeActivity.
 */
package com.zalberen.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Offer;
import com.zalberen.io.model.OfferType;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.PromotionService;
import com.zalberen.io.ws.services.RewardService;
import com.zalberen.io.ws.services.RewardService.RewardItem;
import com.zalberen.io.ws.services.RewardService.RewardType;
import com.zalberen.ui.activities.HomeActivity;
import com.zalberen.ui.activities.RedeemRewardActivity;
import com.zalberen.util.ViewUtils;

import java.text.NumberFormat;
import java.util.Locale;

public class RedeemItemsAdapter extends PagingDataRefreshAdapter<RewardItem> {
	/**
	 * Request code for the redeem screen, which the activity receives back in onActivityResult.
	 */
	public static final int OFFER_REDEEM_CODE = 0x90;
	private OfferType mSelectedType = null;
	private boolean mShowRedeemHeader = true;
	private EditText mPromoCodeEditView;
	private Button mSubmitButton;
	private View redeemCodeView;
	/**
	 * View types are RewardType ordinals, so getItemViewType always returns a value from 0 to
	 * TYPE_COUNT - 1, as Android requires; the header row uses None's ordinal.
	 */
	public static final int TYPE_COUNT = RewardType.values().length;
	public static final int REDEEM_VIEW = RewardType.None.ordinal();
	public static final int OFFER_TYPE = RewardType.OfferType.ordinal();
	public static final int OFFER = RewardType.Offer.ordinal();
	protected ActionBarActivity mActivity;

	private View.OnClickListener offerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The tag is the holder set in getOfferView, and its giftCard is rebound whenever the
			// row is reused.
			OfferViewHolder holder = (OfferViewHolder) view.getTag();
			Intent i = new Intent(mActivity, RedeemRewardActivity.class);
			i.putExtra("key_offer", holder.giftCard);
			i.putExtra("key_offer_type", mSelectedType);
			mActivity.startActivityForResult(i, OFFER_REDEEM_CODE);
		}
	};

	@Override
	public void onWebServiceCall(JsonObject data,
			Response.Listener<ZalberenResponse<PagingDataResponse<RewardItem>>> listener,
			Response.ErrorListener errorListener) {
		// get offer types
		if (mSelectedType == null)
			RewardService.getOfferTypes(data, listener, errorListener);
		// get in category or all offers
		else {
			if (mSelectedType.categoryId == -1)
				RewardService.getOffers(data, mSelectedType.id, listener,
						errorListener);
			else
				RewardService.getOffersByCategory(data, mSelectedType.id,
						mSelectedType.categoryId, listener, errorListener);
		}
	}

	public RedeemItemsAdapter(Context context) {
		super(context);
		// Throws ClassCastException if the adapter is built with a context that is not an
		// ActionBarActivity.
		mActivity = (ActionBarActivity) context;
		constructRedeemView();
	}

	private void constructRedeemView() {
		// Inflated once with no parent and returned for every header row, so the typed code
		// survives scrolling.
		redeemCodeView = mInflater.inflate(R.layout.redeem_code, null);
		mPromoCodeEditView = (EditText) redeemCodeView
				.findViewById(R.id.promoCodeEdit);
		mPromoCodeEditView.requestFocusFromTouch();
		mSubmitButton = (Button) redeemCodeView.findViewById(R.id.submitBtn);
		mSubmitButton.setOnClickListener(redeemCodeClickListener);
		mPromoCodeEditView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Submit is enabled only while the field holds at least one character.
				mSubmitButton.setEnabled(s.length() > 0);
			}
		});
	}

	private View.OnClickListener redeemCodeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The code is sent exactly as typed, with no trimming.
			final String promoCode = mPromoCodeEditView.getText().toString();
			mActivity.setSupportProgressBarIndeterminateVisibility(true);
			ViewUtils.hideKeyboard(mPromoCodeEditView);
			PromotionService.redeem(promoCode,
					new Response.Listener<ZalberenResponse<String>>() {
						@Override
						public void onResponse(ZalberenResponse<String> resp) {
							ViewUtils.showDialog(mActivity, resp.response.data);
							mActivity.setSupportProgressBarIndeterminateVisibility(false);
							// A count above zero counts as a successful redeem; the cast fails if
							// the host activity is not a HomeActivity.
							if (resp.response.count > 0)
								((HomeActivity) mActivity).showAnimation();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// The progress indicator is hidden on both the success and the error
							// path.
							mActivity.setSupportProgressBarIndeterminateVisibility(false);
							ViewUtils
									.showDialog(mActivity, error.getMessage());
						}
					});
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The header ignores convertView and always returns the single prebuilt view.
		if (mShowRedeemHeader && position == 0) {
			if (!mPromoCodeEditView.hasFocus())
				mPromoCodeEditView.requestFocus();
			return redeemCodeView;
		} else {
			// getItem is already shifted for the header; every type other than Offer, None
			// included, uses the offer-type layout.
			RewardType type = getItem(position).getRewardType();
			switch (type) {
			case Offer:
				return getOfferView(position, convertView, parent);
			default:
				return getOfferTypeView(position, convertView, parent);
			}
		}
	}

	private View getOfferView(int position, View convertView, ViewGroup parent) {
		OfferViewHolder holder;
		if (convertView == null) {
			holder = new OfferViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.redeem_list_item, parent, false);
			holder.thumbnailView = (ImageView) convertView
					.findViewById(R.id.thumbnailView);
			holder.titleTextView = (TextView) convertView
					.findViewById(R.id.titleTextView);
			holder.detailsView = (TextView) convertView
					.findViewById(R.id.detailsTextView);
			holder.coinsTextView = (TextView)convertView
					.findViewById(R.id.coinAmountTextView);
			convertView.setTag(holder);
			convertView.setOnClickListener(offerClickListener);
		} else {
			holder = (OfferViewHolder) convertView.getTag();
		}
		// Assumes any item reporting RewardType.Offer is an Offer instance.
		Offer giftcard = (Offer) getItem(position);
		holder.giftCard = giftcard;
		holder.titleTextView.setText(giftcard.Name);
		holder.detailsView.setText(giftcard.Description);
		// A cost of 0 or less hides the coin label; a cost of 12500 is shown as "12,500" through
		// US digit grouping.
		if(giftcard.Cost >0){
			holder.coinsTextView.setVisibility(View.VISIBLE);
			holder.coinsTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(giftcard.Cost));
		}else{
			holder.coinsTextView.setVisibility(View.GONE);
		}
		YappImageLoader.getInstance().loadImage(giftcard.Image,
				holder.thumbnailView);
		convertView.setTag(holder);
		return convertView;
	}

	private View getOfferTypeView(int position, View convertView,
			ViewGroup parent) {
		OfferTypeViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.offer_type_item, parent,
					false);
			holder = new OfferTypeViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.offer_type_imageview);
			holder.textView = (TextView) convertView
					.findViewById(R.id.offer_type_textview);
			convertView.setTag(holder);
		} else {
			holder = (OfferTypeViewHolder) convertView.getTag();
		}
		// Assumes rows that are not offers hold OfferType instances.
		OfferType offerType = (OfferType) getItem(position);
		holder.textView.setText(offerType.name);
		holder.offerType = offerType;
		YappImageLoader.getInstance().loadImage(offerType.image,
				holder.imageView);
		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public int getCount() {
		// With 5 loaded items and the header shown, the list reports 6 rows.
		return mShowRedeemHeader ? mItems.size() + 1 : mItems.size();
	}

	@Override
	public RewardItem getItem(int position) {
		// Position 0 is the header and has no item (null); with the header shown, position 3 maps
		// to loaded item 2.
		return mShowRedeemHeader ? ((position == 0) ? null : super.getItem(position - 1))
				: super.getItem(position);
	}

	public int getItemViewType(int position) {
		// Must agree with getView's branch choice so a recycled convertView carries the matching
		// holder type.
		return mShowRedeemHeader && position == 0 ? REDEEM_VIEW : getItem(position).getRewardType()
				.ordinal();
	}

	public void setRedeemHeaderVisibility(boolean isVisible) {
		mShowRedeemHeader = isVisible;
		// Showing or hiding the header shifts every row by one, so the whole list is redrawn.
		notifyDataSetChanged();
	}

	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	/**
	 * clear() also resets the paging cursor, so the next load starts at page 1 of the new
	 * selection; passing null goes back to the offer-type list.
	 */
	public void setOfferType(OfferType type) {
		mSelectedType = type;
		clear();
	}

	public OfferType getOfferType() {
		return mSelectedType;
	}

	/**
	 * Tag cached on each offer row; giftCard is the Offer that offerClickListener sends to the
	 * redeem screen.
	 */
	static class OfferViewHolder {
		TextView titleTextView;
		ImageView thumbnailView;
		TextView detailsView;
		TextView coinsTextView;
		Offer giftCard;
	}

	/**
	 * Tag cached on each offer-type row.
	 */
	static class OfferTypeViewHolder {
		public ImageView imageView;
		public TextView textView;
		public OfferType offerType;
	}
}
