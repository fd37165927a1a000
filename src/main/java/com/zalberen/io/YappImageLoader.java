/*
 * Keeps one lazily created instance that loads image URLs through Picasso into an ImageView or a
 * Target. The shorter loadImage overloads each call the next one down, passing zero placeholders
 * and a null callback, until the five-argument version runs. That version rewrites .jpg, .jpeg and
 * .png URLs with a screen-density suffix through getDensityImage before it loads. Call init before
 * loadImageCenterInside, because mCenterInsideSize stays 0 until then. A null or empty URL does
 * not load anything: it cancels the view's pending request and clears its bitmap.
 */
package com.zalberen.io;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.util.ViewUtils;

public class YappImageLoader {

    /**
     * Created on the first getInstance call and then returned on every later call.
     */
    private static YappImageLoader sInstance;

    public static int IMAGE_WIDTH = 600;
    public static int IMAGE_HEIGHT = 600;

    /**
     * A value of 0 means "no drawable", because loadImage sets a placeholder or error drawable
     * only when its id is nonzero.
     */
    public static int DEFAULT_PLACEHOLDER = 0;
    public static int ERROR_PLACEHOLDER = 0;

    public static int PROFILE_PLACEHOLDER = R.drawable.button_profile_green;

    /**
     * Pixel edge of the square bounds given to the error drawable in loadImageCenterInside; it is
     * 0 until init runs.
     */
    private int mCenterInsideSize;

    private YappImageLoader() { }

    public static YappImageLoader getInstance() {
        if (sInstance == null)
            sInstance = new YappImageLoader();

        return sInstance;
    }

    public void init(Context context) {
    	mCenterInsideSize = ViewUtils.toPixels(50f, context);
    }

    public void loadImage(String url, ImageView imageView) {
        loadImage(url, imageView, DEFAULT_PLACEHOLDER);
    }
    
    public void loadImage(String url, ImageView imageView, int placeholder) {
        loadImage(url, imageView, placeholder, DEFAULT_PLACEHOLDER);
    }
    
    public void loadImage(String url, ImageView imageView, int placeHolder, int errorPlaceHolder) {
        loadImage(url, imageView, placeHolder, errorPlaceHolder, null);
    }
    
    public void loadImage(String url, ImageView imageView, int placeHolder, int errorPlaceHolder, Callback callback) {
    	
        // A null imageView also ends up here, and cancelRequest then does nothing because it
        // checks for null.
        if (url == null || TextUtils.isEmpty(url) || imageView == null) {
            cancelRequest(imageView);
        }
        else {
        	String newImageUrl = getDensityImage(url);
            RequestCreator creator = Picasso.with(imageView.getContext()).load(newImageUrl);
            // Zero skips the call, so Picasso's default applies and no placeholder is shown.
            if (placeHolder != 0)
                creator.placeholder(placeHolder);
            if (errorPlaceHolder != 0)
                creator.error(errorPlaceHolder);
            // noFade shows the image without a fade-in, and callback may be null when the shorter
            // overloads are used.
            creator.noFade().into(imageView, callback);
        }
    }
    
    /**
     * Only a URL ending in a known extension is changed. For example, "x/a.png" on a
     * medium-density screen becomes "x/a-med.png", and "x/a.png" on a low-density screen becomes
     * "x/a-small.png". replace swaps every occurrence of the extension text in the URL, not only
     * the final one.
     */
    private String getDensityImage(String url) {
    	String[] formats = new String[]{ ".jpg", ".jpeg", ".png" };
    	
    	String format = null;
    	String newImageUrl = url;
    	for (String f : formats) {
    		if (url.endsWith(f))
    			format = f;
    	}
    	
    	if (format != null) {
    		String postFix = format;
    		// Any density other than low or medium keeps the plain extension, so the URL comes
    		// back unchanged.
    		switch (ZalberenApplication.getInstance().getDensity()) {
    		case DisplayMetrics.DENSITY_LOW:
    			postFix = "-small" + postFix;
    			break;
    		case DisplayMetrics.DENSITY_MEDIUM:
    			postFix = "-med" + postFix;
    			break;
    		case DisplayMetrics.DENSITY_HIGH:
    			// High res image: no change
    			break;
    		}
    		
    		newImageUrl = url.replace(format, postFix);
    	}
    	
    	return newImageUrl;
    }

    public void loadImageCenterInside(String url, ImageView imageView) {
    	
    	// The launcher icon is used as the error image and is sized to mCenterInsideSize in both
    	// directions.
    	Drawable errorDrawable = imageView.getResources().getDrawable(R.drawable.ic_launcher);
    	errorDrawable.setBounds(0, 0, mCenterInsideSize, mCenterInsideSize);
        if (url == null || TextUtils.isEmpty(url) || imageView == null) {
            cancelRequest(imageView);
            // An empty URL shows the error icon right away instead of leaving the view blank.
            imageView.setImageDrawable(errorDrawable);
        }
        else {
            // The URL is loaded as given, with no density rewrite and no placeholder.
            Picasso.with(imageView.getContext())
            .load(url)
            .error(errorDrawable)
            .noFade().into(imageView);
        }
    }

    public void loadProfileImage(String url, ImageView imageView) {
        // The profile drawable is used both while loading and on failure.
        loadImage(url, imageView, PROFILE_PLACEHOLDER, PROFILE_PLACEHOLDER);
    }
    
    public void loadProfileImage(String url, ImageView imageView, int placeholder) {
        loadImage(url, imageView, placeholder, placeholder);
    }

    public void cancelRequest(Target target) {
        // Uses the application context, so cancelling does not need a view's context.
        Picasso.with(ZalberenApplication.getInstance()).cancelRequest(target);
    }

    public void cancelRequest(ImageView image) {
    	if(image != null) {
    		Picasso.with(ZalberenApplication.getInstance()).cancelRequest(image);
    		// Clearing the bitmap stops a recycled view from still showing its previous image.
    		image.setImageBitmap(null);
    	}
    }

    public void loadImage(String url, Target target) {
        // Loads the raw URL with no empty check, density rewrite or placeholders.
        Picasso.with(ZalberenApplication.getInstance()).load(url).into(target);
    }

}
