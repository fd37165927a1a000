/*
 * Shows the signed-in user's profile as an editable form and sends it back to the server on save.
 * onCreateView inflates and wires the widgets. onViewCreated then fetches the user, or opens a
 * sign-in popup, and populateUserData copies a clone of that user into the widgets and attaches
 * change tracking. getDataFromViews writes the widgets back into the clone, which
 * UserService.updateProfile submits; the success callback makes it the application's logged user.
 * A shared hasChange flag, set by watchers, listeners and some clicks, lets onBackPressed offer to
 * save before leaving, while activity results drive the picture chain of gallery, crop, camera
 * screen and avatar upload.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.SocialMediaNetworks;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.DateUtils;
import com.zalberen.io.ws.ZalberenError;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.io.ws.services.ImageService;
import com.zalberen.io.ws.services.UserService;
import com.zalberen.ui.AuthenticateActivity;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.ui.MainNavigationHandler;
import com.zalberen.ui.NavigationCallback;
import com.zalberen.ui.activities.CameraActivity;
import com.zalberen.ui.activities.GetStartedActivity;
import com.zalberen.ui.activities.NeedSigninPopupActivity;
import com.zalberen.ui.view.CategoriesBarView;
import com.zalberen.ui.view.FavoriteBrandView;
import com.zalberen.ui.view.ProfileClickableItemView;
import com.zalberen.ui.view.SocialMediaLinkEditView;
import com.zalberen.ui.view.ViewsEventHandler;
import com.zalberen.util.BitmapUtils;
import com.zalberen.util.DatePickerFragment;
import com.zalberen.util.FontManager;
import com.zalberen.util.ViewUtils;
import com.zalberen.util.social.FacebookWrapper;
import com.zalberen.util.social.FoursquareWrapper;
import com.zalberen.util.social.TwitterWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Fragment that displays user data that can be edited and submitted back to server
 * 
 */
