/*
 * Shows a brand's profile on top of ProfileFragment, with three tabs whose adapters go into
 * mAdapterList in the same order as the tab labels: missions, yaps, and stories in a two-column
 * grid. It can start from a full Brand or from an id alone. With a Brand, the adapters are built
 * in onCreate and populateData runs in onViewCreated. With only an id, BrandService fetches the
 * brand while the progress spinner shows and the tabs stay hidden, and onResponse then builds the
 * adapters and calls populateData. populateData fills the inherited header views from mBrand, so
 * mBrand must be set first.
 */
package com.zalberen.ui.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Brand;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.BrandService;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.ui.NavigationCallback;
import com.zalberen.ui.activities.BrowserActivity;
import com.zalberen.ui.adapter.FollowListener;
import com.zalberen.ui.adapter.GridViewAdapter;
import com.zalberen.ui.adapter.MissionAdapter;
import com.zalberen.ui.adapter.StoryAdapter;
import com.zalberen.ui.adapter.YapAdapter;
import com.zalberen.ui.view.ZalberenTextView;
import com.zalberen.util.ViewUtils;
import com.zalberen.util.parser.ui.YappURLSpan;

/**
 * Acts as the listener for its own BrandService request.
 */
public class BrandProfileFragment extends ProfileFragment implements Response.Listener<ZalberenResponse<Brand>>, Response.ErrorListener{
	public static final String BRAND = "brand_model";
	public static final String BRAND_ID = "brand_id";

	private Brand mBrand;
	private FollowListener mBrandFollowListener;
	private long mBrandId;
	private ZalberenTextView webLinkView;

