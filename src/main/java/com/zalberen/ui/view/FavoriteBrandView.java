/*
 * Shows a row of slots for a user's favourite brands and lets the profile owner fill, replace or
 * remove them. bind(User) is the entry point. It turns a null favourites array into an empty one
 * and paints each slot by its index with the brand image, a launcher icon or a plus button. It
 * also wires clicks: the owner's slots go to topBrandClickedListener, filled slots of other users
 * open the brand through the host context's FeedItemDisplayer, and their empty slots are hidden.
 * Each slot ImageView carries its array index as a tag, and selectedBrandView remembers the last
 * tapped slot for the picker's brandSelected callback and for removal. The host context must
 * implement FeedItemDisplayer, and showing the picker needs an ActionBarActivity.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.support.v7.app.ActionBarActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Brand;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.BaseErrorHandler;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.BrandService;
import com.zalberen.ui.MainNavigationHandler;

public class FavoriteBrandView extends LinearLayout implements TopBrandListPopupWindow.BrandSelectedListener {
	private User mUser;
	private ViewGroup topBrandListView;
	private boolean newFollow;
	private boolean isSelf;
	private ImageView selectedBrandView;
	/**
	 * Taken from the context in initViews, so building this view in a context that does not
	 * implement FeedItemDisplayer throws ClassCastException.
	 */
	private MainNavigationHandler.FeedItemDisplayer mDisplayer;
	/**
	 * Size the favourites array is grown to in brandSelected before a slot is written.
	 */
	private static int MAX_TOP_BRAND = 5;
	/**
	 * Read at click time. When true, tapping a filled slot removes that brand instead of opening
	 * it.
	 */
	private boolean mEditable = false;
 
	public FavoriteBrandView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
		mHandler = new BaseErrorHandler(context);
	}
	public FavoriteBrandView(Context context) {
		super(context);
		initViews(context);
	}

	private OnClickListener topBrandClickedListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			selectedBrandView = (ImageView) v;
			final Integer index = (Integer) v.getTag();
			if (index < mUser.favoriteBrands.length) {
				final Brand brand = mUser.favoriteBrands[index];
				if (brand != null) {

					if (mEditable) {
						unFavoriteBrand(brand, index);
					}
					else {
						mDisplayer.onDisplayFeedItem(brand);
					}
					return;
				}
			}
			showPickBrandPopup(v);
		}

	};
	private ViewsEventHandler handler;
 
	private BaseErrorHandler mHandler;

	/**
	 * Fires the external handler first, then requests removal. On success the array entry is
	 * cleared, the slot reverts to the plus button and the updated user is stored in the
	 * application. Errors go to mHandler.
	 */
	protected void unFavoriteBrand(final Brand brand, final Integer index) {
		if (handler != null)
			handler.onSelectedEvent();
		// Captured in a local so a later tap that changes selectedBrandView cannot redirect this
		// response to another slot.
		final ImageView slotView = selectedBrandView;
		BrandService.UnFavorite(brand.id, index, new Response.Listener<ZalberenResponse<String>>() {

			@Override
			public void onResponse(ZalberenResponse<String> response) {
				mUser.favoriteBrands[index] = null;
				slotView.setImageResource(R.drawable.plus_button_red_selector);
				ZalberenApplication.getInstance().setLoggedUser(mUser);
			}
		}, mHandler);
		 
	}
 
	/**
	 * Inflates the slot bar and tags each slot's ImageView with its position. Each child of
	 * topBrandBar is assumed to be a ViewGroup whose first child is the ImageView.
	 */
	private void initViews(Context context) {
		mDisplayer = (MainNavigationHandler.FeedItemDisplayer) context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.favorite_brands, this, true);
		topBrandListView = (ViewGroup) findViewById(R.id.topBrandBar);

		for (int i = 0; i < topBrandListView.getChildCount(); i++) {
			ViewGroup viewGroup = (ViewGroup) topBrandListView.getChildAt(i);
			ImageView imageView = (ImageView) viewGroup.getChildAt(0);

			if (mUser != null && mUser.favoriteBrands[i] != null) {
				if (URLUtil.isValidUrl(mUser.favoriteBrands[i].image)) {
					YappImageLoader.getInstance().loadImageCenterInside(mUser.favoriteBrands[i].image,
							imageView);
				}
				else {
					selectedBrandView.setImageResource(R.drawable.ic_launcher);
				}
			}

			imageView.setTag(i);

		}
	}
 
	private void showPickBrandPopup(View v) {
 
		// The picker is shown as a fragment with this view as its BrandSelectedListener. The
		// result comes back through brandSelected.
		TopBrandListPopupWindow popupWindow = TopBrandListPopupWindow.newInstance(this);
		ActionBarActivity activity = (ActionBarActivity) getContext();
		popupWindow.show(activity.getSupportFragmentManager(), "BrandsPopup");
	}
 
	@Override
	public void brandSelected(final Brand brand) {
		if (handler != null)
			handler.onSelectedEvent();
		int existingIndex = -1;
		// Search if this brand has been picked already
		if (mUser.favoriteBrands != null) {
			for (int i = 0; i < mUser.favoriteBrands.length; i++) {
				Brand existing = mUser.favoriteBrands[i];
				if (existing != null) {
					if (brand.id == existing.id) {
						existingIndex = i;
						break;
					}
				}

			}
		}

		if (existingIndex == -1) {

			newFollow = false;
			// The slot image changes right away, before the server answers. A brand without a
			// valid image URL gets the launcher icon.
			if (URLUtil.isValidUrl(brand.image)) {
				YappImageLoader.getInstance().loadImageCenterInside(brand.image, selectedBrandView);
			}
			else {
				selectedBrandView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				selectedBrandView.setImageResource(R.drawable.ic_launcher);
			}

			final Integer index = (Integer) selectedBrandView.getTag();
			// A short or missing array is copied into a new one of MAX_TOP_BRAND entries. An empty
			// array from bind therefore becomes five null entries, so tag indexes 0 to 4 can be
			// written.
			if (mUser.favoriteBrands == null || mUser.favoriteBrands.length < MAX_TOP_BRAND) {
				Brand[] newArray = new Brand[MAX_TOP_BRAND];
				if (mUser.favoriteBrands != null) {
					for (int i = 0; i < mUser.favoriteBrands.length; i++) {
						newArray[i] = mUser.favoriteBrands[i];
					}
				}

				mUser.favoriteBrands = newArray;
			}

			if (existingIndex == -1) {
				// newFollow records whether the chosen slot was empty before this pick.
				if (mUser.favoriteBrands[index] == null)
					newFollow = true;
				// The array is updated before the request. Only a response count above zero shows
				// the coin animation and saves the user to the application.
				mUser.favoriteBrands[index] = brand;
				BrandService.favorite(brand.id, index, new Response.Listener<ZalberenResponse<String>>() {

					@Override
					public void onResponse(ZalberenResponse<String> response) {
						if (response.response.count >0) {
							CoinAnimationPopupWindow.showSingleCoin(selectedBrandView);
							ZalberenApplication.getInstance().setLoggedUser(mUser);
						}
					}
				}, mHandler);
			}
			else {
				// swap the existing pick into the selected slot
				mUser.favoriteBrands[existingIndex] = mUser.favoriteBrands[index];
				if (existingIndex < MAX_TOP_BRAND) {
					ViewGroup viewAt = (ViewGroup) topBrandListView.getChildAt(existingIndex);
					ImageView imageView = (ImageView) viewAt.getChildAt(0);

					if (URLUtil.isValidUrl(mUser.favoriteBrands[existingIndex].image)) {
						YappImageLoader.getInstance().loadImageCenterInside(mUser.favoriteBrands[existingIndex].image,
								imageView);
					}
					else {
						selectedBrandView.setImageResource(R.drawable.ic_launcher);
					}
				}
				mUser.favoriteBrands[index] = brand;

			}
			requestFocus();
		}
	}
 
	/**
	 * isSelf is true only when a user is logged in and has the same userId. That flag decides
	 * between editing and view-only clicks.
	 */
	public void bind(User user) {

		mUser = user;
		User loggedInUser = ZalberenApplication.getInstance().getLoggedUser();
		isSelf = loggedInUser != null && mUser.userId == loggedInUser.userId;

		// A user with no favourites yet has every slot empty.
		if (mUser.favoriteBrands == null) {
			// An empty array makes every length check below fail, so every slot paints as empty.
			mUser.favoriteBrands = new Brand[0];
		}
		if (mUser.favoriteBrands != null) {
			for (int i = 0; i < topBrandListView.getChildCount(); i++) {
				ViewGroup viewGroup = (ViewGroup) topBrandListView.getChildAt(i);
				ImageView imageView = (ImageView) viewGroup.getChildAt(0);

				if (mUser.favoriteBrands.length > i && mUser.favoriteBrands[i] != null) {
					if (URLUtil.isValidUrl(mUser.favoriteBrands[i].image)) {
						YappImageLoader.getInstance().loadImageCenterInside(mUser.favoriteBrands[i].image,
								imageView);
					}
					else {
						imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						imageView.setImageResource(R.drawable.ic_launcher);
					}
				}
				else {
					imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imageView.setImageResource(R.drawable.plus_button_red_selector);
				}

				// The owner gets the shared listener on every slot. For other users, filled slots
				// open their brand and empty slots are hidden with their listener removed.
				if (isSelf) {
					imageView.setOnClickListener(topBrandClickedListener);
				}
				else if (mUser.favoriteBrands.length > i && mUser.favoriteBrands[i] != null) {
					final Brand brand = mUser.favoriteBrands[i];
					imageView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							mDisplayer.onDisplayFeedItem(brand);
						}
					});
				}
				else {
					imageView.setVisibility(GONE);
					imageView.setOnClickListener(null);
				}
			}
		}

	}

	public void setEditable(boolean editable) {
		mEditable = editable;
	}
 
	/**
	 * The handler's onSelectedEvent fires at the start of each add or remove.
	 */
	public void setHandler(ViewsEventHandler viewsEventHandler) {
		this.handler=viewsEventHandler;
	}

}
