/*
 * Renders one explore-feed card from a FeedItem into a single inflated layout with a profile
 * image, header, main image, main text, sub text and footer. bind() resets the footer through
 * clearFooterTextView and then branches on the item's runtime class. Posts and story slivers each
 * have their own bind method, and other feed types are filled from a switch on FeedType. The same
 * view may be bound again to a different item, so each path sets visibility, images and drawables
 * explicitly instead of relying on earlier state. The showStoryEllipsis and showAtSameHeight flags
 * are only read during bindStory, so they must be set before bind. Footer taps are passed to the
 * ellipsis listener together with the last bound item.
 */
package com.zalberen.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Brand;
import com.zalberen.io.model.Category;
import com.zalberen.io.model.CommunityLeader;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.FeedType;
import com.zalberen.io.model.Mission;
import com.zalberen.io.model.Post;
import com.zalberen.io.model.ReYapPost;
import com.zalberen.io.model.StorySliverData;
import com.zalberen.util.ViewUtils;
import com.zalberen.util.parser.TagParser;

public class ExploreSliverView extends LinearLayout implements View.OnClickListener {

	/**
	 * Callback for footer taps. It receives whatever item the last bind stored, which is null if
	 * bind has not run yet.
	 */
	public interface OnEllipsisClickListener {
		public void onEllipsisClickListener(FeedItem item);
	}

	private TextView mHeaderTextView;

	private TextView mSubTextView;
	private TextView mFooterTextView;
	private ImageView mProfileImageView;
	private ImageView mMainImageView;
	private TextView mMainTextView;

	/**
	 * When true, story cards get a padded, clickable dots footer on a bar background. A story with
	 * no usable cover also keeps a placeholder image instead of hiding the image.
	 */
	private boolean mShowStoryEllipsis = false;

	/**
	 * Comment icon shared by all post footers. Its bounds are fixed once in init because bindPost
	 * attaches it with setCompoundDrawables, which draws using the drawable's preset bounds.
	 */
	private Drawable mCommentDrawable;

	/**
	 * Pixel sizes precomputed in init. The first is restored as the footer's drawable padding by
	 * clearFooterTextView, and the second pads the footer on all sides in ellipsis stories.
	 */
	private int mEllipsisDrawablePadding;
	private int mEllipsisPadding;

	private OnEllipsisClickListener mEllipsisClickListener;

	/**
	 * Last item given to bind, kept only so onClick can hand it to the ellipsis listener.
	 */
	private FeedItem mItem;

	/**
	 * When true, a story without a valid cover still shows a placeholder image, and its title is
	 * held to two ellipsized lines, so the cards keep a uniform height.
	 */
	private boolean mSameHeight = false;

	@SuppressLint("NewApi")
	public ExploreSliverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ExploreSliverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ExploreSliverView(Context context) {
		super(context);
		init();
	}

	public void showStoryEllipsis(boolean showEllipsis) {
		mShowStoryEllipsis = showEllipsis;
	}

	public void setOnEllipsisClickListener(OnEllipsisClickListener listener) {
		mEllipsisClickListener = listener;
	}

	public void showAtSameHeight(boolean sameHeight) {
		mSameHeight = sameHeight;
	}

