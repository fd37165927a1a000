/*
 * Lets the user choose one of STYLE_COUNT server-rendered styles for the post text and saves the
 * chosen image. Each image is fetched from a URL built from IMAGE_FORMAT with the URL-encoded
 * text, the style number and a pixel size. A strip of thumbnails loads straight into its own
 * views, while the large preview loads through this fragment acting as a Picasso Target. Tapping a
 * thumbnail records its style and reloads the preview, and the next event saves the preview bitmap
 * to a file and passes its Uri and style to the creation activity.
 */
package com.zalberen.ui.fragments;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.YappImageLoader;
import com.zalberen.ui.view.HorizontalScroller;
import com.zalberen.util.BitmapUtils;
import com.zalberen.util.SavePictureAsyncTask;
import com.zalberen.util.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class TextStyleFragment extends YapCreationFragment implements View.OnClickListener, Target {

    public static final String POST_TEXT = "post_text";
    /**
     * The base URL comes from an environment setting; IMAGE_FORMAT appends the encoded text plus
     * style and size parameters, for example style 3 at size 80 ends in "&style=3&size=80".
     */
    public static final String IMAGE_URL = ZalberenApplication.getEnvSetting(R.string.TEXT_STYLE_URL);
    public static final String IMAGE_FORMAT = IMAGE_URL + "%s&style=%d&size=%d";
    /**
     * Styles are numbered 1 to STYLE_COUNT, and each thumbnail's tag holds its number.
     */
    public static final int STYLE_COUNT = 8;
    public static final int MAX_TEXT_LENGTH = 150;
    public static final int THUMBNAIL_SIZE = 80;
    public static final int MAIN_SIZE = 600;

    
    private String mText;
    
    private ImageView mSelectedImageView;
    private ProgressBar mProgressBar;
    private LinearLayout mImagesContainer;

    // text style used when the image is created
    private int mCurrentStyle = 1;

    /**
     * text must not be null, as its length is read; longer text is cut, so 200 characters are
     * stored as the first 150.
     */
    public static TextStyleFragment newInstance(final String text) {
        final TextStyleFragment textStyleFragment = new TextStyleFragment();

		final Bundle args = new Bundle();
		int length = text.length();
		args.putString(POST_TEXT, length > MAX_TEXT_LENGTH ? text.substring(0, MAX_TEXT_LENGTH) : text);
		textStyleFragment.setArguments(args);

        return textStyleFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the next button finishes the creation on this step
        mNextButtonMessage = R.string.done;
        // The text, already truncated by newInstance, is read from the arguments on every
        // onCreate.
        mText = getArguments().getString(POST_TEXT);
    }

    private View mParentView;
    
    private HorizontalScroller mScroller;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        mParentView = inflater.inflate(R.layout.fragment_text_style, container, false);

        mSelectedImageView = (ImageView) mParentView.findViewById(R.id.main_image);
        mProgressBar = (ProgressBar) mParentView.findViewById(R.id.image_progress);
        // load the first image.
        loadMainImage(mCurrentStyle);

        mImagesContainer = (LinearLayout) mParentView.findViewById(R.id.filter_container);
        mScroller = new HorizontalScroller((HorizontalScrollView)mParentView.findViewById(R.id.filter_scrollview));

        populateThumbnails(inflater);

        return mParentView;
    }

    private void populateThumbnails(LayoutInflater inflater) {
        // The loop counts from 1 so that i is both the URL's style number and the tag onClick
        // reads back.
        for (int i = 1; i <= STYLE_COUNT; i++) {
        	
        	// Inflated without attaching, so the padding and listener are set before addView adds
        	// it to the strip.
        	final View imageContainer = inflater.inflate(R.layout.yap_create_image_item, mImagesContainer, false);
        	
        	final ProgressBar mThumbBar = (ProgressBar) imageContainer.findViewById(R.id.progress_image);
        	final ImageView mThumbnail = (ImageView)imageContainer.findViewById(R.id.preview_image);
            // load each thumbnail
        	loadThumbnail(i, mThumbnail, mThumbBar);
        	imageContainer.setBackgroundResource(R.drawable.item_selector);
        	imageContainer.setOnClickListener(this);
        	
        	// Converts 10 units to pixels for the current device.
        	final int margin = ViewUtils.toPixels(10.0f, getActivity());
        	imageContainer.setPadding(margin, margin, margin, margin);
        	
            imageContainer.setTag(i);
            
            mImagesContainer.addView(imageContainer);
        }
    }

    private void loadThumbnail(int style, ImageView view, ProgressBar bar) {
        loadImage(style, THUMBNAIL_SIZE, view, bar);
    }

    private void loadMainImage(int style) {
        // Cancels the load still pending for this target, so only the most recently chosen style
        // reaches onBitmapLoaded.
        YappImageLoader.getInstance().cancelRequest(this);
        try {
            // The URL takes ASCII digits whatever the device's locale, which may write %d in other
            // digits.
            final String link = String.format(Locale.US, IMAGE_FORMAT, URLEncoder.encode(mText, "UTF-8"), style, MAIN_SIZE);
            // start loading the image with the requested text style
        	YappImageLoader.getInstance().loadImage(link, this);

        } catch (UnsupportedEncodingException e) {
            // If encoding fails nothing is loaded and the progress bar stays as it was.
            e.printStackTrace();
        }
    }

    private void loadImage(int style, int size, final ImageView view, final ProgressBar bar) {
        try {
            final String link = String.format(Locale.US, IMAGE_FORMAT, URLEncoder.encode(mText, "UTF-8"), style, size);
            // Each thumbnail has its own progress bar, hidden by the callback on success or error.
            bar.setVisibility(View.VISIBLE);
        	YappImageLoader.getInstance().loadImage(link, view, 0, 0, new Callback() {
				
				@Override
				public void onSuccess() {
					bar.setVisibility(View.GONE);
					
				}
				
				@Override
				public void onError() {
					bar.setVisibility(View.GONE);
					// The callback can arrive after the fragment has left its activity, so the
					// toast is shown only while attached.
					if(TextStyleFragment.this.getActivity() != null) {
					        Toast.makeText(TextStyleFragment.this.getActivity(), "Error loading text style image! Please check your internet connection...", Toast.LENGTH_LONG).show();
					}
				}
			});

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
    }

    @Override
    public void onHandleNextEvent() {
    	
        // The drawable is null before the first preview loads and after onPrepareLoad clears it,
        // so the else branch covers both.
        BitmapDrawable mBitmapDrawable = (BitmapDrawable) mSelectedImageView.getDrawable();
        if(mBitmapDrawable != null && mBitmapDrawable.getBitmap() != null) {
        	final Uri uri = BitmapUtils.generateFile(5);
        	final ProgressDialog mDialog = ProgressDialog.show(getActivity(), "", "Saving...");
        	final SavePictureAsyncTask task = new SavePictureAsyncTask(getActivity(), new SavePictureAsyncTask.SaveListener() {
        			
        			@Override
					public void onSave(Uri uri) {
						// The style saved is the one last tapped, read at save time.
						mYapCreationActivity.onTextStyled(uri, mCurrentStyle);
						// The dialog is dismissed on both success and error.
						mDialog.dismiss();
					}
					
					@Override
					public void onError(Exception e) {
						e.printStackTrace();
						mDialog.dismiss();
						Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}).withBitmap(mBitmapDrawable.getBitmap()).withUri(uri);

        	task.execute();
        	        	
        } else {
        	ViewUtils.showDialog(mYapCreationActivity, "Text style image not ready or failed to load!");
        }
        
    }

    // handle the thumbnail click to load the main image
	@Override
	public void onClick(View v) {
		// The tag is the Integer set in populateThumbnails.
		mCurrentStyle = (Integer) v.getTag();
		loadMainImage(mCurrentStyle);
		// Scrolls the thumbnail strip to bring the tapped item into focus.
		mScroller.focusOnView(v);
	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		// The progress bar is hidden only while the fragment is still attached.
		if(getActivity() != null) {
			mProgressBar.setVisibility(View.GONE);
	        Toast.makeText(getActivity(), "Failed to load text style! Please check your internet connection!", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		mSelectedImageView.setImageBitmap(bitmap);
		mProgressBar.setVisibility(View.GONE);
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
		mProgressBar.setVisibility(View.VISIBLE);
		// Clearing the old preview keeps the next event from saving the previous style while the
		// new one loads.
		mSelectedImageView.setImageBitmap(null);
	}
	
	/**
	 * Receives the saved image's Uri and its style number, from 1 to STYLE_COUNT.
	 */
	public interface TextStyledListener {
		void onTextStyled(Uri uri, int style);
	}

}