public class EditUserProfileFragment extends Fragment implements ViewUtils.OnPictureDialogPickListener, View.OnClickListener, Response.Listener<ZalberenResponse<String>>, Response.ErrorListener, DatePickerFragment.OnDateSetListener, BackFragmentHandler,
	ViewsEventHandler {

    /**
     * Argument key under which onClick passes the partly edited user to the email settings
     * fragment.
     */
    public static final String KEY_USER = "user";

    public static final String KEY_SHOW_FOLLOWING = "show_following";

    /**
     * Working clone of the logged user; stays null until the fetch or the login result arrives,
     * and populateUserData, getDataFromViews and the date click all dereference it.
     */
    private User mUser;

    private ImageView mProfileImageView;
    private ImageView mCameraIconView;
    private View mEditProfileView;

    /**
     * Unsaved-edit flag read by onBackPressed; it is set by text watchers, radio listeners,
     * onSelectedEvent and several clicks, and cleared only during loading and by the discard
     * button.
     */
    private boolean hasChange;

    private Button emailSetupButton;
    private Button signOutButton;
    private ProfileClickableItemView changePasswordView;
    private ProfileClickableItemView twitterLinkView;
    private ProfileClickableItemView facebookLinkView;
    private ProfileClickableItemView foursquareLinkView;
    private ActionBarActivity mActivity;

    /**
     * Holds the image uri only inside the FROM_CAMERA branch of onActivityResult; it is cleared
     * once the upload has started.
     */
    private Uri mImageCaptureUri;

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the steps of the
     * picture chain apart by these values, so they must stay distinct.
     */
    private static final int FROM_CAMERA = 20;
    private static final int FROM_FILE = 30;
    private static final int FROM_CROP = 160;

    /**
     * Link fields, each tagged in onCreateView with the network type that populateUserData and
     * getDataFromViews match on.
     */
    private SocialMediaLinkEditView instagramLinkEditView;
    private SocialMediaLinkEditView vineLinkEditView;
    private SocialMediaLinkEditView youtubeLinkEditView;
    private SocialMediaLinkEditView pinterestLinkEditView;

    private Button saveButton;

    private EditText aboutEdit;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private EditText zipEdit;
    private EditText webSiteEdit;
    private CategoriesBarView categoriesBarView;
    private FavoriteBrandView favoriteBrandView;
    private TextView dateOfBirthTextView;
    private RadioButton maleRadioButton;
    private RadioButton femaleRadioButton;
    private FoursquareWrapper mFoursquareWrapper;
    private FacebookWrapper mFacebookWrapper;
    private TwitterWrapper mTwitterWrapper;
    private DatePickerFragment datePickerFragment;
    /**
     * Birth date as a Date, set from the server value in populateUserData or from the picker in
     * onDateSet; while it is null, getDataFromViews leaves mUser.birthDate as it was loaded.
     */
    private Date birthDate;
    private static final int EMAIL_SETTINGS = 50;
    private static final int GENERAL_SETTINGS = 40;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The cast requires the host to be an ActionBarActivity; the support action bar and progress
	// indicator calls in this class rely on it.
	mActivity = (ActionBarActivity) getActivity();
    }

    /**
     * Fills the form from mUser, so it must run after onCreateView has found the views and after
     * mUser is set by the fetch or the login result.
     */
    private void populateUserData() {
	// Hosts that implement CustomTitleActionBarListener get the full name as their custom title,
	// and other hosts get it on the support action bar; first name "Ann" and last name "Lee" give
	// "Ann Lee".
	if (mActivity instanceof CustomTitleActionBarListener) {
	    ((CustomTitleActionBarListener) mActivity).setCustomTitle(mUser.firstName + " " + mUser.lastName);
	} else {
	    mActivity.getSupportActionBar().setTitle(mUser.firstName + " " + mUser.lastName);
	}

	// An image is loaded only for a valid URL; otherwise the image view keeps its layout default.
	if (URLUtil.isValidUrl(mUser.image)) {
	    YappImageLoader.getInstance().loadProfileImage(mUser.image, mProfileImageView);
	}
	firstNameEdit.setText(mUser.firstName);
	lastNameEdit.setText(mUser.lastName);
	emailEdit.setText(mUser.email);

	// A null zip code becomes empty so trim cannot throw; " 12345 " is stored back into mUser as
	// "12345".
	if (mUser.zipCode == null) {
	    mUser.zipCode = "";
	}
	mUser.zipCode = mUser.zipCode.trim();
	zipEdit.setText(mUser.zipCode);

	webSiteEdit.setText(mUser.webSite);

	aboutEdit.setText(mUser.description);

	// The stored gender's button is checked, so a save keeps it; their listeners flag a change,
	// which loading is not.
	maleRadioButton.setChecked("M".equals(mUser.gender));
	femaleRadioButton.setChecked("F".equals(mUser.gender));
	hasChange = false;

	// The server date is shown formatted in GMT and also kept as a Date, so a save without a new
	// pick writes the same day back.
	if (mUser.birthDate != null) {
	    dateOfBirthTextView.setText(DateUtils.formatWebServiceDate(mUser.birthDate, TimeZone.getTimeZone("GMT")));
	    birthDate = DateUtils.convertWebServiceDate(mUser.birthDate);
	}

	// Only users with a regular login can change a password, so the row is hidden for everyone
	// else.
	if (!mUser.hasRegularLogin) {
	    changePasswordView.setVisibility(View.GONE);
	}
	// A non-null token marks the network as linked: checked icon and selected state. The Facebook
	// merge listener later reads that selected state to decide whether to offer unlinking.
	twitterLinkView.setIndicatorImage(mUser.twToken == null ? R.drawable.button_right_arrow_green : R.drawable.icon_checked_circle);
	facebookLinkView.setIndicatorImage(mUser.fbToken == null ? R.drawable.button_right_arrow_green : R.drawable.icon_checked_circle);
	foursquareLinkView.setIndicatorImage(mUser.fsToken == null ? R.drawable.button_right_arrow_green : R.drawable.icon_checked_circle);
	twitterLinkView.setSelected(mUser.twToken != null);
	facebookLinkView.setSelected(mUser.fbToken != null);
	foursquareLinkView.setSelected(mUser.fsToken != null);
	// Entries are matched by networkType, with each type filling one field. A later entry of the
	// same type replaces the earlier data, and other types are left for getDataFromViews to carry
	// over.
	if (mUser.socialMediaNetworks != null) {
	    for (int i = 0; i < mUser.socialMediaNetworks.length; i++) {
		if (mUser.socialMediaNetworks[i].networkType == 4) {
		    instagramLinkEditView.setData(mUser.socialMediaNetworks[i]);
		} else if (mUser.socialMediaNetworks[i].networkType == 3) {
		    pinterestLinkEditView.setData(mUser.socialMediaNetworks[i]);
		} else if (mUser.socialMediaNetworks[i].networkType == 5) {
		    youtubeLinkEditView.setData(mUser.socialMediaNetworks[i]);
		} else if (mUser.socialMediaNetworks[i].networkType == 7) {
		    vineLinkEditView.setData(mUser.socialMediaNetworks[i]);
		}
	    }
	}
	// Set events handlers
	this.favoriteBrandView.setEditable(true);
	favoriteBrandView.setHandler(this);
	favoriteBrandView.bind(mUser);
	categoriesBarView.bind(mUser);
	this.categoriesBarView.setHandler(this);


	// Track changes of fields
	setTextWatcher();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// Widgets are only looked up and wired here; their content waits for the user in
	// populateUserData.
	mEditProfileView = inflater.inflate(R.layout.fragment_profile_edit, null);
	mProfileImageView = (ImageView) mEditProfileView.findViewById(R.id.profileImageView);
	mCameraIconView = (ImageView) mEditProfileView.findViewById(R.id.profileCameraIcon);
	mCameraIconView.setOnClickListener(this);
	firstNameEdit = (EditText) mEditProfileView.findViewById(R.id.firstNameEdit);
	lastNameEdit = (EditText) mEditProfileView.findViewById(R.id.lastNameEdit);
	emailEdit = (EditText) mEditProfileView.findViewById(R.id.emailEdit);
	FontManager.getInstance((Application) mActivity.getApplicationContext()).setFont(firstNameEdit);
	FontManager.getInstance((Application) mActivity.getApplicationContext()).setFont(lastNameEdit);
	zipEdit = (EditText) mEditProfileView.findViewById(R.id.zipcodeEdit);
	webSiteEdit = (EditText) mEditProfileView.findViewById(R.id.webSiteEdit);
	FontManager.getInstance((Application) mActivity.getApplicationContext()).setFont(zipEdit);
	FontManager.getInstance((Application) mActivity.getApplicationContext()).setFont(webSiteEdit);
	dateOfBirthTextView = (TextView) mEditProfileView.findViewById(R.id.dobEdit);
	dateOfBirthTextView.setOnClickListener(this);
	maleRadioButton = (RadioButton) mEditProfileView.findViewById(R.id.maleRadioButton);
	femaleRadioButton = (RadioButton) mEditProfileView.findViewById(R.id.femaleRadioButton);
	// Both radio listeners flag a change on any check change, including programmatic ones from
	// populateUserData.
	maleRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		EditUserProfileFragment.this.hasChange = true;
	    }
	});
	femaleRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		EditUserProfileFragment.this.hasChange = true;
	    }
	});
	FontManager.getInstance((Application) getActivity().getApplicationContext()).setFont(maleRadioButton);
	FontManager.getInstance((Application) getActivity().getApplicationContext()).setFont(femaleRadioButton);

	changePasswordView = (ProfileClickableItemView) mEditProfileView.findViewById(R.id.changePasswordProfileClickableItemView);
	changePasswordView.setOnClickListener(this);

	twitterLinkView = (ProfileClickableItemView) mEditProfileView.findViewById(R.id.twitterProfileClickAbleItemView);
	facebookLinkView = (ProfileClickableItemView) mEditProfileView.findViewById(R.id.facebookProfileClickAbleItemView);
	foursquareLinkView = (ProfileClickableItemView) mEditProfileView.findViewById(R.id.foursqureProfileClickAbleItemView);
	// Each wrapper binds its link row and reports link results to one of the merge listeners
	// below; those are field initializers, so they already exist when this runs.
	mFacebookWrapper = new FacebookWrapper(mActivity);
	mFacebookWrapper.setupMergeView(facebookLinkView, facebookMergeListener);

	mTwitterWrapper = new TwitterWrapper(mActivity);
	mTwitterWrapper.setupMergeView(twitterLinkView, twitterMergeListener);

	mFoursquareWrapper = new FoursquareWrapper(mActivity);
	mFoursquareWrapper.setupMergeView(foursquareLinkView, foursquareMergeListener);

	aboutEdit = (EditText) mEditProfileView.findViewById(R.id.aboutEditText);
	FontManager.getInstance((Application) mActivity.getApplicationContext()).setFont(aboutEdit);
	emailSetupButton = (Button) mEditProfileView.findViewById(R.id.setupEmailButton);
	FontManager.getInstance((Application) mActivity.getApplicationContext()).setFont(emailSetupButton);
	emailSetupButton.setOnClickListener(this);

	// Social media link fields
	this.instagramLinkEditView = (SocialMediaLinkEditView) mEditProfileView.findViewById(R.id.instagramLinkEditView);
	this.pinterestLinkEditView = (SocialMediaLinkEditView) mEditProfileView.findViewById(R.id.pinterestLinkEditView);
	this.youtubeLinkEditView = (SocialMediaLinkEditView) mEditProfileView.findViewById(R.id.youtubeLinkEditView);
	this.vineLinkEditView = (SocialMediaLinkEditView) mEditProfileView.findViewById(R.id.vineLinkEditView);

	// Set text hints.
	this.instagramLinkEditView.setHint(getString(R.string.enter_your_personal_instagram_url));
	this.pinterestLinkEditView.setHint(getString(R.string.enter_your_personal_pinterest_url));
	this.youtubeLinkEditView.setHint(getString(R.string.enter_your_personal_youtube_url));
	this.vineLinkEditView.setHint(getString(R.string.enter_your_personal_vine_url));

	// Set callbacks that listen user text events
	this.instagramLinkEditView.setHandler(this);
	this.pinterestLinkEditView.setHandler(this);
	this.youtubeLinkEditView.setHandler(this);
	this.vineLinkEditView.setHandler(this);

	// These type numbers must match the ones populateUserData dispatches on and the ones
	// getDataFromViews carries over.
	this.instagramLinkEditView.setSocialNetworkType(4);
	this.pinterestLinkEditView.setSocialNetworkType(3);
	this.youtubeLinkEditView.setSocialNetworkType(5);
	this.vineLinkEditView.setSocialNetworkType(7);

	// Set logos
	this.instagramLinkEditView.setIcon(R.drawable.icon_instagram_selector_large);
	this.pinterestLinkEditView.setIcon(R.drawable.icon_pinterest_selector);
	this.youtubeLinkEditView.setIcon(R.drawable.icon_youtube_selector);
	this.vineLinkEditView.setIcon(R.drawable.icon_vine_selector);

	this.favoriteBrandView = (FavoriteBrandView) mEditProfileView.findViewById(R.id.favoriteBrandView);

	this.categoriesBarView = (CategoriesBarView) mEditProfileView.findViewById(R.id.categoriesBar);

	this.saveButton = (Button) mEditProfileView.findViewById(R.id.saveButton);
	signOutButton = (Button) mEditProfileView.findViewById(R.id.signOutBtn);


	saveButton.setOnClickListener(this);
	signOutButton.setOnClickListener(this);
	FontManager.getInstance((Application) getActivity().getApplicationContext()).setFont(saveButton);
	FontManager.getInstance((Application) getActivity().getApplicationContext()).setFont(this.signOutButton);


	return mEditProfileView;

    }

    /**
     * A single watcher is shared by every text field; any text change after attachment sets
     * hasChange, including the date label text set by onDateSet.
     */
    private void setTextWatcher() {
	final TextWatcher watcher = new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {

	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	    }

	    @Override
	    public void afterTextChanged(Editable s) {
		hasChange = true;

	    }
	};
	dateOfBirthTextView.addTextChangedListener(watcher);
	zipEdit.addTextChangedListener(watcher);
	webSiteEdit.addTextChangedListener(watcher);
	firstNameEdit.addTextChangedListener(watcher);
	lastNameEdit.addTextChangedListener(watcher);
	emailEdit.addTextChangedListener(watcher);
	aboutEdit.addTextChangedListener(watcher);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);

	// A logged-in user is fetched at once; otherwise the sign-in popup opens and its OK result
	// reaches the LOGIN_CODE branch of onActivityResult.
	ZalberenWebService webService = ZalberenWebService.getInstance(mActivity);
	if (webService.isUserLoggedIn()) {
	    mActivity.setSupportProgressBarIndeterminateVisibility(true);
	    UserService.getLoggedUser(new Response.Listener<ZalberenResponse<User>>() {
		@Override
		public void onResponse(ZalberenResponse<User> response) {
		    // The clone keeps form edits off the fetched user until a save succeeds; the progress
		    // indicator started above is turned off before the form is filled.
		    mUser = response.response.data.getClone();
		    mActivity.setSupportProgressBarIndeterminateVisibility(false);
		    populateUserData();
		}
	    }, this);
	} else {
	    Intent i = new Intent(mActivity, NeedSigninPopupActivity.class);
	    startActivityForResult(i, AuthenticateActivity.LOGIN_CODE);
	}

    }

    @Override
    public void onStop() {
	super.onStop();
	// The keyboard is hidden only when some view has focus, since its window token is needed to
	// dismiss it.
	InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	if (getActivity().getCurrentFocus() != null) {
	    keyboard.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
	}
    }

    @Override
    public void onCameraOptionPicked() {
	// The camera screen's result comes back under FROM_CAMERA and goes straight to upload.
	Intent intent = new Intent(mActivity, CameraActivity.class);
	startActivityForResult(intent, FROM_CAMERA);

    }

    @Override
    public void onGalleryOptionPicked() {
	// The gallery pick comes back under FROM_FILE and is then sent through cropping.
	Intent intent = new Intent();
	intent.setType("image/*");
	intent.setAction(Intent.ACTION_GET_CONTENT);
	startActivityForResult(Intent.createChooser(intent, "Complete action using"), FROM_FILE);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// The Facebook instance sees every result first, whatever the request code or outcome, so its
	// own login flow can complete.
	FacebookWrapper.getFacebookInstance(mActivity).onActivityResult(mActivity, requestCode, resultCode, data);
	// Results other than RESULT_OK are ignored, so cancelling any step ends the picture chain
	// there.
	if (resultCode == Activity.RESULT_OK) {

	    // Gallery chain: a FROM_FILE result starts a crop, the FROM_CROP result opens
	    // CameraActivity with the cropped uri as EXTRA_OUTPUT, and both routes end in the
	    // FROM_CAMERA branch.
	    if (requestCode == FROM_FILE) {
		Uri selectedImageUri = data.getData();
		startActivityForResult(BitmapUtils.generateCropIntent(getActivity(), selectedImageUri), FROM_CROP);
	    }

	    if (requestCode == FROM_CROP) {
		Uri selectedImageUri = data.getData();
		Intent intent = new Intent(mActivity, CameraActivity.class);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);
		startActivityForResult(intent, FROM_CAMERA);
	    }

	    if (requestCode == FROM_CAMERA) {
		// The uri is read from EXTRA_OUTPUT and its bitmap is shown at once, before the upload
		// finishes.
		mImageCaptureUri = data.getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);
		Bitmap bmp = BitmapUtils.decodeUri(mActivity, mImageCaptureUri);
		mProfileImageView.setImageBitmap(bmp);

		Response.Listener<ZalberenResponse<ImageService.ImageUploadResponse>> listener = new Response.Listener<ZalberenResponse<ImageService.ImageUploadResponse>>() {
		    @Override
		    public void onResponse(ZalberenResponse<ImageService.ImageUploadResponse> response) {
			String imageUrl = response.response.data.imageUrl;
			if (imageUrl.startsWith("//")) {
			    imageUrl = "http:" + imageUrl;
			}
			mUser.image = imageUrl;
			ZalberenApplication.getInstance().getLoggedUser().image = imageUrl;
		    }
		};

		ImageService.uploadAvatar(mImageCaptureUri, listener, EditUserProfileFragment.this);
		mImageCaptureUri = null;
	    }

	    // Reached after the sign-in popup returns OK; a clone of the application user is edited, as
	    // in onViewCreated, so form changes stay off it until the save succeeds.
	    if (requestCode == AuthenticateActivity.LOGIN_CODE) {
		mUser = ZalberenApplication.getInstance().getLoggedUser().getClone();
		populateUserData();
	    }

	}
    }

    @Override
    public void onClick(View view) {
	// Clicks are dispatched by view identity against the fields wired in onCreateView.
	if (view == mCameraIconView) {
	    ViewUtils.showProfilePictureOptions(mActivity, this);
	    hasChange = true;
	} else if (view == changePasswordView) {
	    ChangePasswordFragment passwordFragment = new ChangePasswordFragment();

	    if (mActivity instanceof NavigationCallback) {
		((NavigationCallback) mActivity).navigateTo(passwordFragment);

	    }
	    hasChange = true;
	} else if (view == emailSetupButton) {
	    EditUserProfileEmailFragment emailNotifFragment = new EditUserProfileEmailFragment();

	    if (mActivity instanceof NavigationCallback) {
		// The form is copied into mUser first, so the email settings fragment receives the unsaved
		// edits under KEY_USER.
		getDataFromViews();
		Bundle args = new Bundle();
		args.putSerializable(KEY_USER, mUser);
		emailNotifFragment.setArguments(args);
		((NavigationCallback) mActivity).navigateTo(emailNotifFragment);
	    }
	    hasChange = true;
	} else if (view == saveButton) {
	    // The save sends the whole clone; the outcome arrives in onResponse or onErrorResponse,
	    // which turn the progress indicator off again.
	    getDataFromViews();
	    UserService.updateProfile(mUser, this, this);
	    mActivity.setSupportProgressBarIndeterminateVisibility(true);
	} else if (view == signOutButton) {
	    // Logs out on the server without callbacks, clears local login state, opens the start
	    // screen and finishes the host.
	    UserService.logout(null, null);
	    ZalberenApplication.logout();
	    // Go to login screen
	    Intent loginIntent = new Intent(getActivity(), GetStartedActivity.class);
	    startActivity(loginIntent);
	    mActivity.finish();
	} else if (dateOfBirthTextView == view) {
	    // The picker is preset only when the stored date converts to a positive unix time;
	    // otherwise it opens on its default. The chosen date returns through onDateSet.
	    datePickerFragment = DatePickerFragment.newInstance();
	    String date = mUser.birthDate;
	    if (date != null && DateUtils.getUnixTimeFromWebServiceDate(date) > 0) {
		String convDate = DateUtils.getBirthDate(date, TimeZone.getTimeZone("GMT"));
		datePickerFragment.setDefaultDate(convDate);
	    }
	    datePickerFragment.setListener(this);
	    datePickerFragment.show(getFragmentManager(), "DatePicker");
	    hasChange = true;
	}

    }

    /**
     * Writes the form into mUser ahead of saving or navigating; the image and token fields are not
     * touched here.
     */
    private void getDataFromViews() {
	mUser.lastName = lastNameEdit.getText().toString();
	mUser.firstName = firstNameEdit.getText().toString();
	if (birthDate != null) {
	    // Format date in GMT timezone.
	    final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
	    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	    // For example, 5 March 1990 at GMT midnight is written as "03/05/1990".
	    mUser.birthDate = sdf.format(birthDate);
	}

	mUser.categories = this.categoriesBarView.getSelectedCategories();
	mUser.zipCode = zipEdit.getText().toString();
	mUser.webSite = webSiteEdit.getText().toString();
	mUser.email = emailEdit.getText().toString();
	mUser.description = aboutEdit.getText().toString();
	// "M" only when the male button is checked; any other state, including neither button checked,
	// yields "F".
	mUser.gender = maleRadioButton.isChecked() ? "M" : "F";

	// Field order is instagram, youtube, pinterest, vine; removeAll below drops every null that
	// getData returns.
	ArrayList<SocialMediaNetworks> socialMediaLinks = new ArrayList<SocialMediaNetworks>();

	socialMediaLinks.add(this.instagramLinkEditView.getData());
	socialMediaLinks.add(this.youtubeLinkEditView.getData());
	socialMediaLinks.add(this.pinterestLinkEditView.getData());
	socialMediaLinks.add(this.vineLinkEditView.getData());

	// Remove null
	socialMediaLinks.removeAll(Collections.singleton(null));

	// Preserve the networks that are not edited in this screen
	if (mUser.socialMediaNetworks != null) {
	    for (int i = 0; i < mUser.socialMediaNetworks.length; i++) {
		// Entries of types 2, 1 and 6 are copied from the loaded array; other loaded types are not
		// carried over, and the four field types come from the list built above.
		if (mUser.socialMediaNetworks[i].networkType == 2
			|| mUser.socialMediaNetworks[i].networkType == 1
			|| mUser.socialMediaNetworks[i].networkType == 6) {

		    socialMediaLinks.add(mUser.socialMediaNetworks[i]);
		}
	    }
	}
	// Build array
	mUser.socialMediaNetworks = socialMediaLinks.toArray(new SocialMediaNetworks[socialMediaLinks.size()]);

    }

    class Follower {
	String name;
	boolean following;
	String image;
    }

    Follower[] followerList = new Follower[5];

    /**
     * Shows the error message and stops the progress indicator; mUser and hasChange stay as they
     * were, so the save can be tried again.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
	ViewUtils.showDialog(mActivity, error.getMessage());
	mActivity.setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onResponse(ZalberenResponse<String> response) {
	// On success the clone becomes the application's logged user; the host must implement
	// FeedItemDisplayer, since it is cast to it to show the saved user.
	ZalberenApplication.getInstance().setLoggedUser(mUser);
	mActivity.setSupportProgressBarIndeterminateVisibility(false);
	((MainNavigationHandler.FeedItemDisplayer) mActivity).onDisplayFeedItem(mUser);

    }

    /**
     * Foursquare link results: success marks the row linked.
     */
    private FoursquareWrapper.MergeListener foursquareMergeListener = new FoursquareWrapper.MergeListener() {

	@Override
	public void onMergeError(Exception exception) {
	    // Only ZalberenError messages are shown as they are; other exceptions get a generic
	    // processing error string.
	    if (exception instanceof ZalberenError) {
		ViewUtils.showDialog(getActivity(), exception.getMessage());
	    } else {
		ViewUtils.showDialog(getActivity(), getResources().getString(R.string.proccess_error));
	    }
	}

	@Override
	public void onFoursquareMerge(FoursquareWrapper foursquareWrapper) {
	    foursquareLinkView.setIndicatorImage(R.drawable.icon_checked_circle);
	    foursquareLinkView.setSelected(true);
	}
    };

    private FacebookWrapper.MergeListener facebookMergeListener = new FacebookWrapper.MergeListener() {

	@Override
	public void onMergeError(Exception exception) {
	    ViewUtils.showDialog(getActivity(), exception.getMessage());
	}

	@Override
	public void onFacebookMerged(FacebookWrapper facebookWrapper) {
	    // A row that is already selected, with a live Facebook session, is treated as an unlink
	    // request and needs confirmation; OK logs out and resets the row. Otherwise the row is
	    // marked linked.
	    if (facebookLinkView.isSelected() && FacebookWrapper.isLoggedIn()) {
		ViewUtils.showDialog(getActivity(), getString(R.string.would_like_remove_facebook_account), getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			FacebookWrapper.logout(getActivity());
			facebookLinkView.setIndicatorImage(R.drawable.button_right_arrow_green);
			facebookLinkView.setSelected(false);
		    }
		});
	    } else {
		facebookLinkView.setIndicatorImage(R.drawable.icon_checked_circle);
		facebookLinkView.setSelected(true);
	    }
	}
    };
    private TwitterWrapper.MergeListener twitterMergeListener = new TwitterWrapper.MergeListener() {

	@Override
	public void onMergeError(Exception exception) {
	    ViewUtils.showDialog(getActivity(), exception.getMessage());

	}

	@Override
	public void onTwitterMerged(TwitterWrapper twitterWrapper) {
	    // Twitter link success marks the row linked; this listener offers no unlink path.
	    twitterLinkView.setIndicatorImage(R.drawable.icon_checked_circle);
	    twitterLinkView.setSelected(true);
	}
    };

    @Override
    public void onDateSet(int year, int month, int day) {
	// GregorianCalendar takes a zero-based month, as the picker supplies it; the date is built as
	// GMT midnight, as the web service's dates are, since getDataFromViews formats it in GMT.
	Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
	// clear removes the current time of day so the result is exactly midnight; year 1990, month 2,
	// day 5 gives 5 March 1990 00:00 GMT.
	cal.clear();
	cal.set(year, month, day);
	birthDate = cal.getTime();

	// Format in GMT, as populateUserData does, and show it.
	SimpleDateFormat sdf = new SimpleDateFormat("MMM. dd yyyy");
	sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	// The example date shows as "Mar. 05 1990"; setting the label fires the shared watcher and so
	// sets hasChange.
	String dateStr = sdf.format(birthDate);

	dateOfBirthTextView.setText(dateStr);

    }

    /**
     * Save submits as the save button does. Cancel clears hasChange and triggers back again, so
     * onBackPressed then returns false and the host carries out the back navigation.
     */
    private void showChangesDialog() {
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	builder.setMessage(getString(R.string.do_you_want_save_changes));
	builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
		getDataFromViews();
		UserService.updateProfile(mUser, EditUserProfileFragment.this, EditUserProfileFragment.this);
		mActivity.setSupportProgressBarIndeterminateVisibility(true);
	    }
	});
	builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
		hasChange = false;
		getActivity().onBackPressed();
	    }
	});
	final AlertDialog dialog = builder.create();
	dialog.show();

    }

    @Override
    public boolean onBackPressed() {
	// Returns true, consuming back, only while changes are pending and the dialog is shown.
	boolean handled = false;
	if (hasChange) {
	    showChangesDialog();
	    handled = true;
	}
	return handled;
    }

    @Override
    public void onSelectedEvent() {
	hasChange = true;

    }
}
