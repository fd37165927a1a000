/*
 * Fills the header row of a post card: the author's name and avatar, an optional title, the
 * location, a community-leader icon, and either the post age or a follow button. The constructor
 * inflates the layout and wires every click listener once. populateFields then binds a
 * CommonPostFeedItem, which the listeners read through mItem, so a click before a bind has no item
 * to use. Clicks on the name or avatar open the author through FeedItemDisplayer, and a click on
 * the location goes through NavigationCallback, so the context must implement both. Volley
 * responses are reported as toasts.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.CommonPostFeedItem;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.FeedType;
import com.zalberen.io.model.PostLocation;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.ui.MainNavigationHandler;
import com.zalberen.ui.NavigationCallback;
import com.zalberen.ui.adapter.FollowListener;
import com.zalberen.ui.fragments.FilteredPostFragment;
import com.zalberen.util.FontManager;
import com.zalberen.util.ViewUtils;

import java.util.ArrayList;

public class CardHeaderUser extends RelativeLayout implements
		Response.Listener<ZalberenResponse<String>>, Response.ErrorListener {

	public static final String POST_LINK_BASE_URL = "www.postsite.example/public/post?id=";
	protected TextView userNameView, userLocation;
	protected ImageView userIconView, mFollowImageView;
	private TextView userDescription;
	private TextView mTimeStampView;
	protected int mLocationColor;

	protected User mCurrentUser;
	private CommonPostFeedItem mItem;
	protected FollowListener mListener;
	private ImageView mExpertiseView;
	private UserExpertisePopup mExpertisePopup;

	public CardHeaderUser(Context context, AttributeSet attrs) {
		super(context, attrs);

		setPadding(0, ViewUtils.toPixels(4, context), 0, 0);

		mLocationColor = context.getResources().getColor(R.color.zalberen_green);

		// Read once here, so the own-post test in populateFields compares against whoever was
		// logged in when this header was built. That test also checks it for null.
		mCurrentUser = ZalberenApplication.getInstance().getLoggedUser();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.card_header_user, this, true);
		setBackgroundColor(getContext().getResources().getColor(
				R.color.zalberen_white));
		ViewUtils.setAlpha(this, 0.95f);
		userNameView = (TextView) findViewById(R.id.userNameTextView);
		mExpertiseView = (ImageView) findViewById(R.id.userExpertView);
		mExpertiseView.setOnClickListener(communityLeaderClickListener);
		mExpertisePopup = new UserExpertisePopup(context);
		// The popup starts with no expertise until populateFields supplies a list.
		mExpertisePopup.setExpertise(null);

		userNameView.setTypeface(FontManager.getInstance(
				ZalberenApplication.getInstance()).getZalberenBoldFont());

		userIconView = (ImageView) findViewById(R.id.userProfileImgView);
		userDescription = (TextView) findViewById(R.id.userDescTextView);
		userLocation = (TextView) findViewById(R.id.userLocationTextView);
		userLocation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				NavigationCallback callback = (NavigationCallback) getContext();
				// The location view is visible only when the item has a named location, so this
				// click normally has a location to navigate to.
				PostLocation location = mItem.getLocation();
				callback.navigateTo(FilteredPostFragment.newLocationInstance(
						location.locationId, location.locationName));

			}
		});

		mFollowImageView = (ImageView) findViewById(R.id.follow_imageview);
		// One listener per header, reused across binds and paired with the follow button's tag set
		// in populateFields.
		mListener = new FollowListener(false);
		mFollowImageView.setOnClickListener(mListener);

		mTimeStampView = (TextView) findViewById(R.id.postTimeTextView);

		userNameView.setOnClickListener(userClickListener);
		userIconView.setOnClickListener(userClickListener);
	}

	public void populateFields(CommonPostFeedItem item) {
		mItem = item;
		userNameView.setText(item.getUserName());
		YappImageLoader.getInstance().loadProfileImage(item.getUserImage(),
				userIconView);

		mFollowImageView.setTag(item);
		// no follow button for the logged user's own posts or already followed users
		if ((mCurrentUser != null && item.getUserId() == mCurrentUser.userId)
				|| item.isFollowingUser()) {
			// The follow button and timestamp swap visibility, so a header shows either the post
			// age or the follow button, never both.
			mFollowImageView.setVisibility(View.GONE);
			mTimeStampView.setVisibility(View.VISIBLE);

		} else {
			mFollowImageView
					.setImageResource(R.drawable.icon_follow_notext);
			mFollowImageView
					.setBackgroundResource(R.drawable.zalberen_round_gray_shape);

			mFollowImageView.setVisibility(View.VISIBLE);
			mTimeStampView.setVisibility(View.GONE);

		}

		// The age text is set in both branches, so it is ready whenever the timestamp is shown.
		mTimeStampView.setText(mItem.getAgeDescription());

		String userTitle = mItem.getUserTitle();
		// A null or empty title hides the line, so a recycled header does not keep the previous
		// author's title.
		if (userTitle == null || userTitle.length() == 0) {
			userDescription.setVisibility(View.GONE);
		} else {
			userDescription.setVisibility(View.VISIBLE);
			userDescription.setText(mItem.getUserTitle());
		}
		
		PostLocation location = mItem.getLocation();

		if (location == null || location.locationName == null) {
			userLocation.setVisibility(View.GONE);

		} else {
			userLocation.setVisibility(View.VISIBLE);
			// A location named Cafe, for example, shows as " at Cafe" after the user name.
			userLocation.setText(" at "+location.locationName);

		}
			
		if(mItem.isUserCommunityLeader())
			mExpertiseView.setVisibility(View.VISIBLE);
			
		else
			mExpertiseView.setVisibility(View.GONE);
		
		ArrayList<FeedItem> list = new ArrayList<FeedItem>();
		// Categories are added unconditionally and must be non-null, while expert brands are
		// optional. The combined list replaces the popup's contents on each bind.
		list.addAll(mItem.getUserExpertCategories());
		if(mItem.getUserExpertBrands() != null) {
			list.addAll(mItem.getUserExpertBrands());
		}
		mExpertisePopup.setExpertise(list);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Shows a long toast with the error's text appended. onResponse shows a short success
		// toast.
		Toast.makeText(getContext(), "API call failed" + error.toString(),
				Toast.LENGTH_LONG).show();

	}

	@Override
	public void onResponse(ZalberenResponse<String> response) {
		Toast.makeText(getContext(), "Success!", Toast.LENGTH_SHORT).show();

	}

	private View.OnClickListener userClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			MainNavigationHandler.FeedItemDisplayer displayer = (MainNavigationHandler.FeedItemDisplayer) getContext();
			// Passes the author's id tagged FeedType.User rather than a model object.
			displayer.onDisplayFeedItem(mItem.getUserId(), FeedType.User);

		}
	};

	private View.OnClickListener communityLeaderClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {			
			// The popup drops down below the tapped icon.
			mExpertisePopup.showAsDropDown(v);
		}
	};
}
