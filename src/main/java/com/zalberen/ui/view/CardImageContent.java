/*
 * A card section that shows a post's images in a grid chosen by image count or, for a ReYapPost,
 * an action line plus a narrower container with the parent post's text and first image.
 * populateFields binds the post, copies its files into mPostImages, sets which child views are
 * visible and starts their image loads. onMeasure then reads mPost and mPostImages to size those
 * children and itself, so it relies on populateFields having run first. release cancels pending
 * loads and clears bitmaps; it runs on detach and before a re-yap is bound. Tapping the re-yap
 * container asks the hosting context to display the parent post.
 */
package com.zalberen.ui.view;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.FeedType;
import com.zalberen.io.model.Post;
import com.zalberen.io.model.PostFile;
import com.zalberen.io.model.ReYapPost;
import com.zalberen.ui.MainNavigationHandler;
import com.zalberen.util.ViewUtils;
import com.zalberen.util.parser.TagParser;
import com.zalberen.util.parser.ui.VideoSpan;

import java.util.ArrayList;
import java.util.List;

public class CardImageContent extends FrameLayout implements View.OnClickListener{
    
	

	/**
	 * Image count that selects the fullest layout: one full-width square on top and two half-width
	 * tiles in a row below it.
	 */
	public static final int MAX_IMAGE_COUNT = 3;
	/**
	 * Share of the measured width given to the re-yap container, e.g. a 1000 px wide card gives a
	 * 900 px container.
	 */
	public static final float REYAP_IMAGE_PERCENTAGE = 0.9f;
	/**
	 * the popup list imageView
	 */
	private ImageView brandImageView;
	/**
     * the popup list holder
     */
    private BrandListPopup mPopupList;
    /**
     * the image views 
     */
    private VideoImageView cardImageViewBig, cardImageViewSmall1, cardImageViewSmall2;
    /**
     * the image list, used for displaying images
     */
    private List<PostFile> mPostImages;
    /**
     * the post, gets bound at populateFields
     */
    private Post mPost;
    /**
     * the container for the reyapped content, contains the image and the parent yapp text
     */
    private LinearLayout mReYapImageContainer;
    /**
     * the textview holding all the reyap actions
     */ 
    private TextView mReYapActionTextView;
    
    /**
     * the textview containing the parent yap post
     */
    private TextView mReYapText;
    
    /**
     * the imageView containing the parent yap post image
     */
    private ImageView mReYapImageView;
    
