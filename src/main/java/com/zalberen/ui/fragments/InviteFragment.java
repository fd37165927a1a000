/*
 * Lets the user invite friends by Twitter, Facebook, email or SMS, and reports each invite to the
 * server. A click stores the chosen channel in mSelectedType and fetches the sharing text through
 * PostService. mListener then either opens an email or SMS chooser, or links the social account
 * through a wrapper. For social channels, showShareMessageDialog lets the user edit the message
 * and posts it with UserService.invite; for email and SMS, onActivityResult reports the invite
 * when the chooser returns. Every invite reply reaches onResponse, which swaps the bonus view for
 * the check-back view, and every Volley error reaches onErrorResponse.
 */
package com.zalberen.ui.fragments;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.PreferencesManager;
import com.zalberen.io.model.ZalberenInviteType;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.PostService;
import com.zalberen.io.ws.services.RewardService;
import com.zalberen.io.ws.services.UserService;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.ui.activities.HomeActivity;
import com.zalberen.ui.view.ProfileClickableItemView;
import com.zalberen.util.FontManager;
import com.zalberen.util.ViewUtils;
import com.zalberen.util.social.FacebookWrapper;
import com.zalberen.util.social.TwitterWrapper;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

public class InviteFragment extends Fragment implements
		Response.Listener<ZalberenResponse<String>>, Response.ErrorListener {

	/**
	 * Request codes given to startActivityForResult, so that onActivityResult can tell which
	 * chooser returned and report email or text accordingly.
	 */
	protected static final int INVITE_WITH_EMAIL = 230;
	protected static final int INVITE_WITH_TEXT = 231;
	private View mRootView;
	private View mInviteBonusView;
	private TextView mInviteCoinTextView;
	private View mInviteCheckBackView;
	private TextView mInviteTitleView;
	private ProfileClickableItemView twitterLinkView;
	private ProfileClickableItemView facebookLinkView;
	private ProfileClickableItemView emailLinkView;
	private ProfileClickableItemView textLinkView;
	private TwitterWrapper twWrapper;
	private FacebookWrapper fbWrapper;
	/**
	 * Channel picked by the last click; mListener reads it when the share preferences arrive, so
	 * it has to be set before the fetch starts.
	 */
	private ZalberenInviteType mSelectedType ;
	/**
	 * Share text fetched on every click; showShareMessageDialog reads its Facebook and Twitter
	 * messages, so it relies on mListener having stored this first.
	 */
	private PreferencesManager.ShareStringPreference mSharingPreference;

	/**
	 * One listener serves all four item views and compares view identity to pick the channel.
	 * Every click fetches the share preferences again, and fetch errors go to this fragment's
	 * onErrorResponse.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == twitterLinkView){
				mSelectedType = ZalberenInviteType.Twitter;
			}
			else if(v == facebookLinkView){
				mSelectedType = ZalberenInviteType.Facebook;
			}
			else if(v == emailLinkView){
				mSelectedType = ZalberenInviteType.Email;
			}
			else if(v == textLinkView){
				mSelectedType = ZalberenInviteType.Text;
			}
			PostService.getSharePreferences(mListener, InviteFragment.this);			
		}
	};
	/**
	 * Substituted into each invite message by shareStringReplace before the message is sent or
	 * shown.
	 */
	public static final String INVITE_LINK = "http://www.app.example/Register";
	/**
	 * Runs when the share preferences arrive: it stores them, then dispatches on the channel
	 * chosen by the click that started the fetch.
	 */
	private Response.Listener<ZalberenResponse<PreferencesManager.ShareStringPreference>> mListener = new Response.Listener<ZalberenResponse<PreferencesManager.ShareStringPreference>>() {

		@Override
		public void onResponse(ZalberenResponse<PreferencesManager.ShareStringPreference> response) {
			mSharingPreference = response.response.data;
			// Email and Text hand off to an external app and finish in onActivityResult; Facebook
			// and Twitter first link the account and continue in their merge listeners.
			switch (mSelectedType) {
			case Email: {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,
						mSharingPreference.emailInviteSubject);
				emailIntent
						.putExtra(
								Intent.EXTRA_TEXT,
								PreferencesManager.ShareStringPreference.shareStringReplace(
										mSharingPreference.emailInviteMessage,
										INVITE_LINK));
				startActivityForResult(Intent.createChooser(emailIntent,
						"Send mail..."), INVITE_WITH_EMAIL);

			}
				break;
			case Facebook:
				// A new wrapper is built on each click; merge reports back through
				// facebookMergeListener.
				fbWrapper = new FacebookWrapper(getActivity());
				fbWrapper.merge(getActivity(), facebookMergeListener);
				break;
			case Twitter:
				twWrapper = new TwitterWrapper(getActivity());
				twWrapper.merge(getActivity(), twitterMergeListener);
				break;
			case Text: {
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				smsIntent.setType("vnd.android-dir/mms-sms");
				smsIntent
						.putExtra(
								"sms_body",
								PreferencesManager.ShareStringPreference.shareStringReplace(
										mSharingPreference.textInviteMessage,
										INVITE_LINK));
				startActivityForResult(
						Intent.createChooser(smsIntent, "Send sms..."),
						INVITE_WITH_TEXT);

			}
				break;
			default:
				break;
			}
		}
	};

	private FacebookWrapper.MergeListener facebookMergeListener = new FacebookWrapper.MergeListener() {

		@Override
		public void onMergeError(Exception e) {
			ViewUtils.showDialog(getActivity(), e.getMessage());
		}

		@Override
		public void onFacebookMerged(FacebookWrapper facebookWrapper) {
			// The token comes from the session of the instance returned by getFacebookInstance,
			// not from the facebookWrapper argument.
			String token = FacebookWrapper
					.getFacebookInstance(InviteFragment.this.getActivity())
					.getSession().getAccessToken();
			showShareMessageDialog(ZalberenInviteType.Facebook, token);
		}
	};

	private TwitterWrapper.MergeListener twitterMergeListener = new TwitterWrapper.MergeListener() {

		@Override
		public void onMergeError(Exception e) {
			ViewUtils.showDialog(getActivity(), e.getMessage());
		}

		@Override
		public void onTwitterMerged(TwitterWrapper twitterWrapper) {
			try {
				AccessToken at = twitterWrapper.getTwitter().getTwitter()
						.getOAuthAccessToken();
				// Both OAuth parts travel in one string joined by a semicolon, e.g. token "abc"
				// and secret "xyz" become "abc;xyz".
				String token = at.getToken() + ";" + at.getTokenSecret();
				showShareMessageDialog(ZalberenInviteType.Twitter, token);
			} catch (TwitterException e) {
				// On failure nothing is sent; the error is shown.
				e.printStackTrace();
				ViewUtils.showDialog(getActivity(), e.getMessage());
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for either request code whatever resultCode is, so the invite is reported whenever
		// the chooser returns.
		if (requestCode == INVITE_WITH_TEXT
				|| requestCode == INVITE_WITH_EMAIL) {
			ZalberenInviteType type = ZalberenInviteType.Email;
			if (requestCode == INVITE_WITH_TEXT)
				type = ZalberenInviteType.Text;
			// Email and text invites carry an empty message, since the text went out through the
			// external app. The type travels as its enum ordinal, so reordering ZalberenInviteType
			// changes what is sent.
			UserService.invite("", type.ordinal(), this, this);

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_invite, container, false);

		mInviteBonusView = mRootView.findViewById(R.id.inviteBonusView);
		mInviteTitleView = (TextView) mRootView
				.findViewById(R.id.inviteTextTitle);
		mInviteCheckBackView = mRootView
				.findViewById(R.id.checkBackView);
		mInviteCoinTextView = (TextView) mRootView
				.findViewById(R.id.inviteCoinTextView);

		// One bold typeface is shared by all four item views.
		Typeface tf = FontManager.getInstance(ZalberenApplication.getInstance())
				.getZalberenBoldFont();

		twitterLinkView = (ProfileClickableItemView) mRootView
				.findViewById(R.id.twitterItemView);
		twitterLinkView.setTextStyle(tf);

		facebookLinkView = (ProfileClickableItemView) mRootView
				.findViewById(R.id.facebookItemView);
		facebookLinkView.setTextStyle(tf);

		emailLinkView = (ProfileClickableItemView) mRootView
				.findViewById(R.id.emailItemView);
		emailLinkView.setTextStyle(tf);

		textLinkView = (ProfileClickableItemView) mRootView
				.findViewById(R.id.textItemView);
		textLinkView.setTextStyle(tf);

		twitterLinkView.setOnClickListener(mClickListener);
		facebookLinkView.setOnClickListener(mClickListener);
		emailLinkView.setOnClickListener(mClickListener);
		textLinkView.setOnClickListener(mClickListener);
		// Fetched on each view creation; the reply text is shown as-is in the coin label, and
		// errors go to onErrorResponse.
		RewardService.getInviteReward(
				new Response.Listener<ZalberenResponse<String>>() {
					@Override
					public void onResponse(ZalberenResponse<String> t) {
						mInviteCoinTextView.setText(t.response.data);
					}
				}, this);
	
		
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Context ctx = getActivity();
		// Hosts that implement CustomTitleActionBarListener set the title themselves; any other
		// host is cast to ActionBarActivity and has its support action bar titled.
		if (ctx instanceof CustomTitleActionBarListener) {
			((CustomTitleActionBarListener) ctx)
					.setCustomTitle(R.string.invite_friends_title);
		} else {
			((ActionBarActivity) ctx).getSupportActionBar().setTitle(getString(R.string.invite_friends_title));
		}
	}

	/**
	 * Builds an editable dialog prefilled with the channel's invite message from
	 * mSharingPreference; only Facebook and Twitter get prefilled text, and other types start
	 * empty. Pressing Post sends the edited text and the type's ordinal through
	 * UserService.invite, with the reply handled by this fragment.
	 */
	private void showShareMessageDialog(final ZalberenInviteType type,final String token) {
		AlertDialog.Builder editalert = new AlertDialog.Builder(getActivity());
		editalert.setTitle("Share to "+type.name());
		final EditText shareMessageEdit = new EditText(getActivity());

		FontManager.getInstance((Application) getActivity().getApplicationContext()).setFont(shareMessageEdit);
		String message  = "";
		switch (type) {
		case Facebook:
			message = PreferencesManager.ShareStringPreference.shareStringReplace(mSharingPreference.facebookInviteMessage,INVITE_LINK);
			break;
		case Twitter:
			message = PreferencesManager.ShareStringPreference.shareStringReplace(mSharingPreference.twitterInviteMessage,INVITE_LINK);
			break;
		default:
			break;
		}
		shareMessageEdit.setText(message);
		// Places the cursor after the prefilled text, ready for the user to append to it.
		shareMessageEdit.setSelection(message.length());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		shareMessageEdit.setLayoutParams(lp);
		editalert.setView(shareMessageEdit);

		editalert.setPositiveButton("Post",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String message = shareMessageEdit.getText().toString();
						UserService.invite(message, type.ordinal(), InviteFragment.this, InviteFragment.this);
					}
				});
		editalert.show();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Errors from the share-preference fetch, the reward fetch and the invites all arrive here
		// and are shown in a dialog.
		ViewUtils.showDialog(getActivity(), error.getLocalizedMessage());
	}

	/**
	 * Handles the reply to every invite, social or email and text. A positive count plays
	 * HomeActivity's animation, which needs the host to be a HomeActivity.
	 */
	@Override
	public void onResponse(ZalberenResponse<String> response) {

		mInviteBonusView.setVisibility(View.GONE);
		mInviteTitleView.setText(R.string.check_back);
		mInviteCheckBackView.setVisibility(View.VISIBLE);
		if(response.response.count > 0)
		{
			((HomeActivity) getActivity()).showAnimation();
		}
	}
}
