/*
 * Drives a modal, 160dp-wide popup list of brands. bindBrands fills the adapter, and this object
 * serves as the click listener of an anchor view that shows the popup. Clicking an item dismisses
 * the popup and opens the chosen brand. The popup is shown only when the adapter holds at least
 * one brand, so with an empty list the anchor click does nothing.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;

import com.zalberen.R;
import com.zalberen.io.model.Brand;
import com.zalberen.ui.MainNavigationHandler;
import com.zalberen.ui.activities.BrowserActivity;
import com.zalberen.ui.adapter.BrandPopupAdapter;
import com.zalberen.util.ViewUtils;

import java.util.List;

public class BrandListPopup implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ListPopupWindow mBrandPopup;

	private BrandPopupAdapter mBrandAdapter;
	


	public BrandListPopup(Context context) {

		mBrandPopup = new ListPopupWindow(context);
        mBrandPopup.setModal(true);
        mBrandPopup.setContentWidth(ViewUtils.toPixels(160, context));
		mBrandPopup.setOnItemClickListener(this);
		mBrandAdapter = new BrandPopupAdapter(context);
		mBrandPopup.setAdapter(mBrandAdapter);
		Drawable background = context.getResources().getDrawable(R.drawable.background_mood_popup);
		mBrandPopup.setBackgroundDrawable(background);
		
	}

	public void bindBrands(List<Brand> brands) {
		mBrandAdapter.setBrandList(brands);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mBrandPopup.dismiss();
		Context ctx = parent.getContext();
		// The cast comes before the URL test, so the list's context must implement
		// FeedItemDisplayer even when the brand opens in the browser.
		MainNavigationHandler.FeedItemDisplayer displayer = (MainNavigationHandler.FeedItemDisplayer) ctx;
		Brand brand = mBrandAdapter.getItem(position);
		// brands with a valid web site open in the browser, others in the feed
		if(URLUtil.isValidUrl(brand.webSite))
			BrowserActivity.launch(ctx, brand.brandName, brand.webSite);
		else
		displayer.onDisplayFeedItem(mBrandAdapter.getItem(position));

	}

	@Override
	public void onClick(View v) {
		if (mBrandAdapter.getCount() > 0) {
			// Anchoring on each click lets one popup serve whichever view was tapped.
			mBrandPopup.setAnchorView(v);
			mBrandPopup.show();
		}

	}

}
