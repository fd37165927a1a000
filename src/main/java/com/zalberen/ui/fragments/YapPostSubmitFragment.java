/*
 * Drives the final share step of creating a post: it previews the post text, lets the user toggle
 * which social networks get it, and lets them pick a location, an overall-experience mood and a
 * story. Every choice is written into the shared creation state from getYapCreationState().
 * Toggling a network adds or removes its AccountType ordinal in socialIds, and onViewStateRestored
 * reads that state back to redraw the screen. A network without a valid session is first routed
 * through its wrapper's merge view; once merged, it is selected and wired to the common click
 * handler. A user summary request fills in each network's coin count when it returns.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.model.AccountType;
import com.zalberen.io.model.PostLocation;
import com.zalberen.io.model.StorySliverData;
import com.zalberen.io.model.UserAbbrev;
import com.zalberen.io.ws.ZalberenError;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.UserService;
import com.zalberen.ui.activities.StoryPickActivity;
import com.zalberen.ui.activities.YapCreationActivity;
import com.zalberen.ui.view.CreationImageContainerView;
import com.zalberen.ui.view.MoodPopupWindow;
import com.zalberen.ui.view.SocialCoinView;
import com.zalberen.util.FontManager;
import com.zalberen.util.SystemUtils;
import com.zalberen.util.ViewUtils;
import com.zalberen.util.parser.TagParser;
import com.zalberen.util.parser.ui.YappURLSpan;
import com.zalberen.util.pictures.YapImage;
import com.zalberen.util.social.FacebookWrapper;
import com.zalberen.util.social.FoursquareWrapper;
import com.zalberen.util.social.TwitterWrapper;

import java.util.List;

public class YapPostSubmitFragment  extends YapCreationFragment
									implements View.OnClickListener, MoodPopupWindow.OnMoodSelectListener {

	private TextView mPostTextView;
	private TextView mLocationView;
	private TextView mFacebookView;
	private TextView mTwitterView;
	private View mFacebookContainerView;
	private View mTwitterContainerView;
	private TextView mReYapTextView;
	private TextView mFoursquareView;
	private View mFoursquareContainerView;
	private View mInstagramContainerView;
	private SocialCoinView mFacebookCoinView;
	private SocialCoinView mTwitterCoinView;
	private SocialCoinView mFoursquareCoinView;
	private SocialCoinView mInstagramCoinView;
	private TextView mChooseStoryView;
	private TextView mOverallExperience;
	private MoodPopupWindow mMoodWindow;
	private TwitterWrapper mTwitter;
	private FoursquareWrapper mFoursquare;
	private FacebookWrapper mFacebook;
	private ActionBarActivity mActivity;
	private View mView;
	private UserAbbrev mUserAbbrev;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These base-class fields set up the creation screen for this step; the shared image
		// container is hidden because the layout inflated in onCreateView carries its own.
		mNextButtonMessage = 0;
		mBackButtonMessage = R.string.edit;
		mImageContainerVisibility = View.GONE;
		mActivity = (ActionBarActivity)getActivity();
	}
	
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Built in onAttach because it needs the activity as its context; this fragment is its
		// listener, so a pick arrives in onMoodSelected.
		mMoodWindow = new MoodPopupWindow(activity);
		mMoodWindow.setDismissOnTouchOutside(true);
		mMoodWindow.setOnMoodSelectListener(this);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The current title is saved before being replaced; onDestroyView calls restoreTitle to
		// put it back.
		backupTitle();
		setTitle(mActivity.getString(R.string.share));
		mView = inflater.inflate(R.layout.fragment_post_submit, container, false);
		CreationImageContainerView mImageContainer = (CreationImageContainerView)mView.findViewById(R.id.image_container);
		// 86 dp is converted to pixels for the preview image size.
		mImageContainer.setEvenImages(ViewUtils.toPixels(86.0F, mYapCreationActivity));
		mLocationView = (TextView)mView.findViewById(R.id.location_textview);
		mPostTextView = (TextView)mView.findViewById(R.id.post_text_sample);
		mReYapTextView = (TextView)mView.findViewById(R.id.reyap_textview);
		
		mFacebookContainerView = mView.findViewById(R.id.facebook_option_container);
		mFacebookCoinView = (SocialCoinView)mView.findViewById(R.id.facebookCoinView);
		mFacebookView = (TextView)mView.findViewById(R.id.facebook_option);
		// Each tag is the network's AccountType ordinal boxed as an Integer. onClick casts
		// getTag() to Integer to decide what to add to socialIds, so every view wired to this
		// fragment's onClick needs such a tag.
		mFacebookView.setTag(AccountType.Facebook.ordinal());
		mFacebookContainerView.setTag(AccountType.Facebook.ordinal());

		mTwitterContainerView = mView.findViewById(R.id.twitter_option_container);
		mTwitterCoinView = (SocialCoinView)mView.findViewById(R.id.twitterCoinView);
		mTwitterView = (TextView)mView.findViewById(R.id.twitter_option);
		mTwitterView.setTag(AccountType.Twitter.ordinal());
		mTwitterContainerView.setTag(AccountType.Twitter.ordinal());

		mFoursquareContainerView = mView.findViewById(R.id.foursquare_option_container);
		mFoursquareCoinView = (SocialCoinView)mView.findViewById(R.id.foursquareCoinView);
		mFoursquareView = (TextView)mView.findViewById(R.id.foursquare_option);
		mFoursquareView.setTag(AccountType.Foursquare.ordinal());
		mFoursquareContainerView.setTag(AccountType.Foursquare.ordinal());

		mInstagramContainerView = mView.findViewById(R.id.instagram_option_container);
		mInstagramCoinView = (SocialCoinView)mView.findViewById(R.id.instagramCoinView);
		mInstagramContainerView.setTag(AccountType.Instagram.ordinal());
		
		requestUserAbbrev();
		
		mOverallExperience = (TextView)mView.findViewById(R.id.overall_experience_textview);
		mChooseStoryView = (TextView)mView.findViewById(R.id.choose_story_option);
		mView.findViewById(R.id.yap_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onHandleNextEvent();
			}
		});

		YapCreationActivity.YapCreationState mState = getYapCreationState();
		if (mState.missionId > 0 && mState.mMission.requiresStory()) {
			mChooseStoryView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mission_icon_story_disabled, 0, 0, 0);
		}
		
		mFacebook = mYapCreationActivity.getFacebookWrapper();
		// With a live session the container toggles directly. Otherwise the coin text is blanked
		// and the option text becomes the wrapper's merge trigger, and the toggle listener is
		// attached only after a successful merge.
		if (FacebookWrapper.isLoggedIn()) {
			mFacebookContainerView.setOnClickListener(YapPostSubmitFragment.this);
		} else {
			mFacebookCoinView.setBodyText("");
			mFacebook.setupMergeView(mFacebookView, new FacebookWrapper.MergeListener() {
				
				@Override
				public void onMergeError(Exception e) {
					ViewUtils.showDialog(getActivity(), e.getMessage());
				}
				
				@Override
				public void onFacebookMerged(FacebookWrapper facebook) {
					initSocialButton(AccountType.Facebook, mFacebookView);
					// Calling onClick once on the still-unselected container selects it and adds
					// Facebook to socialIds, so a fresh merge leaves the network chosen.
					YapPostSubmitFragment.this.onClick(mFacebookContainerView);
					mFacebookContainerView.setOnClickListener(YapPostSubmitFragment.this);
					mFacebookCoinView .setBodyText(FacebookWrapper.isLoggedIn() ? getCoinStr(AccountType.Facebook.ordinal()) : "");
				}
				
			});
		}
		
		mTwitter = mYapCreationActivity.getTwitterWrapper();
		if (mTwitter.getTwitter().isSessionValid()) {
			mTwitterContainerView.setOnClickListener(YapPostSubmitFragment.this);
		} else {
			mTwitterCoinView.setBodyText("");
			mTwitter.setupMergeView(mTwitterView, new TwitterWrapper.MergeListener() {
				
				@Override
				public void onTwitterMerged(TwitterWrapper twitter) {
					YapPostSubmitFragment.this.onClick(mTwitterContainerView);
					mTwitterContainerView.setOnClickListener(YapPostSubmitFragment.this);
					mTwitterCoinView.setBodyText(mTwitter.getTwitter().isSessionValid() ? getCoinStr(AccountType.Twitter.ordinal()) : "");
				}
				
				@Override
				public void onMergeError(Exception e) {
					ViewUtils.showDialog(getActivity(), e.getMessage());
				}
			});
		}
		
		mFoursquare = mYapCreationActivity.getFoursquareWrapper();
		if (mFoursquare.isSessionValid()) {
			mFoursquareContainerView.setOnClickListener(YapPostSubmitFragment.this);
		} else {
			mFoursquareCoinView.setBodyText("");
			mFoursquare.setupMergeView(mFoursquareView, new FoursquareWrapper.MergeListener() {
				@Override
				public void onMergeError(Exception e) {
					// Only ZalberenError messages are shown verbatim; any other failure shows the
					// generic processing error string.
					if (e instanceof ZalberenError) {
						ViewUtils.showDialog(getActivity(), e.getMessage());	
					} else {
						ViewUtils.showDialog(getActivity(), getResources().getString(R.string.proccess_error));
					}
				}

				@Override
				public void onFoursquareMerge(FoursquareWrapper foursquare) {
					YapPostSubmitFragment.this.onClick(mFoursquareContainerView);
					mFoursquareContainerView.setOnClickListener(YapPostSubmitFragment.this);
					mFoursquareCoinView.setBodyText(mFoursquare.isSessionValid() ? getCoinStr(AccountType.Foursquare.ordinal()) : "");
				}
			});
		}
		
		refreshInstagram();
		
		mLocationView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				mYapCreationActivity.pickLocation();
			}
		});
		
		mOverallExperience.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				mMoodWindow.showAsDropDown(v);
			}
		});
		
		// For a re-yap the whole story row (the option's parent) is hidden and the re-yap text
		// shown, so the story picker is wired only for new posts.
		if (mState.reYapPost != null) {
			mReYapTextView.setVisibility(View.VISIBLE);
			((View)mChooseStoryView.getParent()).setVisibility(View.GONE);
		} else {
			mChooseStoryView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The request code 551 is matched in onActivityResult to take the picked
					// story.
					Intent addToStoriesIntent = new Intent(mYapCreationActivity,
							StoryPickActivity.class);
					// 551: story picker request code
					startActivityForResult(addToStoriesIntent,
							551);
				}
			});
		}
		
		return mView;
	}

	/**
	 * Instagram stays enabled only if its app is installed and at least one attached image is not
	 * styled text. The loop stops at the first such image because its condition also tests
	 * firstImage == -1; for [styled, photo, photo] firstImage becomes 1. A null or empty list, or
	 * one holding only styled text, leaves -1 and disables the option with the no-images message.
	 */
	public void refreshInstagram() {
		if (!SystemUtils.isPackageInstalled("com.instagram.android", mActivity)) {
			disableInstagram(R.string.instagram_not_installed);
		} else {
			int firstImage = -1;
			List<YapImage> images = mYapCreationActivity.getState().attachedImages;
			if (images != null) {
				for (int i = 0; (firstImage == -1 && i < images.size()); i++) {
					YapImage image = images.get(i);
					if (!image.isStyledText()) {
						firstImage = i;
					}
				}
			}
			if (firstImage == -1) {
				disableInstagram(R.string.instagram_no_images);
			} else {
				mInstagramContainerView.setOnClickListener(YapPostSubmitFragment.this);
			}
		}
	}

	/**
	 * Swaps the toggle for a listener that explains why Instagram is unavailable, deselects the
	 * container, and drops Instagram from socialIds so it cannot stay chosen.
	 */
	private void disableInstagram(final int messageResId) {
		mInstagramContainerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.showDialog(getActivity(), messageResId);
			}
		});
		mInstagramContainerView.setSelected(false);
		// Boxing with Integer.valueOf makes the call remove the value itself; on a List a bare int
		// would select the remove-by-index overload.
		getYapCreationState().socialIds.remove(Integer.valueOf(AccountType.Instagram.ordinal()));
	}
	
	@Override
	public void onDestroyView() {
		restoreTitle();
		super.onDestroyView();
	}
	
	/**
	 * Fetches the user summary that holds per-network coin counts. The indeterminate progress
	 * spinner is turned on after the request is issued, and both the success and error callbacks
	 * turn it off.
	 */
	private void requestUserAbbrev() {
		Response.Listener<ZalberenResponse<UserAbbrev>> requestListener = new Response.Listener<ZalberenResponse<UserAbbrev>>() {

            @Override
            public void onResponse(final ZalberenResponse<UserAbbrev> response) {
                // Stored so later getCoinStr calls, including those from merge callbacks, can find
                // the counts.
                mUserAbbrev = response.response.data;
                mActivity.setSupportProgressBarIndeterminateVisibility(false);
                // A network without a valid session shows an empty coin label instead of a count.
                mFacebookCoinView.setBodyText(FacebookWrapper.isLoggedIn() ? getCoinStr(AccountType.Facebook.ordinal()) : "");
				mTwitterCoinView.setBodyText(mTwitter.getTwitter().isSessionValid() ? getCoinStr(AccountType.Twitter.ordinal()) : "");
				mFoursquareCoinView.setBodyText(mFoursquare.isSessionValid() ? getCoinStr(AccountType.Foursquare.ordinal()) : "");
				mInstagramCoinView.setBodyText(getCoinStr(AccountType.Instagram.ordinal()) == null || getCoinStr(AccountType.Instagram.ordinal()).equals("")?getCoinStr(AccountType.Foursquare.ordinal()): getCoinStr(AccountType.Instagram.ordinal()));
            }
       };
	  
       Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	mActivity.setSupportProgressBarIndeterminateVisibility(false);
            }
       };
	  
       UserService.getUserAbbrev(requestListener, errorListener);
       mActivity.setSupportProgressBarIndeterminateVisibility(true);
	}
	
	/**
	 * Scans socialMediaNetworks linearly and returns the share coin count of the first entry whose
	 * networkType equals the given ordinal, as a string. It returns "" when the summary has not
	 * arrived, the array is null or no entry matches. For example, with entries of types [0, 2],
	 * asking for 2 returns the second entry's count.
	 */
	private String getCoinStr(int type) {
		if (mUserAbbrev != null && mUserAbbrev.socialMediaNetworks != null) {
			for (int i=0; i < mUserAbbrev.socialMediaNetworks.length; i++) {
				 if (mUserAbbrev.socialMediaNetworks[i].networkType == type) {
					return String.valueOf(mUserAbbrev.socialMediaNetworks[i].shareCoinConunt);
               }
          }
       }
		
		return "";

	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 551
                && resultCode == Activity.RESULT_OK) {
            // The picked story replaces the whole list, so the state holds at most one story after
            // a pick.
            StorySliverData storyData = (StorySliverData) data.getSerializableExtra(StoryPickActivity.STORY_PICKED);
            if (storyData != null) {
            	YapCreationActivity.YapCreationState mState = getYapCreationState();
            	mState.storyList.clear();
            	mState.storyList.add(storyData);
            	setupStoryView();
            }
        }
    }

	@Override
	public void onViewStateRestored(final Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		YapCreationActivity.YapCreationState mState = getYapCreationState();
		// An overallEmoji of -1 means no mood has been chosen. Otherwise onMoodSelected is
		// replayed with a null span to redraw the emoji; with no mood, a mission that needs an
		// overall experience shows the disabled icon.
		if (mState.overallEmoji != -1) {
			onMoodSelected(null, mState.overallEmoji);
		} else if (mState.missionId > 0 && mState.mMission.requiresOverallExperience()) {
			mOverallExperience.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mission_icon_overall_disabled, 0, 0, 0);
		}

		// For a new post the preview shows the user's formatted text. For a re-yap it shows the
		// original post unformatted, while the user's added text goes in the re-yap view, which is
		// hidden when that text is empty.
		if (mState.reYapPost == null) {
			mPostTextView.setText(TagParser.toSpan(getResources(),mState.postText));
		} else {
			if (mState.postText.length() == 0) {
				mReYapTextView.setVisibility(View.GONE);
			} else {
				mReYapTextView.setText(TagParser.toSpan(getResources(),mState.postText));
			}
			mPostTextView.setText(TagParser.toUnFormattedText(getResources(),mState.reYapPost.postText));
		}
		
		// Selection is redrawn from socialIds, so network toggles survive the view being
		// recreated.
		setSelected(mTwitterContainerView,mState.socialIds.contains(AccountType.Twitter.ordinal()));
		setSelected(mFacebookContainerView,mState.socialIds.contains(AccountType.Facebook.ordinal()));
		setSelected(mFoursquareContainerView,mState.socialIds.contains(AccountType.Foursquare.ordinal()));
		setSelected(mInstagramContainerView,mState.socialIds.contains(AccountType.Instagram.ordinal()));
		
		setupStoryView();
	}
	@Override
	public void onResume() {
		super.onResume();
		
		YapCreationActivity.YapCreationState mState = getYapCreationState();
		PostLocation mSelectedLocation = mState.location;
		// Checked on every resume, so the row reflects whatever location the state holds each time
		// the fragment returns to the foreground.
		if (mSelectedLocation != null) {
			setChoosenState(mLocationView);
			mLocationView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mission_icon_location_green, 0, 0, 0);
		} else {
			setNotChoosenState(mLocationView);
		}
	}
	
	/**
	 * Marks the story row chosen and shows the joined titles when any story is set.
	 */
	public void setupStoryView() {

		YapCreationActivity.YapCreationState mState = getYapCreationState();
		List<StorySliverData> mStories = mState.storyList;
		if (mStories.size() > 0) {
			setChoosenState(mChooseStoryView);
			mChooseStoryView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mission_icon_story_green, 0, 0, 0);
			String title = "";
			for (StorySliverData story : mStories) {
				// Each title is followed by a space, so ["A", "B"] becomes "A B " with a trailing
				// space.
				title = title + story.title + " ";
			}
			mChooseStoryView.setText(title);
		} else {
			setNotChoosenState(mChooseStoryView);
			mChooseStoryView.setText(R.string.story);
			mChooseStoryView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mission_icon_story_gray, 0, 0, 0);
		}
	}
	
	private static void initSocialButton(AccountType networkId, TextView btn) {
	}
	
	/**
	 * A chosen row gets green bold text on a white background.
	 */
	private static void setChoosenState(TextView textView) {
		Resources resources = textView.getContext().getResources();
		
		textView.setTextColor(resources.getColor(R.color.zalberen_green));
		textView.setBackgroundColor(resources.getColor(R.color.white));
		textView.setTypeface(FontManager.getInstance(ZalberenApplication.getInstance()).getZalberenBoldFont());
	}
	
	@SuppressWarnings("unused")
	private static void setRadioButton(TextView textView) {
		Resources resources = textView.getContext().getResources();
		Drawable[] drawables = textView.getCompoundDrawables();

		textView.setTextColor(resources.getColorStateList(R.color.zalberen_social_color_selector));
		textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], null, resources.getDrawable(R.drawable.green_radio_button_selector), null);
	}	
	/**
	 * Reverses the chosen look: black regular text, not selected, white background.
	 */
	private static void setNotChoosenState(TextView textView) {
		Resources resources = textView.getContext().getResources();
		textView.setTextColor(resources.getColor(R.color.zalberen_black));
		textView.setTypeface(FontManager.getInstance(ZalberenApplication.getInstance()).getZalberenRegularFont());
		textView.setSelected(false);
		textView.setBackgroundColor(resources.getColor(R.color.white));
	}
	
	/**
	 * The cast requires a ViewGroup; only its direct children get the selected state, which drives
	 * their selector drawables.
	 */
	private static void setSelected(View socialContainerView,boolean isSelected) {
		socialContainerView.setSelected(isSelected);
		ViewGroup container = (ViewGroup)socialContainerView;
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			child.setSelected(isSelected);
		}
	}

	@Override
	public void onClick(final View v) {
		// The state is flipped first and then read back, so a newly selected view adds its tag to
		// socialIds and a deselected one removes it.
		setSelected(v, !v.isSelected());
		Integer accountType = (Integer)v.getTag();
		YapCreationActivity.YapCreationState mState = getYapCreationState();
		if (v.isSelected()) {
			mState.socialIds.add(accountType);
		} else {
			mState.socialIds.remove(accountType);
		}
	}

	@Override
	public void onMoodSelected(final YappURLSpan span, final int emojiId) {
		YapCreationActivity.YapCreationState mState = getYapCreationState();
		// The span is not used here; only the emoji id is stored and drawn, which lets
		// onViewStateRestored call this with null.
		mState.overallEmoji = emojiId;
		Drawable emojiDrawable = TagParser.getEmoji(getResources(), emojiId);
		mOverallExperience.setCompoundDrawablesWithIntrinsicBounds(emojiDrawable, null, null, null);
		setChoosenState(mOverallExperience);
	}
}
