/*
 * Runs a yap's composition as a stack of fragment steps in one activity, with the steps calling
 * back into it. The steps reach the shared YapCreationState, the custom action bar view, the
 * FragmentNavigationHandler, the image strip adapter and the social wrappers through the public
 * getters. They move forward through navigateToNext, pickPhotos, styleText and pickLocation. Each
 * attachment starts uploading as soon as it is added, and its upload status lives in the YapImage
 * itself, which the strip redraws after every change. post sends the request only when no
 * attachment is uploading or failed, and onResponse saves the chosen share networks as the next
 * yap's defaults before finishing.
 */
package com.zalberen.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.PreferencesManager;
import com.zalberen.io.VideoUploadService;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.AccountType;
import com.zalberen.io.model.BrandMention;
import com.zalberen.io.model.Location;
import com.zalberen.io.model.Mission;
import com.zalberen.io.model.Post;
import com.zalberen.io.model.PostLocation;
import com.zalberen.io.model.StorySliverData;
import com.zalberen.io.ws.BaseErrorHandler;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.io.ws.services.ImageService;
import com.zalberen.io.ws.services.LocationService;
import com.zalberen.io.ws.services.PostService;
import com.zalberen.ui.fragments.BrandTagFragment;
import com.zalberen.ui.fragments.CameraFragment;
import com.zalberen.ui.fragments.ImageFilterFragment;
import com.zalberen.ui.fragments.MissionDetailFragment;
import com.zalberen.ui.fragments.TextStyleFragment;
import com.zalberen.ui.fragments.VideoFragment;
import com.zalberen.ui.fragments.YapCreationFragment;
import com.zalberen.ui.fragments.YapPostSubmitFragment;
import com.zalberen.ui.fragments.YapTextCreationFragment;
import com.zalberen.util.BitmapUtils;
import com.zalberen.util.FragmentNavigationHandler;
import com.zalberen.util.ViewUtils;
import com.zalberen.util.pictures.YapImage;
import com.zalberen.util.social.FacebookWrapper;
import com.zalberen.util.social.FoursquareWrapper;
import com.zalberen.util.social.TwitterWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The yap composer. It steps from the text to the brand tags (when the text tags no brand,
 * category or location) and on to the share screen, with side steps for the camera, the photo
 * filters, the video and the text style, keeps every pick in its {@link YapCreationState} and at
 * the end posts the yap, or the re-yap of the post handed in as {@link #REYAP_POST}.
 */
public class YapCreationActivity extends ActionBarActivity implements View.OnClickListener,
		CameraFragment.CameraListener, ImageFilterFragment.FilterApplyListener,
		TextStyleFragment.TextStyledListener, VideoUploadService.VideoUploadListener,
		Response.Listener<ZalberenResponse<PostService.PostResponse>> {

	public static final String REYAP_POST = "reyap_post_object";
	/**
	 * The networks a yap can be shared to; mState.socialIds holds their AccountType ordinals, read
	 * in onCreate and written back as defaults in onResponse.
	 */
	private static final AccountType[] SHARE_NETWORKS = {AccountType.Facebook, AccountType.Twitter, AccountType.Foursquare};

	/**
	 * One state for the whole composition; fragments read and change it through getState.
	 */
	private final YapCreationState mState = new YapCreationState();
	/**
	 * Reads mState.attachedImages directly, so every change to that list or to an image's upload
	 * fields is followed by notifyDataSetChanged.
	 */
	private final ImageAdapter mImageAdapter = new ImageAdapter();
	/**
	 * Wraps this activity, which implements VideoUploadService.VideoUploadListener, for the video
	 * uploads started in onVideoTaken.
	 */
	private final VideoUploadService.VideoResultListener mVideoListener = new VideoUploadService.VideoResultListener(this);
	private View mActionBarView;
	private ImageView mSwapCameraView;
	/**
	 * Adds steps on top of R.id.creation_container; getCurrentFragment reads the top of the same
	 * container.
	 */
	private FragmentNavigationHandler mHandler;
	private FacebookWrapper mFacebookWrapper;
	private TwitterWrapper mTwitterWrapper;
	private FoursquareWrapper mFoursquareWrapper;
	/**
	 * Shown by post while the request runs, and dismissed either by onResponse or by post's error
	 * handler.
	 */
	private ProgressDialog mDialog;
	/**
	 * Set only after a successful post, so onDestroy knows whether to release the attachments.
	 */
	private boolean mIsPosted;

	/**
	 * What the user has picked so far; the steps read and fill it.
	 */
	public static class YapCreationState {
		/**
		 * Starts empty rather than null, so post always sends a string.
		 */
		public String postText = "";
		public String originalText;
		public final List<BrandMention> mentionedBrands = new ArrayList<>();
		public final List<Long> categoryMentions = new ArrayList<>();
		public PostLocation location;
		public final List<Integer> socialIds = new ArrayList<>();
		public final List<StorySliverData> storyList = new ArrayList<>();
		/**
		 * -1 means no mood; post then leaves out the mood property.
		 */
		public int overallEmoji = -1;
		/**
		 * -1 means no styled text; onTextStyled sets it, and remove resets it when the styled
		 * image is taken off.
		 */
		public int textStyleId = -1;
		/**
		 * Stays 0 unless a mission came with the intent; it is sent with every new post.
		 */
		public long missionId;
		public Mission mMission;
		public Post reYapPost;
		/**
		 * Order matters: photos are appended, a styled text is inserted at index 0, and the strip
		 * shows them in this order.
		 */
		public final List<YapImage> attachedImages = new ArrayList<>();

		/**
		 * True as soon as one attachment is neither a video nor a styled text; an empty list gives
		 * false.
		 */
		public boolean hasPhotoAttached() {
			for (YapImage image : attachedImages) {
				if (!image.isVideo() && !image.isStyledText()) {
					return true;
				}
			}
			return false;
		}

		/**
		 * True if any attachment is a video; an empty list gives false.
		 */
		public boolean hasVideoAttached() {
			for (YapImage image : attachedImages) {
				if (image.isVideo()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The views of the custom action bar and the attached images strip; the action bar view holds
	 * it as its tag.
	 */
	public static class ActionBarHolder {
		public TextView mBackButton;
		public TextView mNextButton;
		public View mImageContainer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both extras are optional: a null reYapPost means a new yap, and a null mission leaves
		// missionId at 0.
		mState.reYapPost = (Post) getIntent().getSerializableExtra(REYAP_POST);
		mState.mMission = (Mission) getIntent().getSerializableExtra(MissionDetailFragment.MISSION_OBJECT);
		if (mState.mMission != null) {
			mState.missionId = mState.mMission.missionId;
		}
		mFacebookWrapper = new FacebookWrapper(this);
		mTwitterWrapper = new TwitterWrapper(this);
		mFoursquareWrapper = new FoursquareWrapper(this);
		// The share toggles start as chosen for the last yap, for the networks that are linked.
		for (AccountType network : SHARE_NETWORKS) {
			// A network is preset only when it is linked now and was left on after the last post,
			// so an unlinked network is never sent even if its default is on.
			if (isLinked(network) && PreferencesManager.getInstance(this).isSocialDefaultEnabled(network)) {
				mState.socialIds.add(network.ordinal());
			}
		}

		// The custom action bar replaces the home icon; its back, next and centre buttons all
		// route to onClick.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_comment);
		mActionBarView = actionBar.getCustomView();
		ActionBarHolder holder = new ActionBarHolder();
		holder.mBackButton = (TextView) mActionBarView.findViewById(R.id.button_back);
		holder.mNextButton = (TextView) mActionBarView.findViewById(R.id.button_next);
		mSwapCameraView = (ImageView) mActionBarView.findViewById(R.id.button_center);
		// The centre swap-camera button starts hidden; camera steps get it through
		// getSwapCameraView.
		mSwapCameraView.setVisibility(View.GONE);
		holder.mBackButton.setOnClickListener(this);
		holder.mNextButton.setOnClickListener(this);
		mSwapCameraView.setOnClickListener(this);
		// The holder is stored as the view's tag, so onClick, hideImageContainer and the steps can
		// find the buttons again without new lookups.
		mActionBarView.setTag(holder);

		setContentView(R.layout.activity_yap_creation);
		// The image strip lives in the activity layout, so it can be looked up only after
		// setContentView.
		holder.mImageContainer = findViewById(R.id.image_container);
		mHandler = new FragmentNavigationHandler(this, R.id.creation_container);
		// On a recreation the fragment manager restores the steps, so the first step is added only
		// on a fresh start.
		if (savedInstanceState == null) {
			mHandler.addFragment(new YapTextCreationFragment());
			// Pictures shared into the app go through the camera step's crop, one by one.
			Uri shared = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			// Only a single picture shared through ACTION_SEND is taken; it is wrapped in a
			// one-item list for CameraFragment, which opens above the text step.
			if (Intent.ACTION_SEND.equals(getIntent().getAction()) && shared != null) {
				ArrayList<Uri> uris = new ArrayList<>();
				uris.add(shared);
				mHandler.addFragment(CameraFragment.newInstance(uris));
			}
		}
	}

	@Override
	protected void onDestroy() {
		// A yap given up on leaves no uploads behind.
		if (isFinishing() && !mIsPosted) {
			for (YapImage image : mState.attachedImages) {
				image.release();
			}
		}
		super.onDestroy();
	}

	public YapCreationState getState() {
		return mState;
	}

	public View getActionBarView() {
		return mActionBarView;
	}

	public FragmentNavigationHandler getHandler() {
		return mHandler;
	}

	public BaseAdapter getImageAdapter() {
		return mImageAdapter;
	}

	public FacebookWrapper getFacebookWrapper() {
		return mFacebookWrapper;
	}

	public TwitterWrapper getTwitterWrapper() {
		return mTwitterWrapper;
	}

	public FoursquareWrapper getFoursquareWrapper() {
		return mFoursquareWrapper;
	}

	public void hideImageContainer() {
		((ActionBarHolder) mActionBarView.getTag()).mImageContainer.setVisibility(View.GONE);
	}

	/**
	 * SHARE_NETWORKS holds only these three, so anything that is neither Facebook nor Twitter is
	 * checked as Foursquare.
	 */
	private boolean isLinked(AccountType network) {
		return network == AccountType.Facebook ? FacebookWrapper.isLoggedIn()
				: network == AccountType.Twitter ? mTwitterWrapper.getTwitter().isSessionValid() : mFoursquareWrapper.isSessionValid();
	}

	private Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.creation_container);
	}

	@Override
	public void onClick(View v) {
		// Back pops the current step through onBackPressed; the swap cast holds only while the
		// camera step is on top; next goes to steps that are YapCreationFragments and is ignored
		// otherwise.
		Fragment current = getCurrentFragment();
		if (v == ((ActionBarHolder) mActionBarView.getTag()).mBackButton) {
			onBackPressed();
		} else if (v == mSwapCameraView) {
			((CameraFragment) current).swapCamera();
		} else if (current instanceof YapCreationFragment) {
			((YapCreationFragment) current).onHandleNextEvent();
		}
	}

	/**
	 * Text without a brand, category or location goes to the brand tags first; the share screen
	 * posts.
	 */
	public void navigateToNext() {
		// Example: plain text without tags goes from the text step to BrandTagFragment, next there
		// goes to YapPostSubmitFragment, and next on that step posts; a re-yap, a location, a
		// brand or a category skips the brand tags.
		Fragment current = getCurrentFragment();
		if (current instanceof YapPostSubmitFragment) {
			post();
		} else if (current instanceof BrandTagFragment || mState.reYapPost != null || mState.location != null
				|| !mState.mentionedBrands.isEmpty() || !mState.categoryMentions.isEmpty()) {
			mHandler.addFragment(new YapPostSubmitFragment());
		} else {
			mHandler.addFragment(new BrandTagFragment());
		}
	}

	public void pickPhotos() {
		// A mission that asks for a video opens the video step instead of the photo camera.
		boolean video = mState.mMission != null && mState.mMission.requiresVideo();
		mHandler.addFragment(video ? VideoFragment.newInstance() : CameraFragment.newInstance());
	}

	public void styleText(String text) {
		mHandler.addFragment(TextStyleFragment.newInstance(text));
	}

	/**
	 * Offers the places near the user; the steps show the picked one when they resume.
	 */
	public void pickLocation() {
		// Without a known location, the search uses 0,0 as the coordinates.
		android.location.Location here = ZalberenApplication.getInstance().getCurrentLocation();
		LocationService.getLocations(here == null ? 0 : here.getLatitude(), here == null ? 0 : here.getLongitude(), "",
				new Response.Listener<ZalberenResponse<List<Location>>>() {
					@Override
					public void onResponse(ZalberenResponse<List<Location>> response) {
						showLocations(response.response.data);
					}
				}, new BaseErrorHandler(this));
	}

	private void showLocations(final List<Location> locations) {
		// names runs parallel to locations, so the tapped index picks the location back out.
		String[] names = new String[locations.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = locations.get(i).locationName;
		}
		new AlertDialog.Builder(this).setTitle(R.string.yap_pick_location).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A new PostLocation replaces any earlier pick and copies only the id and the
				// name.
				mState.location = new PostLocation();
				mState.location.locationId = locations.get(which).locationId;
				mState.location.locationName = locations.get(which).locationName;
				// onResume is called directly so the step on screen redraws with the location; the
				// activity itself is not resumed here.
				getCurrentFragment().onResume();
			}
		}).show();
	}

	@Override
	public void onPictureTaken(boolean fromCamera, Uri path) {
		// Every photo, whether from the camera or not, passes through the filter step before it is
		// attached.
		mHandler.addFragment(ImageFilterFragment.newInstance(fromCamera, path));
	}

	@Override
	public void onFilterApplied(Uri imageUri) {
		// Filtered photos are added at the end of the list.
		attach(new YapImage(imageUri.toString(), BitmapUtils.decodeThumb(this, imageUri)), mState.attachedImages.size());
	}

	@Override
	public void onTextStyled(Uri uri, int style) {
		mState.textStyleId = style;
		// The style is kept both in the state and on the image, so removing that image can reset
		// the state.
		YapImage image = new YapImage(uri.toString(), BitmapUtils.decodeThumb(this, uri));
		image.textStyleId = style;
		// The strip shows the first image alone once the text is styled.
		attach(image, 0);
	}

	@Override
	public void onVideoTaken(boolean fromCamera, Uri path) {
		// The thumbnail is made from the local file; videoId stays 0 until onVideoUploaded fills
		// it in.
		YapImage video = new YapImage(path.toString(), ThumbnailUtils.createVideoThumbnail(path.getPath(), MediaStore.Images.Thumbnails.MINI_KIND));
		video.videoId = 0;
		// Videos do not go through attach: the upload goes through VideoUploadService instead of
		// ImageService, and the strip is refreshed here.
		mState.attachedImages.add(video);
		VideoUploadService.upload(path, fromCamera, mVideoListener);
		mImageAdapter.notifyDataSetChanged();
		mHandler.clearBackStack();
	}

	@Override
	public void onCameraError(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public ImageView getSwapCameraView() {
		return mSwapCameraView;
	}

	private void attach(YapImage image, int position) {
		// position is an index into attachedImages, from 0 up to its size; the upload starts right
		// away so the strip shows the new image at once.
		mState.attachedImages.add(position, image);
		upload(image);
		mHandler.clearBackStack();
	}

	private void upload(final YapImage image) {
		// The progress marker is set first, so the strip shows the spinner and post refuses to
		// send while the upload runs.
		image.mImageId = YapImage.IMAGE_UPLOAD_PROGRESS;
		mImageAdapter.notifyDataSetChanged();
		// A video is retried through VideoUploadService rather than uploaded here.
		if (image.isVideo()) {
			VideoUploadService.retry();
			return;
		}
		ImageService.uploadPostImage(image.getImageUri(), new Response.Listener<ZalberenResponse<ImageService.ImageUploadResponse>>() {
			@Override
			public void onResponse(ZalberenResponse<ImageService.ImageUploadResponse> response) {
				ImageService.ImageUploadResponse data = response.response.data;
				// An answer with uploadSuccessful false counts as a failure, so the retry button
				// shows just as it does for a network error.
				image.mImageId = data.uploadSuccessful ? data.imageId : YapImage.IMAGE_UPLOAD_ERROR;
				image.mImageUrl = data.imageUrl;
				mImageAdapter.notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				image.mImageId = YapImage.IMAGE_UPLOAD_ERROR;
				mImageAdapter.notifyDataSetChanged();
			}
		});
	}

	private void remove(YapImage image) {
		// The image is released before it leaves the list; removing the styled text also clears
		// textStyleId, so the next post sends -1.
		image.release();
		mState.attachedImages.remove(image);
		if (image.isStyledText()) {
			mState.textStyleId = -1;
		}
		mImageAdapter.notifyDataSetChanged();
	}

	@Override
	public void onVideoUploaded(ZalberenResponse<ImageService.VideoUploadResponse> response) {
		for (YapImage image : mState.attachedImages) {
			// One answer covers every video in the list: with code 0 each gets the returned ids
			// and urls, and with any other code each is marked failed.
			if (image.isVideo() && response.response.code == 0) {
				image.videoId = response.response.data.videoId;
				image.videoUrl = response.response.data.videoURL;
				image.mImageId = response.response.data.imageId;
				image.mImageUrl = response.response.data.imageUrl;
			} else if (image.isVideo()) {
				image.mImageId = YapImage.IMAGE_UPLOAD_ERROR;
			}
		}
		mImageAdapter.notifyDataSetChanged();
	}

	@Override
	public void onVideoUploadError(int errorCode, String message) {
		// Any video error marks every video attachment as failed, so their retry buttons appear.
		for (YapImage image : mState.attachedImages) {
			if (image.isVideo()) {
				image.mImageId = YapImage.IMAGE_UPLOAD_ERROR;
			}
		}
		mImageAdapter.notifyDataSetChanged();
	}

	@Override
	public void onVideoProgressUpdated(int progress, boolean indeterminate) {
	}

	/**
	 * Builds the Create (or CreateRepost) body from the state once every attachment is on the
	 * server.
	 */
	private void post() {
		// A single uploading or failed attachment stops the post with a dialog, so no image id
		// sent below is a progress or error marker.
		for (YapImage image : mState.attachedImages) {
			if (image.isUploading() || image.hasUploadError()) {
				ViewUtils.showDialog(this, R.string.yap_attachments_not_uploaded);
				return;
			}
		}
		Gson gson = ZalberenWebService.getDefaultGson();
		// The body starts from ZalberenWebService's token object, and the fields below are added
		// to it.
		JsonObject body = ZalberenWebService.newTokenJsonObject();
		body.addProperty("postText", mState.postText);
		body.add("socialIds", gson.toJsonTree(mState.socialIds));
		// mood is sent only when one was picked.
		if (mState.overallEmoji != -1) {
			body.addProperty("mood", mState.overallEmoji);
		}
		// The progress dialog is dismissed before the usual error handling, so a failure does not
		// leave it on screen.
		BaseErrorHandler errorHandler = new BaseErrorHandler(this) {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				super.onErrorResponse(error);
			}
		};
		// mDialog must be set before either request starts, because both the success path and the
		// error path dismiss it.
		mDialog = ProgressDialog.show(this, "", getString(R.string.yap_posting));
		// A re-yap sends only the text, share networks, mood and the original postId; brands,
		// location, stories and attachments are left out.
		if (mState.reYapPost != null) {
			body.addProperty("postId", mState.reYapPost.postId);
			PostService.createRePost(body, this, errorHandler);
			return;
		}
		List<ImageService.ImageUpload> images = new ArrayList<>();
		// 0 means no video; with several videos, the last one in the list is the one sent.
		long videoId = 0;
		for (YapImage image : mState.attachedImages) {
			if (image.isVideo()) {
				videoId = image.videoId;
			} else {
				// Every other attachment, styled text included, is sent as a Post-type image with
				// its uploaded id.
				images.add(new ImageService.ImageUpload(image.mImageId, ImageService.ImageType.Post.ordinal()));
			}
		}
		List<Long> storyIds = new ArrayList<>();
		for (StorySliverData story : mState.storyList) {
			storyIds.add(story.storyId);
		}
		body.add("brandMentions", gson.toJsonTree(mState.mentionedBrands));
		body.add("categoryIds", gson.toJsonTree(mState.categoryMentions));
		// A null location becomes a JSON null.
		body.add("location", gson.toJsonTree(mState.location));
		body.add("storyIds", gson.toJsonTree(storyIds));
		body.add("images", gson.toJsonTree(images));
		body.addProperty("videoId", videoId);
		body.addProperty("textStyleId", mState.textStyleId);
		body.addProperty("missionId", mState.missionId);
		PostService.createPost(body, this, errorHandler);
	}

	@Override
	public void onResponse(ZalberenResponse<PostService.PostResponse> response) {
		// The dialog is dismissed first, then mIsPosted is set before finish so onDestroy keeps
		// the uploaded attachments.
		mDialog.dismiss();
		mIsPosted = true;
		for (AccountType network : SHARE_NETWORKS) {
			// Each network's current toggle becomes its default, which onCreate reads for the next
			// yap.
			PreferencesManager.getInstance(this).setSocialDefaultEnabled(network, mState.socialIds.contains(network.ordinal()));
		}
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The attached images for the strips of yap_create_image_item slots: each shows its upload
	 * progress, a retry after a failed upload and a dismiss; slots past the images show the
	 * placeholder.
	 */
	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mState.attachedImages.size();
		}

		@Override
		public YapImage getItem(int position) {
			return mState.attachedImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A position without an image gets the placeholder slot, with its progress, retry and
			// dismiss hidden.
			final YapImage image = position < getCount() ? getItem(position) : null;
			// convertView is never inflated here, so the caller must always pass a slot view from
			// the yap_create_image_item layout.
			ImageView preview = (ImageView) convertView.findViewById(R.id.preview_image);
			View dismiss = convertView.findViewById(R.id.dismiss_image);
			View retry = convertView.findViewById(R.id.retry_image);
			convertView.findViewById(R.id.progress_image).setVisibility(image != null && image.isUploading() ? View.VISIBLE : View.GONE);
			retry.setVisibility(image != null && image.hasUploadError() ? View.VISIBLE : View.GONE);
			dismiss.setVisibility(image != null ? View.VISIBLE : View.GONE);
			if (image == null) {
				preview.setImageResource(R.drawable.icon_big_photo);
				return convertView;
			}
			// Listeners are set on every bind because a slot view may be reused for another image.
			dismiss.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					remove(image);
				}
			});
			retry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					upload(image);
				}
			});
			// The local thumbnail is preferred; without one, the preview is loaded from the
			// uploaded image's url.
			if (image.mThumbBitmap != null) {
				preview.setImageBitmap(image.mThumbBitmap);
			} else {
				YappImageLoader.getInstance().loadImage(image.mImageUrl, preview);
			}
			return convertView;
		}
	}
}
