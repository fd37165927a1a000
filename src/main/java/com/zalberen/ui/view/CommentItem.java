/*
 * Shows one comment row: the profile image, a clickable name line with the comment's age, the
 * comment text turned into spans, an optional mood emoji and an optional attached image.
 * CommentContainer reuses rows, so bind resets every part it sets, and release cancels pending
 * image loads. release also runs on detach. A tap on the attached image opens it full screen, and
 * a tap on the profile image goes to the hosting context.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Comment;
import com.zalberen.ui.MainNavigationHandler;
import com.zalberen.ui.activities.FullScreenImageActivity;
import com.zalberen.util.ViewUtils;
import com.zalberen.util.parser.TagParser;
import com.zalberen.util.parser.ui.YappURLSpan;

public class CommentItem extends RelativeLayout implements
		View.OnClickListener {
	private ImageView userImageView;
	private ImageView emojiImageView;
	private ImageView mCommentImage;

	private TextView userNameTextView;
	private TextView userCommentTextView;

	private Comment mComment;

	public CommentItem(final Context context) {
		super(context);
		int padding = ViewUtils.toPixels(4f, context);
		setPadding(padding, padding, padding, padding);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.comment_feed_item, this, true);
		userImageView = (ImageView) this.findViewById(R.id.userImageView);
		userImageView.setOnClickListener(this);
		this.emojiImageView = (ImageView) this.findViewById(R.id.userEmoji);
		this.userNameTextView = (TextView) this
				.findViewById(R.id.userNameTextView);
		this.userCommentTextView = (TextView) this
				.findViewById(R.id.commentItemTextView);
		// LinkMovementMethod lets the URL spans in both text views respond to taps.
		this.userNameTextView.setMovementMethod(LinkMovementMethod.getInstance());
		this.userCommentTextView
				.setMovementMethod(LinkMovementMethod.getInstance());
		mCommentImage = (ImageView) findViewById(R.id.comment_image);
		mCommentImage.setOnClickListener(this);
	}

	public void bind(Comment comment) {
		this.mComment = comment;
		if (URLUtil.isValidUrl(comment.userImage)) {
			YappImageLoader.getInstance().loadProfileImage(comment.userImage,
					userImageView);
		} else {
			// The placeholder replaces any image left from an earlier bind when the URL is not
			// valid.
			userImageView.setImageResource(R.drawable.photo_user_placeholder);
		}

		// The name spans cover 0..userLength only. For example, the name "ann" gives 0..3, and the
		// appended space plus age text is coloured green from index 3 to the end.
		SpannableStringBuilder nameLine = new SpannableStringBuilder();
		nameLine.append(comment.userName);
		int userLength = nameLine.length();
		nameLine.setSpan(new CommentUserSpan(mComment.userId), 0,
				userLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		nameLine.setSpan(new RelativeSizeSpan(1.2f), 0, userLength,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// add the age field
		nameLine.append(" " + comment.ageDescription);
		nameLine.setSpan(new ForegroundColorSpan(
				YappURLSpan.ZALBEREN_GREEN), userLength,
				nameLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		userNameTextView.setText(nameLine);
		this.userCommentTextView.setText(TagParser.toSpan(getResources(),
				comment.commentText));
		// Mood ids of zero or less show no emoji, and the view is hidden so a reused row drops an
		// old one.
		if (comment.moodId > 0) {
			emojiImageView.setImageResource(TagParser
					.getDrawableId(comment.moodId));
			emojiImageView.setVisibility(VISIBLE);
		} else {
			emojiImageView.setVisibility(GONE);
		}
		if (URLUtil.isValidUrl(comment.messageImage)) {
			YappImageLoader.getInstance().loadImage(comment.messageImage,
					mCommentImage);
			mCommentImage.setVisibility(VISIBLE);
		} else {
			// The bitmap is cleared too, so a reused row does not keep the previous comment's
			// image.
			mCommentImage.setVisibility(GONE);
			mCommentImage.setImageBitmap(null);
		}
	}

	/**
	 * Cancelling before clearing stops a late load from filling a row that has been rebound or
	 * detached.
	 */
	public void release() {
		YappImageLoader.getInstance().cancelRequest(userImageView);
		userImageView.setImageBitmap(null);
		YappImageLoader.getInstance().cancelRequest(mCommentImage);
		mCommentImage.setImageBitmap(null);
	}

	@Override
	protected void onDetachedFromWindow() {
		release();
		super.onDetachedFromWindow();
	}

	@Override
	public void onClick(View v) {
		if (v == mCommentImage) {
			FullScreenImageActivity.startActivity(
					mComment.messageImage, getContext());
		} else {
			// Any other click, which here means the profile image, needs the view's context to
			// implement FeedItemDisplayer, or the cast throws ClassCastException.
			MainNavigationHandler.FeedItemDisplayer displayer = (MainNavigationHandler.FeedItemDisplayer) v
					.getContext();
			displayer.onDisplayFeedItem(mComment);
		}
	}

	private class CommentUserSpan extends YappURLSpan {
		public CommentUserSpan(long userId) {
			super("zalberen://user/" + userId);
			this.mColor = Color.BLACK;
			this.mBold = true;
		}
	}
}
