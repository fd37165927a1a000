/*
 * Shows a feed item's comments as a vertical list of the newest ones, with older ones paged in up
 * to ten at a time behind a tappable "view more" label. bind records the list. For a new feed id
 * it starts at up to ten comments; for the same id it keeps how far the user had expanded. Each
 * refresh hides the pooled rows, drops any extra rows, then binds rows from the tail of the list.
 * release frees row images and resets the id, so the next bind is treated as a new feed.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.io.model.Comment;
import com.zalberen.util.ViewUtils;

import java.util.List;

/**
 * Child 0 is always the "view more" label and children 1..DEFAULT_COMMENT_COUNT are pooled
 * CommentItems; anything past that is added on demand and removed on clear.
 */
public class CommentContainer extends LinearLayout implements
		View.OnClickListener {
	/**
	 * Page size: the number of pooled rows built up front, and the most comments one "view more"
	 * tap adds.
	 */
	public static final int DEFAULT_COMMENT_COUNT = 10;

	/**
	 * Number of comments shown, counted back from the end of the list; bind clamps it to the
	 * list's size.
	 */
	private int mCurrentCommentCount = 0;
	/**
	 * Id of the bound feed item; -1 means none, so any real id takes the fresh-populate path in
	 * bind.
	 */
	private long mFeedId = -1;

	private List<Comment> mCommentsList;

	private TextView mShowMoreComments;

	public CommentContainer(final Context context) {
		super(context);
		init();
	}

	public CommentContainer(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Builds the label and ten hidden rows once, so a bind within that size reuses views instead
	 * of creating them.
	 */
	private void init() {
		setOrientation(VERTICAL);
		mShowMoreComments = constructLabel();
		addView(mShowMoreComments);
		for (int i = 0; i < DEFAULT_COMMENT_COUNT; i++) {
			CommentItem commentItem = new CommentItem(getContext());
			LinearLayout.LayoutParams params = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			addView(commentItem, params);
			commentItem.setVisibility(View.GONE);
		}
	}

	private TextView constructLabel() {
		TextView commentsLabel = new ZalberenTextView(getContext());
		commentsLabel.setTextColor(getResources().getColor(
				R.color.zalberen_green));
		commentsLabel.setBackgroundResource(R.drawable.item_selector);
		int padding = ViewUtils.toPixels(6f, getContext());
		commentsLabel.setPadding(padding, padding, padding, padding);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		commentsLabel.setLayoutParams(params);
		commentsLabel.setOnClickListener(this);
		return commentsLabel;
	}

	public void bind(final long feedItemId, final List<Comment> comments) {
		mCommentsList = comments;
		if (mFeedId == feedItemId) {
			// Only a count still below the default is refreshed from the list, e.g. 3 shown and
			// now 7 comments gives 7; 25 shown stays 25, or the list's size if it now holds fewer.
			if (mCurrentCommentCount < DEFAULT_COMMENT_COUNT) {
				mCurrentCommentCount = Math.min(DEFAULT_COMMENT_COUNT,
						mCommentsList.size());
			}
			mCurrentCommentCount = Math.min(mCurrentCommentCount, mCommentsList.size());
			// Rows are hidden before rebinding, so a list that shrank leaves no stale rows
			// visible.
			clearComments();
			updateComments();
		} else {
			mFeedId = feedItemId;
			populateComments();
		}
	}

	private void populateComments() {
		clearComments();
		// The pooled rows are already hidden by clearComments, so an empty list shows nothing at
		// all.
		if (mCommentsList == null || mCommentsList.size() == 0) {
			mShowMoreComments.setVisibility(GONE);
		} else {
			mCurrentCommentCount = Math.min(DEFAULT_COMMENT_COUNT,
					mCommentsList.size());
			updateComments();
		}
	}

	/**
	 * Starts at 1 to skip the label. Removing a child shifts the later ones down, so i-- re-checks
	 * the same index.
	 */
	private void clearComments() {
		for (int i = 1; i < getChildCount(); i++) {
			CommentItem commentChild = (CommentItem) this.getChildAt(i);
			if (i <= DEFAULT_COMMENT_COUNT) {
				commentChild.setVisibility(GONE);
			} else {
				this.removeView(commentChild);
				i--;
			}
		}
	}

	/**
	 * Example: with 25 comments and 10 shown, list indices 15..24 go into children 1..10, so the
	 * newest stay at the bottom and the label offers 10 more. Rows past the pool are created when
	 * the children run out.
	 */
	private void updateComments() {
		if (mCommentsList.size() > mCurrentCommentCount) {
			mShowMoreComments.setText(String.format(
					getResources().getString(R.string.view_more_comments_format),
					getDiffCommentCount()));
			mShowMoreComments.setVisibility(View.VISIBLE);
		} else {
			mShowMoreComments.setVisibility(View.GONE);
		}

		for (int i = 0; i < mCurrentCommentCount; i++) {
			Comment comment = mCommentsList.get(mCommentsList.size()
					- mCurrentCommentCount + i);
			CommentItem commentItem;
			if ((i + 1) < getChildCount()) {
				commentItem = (CommentItem) this.getChildAt(i + 1);
			} else {
				commentItem = new CommentItem(getContext());
				LinearLayout.LayoutParams params = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				addView(commentItem, params);
			}
			commentItem.setVisibility(VISIBLE);
			commentItem.bind(comment);
		}
	}

	/**
	 * Expands to the whole list in one step instead of by pages.
	 */
	public void showAllComments() {
		mCurrentCommentCount = mCommentsList.size();
		updateComments();
	}

	/**
	 * Cancels image loads on every row, keeps the pooled rows hidden and drops the rest, then
	 * resets state so a later bind repopulates from scratch.
	 */
	public void release() {
		for (int i = 1; i < getChildCount(); i++) {
			CommentItem commentChild = ((CommentItem) this.getChildAt(i));
			if (i <= DEFAULT_COMMENT_COUNT) {
				commentChild.release();
				commentChild.setVisibility(GONE);
			} else {
				commentChild.release();
				this.removeView(commentChild);
				i--;
			}
		}
		mCommentsList = null;
		mCurrentCommentCount = 0;
		mFeedId = -1;
	}

	public boolean areAllCommentsShown() {
		return (mCurrentCommentCount >= mCommentsList.size());
	}

	public void showMoreComments() {
		if (!areAllCommentsShown()) {
			mCurrentCommentCount += getDiffCommentCount();
			updateComments();
		}
	}

	/**
	 * Size of the next batch. With 25 comments, 10 shown gives 10 and 20 shown gives 5.
	 */
	public int getDiffCommentCount() {
		int remainingComments = mCommentsList.size() - mCurrentCommentCount;
		return Math.min(DEFAULT_COMMENT_COUNT, remainingComments);
	}

	@Override
	public void onClick(View v) {
		showMoreComments();
	}
}
