/*
 * Runs the footer bar under a feed card: a mood emoji, a comment-count badge, a story-count badge
 * and a "more" button that opens an action menu. bind stores the current item in mItem, and every
 * click handler reads mItem later. Actions that need an account first check
 * ZalberenWebService.isUserLoggedIn and, if the user is not logged in, hand a login listener to
 * the hosting LoginStatusDispatcher. Sharing first fetches share-text preferences, remembers the
 * chosen channel in mSelectedType, then merges the Facebook or Twitter account or opens an email
 * chooser. The view itself serves as the generic success and error callback for report and delete
 * requests.
 */
package com.zalberen.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.PreferencesManager;
import com.zalberen.io.PreferencesManager.ShareStringPreference;
import com.zalberen.io.model.Comment;
import com.zalberen.io.model.CommonPostFeedItem;
import com.zalberen.io.model.Post;
import com.zalberen.io.model.User;
import com.zalberen.io.model.UserType;
import com.zalberen.io.model.ZalberenInviteType;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.io.ws.services.PostService;
import com.zalberen.io.ws.services.UserService;
import com.zalberen.ui.LoginStatusDispatcher;
import com.zalberen.ui.NavigationCallback;
import com.zalberen.ui.ZalberenLoginListener;
import com.zalberen.ui.activities.StoryPickActivity;
import com.zalberen.ui.activities.YapCreationActivity;
import com.zalberen.ui.fragments.YapStoriesFragment;
import com.zalberen.ui.view.YapMoodPopup.MoodChangeListener;
import com.zalberen.util.FontManager;
import com.zalberen.util.ViewUtils;
import com.zalberen.util.parser.TagParser;
import com.zalberen.util.social.FacebookWrapper;
import com.zalberen.util.social.TwitterWrapper;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Implements several listener interfaces so that `this` can be passed straight to the service
 * calls and to the login dispatcher. The click handlers cast the hosting context to Activity, so
 * this view must live inside an Activity.
 */