	/**
	 * Called by all three constructors. It inflates explore_item directly into this vertical
	 * layout, looks up the child views once and prepares the comment drawable and paddings.
	 */
	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.explore_item, this);

		setBackgroundResource(R.drawable.explore_item);

		mProfileImageView = (ImageView) findViewById(R.id.profile_imageview);
		mHeaderTextView = (TextView) findViewById(R.id.header_textview);
		mMainImageView = (ImageView) findViewById(R.id.content_imageview);
		mMainTextView = (TextView) findViewById(R.id.content_textview);
		mSubTextView = (TextView) findViewById(R.id.sub_content_textview);
		mFooterTextView = (TextView) findViewById(R.id.footer_textview);
		// The listener is registered once here. Each bind path then decides through setClickable
		// whether footer taps reach onClick.
		mFooterTextView.setOnClickListener(this);

		mCommentDrawable = getResources().getDrawable(R.drawable.yap_footer_comment);

		int pixels = ViewUtils.toPixels(24f, getContext());
		mCommentDrawable.setBounds(0, 0, pixels, pixels);

		mEllipsisDrawablePadding = ViewUtils.toPixels(4f, getContext());
		mEllipsisPadding = ViewUtils.toPixels(6f, getContext());
	}

	/**
	 * Fills the card for a Post. The profile image, verified-leader checkmark, comment count,
	 * first attached file and tag-parsed text all come from the post.
	 */
	public void bindPost(Post post) {
		mProfileImageView.setVisibility(VISIBLE);
		YappImageLoader.getInstance().loadProfileImage(post.userImage, mProfileImageView);

		mHeaderTextView.setText(post.userName);

		if (post.userIsCommunityLeader) {
			mHeaderTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_expert_checkmark, 0);
		} else {
			mHeaderTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		mFooterTextView.setCompoundDrawables(mCommentDrawable, null, null, null);
		mFooterTextView.setClickable(false);

		mMainTextView.setVisibility(View.VISIBLE);

		// A null or empty comment list shows the prompt "Comment". Otherwise the count is printed,
		// so 3 comments give "3 comments".
		if (post.postCommments != null && post.postCommments.size() > 0) {
			mFooterTextView.setText(post.postCommments.size() + " comments");
		}
		else {
			mFooterTextView.setText("Comment");
		}

		// Only the first entry of postFiles is displayed. With no files, the bitmap is also
		// cleared so an image from an earlier bind does not linger.
		if (post.postFiles == null || post.postFiles.size() == 0) {
			mMainImageView.setVisibility(View.GONE);
			mMainImageView.setImageBitmap(null);
		}
		else {
			mMainImageView.setVisibility(View.VISIBLE);
			YappImageLoader.getInstance().loadImage(post.postFiles.get(0).image, mMainImageView);
		}

		// Only ReYapPost fills the sub text, at 16sp, with its lastAction and no side icon. Other
		// posts hide the sub text.
		if (post instanceof ReYapPost) {
			String reYapAction = ((ReYapPost) post).lastAction;
			mSubTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			mSubTextView.setText(reYapAction);
			mSubTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mSubTextView.setVisibility(VISIBLE);
		}
		else {
			mSubTextView.setVisibility(GONE);
		}

		// TextUtils.isEmpty treats null and "" alike, so both hide the main text.
		if (!TextUtils.isEmpty(post.postText)) {
			mMainTextView.setVisibility(View.VISIBLE);
			mMainTextView.setText(TagParser.toSpan(getResources(), post.postText));
		}
		else {
			mMainTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the card for a story. The main text is always hidden, and the title goes into the sub
	 * text at 20sp.
	 */
	public void bindStory(StorySliverData story) {
		mProfileImageView.setVisibility(VISIBLE);
		YappImageLoader.getInstance().loadProfileImage(story.userImage, mProfileImageView);

		mHeaderTextView.setText(story.userName);

		if (story.isUserCommunityLearder) {
			mHeaderTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_expert_checkmark, 0);
		} else {
			mHeaderTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		// A cover is loaded only if it is non-null and URLUtil accepts it as a URL. Otherwise the
		// branch depends on the two display flags.
		if (story.coverImage != null && URLUtil.isValidUrl(story.coverImage)) {
			mMainImageView.setVisibility(View.VISIBLE);
			YappImageLoader.getInstance().loadImage(story.coverImage, mMainImageView);
		}
		else {
			if (mShowStoryEllipsis || mSameHeight) {
				// The pending load on this ImageView is cancelled before the image is cleared, so
				// a request started by an earlier bind does not repaint the placeholder.
				YappImageLoader.getInstance().cancelRequest(mMainImageView);
				mMainImageView.setImageBitmap(null);

				mMainImageView.setVisibility(View.VISIBLE);
				mMainImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				mMainImageView.setImageResource(R.drawable.icon_big_photo);
			}
			else {
				YappImageLoader.getInstance().cancelRequest(mMainImageView);
				mMainImageView.setImageBitmap(null);
				mMainImageView.setVisibility(View.GONE);
			}
		}

		mSubTextView.setText(story.title);
		mFooterTextView.setCompoundDrawablePadding(0);

		// Without the ellipsis the footer shows the story icon and keeps the non-clickable state
		// set by clearFooterTextView. With it, the footer gets the bar background, the dots icon,
		// padding and clickability, so taps reach onClick.
		if (!mShowStoryEllipsis) {
			mFooterTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_story_off, 0, 0, 0);
		}
		else {
			mFooterTextView.setBackgroundResource(R.drawable.bottom_bar);
			mFooterTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_dots, 0, 0, 0);
			mFooterTextView.setPadding(mEllipsisPadding, mEllipsisPadding, mEllipsisPadding, mEllipsisPadding);
			mFooterTextView.setClickable(true);
		}

		// Two fixed lines ellipsized at the end keep story titles the same height across cards.
		if (mSameHeight) {
			mSubTextView.setLines(2);
			mSubTextView.setEllipsize(TextUtils.TruncateAt.END);
		}
		mSubTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		mSubTextView.setVisibility(View.VISIBLE);
		mMainTextView.setVisibility(View.GONE);
	}

	/**
	 * Undoes what bindStory may have set on the footer: the icon, background, drawable padding,
	 * clickability and text. bind calls it first so each item starts from the same footer state.
	 */
	public void clearFooterTextView() {
		mFooterTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		mFooterTextView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		mFooterTextView.setCompoundDrawablePadding(mEllipsisDrawablePadding);
		mFooterTextView.setClickable(false);

		mFooterTextView.setText("");
	}

	/**
	 * Entry point for every card. It stores the item, resets the footer and dispatches to
	 * bindPost, bindStory or the generic FeedType branch.
	 */
	public void bind(FeedItem item) {
		mItem = item;

		// These locals are only filled in the generic branch. A type the switch does not list
		// leaves footer and thumbnail null, which shows an empty footer and hides the image.
		String title = null;
		String subTitle = null;
		String thumbnail = null;
		String footer = null;

		clearFooterTextView();

		if (item instanceof Post) {
			bindPost((Post) item);
		}
		else if (item instanceof StorySliverData) {
			bindStory((StorySliverData) item);
		}
		else {
			mProfileImageView.setVisibility(GONE);
			mSubTextView.setVisibility(View.GONE);

			mProfileImageView.setImageBitmap(null);
			mHeaderTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mFooterTextView.setCompoundDrawables(null, null, null, null);

			// The header defaults to the enum constant's name, so a Mission item shows "Mission".
			// Community leaders and users are overridden to "Expert".
			title = item.getFeedType().name();

			switch (item.getFeedType()) {

				case CommunityLeader:
				case User:
					// Both CommunityLeader and User feed types are cast to the CommunityLeader
					// class, so an item reporting either type must be an instance of it. This is
					// the only case that supplies a subtitle.
					CommunityLeader commLeader = (CommunityLeader) item;
					footer = commLeader.userName;
					thumbnail = commLeader.image;

					title = "Expert";
					subTitle = commLeader.text;
					break;
				case Mission:
					Mission mission = (Mission) item;
					footer = mission.name;
					thumbnail = mission.thumbnail;
					break;
				case Brand:
					Brand brand = (Brand) item;
					footer = brand.brandName;
					thumbnail = brand.image;
					break;
				case Category:
					Category category = (Category) item;
					footer = category.name;
					thumbnail = category.thumbnail;
					break;
			}

			mFooterTextView.setClickable(false);
			mFooterTextView.setText(footer);

			mHeaderTextView.setText(title);

			// Hidden first and shown only if the subtitle has text, so non-leader items never show
			// main text.
			mMainTextView.setVisibility(View.GONE);

			if (!TextUtils.isEmpty(subTitle)) {
				mMainTextView.setText(subTitle);
				mMainTextView.setVisibility(View.VISIBLE);
			}

			if (thumbnail != null) {
				mMainImageView.setVisibility(View.VISIBLE);
				YappImageLoader.getInstance().loadImage(thumbnail, mMainImageView);
			}
			else {
				mMainImageView.setVisibility(View.GONE);
				mMainImageView.setImageBitmap(null);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (mEllipsisClickListener != null) {
			mEllipsisClickListener.onEllipsisClickListener(mItem);
		}
	}

}