	/**
	 * Tapping the profile image opens the brand website in BrowserActivity, but only when the host
	 * is a NavigationCallback, the brand has loaded and URLUtil accepts the website string;
	 * otherwise the tap does nothing.
	 */
	private View.OnClickListener mBrandProfileClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mActivity instanceof NavigationCallback && mBrand != null) {
				if (URLUtil.isValidUrl(mBrand.webSite)) {
					BrowserActivity.launch(getActivity(), mBrand.brandName, mBrand.webSite);
				}

			}
		}
	};

	/**
	 * Id-only variant: onCreate finds no BRAND argument and fetches the brand by this id.
	 */
	public static BrandProfileFragment newInstance(long brandId) {
		BrandProfileFragment brandFragment = new BrandProfileFragment();
		Bundle args = new Bundle();
		args.putLong(BRAND_ID, brandId);
		brandFragment.setArguments(args);

		return brandFragment;
	}

	/**
	 * Full-brand variant: onCreate takes the id from the brand and builds the tab adapters at
	 * once.
	 */
	public static BrandProfileFragment newInstance(Brand brand) {
		BrandProfileFragment brandFragment = new BrandProfileFragment();
		Bundle args = new Bundle();
		args.putSerializable(BRAND, brand);
		brandFragment.setArguments(args);

		return brandFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// The brand profile uses a single page in the inherited info pager.
		infoPageCount = 1;

		mBrand = (Brand) getArguments().getSerializable(BRAND);
		mBrandFollowListener = new FollowListener();
		if (mBrand == null) {
			mBrandId = getArguments().getLong(BRAND_ID);
			BrandService.getBrand(mBrandId, this, this);
			mActivity.setSupportProgressBarIndeterminateVisibility(true);
		} else {
			mBrandId = mBrand.id;
			// Position in mAdapterList pairs with the tab added at the same position in
			// onCreateView, so this order must match the addTab order.
			mAdapterList.add(new MissionAdapter(mActivity, mBrandId));
			mAdapterList.add(new YapAdapter(getActivity()).loadByBrand(mBrandId));
			final StoryAdapter storyAdapter = new StoryAdapter(mActivity).loadByBrandId(mBrandId).displayAtSameHeight();
			GridViewAdapter gridViewAdapter = new GridViewAdapter(storyAdapter);
			gridViewAdapter.setNumberOfColumns(2);
			gridViewAdapter.setMargin(ViewUtils.toPixels(10.0f, mActivity));
			mAdapterList.add(gridViewAdapter);

			mSelectedTabIndex = 0;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View brandProfile = super.onCreateView(inflater, container, savedInstanceState);
		// The website link view is built in code and placed below the profile image inside the
		// inherited container, centred, with 10 dp of padding on each side.
		webLinkView = new ZalberenTextView(mActivity);
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF,0);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.BELOW,R.id.profile_imageview);
		webLinkView.setLayoutParams(params);
		int padding = ViewUtils.toPixels(10.0f, mActivity);
		webLinkView.setPadding(padding, 0, padding, 0);
		webLinkView.setGravity(Gravity.CENTER);
		RelativeLayout profileContainer = (RelativeLayout)brandProfile.findViewById(R.id.profile_container);
		profileContainer.addView(webLinkView);
		// The inherited image layout params are changed in place so the image is centred
		// horizontally above the link.
		final RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) mProfileImageView.getLayoutParams();
		imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mProfileImageView.setLayoutParams(imageParams);

		// Labels added here line up by position with the adapters in mAdapterList.
		addTab(R.string.missions_tab);
		addTab(R.string.yaps_tab);
		addTab(R.string.stories_tab);
		return brandProfile;
	}

	@Override
	public void onViewCreated(View view,Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// With only an id, the brand is still loading at this point, so population waits for
		// onResponse.
		if(mBrand != null) {
			populateData();
		} else {
			mTabContainer.setVisibility(View.INVISIBLE);  // The tabs stay hidden until the brand is loaded
			mTabContainer.setEnabled(false);
		}
	}

	private void populateData() {
		mTabContainer.setEnabled(true);
		mTabContainer.setVisibility(View.VISIBLE);
		setFollowers(mBrand.followerCount);
		setMissionCount(mBrand.missionCount);
		setYapsCount(mBrand.yapCount);

		// A tap on the follower count navigates, through the host as a NavigationCallback, to the
		// follower list of this brand.
		mFollowersTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((NavigationCallback) mActivity).navigateTo(FollowerFragment.newInstance(mBrand));
			}
		});

		setSocialMediaLinks(mBrand.socialMediaNetworks);
		// A null or empty social network array hides the info pager entirely.
		if (mBrand.socialMediaNetworks == null || mBrand.socialMediaNetworks.length == 0) {
			mInfoPager.setVisibility(View.GONE);
		}
		mDescription2.setText(mBrand.description);
		mFollowButton.setTag(mBrand);
		FollowListener.setFollowState(false, mFollowButton);
		mFollowButton.setOnClickListener(mBrandFollowListener);
		mProfileImageView.setOnClickListener(mBrandProfileClickListener);
		// A valid wideImage URL wins over image, and the view is then resized to a 240 by 60 dp
		// banner; otherwise image loads at the layout's own size.
		YappImageLoader.getInstance().loadImage(URLUtil.isValidUrl(mBrand.wideImage) ? mBrand.wideImage : mBrand.image, mProfileImageView);
		if(URLUtil.isValidUrl(mBrand.wideImage)){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mProfileImageView.getLayoutParams();
			params.width =  ViewUtils.toPixels(240.0f, mActivity);
			params.height =  ViewUtils.toPixels(60.0f, mActivity);
			mProfileImageView.setLayoutParams(params);

		}

		// The title is the brand name prefixed with "@", so brand name "Acme" shows as "@Acme".
		if(mActivity instanceof CustomTitleActionBarListener){
			((CustomTitleActionBarListener)mActivity).setCustomTitle("@"+mBrand.brandName);
		}else{
			((ActionBarActivity) getActivity()).getSupportActionBar().setTitle("@"+mBrand.brandName);
		}
		// The whole website string becomes one clickable YappURLSpan; LinkMovementMethod is what
		// makes the span react to taps.
		if(mBrand.webSite!=null) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		int webSiteStart = builder.length();
		builder.append(mBrand.webSite);
		builder.setSpan(new YappURLSpan(mBrand.webSite), webSiteStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		webLinkView.setMovementMethod(LinkMovementMethod.getInstance());
		webLinkView.setText(builder);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int menuId = item.getItemId();
		boolean consumed = true;
		// The search item is reported as handled without any action here, so it never reaches the
		// superclass.
		switch (menuId) {
			case R.id.menu_home_search:
				break;
			default:
				consumed = super.onOptionsItemSelected(item);
				break;
		}
		return consumed;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		error.printStackTrace();
		// The spinner started in onCreate is turned off before the message dialog appears.
		mActivity.setSupportProgressBarIndeterminateVisibility(false);
		ViewUtils.showDialog(mActivity, error.getMessage());
	}

	@Override
	public void onResponse(ZalberenResponse<Brand> result) {
		// A response that arrives after detach is dropped, since populateData needs the activity
		// and the views.
		if(getActivity() != null) {
			mBrand = result.response.data;
			mActivity.setSupportProgressBarIndeterminateVisibility(false);
			initAdapters();
			populateData();
		}
	}

	/**
	 * Adds the same three adapters as the full-brand path in onCreate, in tab order, and also
	 * centres the story grid vertically. It then highlights tab 1 and shows the tab at
	 * mSelectedTabIndex.
	 */
	private void initAdapters() {
		mAdapterList.add(new MissionAdapter(mActivity, mBrandId));
		mAdapterList.add(new YapAdapter(mActivity).loadByBrand(mBrandId));
		final StoryAdapter storyAdapter = new StoryAdapter(mActivity).loadByBrandId(mBrandId).displayAtSameHeight();
		GridViewAdapter gridViewAdapter = new GridViewAdapter(storyAdapter);
		gridViewAdapter.setNumberOfColumns(2);
		gridViewAdapter.setGravity(Gravity.CENTER_VERTICAL);
		gridViewAdapter.setMargin(ViewUtils.toPixels(10.0f, mActivity));
		mAdapterList.add(gridViewAdapter);
		highlightTab(1);
		onTabSelected(mSelectedTabIndex);
	}

	/**
	 * Compares ids only, so brand 42 counts as the same profile for feed id 42 whether it was
	 * opened by object or by id.
	 */
	@Override
	public boolean isSameProfile(long feedId) {
		return mBrandId == feedId;
	}
}