public class YapCardBottoBarView extends RelativeLayout implements ZalberenLoginListener, Response.ErrorListener,
		MoodChangeListener, Listener<ZalberenResponse<String>> {

	/**
	 * The item last passed to bind. The story, reyap, delete and mood paths cast it to Post, so
	 * they assume a Post was bound.
	 */
	protected CommonPostFeedItem mItem;
	private ImageView emojiView;
	private BadgedIconView commentView, storyView;
	private View mMoreView;

	private FacebookWrapper mFacebookWrapper;
	private TwitterWrapper mTwitterWrapper;

	/**
	 * The dialog most recently built by showDialog. mDialogOnClickListener dismisses it before
	 * acting on any button.
	 */
	private Dialog dialog;

	private Activity mActivity;

	/**
	 * Stored before the asynchronous share-preferences request so the response handler knows which
	 * channel was chosen. A second tap before the response arrives overwrites it.
	 */
	private ZalberenInviteType mSelectedType;
	/**
	 * The prompt is built with String.format, so the string resource must hold one placeholder for
	 * the author's user name. Confirming runs reportAbuseClickedListener.
	 */
	protected void showReportAbuseDialog() {
		String message = String.format(mContext.getString(R.string.report_abuse_prompt), mItem.getUserName());
		ViewUtils.showDialog(mContext, message, mContext.getString(R.string.ok), mContext.getString(R.string.cancel), reportAbuseClickedListener);
	}
	
	protected void showDeleteYapDialog(){
		String message = mContext.getString(R.string.delete_yap_confirmation);
		ViewUtils.showDialog(mContext, message, mContext.getString(R.string.ok), mContext.getString(R.string.cancel), deleteYapClickedListener);
	}
	
	/**
	 * For a Post, this points the mood popup at the post, resolves the user's emoji and sets the
	 * comment badge. A null comment list shows 0. Example: if getUserEmoji returns 3, the drawable
	 * for mood 3 is shown; if it returns -1 or 0, the default footer emoji is shown. The story
	 * badge is set for any item type.
	 */
	public void bind(CommonPostFeedItem item) {
		this.mItem = item;
		if(item instanceof Post){
			mMoodPopup.setPostId(((Post) item).postId);
			Post post = (Post) item;
			int emoji = getUserEmoji(post);
			emojiView.setImageResource(emoji > 0 ? TagParser.getDrawableId(emoji) : R.drawable.yap_footer_emoji);
			List<Comment> comments = ((Post) item).postCommments;
			commentView.setBadgeCount(comments == null ? 0 : comments.size());
		}
		setStoryCount();
	}

	/**
	 * A post with no stories opens the picker for a result under request code 551, passing the
	 * item as "feed_post". Otherwise the stories fragment opens through the context's
	 * NavigationCallback. Non-Post items do nothing.
	 */
	private void showStoryPopup(View v) {
		if(mItem instanceof Post){
			Post post = ((Post) mItem);
			if (post.storyCount == 0) {
				Intent storyIntent = new Intent(getContext(), StoryPickActivity.class);
				storyIntent.putExtra("feed_post", (Serializable)mItem);		
				((Activity)getContext()).startActivityForResult(storyIntent, 551);
				
			} else {
				((NavigationCallback) getContext()).navigateTo(YapStoriesFragment.newInstance(post));
			}
		}
	}
	

	/**
	 * Once the Facebook account is merged, the user can edit the share text. A merge failure only
	 * shows its message in a toast.
	 */
	private FacebookWrapper.MergeListener mFacebookMergeListener = new FacebookWrapper.MergeListener() {

		@Override
		public void onFacebookMerged(FacebookWrapper wrapper) {
			showShareMessageDialog(UserType.Facebook);
		}

		@Override
		public void onMergeError(Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
		}

	};

	private TwitterWrapper.MergeListener mTwitterMergeListener = new TwitterWrapper.MergeListener() {

		@Override
		public void onTwitterMerged(final TwitterWrapper twitterWrapper) {
			showShareMessageDialog(UserType.Twitter);
		}

		@Override
		public void onMergeError(Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	};
	private Context mContext;

	/**
	 * The initial text comes from the fetched share template, filled in with the item's sharable
	 * link. mSharingPreference must already be set, which mSharePreferencesListener does before it
	 * starts any merge. Types other than Facebook and Twitter start with empty text.
	 */
	private void showShareMessageDialog(final UserType type) {
		AlertDialog.Builder editalert = new AlertDialog.Builder(mContext);

		editalert.setTitle("Share to " + type.name());

		final EditText shareMessageEdit = new EditText(mContext);
		FontManager.getInstance((Application) mContext.getApplicationContext()).setFont(shareMessageEdit);
		
		String message = "";
		switch (type) {
		case Facebook:
			message = ShareStringPreference.shareStringReplace(mSharingPreference.facebookShareMessage, mItem.getSharableLink());
			break;
		case Twitter:
			message = ShareStringPreference.shareStringReplace(mSharingPreference.twitterShareMessage, mItem.getSharableLink());
			break;
		default:
			break;
		}
		shareMessageEdit.setGravity(Gravity.TOP|Gravity.LEFT);
		shareMessageEdit.setText(message);
		// Puts the cursor at the end of the prefilled text so the user can append to it.
		shareMessageEdit.setSelection(message.length());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		shareMessageEdit.setLayoutParams(lp);
		editalert.setView(shareMessageEdit);

		// Only the positive button is wired, so closing the dialog any other way sends nothing.
		editalert.setPositiveButton("Post", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String text = shareMessageEdit.getText().toString();
				shareMessage(type, text);
			}
		});
		editalert.show();
	}

	/**
	 * The channel is sent as the enum's ordinal. Reordering the UserType constants would therefore
	 * change the value the server receives. Failures go to onErrorResponse.
	 */
	private void shareMessage(final UserType type, String customText) {
		PostService.shareMessage(type.ordinal(), mItem.getFeedId(), customText, shareResponseListener, this);
	}

	/**
	 * A positive count means the share earned coins, so one coin is animated from the more button.
	 * An empty server message falls back to the generic success text.
	 */
	private  Listener<ZalberenResponse<String>> shareResponseListener = new Listener<ZalberenResponse<String>>() {

		@Override
		public void onResponse(ZalberenResponse<String> response) {
			if(response.response.count > 0){
				CoinAnimationPopupWindow.showSingleCoin(mMoreView);
			}
			String message = response.response.message;
			if(TextUtils.isEmpty(message)){
				message =  getResources().getString(R.string.success);
			}
			ViewUtils.showCustomizedToast((Activity)mContext, message, 0, true);			
		}
	};

	private PreferencesManager.ShareStringPreference mSharingPreference;

	/**
	 * Stores the share templates, then branches on mSelectedType. Facebook and Twitter go through
	 * an account merge whose listener opens showShareMessageDialog. Email goes straight to a
	 * system chooser with the template's subject and the filled-in message.
	 */
	private  Listener<ZalberenResponse<ShareStringPreference>> mSharePreferencesListener = new Listener<ZalberenResponse<ShareStringPreference>>() {

		@Override
		public void onResponse(ZalberenResponse<ShareStringPreference> response) {

			mSharingPreference = response.response.data;

			Activity activity = (Activity) getContext();
			switch (mSelectedType) {
			case Facebook:
				mFacebookWrapper.merge(activity, mFacebookMergeListener);
				break;
			case Twitter:
				mTwitterWrapper.merge(activity, mTwitterMergeListener);
				break;
			case Email:
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, mSharingPreference.emailShareSubject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, ShareStringPreference.shareStringReplace(mSharingPreference.emailShareMessage, mItem.getSharableLink()));
				activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				break;
			default:
				break;
			}

		}

	};
	/**
	 * The layout is inflated into this view before init, because init looks up the child views by
	 * id.
	 */
	public YapCardBottoBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;

		LayoutInflater.from(getContext()).inflate(R.layout.yap_card_bottom_bar, this, true);

		setBackgroundColor(getResources().getColor(R.color.zalberen_white));

		init(context);
	}


	private YapMoodPopup mMoodPopup;

	/**
	 * The story icon needs a logged-in user. When logged out, a one-off listener is registered
	 * that opens the story popup only on a successful login. If the context is not a
	 * LoginStatusDispatcher, the tap does nothing.
	 */
	private OnClickListener mOnclickListener = new OnClickListener() {

		@Override
		public void onClick(final View view) {
			switch (view.getId()) {
			case R.id.storyBadgedIcon:
				ZalberenLoginListener listener = new ZalberenLoginListener() {								
					@Override
					public void userLoggedinStatusChanged(boolean loggedIn) {
						if(loggedIn){
							showStoryPopup(view);
						}
					}
				};
				if(!ZalberenWebService.getInstance(mContext).isUserLoggedIn()){
					if(mContext instanceof LoginStatusDispatcher){
						((LoginStatusDispatcher) mContext).setLoginListener(listener);
						((LoginStatusDispatcher) mContext).loginForResult();
					}						
				}else{					
					showStoryPopup(view);	
				}


				break;
			case R.id.moreView:
				showDialog();
				break;
			}

		}
	};

	/**
	 * The menu is dismissed first, so each action runs with it closed. The cancel button has no
	 * case and only dismisses.
	 */
	private OnClickListener mDialogOnClickListener = new OnClickListener() {

		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {

			dialog.dismiss();
			switch (v.getId()) {
			case R.id.copyLinkBtn:
				// Copies the item's sharable link as plain text and confirms with a toast.
				ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Yap Link", mItem.getSharableLink());
				clipboard.setPrimaryClip(clip);
				ViewUtils.showCustomizedToast((Activity)mContext, mContext.getString(R.string.link_copied), 0, true);
				break;
			case R.id.reportAbuseBtn:
				// Same login pattern as the story icon: after a successful login the report prompt
				// appears without another tap.
				if(!ZalberenWebService.getInstance(mContext).isUserLoggedIn()){
					if(mContext instanceof LoginStatusDispatcher){
						((LoginStatusDispatcher) mContext).setLoginListener(new ZalberenLoginListener() {								
							@Override
							public void userLoggedinStatusChanged(boolean loggedIn) {
								if(loggedIn){
									showReportAbuseDialog();									
								}
							}
						});
						((LoginStatusDispatcher) mContext).loginForResult();
					}						
				}else{
					showReportAbuseDialog();
				}
				break;

			case R.id.reYapBtn:
				// Here this view is the login listener, and its userLoggedinStatusChanged is
				// empty. After logging in, the user must tap reyap again. A logged-in user opens
				// the composer under request code 40 with the post attached.
				if (!ZalberenWebService.getInstance(mContext).isUserLoggedIn()) {
					if (mContext instanceof LoginStatusDispatcher) {
						((LoginStatusDispatcher) mContext).setLoginListener(YapCardBottoBarView.this);
						((LoginStatusDispatcher) mContext).loginForResult();
					}
				} else {
					Activity activity = (Activity) mContext;
					Intent reYapIntent = new Intent(activity, YapCreationActivity.class);
					reYapIntent.putExtra("reyap_post_object", (Post) mItem);
					activity.startActivityForResult(reYapIntent, 40);
				}

				break;
			case R.id.deleteBtn:
				showDeleteYapDialog();
				break;
			case R.id.shareFbBtn:
				if(!ZalberenWebService.getInstance(mContext).isUserLoggedIn()){
					if(mContext instanceof LoginStatusDispatcher){
						((LoginStatusDispatcher) mContext).setLoginListener(YapCardBottoBarView.this);
						((LoginStatusDispatcher) mContext).loginForResult();
					}						
				}else{
					mSelectedType = ZalberenInviteType.Facebook;
					PostService.getSharePreferences(mSharePreferencesListener);
				}

				break;
			case R.id.shareTwBtn:
				if(!ZalberenWebService.getInstance(mContext).isUserLoggedIn()){
					if(mContext instanceof LoginStatusDispatcher){
						((LoginStatusDispatcher) mContext).setLoginListener(YapCardBottoBarView.this);
						((LoginStatusDispatcher) mContext).loginForResult();
					}						
				}else{
					mSelectedType = ZalberenInviteType.Twitter;
					PostService.getSharePreferences(mSharePreferencesListener);
				}

				break;
			// Unlike the Facebook and Twitter buttons, email sharing skips the login check.
			case R.id.shareMailBtn:
				mSelectedType = ZalberenInviteType.Email;
				PostService.getSharePreferences(mSharePreferencesListener);
				break;
			default:
				break;

			}
		}
	};

	/**
	 * Reports the item's author, with this view as both the success and the error listener. The
	 * user sees either the success toast or the request-failed toast.
	 */
	private DialogInterface.OnClickListener reportAbuseClickedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			UserService.reportUser(mItem.getUserId(), YapCardBottoBarView.this, YapCardBottoBarView.this);				
		}
	};
	
	/**
	 * Deletes the bound post. The result is reported through onResponse or onErrorResponse.
	 */
	private DialogInterface.OnClickListener deleteYapClickedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			PostService.deletePost((Post)mItem, YapCardBottoBarView.this);
		}
	};

	/**
	 * Builds a fresh menu on every tap. The post counts as the user's own when the logged-in
	 * user's id equals the post's userId. Only then is delete shown, tagged with the item. Reyap
	 * is hidden when the item is not reyappable, and any item that is not a Post never shows
	 * delete.
	 */
	protected void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_yap_card_more, null);
		builder.setView(view);
		boolean selfPost = false;
		if(mItem instanceof Post){
			User user = ZalberenApplication.getInstance().getLoggedUser();
			if(user!=null && ((Post) mItem).userId==user.userId){
				selfPost = true;
			}
		}

		view.findViewById(R.id.cancel_btn).setOnClickListener(mDialogOnClickListener);
		
		if(!mItem.isReYappable()){
			view.findViewById(R.id.reYapBtn).setVisibility(GONE);
		}else{
			view.findViewById(R.id.reYapBtn).setOnClickListener(mDialogOnClickListener);
			view.findViewById(R.id.reYapBtn).setVisibility(VISIBLE);
		}
		view.findViewById(R.id.shareFbBtn).setOnClickListener(mDialogOnClickListener);
		view.findViewById(R.id.shareTwBtn).setOnClickListener(mDialogOnClickListener);
		view.findViewById(R.id.shareMailBtn).setOnClickListener(mDialogOnClickListener);
		view.findViewById(R.id.copyLinkBtn).setOnClickListener(mDialogOnClickListener);
		view.findViewById(R.id.reportAbuseBtn).setOnClickListener(mDialogOnClickListener);

		View deleteButton = view.findViewById(R.id.deleteBtn);
		
		if(selfPost){
			deleteButton.setOnClickListener(mDialogOnClickListener);
			deleteButton.setVisibility(VISIBLE);
			deleteButton.setTag(mItem);
		}else{
			deleteButton.setVisibility(GONE);
		}
		view.findViewById(R.id.cancel_btn).setOnClickListener(mDialogOnClickListener);
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * The Facebook wrapper is created with the context cast to Activity. The mood popup is itself
	 * the emoji's click listener and receives mood changes back through onMoodChanged. No click
	 * listener is set on the comment icon here.
	 */
	private void init(final Context context) {
		mFacebookWrapper = new FacebookWrapper((Activity) getContext());
		mTwitterWrapper = new TwitterWrapper(mContext);
		
		mMoodPopup = new YapMoodPopup(context);
		mMoodPopup.setMoodChangeListener(this);

		emojiView = (ImageView) findViewById(R.id.emojiBadgedIcon);
		commentView = (BadgedIconView) findViewById(R.id.commentBadgedIcon);
		commentView.setBadgeBackgroundRes(R.drawable.icon_red_circle);
		storyView = (BadgedIconView) findViewById(R.id.storyBadgedIcon);
		storyView.setBadgeBackgroundRes(R.drawable.icon_red_circle);
		mMoreView = findViewById(R.id.moreView);

		mMoreView.setOnClickListener(mOnclickListener);
		emojiView.setOnClickListener(mMoodPopup);
		storyView.setOnClickListener(mOnclickListener);
		

	}

	/**
	 * The story count is narrowed to int for the badge.
	 */
	protected void setStoryCount() {
		storyView.setBadgeCount((int) mItem.getStoryCount());
	}

	@Override
	public void userLoggedinStatusChanged(boolean loggedIn) {
		
	}

	/**
	 * The shared error callback for every request that passes this view.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		Toast.makeText(getContext(), "Server request failed."+error.toString(), Toast.LENGTH_LONG).show();
	}

	/**
	 * Local state is updated only when the changed post is still the one bound here. A view that
	 * was rebound in the meantime keeps its new item's state. If the user already had a mood
	 * (userMood > 0), their own comment's moodId is updated. Otherwise this is a first mood and
	 * moodCount rises by one. Example: userMood -1 and newMood 4 give moodCount + 1 and userMood
	 * 4.
	 */
	@Override
	public void onMoodChanged(long postId, int newMood, int coinCount) {
		Post post = (Post) mItem;
		if(post != null && post.postId == postId){
			
			if(post.userMood>0){
				for (Comment comm: post.postCommments != null ? post.postCommments : Collections.<Comment>emptyList()) {
					if(comm.userId==ZalberenApplication.getLoggedUserId()){
						comm.moodId = newMood;
						break;
					}
				}
			}else{
				post.moodCount++;
			}
			post.userMood = newMood;
			
			
			emojiView.setImageResource(TagParser.getDrawableId(newMood));
			
				
			// A positive coin count means the mood earned coins, shown as one coin animating from
			// the emoji.
			if(coinCount>0)
				CoinAnimationPopupWindow.showSingleCoin(emojiView);
		
		}
		// Runs whether or not the ids matched, so the changed post is always refetched and
		// dispatched.
		PostService.getPostAndDispatch(postId, this);
	}
	
	/**
	 * -2 marks an unresolved mood. The logged-in user's first comment with a positive moodId
	 * supplies it; otherwise it becomes -1. The result is written back into the post, so later
	 * binds skip the scan. Example: logged-in user 5 with comments [user 7 mood 0, user 5 mood 3]
	 * gives 3.
	 */
	private int getUserEmoji(Post post){
		if( post.userMood==-2){
			// A null comment list, which bind allows, is scanned as an empty one.
			for (Comment comm: post.postCommments != null ? post.postCommments : Collections.<Comment>emptyList()) {
				if(comm.userId==ZalberenApplication.getLoggedUserId() && comm.moodId > 0){
					post.userMood = comm.moodId;
					break;
				}
			}
			if(post.userMood==-2){
				post.userMood = -1;
			}
		}
		
		return post.userMood;
	}

	/**
	 * The generic success callback for the report and delete requests shows a short success toast.
	 */
	@Override
	public void onResponse(ZalberenResponse<String> response) {
		Toast.makeText(getContext(), mContext.getText(R.string.success), Toast.LENGTH_SHORT).show();
	}

	public Activity getActivity() {
		return mActivity;
	}

	public void setActivity(Activity activity) {
		this.mActivity = activity;
	}
	
}
