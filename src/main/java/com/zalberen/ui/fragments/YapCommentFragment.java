/*
 * Shows one feed item in detail mode and lets the user post a comment on it, with an optional
 * picture. The item comes either serialized in the arguments or, for posts, fetched by id in
 * onCreate. Its view is built by initContentView, called from onCreateView when the item is
 * already known or from the fetch callback. Picture results are chained through onActivityResult
 * into ImageUploadController. The post button checks the text and sign-in before comment() sends
 * the request, with this fragment as both success and error listener, and broadcast events rebind
 * or retire the shown item.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.io.EventBroadCastManager;
import com.zalberen.io.model.Category;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.FeedType;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.io.ws.services.PostService;
import com.zalberen.ui.activities.CameraActivity;
import com.zalberen.ui.activities.HomeActivity;
import com.zalberen.ui.activities.NeedSigninPopupActivity;
import com.zalberen.ui.adapter.FeedViewBuilder;
import com.zalberen.ui.view.FeedItemView;
import com.zalberen.ui.view.StorySliver;
import com.zalberen.ui.view.TypeAheadEditText;
import com.zalberen.ui.view.YapCard;
import com.zalberen.util.BitmapUtils;
import com.zalberen.util.ViewUtils;
import com.zalberen.util.parser.TagParser;
import com.zalberen.util.pictures.ImageUploadController;
import com.zalberen.util.pictures.YapImage;

import java.io.Serializable;

public class YapCommentFragment extends ZalberenFragment implements
        ViewUtils.OnPictureDialogPickListener, View.OnClickListener,
        Response.Listener<ZalberenResponse<FeedItem>>, Response.ErrorListener, EventBroadCastManager.EventListener {
    /**
     * Argument keys read by onCreate; YAP_IMAGE is instead read from the saved state in
     * onCreateView.
     */
    public static final String FEED_OBJECT = "feed_object";
    public static final String FEED_CATEGORY = "feed_category";
    public static final String FEED_ID = "feed_id";
    public static final String FEED_TYPE = "feed_type";
    public static final String FEED_IN_STORY = "feed_within_story";
    public static final String YAP_IMAGE = "yap_image";
    private HomeActivity mActivity;
    private ScrollView mScrollContainer;
    private TypeAheadEditText mCommentEditText;
    private View mCameraButton;
    private View mYapButton;
    /**
     * Null until supplied in the arguments or fetched, and set back to null when a Delete
     * broadcast for it arrives.
     */
    private FeedItem mFeedItem;
    private Category mCategory;
    private View mImageContainer;
    private ImageUploadController mImageUploadController;
    private Uri mImageUri;
    /**
     * Set only when the item is loaded by id; mFeedType holds a FeedType ordinal, not the enum.
     */
    private long mFeedId;
    private int mFeedType;
    private View mFeedView;
    /**
     * Shared by the initial fetch and the comment request; the response and error callbacks both
     * dismiss whichever dialog is current.
     */
    private ProgressDialog mDialog;
    /**
     * True when this fragment is nested inside a parent fragment: activity starts go through the
     * parent, and the tab bar is left alone.
     */
    private boolean mIsWithinStory = false;

    /**
     * Request codes for the picture flow: FROM_FILE leads to FROM_CROP, which leads to
     * FROM_CAMERA, where the upload starts.
     */
    public static final int FROM_CAMERA = 20;
    public static final int FROM_CROP = 40;
    public static final int FROM_FILE = 30;

    // request code used when the user has to sign in before commenting
    private static final int REQUEST_SIGN_IN_TO_COMMENT = 422;

    /**
     * Every overload that takes a FeedItem casts it to Serializable, so a FeedItem implementation
     * that is not Serializable fails here with ClassCastException.
     */
    public static YapCommentFragment newInstance(FeedItem feedItem) {
        Bundle args = new Bundle();
        args.putSerializable(FEED_OBJECT, (Serializable) feedItem);
        YapCommentFragment fragment = new YapCommentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static YapCommentFragment newInstance(FeedItem feedItem, Category category) {
        Bundle args = new Bundle();
        args.putSerializable(FEED_OBJECT, (Serializable) feedItem);
        args.putSerializable(FEED_CATEGORY, category);
        YapCommentFragment fragment = new YapCommentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static YapCommentFragment newInstance(FeedItem feedItem, boolean isWithinStory) {
        Bundle args = new Bundle();
        args.putSerializable(FEED_OBJECT, (Serializable) feedItem);
        args.putBoolean(FEED_IN_STORY, isWithinStory);
        YapCommentFragment fragment = new YapCommentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores only the id and the type ordinal; onCreate fetches the item only for FeedType.Post,
     * and any other type leaves the views disabled.
     */
    public static YapCommentFragment newInstance(FeedType type, long feedId) {
        Bundle args = new Bundle();
        args.putLong(FEED_ID, feedId);
        args.putInt(FEED_TYPE, type.ordinal());
        YapCommentFragment fragment = new YapCommentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (HomeActivity) getActivity();
        Bundle args = getArguments();
        mIsWithinStory = args.getBoolean(FEED_IN_STORY, false);
        mCategory = (Category) args.getSerializable(FEED_CATEGORY);
        if (args.getSerializable(FEED_OBJECT) != null) {
            mFeedItem = (FeedItem) args.getSerializable(FEED_OBJECT);
        } else {
            // The -1 defaults mark missing keys, and both the id and the type must be present
            // before anything is loaded.
            int type = args.getInt(FEED_TYPE, -1);
            long feedId = args.getLong(FEED_ID, -1);
            if (feedId != -1 && type != -1) {
                mFeedId = feedId;
                mFeedType = type;
                if (mFeedType != FeedType.Post.ordinal()) {
                    // This early return also skips setHasOptionsMenu and the event listener
                    // registration below.
                    return;
                }
                mDialog = ProgressDialog.show(getActivity(), "", "Loading");
                PostService.getPost(mFeedId, new Response.Listener<ZalberenResponse<FeedItem>>() {
                    @Override
                    public void onResponse(ZalberenResponse<FeedItem> response) {
                        mDialog.dismiss();
                        mFeedItem = response.response.data;
                        // A null payload means the post no longer exists, so the dialog's button
                        // pops this screen.
                        if (mFeedItem == null) {
                            ViewUtils.showDialog(mActivity, R.string.yap_deleted,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mActivity.onBackPressed();
                                        }
                                    });
                        } else {
                            initContentView();
                        }
                    }
                }, this);
            }
        }
        // make sure the category exists before allowing this.
        setHasOptionsMenu(mCategory != null);
        // Paired with unRegisterEventListener in onDestroy.
        EventBroadCastManager.getInstance().registerEventListener(this);
    }

    /**
     * When nested, the parent fragment starts the activity, so the result is delivered to the
     * parent's onActivityResult rather than directly to this fragment.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (!mIsWithinStory) {
            super.startActivityForResult(intent, requestCode);
        } else {
            Fragment storyDetailFragment = getParentFragment();
            storyDetailFragment.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The category action uses a custom action view, which does not route clicks to
        // onOptionsItemSelected on its own, so the click is forwarded by hand.
        if (mCategory != null) {
            inflater.inflate(R.menu.menu_category_more, menu);
            final MenuItem item = menu.findItem(R.id.menu_category_more);

            MenuItemCompat.getActionView(item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(item);
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnStatus = false;
        switch (item.getItemId()) {
            case R.id.menu_category_more: {
                mActivity.onDisplayFeedItem(mCategory);
                returnStatus = true;
            }
                break;
            default:
                returnStatus = super.onOptionsItemSelected(item);
                break;
        }
        return returnStatus;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The tab bar is hidden here and restored in onStop, but only for a standalone fragment.
        if (!mIsWithinStory) {
            mActivity.hideTabBar();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewUtils.hideKeyboard(mCommentEditText);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!mIsWithinStory) {
            mActivity.showTabBar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with restoreTitle in onDestroyView.
        backupTitle();
        setTitle(getString(R.string.title_yap_detail));
        View rootView = inflater.inflate(R.layout.activity_yap_comment, container, false);
        mScrollContainer = (ScrollView) rootView.findViewById(R.id.yap_container);
        mCommentEditText = (TypeAheadEditText) rootView.findViewById(R.id.comment_edittext);
        mCommentEditText.setShowDropDownPosition(true);
        mImageContainer = rootView.findViewById(R.id.image_upload_container);
        YapImage yapImage = null;
        if (savedInstanceState != null) {
            yapImage = (YapImage) savedInstanceState.getSerializable(YAP_IMAGE);
        }
        mImageUploadController = new ImageUploadController(mImageContainer, yapImage);
        mYapButton = rootView.findViewById(R.id.post_button);
        mYapButton.setOnClickListener(this);
        mCameraButton = rootView.findViewById(R.id.camera_button);
        // While this stays GONE, the picture options below cannot be opened.
        mCameraButton.setVisibility(View.GONE);
        mCameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // disableContentView disables the button until an item is shown, and the check
                // stops the picker from opening in that state.
                if (v.isEnabled()) {
                    ViewUtils.showProfilePictureOptions(mActivity, YapCommentFragment.this);
                }
            }
        });
        // Without an item, the inputs stay disabled until the fetch in onCreate calls
        // initContentView.
        if (mFeedItem != null) {
            initContentView();
        } else {
            disableContentView();
        }
        return rootView;
    }

    /**
     * Any built view that is not a YapCard is cast to StorySliver, so FeedViewBuilder must return
     * one of those two. Then the inputs are enabled and the view goes into the scroll container.
     */
    private void initContentView() {
        mFeedView = FeedViewBuilder.build(mFeedItem, mActivity);
        if (mFeedView instanceof YapCard) {
            ((YapCard) mFeedView).setInDetailMode(true);
        } else {
            ((StorySliver) mFeedView).setInDetailMode(true);
        }
        mCommentEditText.setEnabled(true);
        mCameraButton.setEnabled(true);
        mYapButton.setEnabled(true);
        // A ScrollView accepts only one direct child, so this must run at most once per view
        // hierarchy.
        mScrollContainer.addView(mFeedView);
        scrollToBottom();
    }

    private void disableContentView() {
        mCameraButton.setEnabled(false);
        mYapButton.setEnabled(false);
        mCommentEditText.setEnabled(false);
    }

    /**
     * Converts the typed text with TagParser and sends the attached image's URL, or null when
     * there is no image.
     */
    private void comment() {
        String commentTag = TagParser.toTag(mCommentEditText.getText());
        YapImage image = mImageUploadController.getYapImage();
        String imageURL = null;
        if (image != null) {
            imageURL = image.mImageUrl;
        }
        if (isValidImage(image)) {
            // Stories use a separate endpoint, and all other feed types use the plain comment
            // call.
            if (mFeedItem.getFeedType() == FeedType.Story) {
                PostService.commentToStory(mFeedItem.getFeedId(), commentTag, imageURL, this, this);
            } else {
                PostService.comment(mFeedItem.getFeedId(), commentTag, imageURL, this, this);
            }
            // Shown after the request is queued; onResponse or onErrorResponse dismisses it.
            mDialog = ProgressDialog.show(mActivity, "", "Commenting...");
        } else {
            // The image is non-null here because isValidImage accepts null, so an invalid image is
            // one whose id is not yet positive.
            String message = image.isUploading() ? "Image is still uploading. Please wait."
                    : "Uploading image failed. Please try reuploading and post again.";
            ViewUtils.showDialog(mActivity, message);
        }
    }

    /**
     * Accepts "no image" or an image whose server id is positive. For example, an image with
     * mImageId 0 is rejected, and the user sees either the still-uploading or the failed message.
     */
    private static boolean isValidImage(YapImage image) {
        return image == null || (image != null && image.mImageId > 0);
    }

    @Override
    public void onDestroyView() {
        restoreTitle();
        // An image that was uploaded but never posted is removed through the controller before the
        // view goes away.
        if (mImageUploadController.getYapImage() != null) {
            mImageUploadController.delete(mActivity);
        }
        mCommentEditText.setText("");
        mImageUploadController.onDestroy();
        // The fields are nulled after recycling so that a pending scrollToBottom runnable finds a
        // null container and does nothing.
        FeedViewBuilder.sRecyclerListener.recycleScrollView(mScrollContainer);
        mScrollContainer = null;
        mImageUploadController = null;
        mCommentEditText = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBroadCastManager.getInstance().unRegisterEventListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == FROM_CROP) {
                Uri selectedImageUri = data.getData();
                // The cropped image's URI is passed to CameraActivity as EXTRA_OUTPUT, and its
                // result comes back as FROM_CAMERA.
                Intent cameraIntent = new Intent(mActivity, CameraActivity.class);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);
                startActivityForResult(cameraIntent, FROM_CAMERA);
            }
            if (requestCode == FROM_FILE) {
                Uri selectedImageUri = data.getData();
                Intent intent = BitmapUtils.generateCropIntent(mActivity, selectedImageUri);
                startActivityForResult(intent, FROM_CROP);
            }
            if (requestCode == FROM_CAMERA) {
                // CameraActivity returns the image URI in its extras under EXTRA_OUTPUT. A
                // thumbnail is decoded for the preview while the upload starts.
                mImageUri = data.getExtras().getParcelable(MediaStore.EXTRA_OUTPUT);

                YapImage yapImage = new YapImage(mImageUri.toString(),
                        BitmapUtils.decodeThumb(mActivity, mImageUri));
                mImageUploadController.uploadYapImage(yapImage);
                mImageContainer.setVisibility(View.VISIBLE);
            }
            // After the sign-in popup returns OK, the comment that was blocked in onClick is sent.
            if (requestCode == REQUEST_SIGN_IN_TO_COMMENT) {
                comment();
            }
        }
    }

    @Override
    public void onCameraOptionPicked() {
        Intent cameraIntent = new Intent(mActivity, CameraActivity.class);
        startActivityForResult(cameraIntent, FROM_CAMERA);
    }

    @Override
    public void onGalleryOptionPicked() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Complete action using"),
                FROM_FILE);
    }

    @Override
    public void onCancel() {
    }

    /**
     * The typed text and the attached image are kept, so the user can post again.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        mDialog.dismiss();
        error.printStackTrace();
        Toast.makeText(mActivity, "Error performing network request!", Toast.LENGTH_SHORT).show();
    }

    /**
     * On success the input and the attachment are cleared, and the returned item is passed to
     * dispatchUpdate.
     */
    @Override
    public void onResponse(ZalberenResponse<FeedItem> response) {
        mDialog.dismiss();
        mCommentEditText.setText("");
        mImageUploadController.clear();
        EventBroadCastManager.getInstance().dispatchUpdate(response.response.data);
    }

    /**
     * The 500 ms delay lets the new content lay out before scrolling. The inner null check covers
     * the view being destroyed during the wait.
     */
    private void scrollToBottom() {
        if (mScrollContainer != null) {
            mScrollContainer.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mScrollContainer != null) {
                        mScrollContainer.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }
            }, 500);
        }
    }

    /**
     * Handles only the post button. Empty text shows a prompt, and a signed-out user is sent to
     * the sign-in popup, whose OK result triggers comment() in onActivityResult.
     */
    @Override
    public void onClick(View v) {
        if (mCommentEditText.getText().length() <= 0) {
            ViewUtils.showDialog(mActivity, R.string.please_add_comment);
        } else if (!ZalberenWebService.getInstance(mActivity).isUserLoggedIn()) {
            Intent i = new Intent(mActivity, NeedSigninPopupActivity.class);
            startActivityForResult(i, REQUEST_SIGN_IN_TO_COMMENT);
        } else {
            comment();
        }
    }

    /**
     * Ignores null items and items that are not equal to the shown one, so FeedItem.equals decides
     * which broadcasts apply here.
     */
    @Override
    public void onEventBroadcast(EventBroadCastManager.EventType type, FeedItem feedItem) {
        if (feedItem == null) {
            return;
        }
        if (!feedItem.equals(mFeedItem)) {
            return;
        }

        switch (type) {
            case Update:
                mFeedItem = feedItem;
                if (mFeedView != null) {
                    ((FeedItemView) mFeedView).bind(mFeedItem);
                    scrollToBottom();
                }
                break;
            case Delete:
                // Only a visible fragment reacts. Standalone it backs out; nested it blanks and
                // disables itself, since it cannot pop its parent.
                if (isVisible()) {
                    if (!mIsWithinStory) {
                        mActivity.onBackPressed();
                    } else {
                        ((FeedItemView) mFeedView).bind(null);
                        mScrollContainer.setVisibility(View.INVISIBLE);
                        mScrollContainer.setEnabled(false);
                        disableContentView();
                    }
                }
                // Cleared in both cases, so later broadcasts for this item no longer match.
                mFeedItem = null;
                break;
            default:
                break;
        }
    }

}