    /**
     * the CardImageContent's begin width
     */
    private int mBigImageWidth;
	/**
	 * Inflates the layout into this frame and caches its child views. The context must be an
	 * Activity, because the starting width is the display width minus 5 dp on each side; onMeasure
	 * later replaces it with the measured width.
	 */
	public CardImageContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.card_image_content, this, true);
        
        // The brand ribbon's click goes to this popup, which populateFields fills with the post's
        // brands.
        mPopupList = new BrandListPopup(getContext());
        
        cardImageViewBig = (VideoImageView) findViewById(R.id.contentImageViewBig);
        cardImageViewSmall1 = (VideoImageView) findViewById(R.id.contentImageViewSmall1);
        cardImageViewSmall2 = (VideoImageView) findViewById(R.id.contentImageViewSmall2);
        brandImageView = (ImageView) findViewById(R.id.brandRibbonImageView);
        brandImageView.setOnClickListener(mPopupList);
        
        mReYapActionTextView = (TextView)findViewById(R.id.reyap_action_textview);
        mReYapImageContainer = (LinearLayout) findViewById(R.id.reyap_image_container);
        // Only the re-yap container is wired to onClick, which opens the parent post.
        mReYapImageContainer.setOnClickListener(this);
        mReYapText = (TextView)findViewById(R.id.original_yap_text);
        mReYapImageView = (ImageView)findViewById(R.id.reyap_imageview);
        // For example, a 1080 px display where 5 dp is 15 px gives 1080 - 30 = 1050.
        mBigImageWidth = ViewUtils.getDisplayWidth((Activity)context) - (ViewUtils.toPixels(5, getContext())*2);
    }

	/**
	 * Sizes the children itself and derives its own height from the layout populateFields chose;
	 * its width is always the size in the width spec.
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The super call measures every child by the normal frame rules first; the branches below
		// re-measure the ones that need fixed sizes, and the last branch keeps the height it
		// produced.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		mBigImageWidth = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		if(mPost != null && mPost instanceof ReYapPost){
		    // The top row is as tall as the taller of the action text and the brand ribbon, since
		    // both sit at the top of the card.
		    int topHeight = Math.max(mReYapActionTextView.getMeasuredHeight(), brandImageView.getMeasuredHeight());
		    int imageContainerWidth = (int) (mBigImageWidth*REYAP_IMAGE_PERCENTAGE);
            int widthSpec = MeasureSpec.makeMeasureSpec(imageContainerWidth,MeasureSpec.EXACTLY);
	        // An unspecified height lets the container grow to whatever its text and image need at
	        // the fixed 90% width.
	        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		    mReYapImageContainer.measure(widthSpec, heightSpec);
		    // The extra 10 dp matches the bottom padding populateFields sets for a re-yap.
		    height = topHeight
		    		+ mReYapImageContainer.getMeasuredHeight() 
		    		+ ViewUtils.toPixels(10, getContext());
		    
		}else{
			int imageCount = 0;
	        if(mPostImages!=null)
	        	imageCount = mPostImages.size();
	
	        final int childMargin = ViewUtils.toPixels(5, getContext());
	        if (imageCount == MAX_IMAGE_COUNT) {
	        	// Three images: a square as wide as the card, plus a row of tiles half as tall,
	        	// plus two margins. With width 1000 and a 10 px margin this is 1000 + 500 + 20 =
	        	// 1520.
	        	height = mBigImageWidth + (mBigImageWidth / 2) + 2 * childMargin;

	        	int widthSpec = MeasureSpec.makeMeasureSpec(mBigImageWidth,
	        			MeasureSpec.EXACTLY);
	        	int heightSpec = MeasureSpec.makeMeasureSpec(mBigImageWidth,
	        			MeasureSpec.EXACTLY);
	        	cardImageViewBig.measure(widthSpec, heightSpec);

	        	// Each small tile is half the width minus half a margin, so two tiles and one
	        	// margin fill the row: width 1000 and margin 10 give 495 per tile.
	        	widthSpec = MeasureSpec
	        			.makeMeasureSpec(mBigImageWidth / 2 - childMargin / 2,
	        					MeasureSpec.EXACTLY);
	        	heightSpec = MeasureSpec.makeMeasureSpec(mBigImageWidth / 2,
	        			MeasureSpec.EXACTLY);
	        	cardImageViewSmall1.measure(widthSpec, widthSpec);

	        	cardImageViewSmall2.measure(widthSpec, widthSpec);
	        } else if (imageCount == 2) {
	        	// Two images: a single row of half-width tiles, e.g. 1000 / 2 + 10 = 510.
	        	height = mBigImageWidth / 2 + childMargin;

	        	int widthSpec = MeasureSpec.makeMeasureSpec(mBigImageWidth / 2
	        			- childMargin / 2, MeasureSpec.EXACTLY);
	        	int heightSpec = MeasureSpec.makeMeasureSpec(height,
	        			MeasureSpec.EXACTLY);
	        	cardImageViewSmall1.measure(widthSpec, heightSpec);

	        	cardImageViewSmall2.measure(widthSpec, heightSpec);
	        } else if (imageCount == 1) {
	        	// One image: the big view is a square as wide as the card.
	        	height = mBigImageWidth;

	        	int widthSpec = MeasureSpec.makeMeasureSpec(mBigImageWidth,
	        			MeasureSpec.EXACTLY);
	        	cardImageViewBig.measure(widthSpec, widthSpec);
	        } else {
	        	// No images, or more than three: the height from the super call is kept.
	        	height = this.getMeasuredHeight();
	        }
		}
        
        // Setting dimensions for this view itself
        setMeasuredDimension(mBigImageWidth, height);
    }
	
	/**
	 * populates the fields with information of the post. e.g. the brand list or images
	 * @param post
	 */
	public void populateFields(Post post){
		
		// Binds the post that onMeasure and onClick later read. The post must not be null, since
		// its brand list is read straight away.
		this.mPost = post;
		this.setBackgroundResource(R.drawable.card_image_background);
		
		// The ribbon shows only for a non-empty brand list. The popup is rebound on every call, so
		// a reused card shows the current post's brands.
		if(mPost.brandList !=null && mPost.brandList.size()>0){
			brandImageView.setVisibility(View.VISIBLE);
			mPopupList.bindBrands(mPost.brandList);
		}else{
			brandImageView.setVisibility(View.GONE);
		}
		
		//initialize postImages
		mPostImages = new ArrayList<PostFile>();
		// A new list is built on every bind, so files from an earlier post never carry over; a
		// null file list leaves it empty.
		if(mPost!= null && mPost.postFiles!= null)
		mPostImages.addAll(mPost.postFiles);
		if(mPost != null && mPost instanceof ReYapPost){
		    // Cancels loads and clears bitmaps from the previous binding, so a late response for
		    // an old post cannot land in these reused views.
		    release();
		    
		    int additionalBottomPadding = ViewUtils.toPixels(10, getContext());
            // The 10 dp bottom padding is matched by the extra 10 dp in onMeasure's re-yap height.
            this.setPadding(0, 0, 0,  additionalBottomPadding);
		    
		    ReYapPost reYappedPost = (ReYapPost) mPost;
		    //hide the original CardImageViews
		    cardImageViewBig.setVisibility(View.GONE);
            cardImageViewSmall1.setVisibility(View.GONE);
            cardImageViewSmall2.setVisibility(View.GONE);
            
            //show the new reYap post
            mReYapActionTextView.setVisibility(View.VISIBLE);
            mReYapImageContainer.setVisibility(View.VISIBLE);
            // A re-yap shows only the first file, loaded straight into the plain image view with
            // no video handling.
            if(mPostImages.size()>0){
                YappImageLoader.getInstance().loadImage(mPostImages.get(0).image, mReYapImageView);
            }
            
            //set the actions
            mReYapActionTextView.setText(reYappedPost.lastAction);
            //set the parent content including the image
            mReYapText.setText(reYappedPost.parentText);
		}else{
			//reset the padding
	        this.setPadding(0, 0, 0, 0);
		    //hide the reYap post
		    mReYapActionTextView.setVisibility(View.GONE);
	        mReYapImageContainer.setVisibility(View.GONE);
	        // Marks the files that match a video thumbnail in the post text before they are
	        // loaded, so loadImage can set their video URL.
	        checkVideoSpans();
	        int imageCount = mPostImages.size();
            // These branches follow onMeasure's branches by count; more than three images falls to
            // the last branch and shows none.
            if (imageCount == MAX_IMAGE_COUNT) {
                cardImageViewBig.setVisibility(View.VISIBLE);
                cardImageViewSmall1.setVisibility(View.VISIBLE);
                cardImageViewSmall2.setVisibility(View.VISIBLE);
                loadImage(mPostImages.get(0), cardImageViewBig);
                loadImage(mPostImages.get(1), cardImageViewSmall1);
                loadImage(mPostImages.get(2), cardImageViewSmall2);
            } else if (imageCount == 2) {
                cardImageViewBig.setVisibility(View.GONE);
                cardImageViewSmall1.setVisibility(View.VISIBLE);
                cardImageViewSmall2.setVisibility(View.VISIBLE);
                loadImage(mPostImages.get(0), cardImageViewSmall1);
                loadImage(mPostImages.get(1), cardImageViewSmall2);
            } else if (imageCount == 1) {
                cardImageViewBig.setVisibility(View.VISIBLE);
                loadImage(mPostImages.get(0), cardImageViewBig);
                cardImageViewSmall1.setVisibility(View.GONE);
                cardImageViewSmall2.setVisibility(View.GONE);
            } else {
                cardImageViewBig.setVisibility(View.GONE);
                cardImageViewSmall1.setVisibility(View.GONE);
                cardImageViewSmall2.setVisibility(View.GONE);
            }
		}
	}
	/**
     * loads the image via the YappImageLoader and sets the video URL if the file is a video thumbnail
     * @param postFile
     * @param imageView
     */
    private static void loadImage(PostFile postFile, VideoImageView imageView){
        // For a video thumbnail, the description holds the video URL that checkVideoSpans wrote.
        // Otherwise the URL is cleared so a reused view keeps no earlier post's video. In both
        // cases the image itself is then loaded.
        if(postFile.isVideoThumbnail){
            imageView.setVideoURL(postFile.description);
        }else{
        	imageView.setVideoURL(null);
            imageView.setImageUrl(postFile.image);
        }
        YappImageLoader.getInstance().loadImage(postFile.image, imageView);
        
    }
    /**
     * checks whether the post images are video thumbnails
     */
    private void checkVideoSpans(){
        // Spans come from the parent card's already parsed text when the parent is a YapCard;
        // otherwise the post text is parsed here.
        VideoSpan [] spans = null;
        if(getParent() instanceof  YapCard){
            CharSequence charSeq = ((YapCard) getParent()).getPostText();
            // Text that is not Spannable leaves spans null, and no file is marked.
            if(charSeq instanceof Spannable){
                spans = ((Spannable)charSeq).getSpans(0, charSeq.length(), VideoSpan.class);
                
            }
        }else{
            SpannableStringBuilder span = TagParser.toSpan(getResources(), mPost.postText);
            spans = span.getSpans(0, span.length(), VideoSpan.class);
        }
        if(spans!=null){
            // Each file takes the first span whose thumbnail equals its image URL. The flag and
            // URL are written onto the PostFile objects themselves, which mPostImages shares with
            // the post by reference. Files that match no span keep whatever flag they already had.
            for(PostFile postFile : mPostImages){
                //match all the spans to their respective postFiles
                for(VideoSpan videoSpan : spans){
                    if(postFile.image.equals(videoSpan.getThumbnail())){
                        postFile.isVideoThumbnail = true;
                        postFile.description = videoSpan.getURL();
                        break;
                    }
                }
            }
        }
    }
	/**
	 * releases any resources bound to this CardImageContent.
	 * releases: 
	 * 1. YappImageLoader requests to this yappCard
	 * 2. bitmaps set on the image views.
	 */
	public void release(){
		// Pending loads are cancelled first, so no response can set a bitmap after the views are
		// cleared.
		YappImageLoader instance = YappImageLoader.getInstance();
        
        instance.cancelRequest(cardImageViewBig);
        instance.cancelRequest(cardImageViewSmall1);
        instance.cancelRequest(cardImageViewSmall2);
        instance.cancelRequest(mReYapImageView);
        
        cardImageViewBig.setImageBitmap(null);
        cardImageViewSmall1.setImageBitmap(null);
        cardImageViewSmall2.setImageBitmap(null);
        mReYapImageView.setImageBitmap(null);
        
	}

    @Override
    protected void onDetachedFromWindow() {
        // Frees pending loads and bitmaps before the base class handles the detach.
        release();
        super.onDetachedFromWindow();
    }
    @Override
    public void onClick(View v) {
        // Only re-yap posts navigate. The hosting context must implement FeedItemDisplayer, or the
        // cast below throws.
        if(mPost!=null)
        if(mPost instanceof ReYapPost){
            ReYapPost reYappedPost = (ReYapPost) mPost;
            MainNavigationHandler.FeedItemDisplayer displayer = (MainNavigationHandler.FeedItemDisplayer) getContext();
            // Opens the parent post by its id as a Post feed item.
            displayer.onDisplayFeedItem(reYappedPost.parentId, FeedType.Post);
        }
    }
}
