/*
 * Serves user rows to a paging list. Before loading, callers set one or more sources and,
 * optionally, the logged-in user's id. Each page request from the base class reaches
 * onWebServiceCall, which picks the first source that is set and passes the paging object to that
 * source's service. getView fills a follower_item row and wires one shared FollowListener to the
 * row's follow image.
 */
package com.zalberen.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Brand;
import com.zalberen.io.model.Post;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.BrandService;
import com.zalberen.io.ws.services.CategoryService;
import com.zalberen.io.ws.services.PostService;
import com.zalberen.io.ws.services.UserService;
import com.zalberen.ui.MainNavigationHandler;

/**
 * Pages in the users of one list, chosen by what is set, in this order: the re-yappers of a post,
 * the followers of a brand, the followers or featured users of a category, or the followers (or
 * the followed) of a user. Each row has a follow button, but for the logged-in user's own row,
 * and a tap on it opens the user.
 */
public class FollowerAdapter extends PagingDataRefreshAdapter<User> {

	public enum FollowerPurpose {
		GetFollowers, GetFeaturedUsers
	}

	private User mUser;
	private Brand mBrand;
	private Post mPost;
	/**
	 * -1 means no category is chosen, and it is the value tested in onWebServiceCall.
	 */
	private int mCategoryId = -1;
	/**
	 * This is read only when a category is the source.
	 */
	private FollowerPurpose mPurpose = FollowerPurpose.GetFollowers;
	/**
	 * This is read only when mUser is the source. True asks for the users that mUser follows
	 * instead of that user's followers.
	 */
	private boolean mShowFollowing;
	/**
	 * The logged-in user, who gets no follow button.
	 */
	private long mUserId = -1;
	/**
	 * One listener serves every row, because it reads the user from the tapped button's tag.
	 */
	private FollowListener mFollowListener = new FollowListener();

	public FollowerAdapter(Context context) {
		super(context);
	}

	/**
	 * Returns this so the call can be chained onto the constructor.
	 */
	public FollowerAdapter loadByCategoryId(long categoryId, FollowerPurpose purpose) {
		setCategoryId((int) categoryId, purpose);
		return this;
	}

	public void setCategoryId(int categoryId, FollowerPurpose purpose) {
		mCategoryId = categoryId;
		mPurpose = purpose;
	}

	public void setUser(User user) {
		mUser = user;
	}

	public void setBrand(Brand brand) {
		mBrand = brand;
	}

	public void setPost(Post post) {
		mPost = post;
	}

	public Post getPost() {
		return mPost;
	}

	public void setShowFollowing(boolean showFollowing) {
		mShowFollowing = showFollowing;
	}

	public boolean isShowFollowing() {
		return mShowFollowing;
	}

	public void setUserId(long userId) {
		mUserId = userId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.follower_item, parent, false);
		}
		final User user = getItem(position);
		YappImageLoader.getInstance().loadProfileImage(user.image, (ImageView) convertView.findViewById(R.id.userImageView));
		// An empty or null userName falls back to the first name, a space and the last name.
		boolean noUserName = user.userName == null || user.userName.length() == 0;
		((TextView) convertView.findViewById(R.id.userNameTextView)).setText(noUserName
				? user.firstName + " " + user.lastName : user.userName);

		ImageView followButton = (ImageView) convertView.findViewById(R.id.follow_image);
		// INVISIBLE rather than GONE keeps the row's layout the same when the button is hidden.
		followButton.setVisibility(user.userId == mUserId ? View.INVISIBLE : View.VISIBLE);
		// The tag must be set before setFollowState, which reads the follow state from it. Passing
		// false also re-enables a recycled button that was left busy.
		followButton.setTag(user);
		FollowListener.setFollowState(false, followButton);
		followButton.setOnClickListener(mFollowListener);

		// A new listener is made on each bind so it captures this position's user. The context
		// must be a FeedItemDisplayer, or the cast throws.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainNavigationHandler.FeedItemDisplayer) mContext).onDisplayFeedItem(user);
			}
		});
		return convertView;
	}

	@Override
	public void onWebServiceCall(JsonObject data, Response.Listener<ZalberenResponse<PagingDataResponse<User>>> listener,
			Response.ErrorListener errorListener) {
		// Only the first source that is set is used. If none is set, no request is made and the
		// listener is never called.
		if (mPost != null) {
			PostService.getReposter(mPost.postId, data, listener, errorListener);
		} else if (mBrand != null) {
			BrandService.getFollowers(mBrand.id, data, listener, errorListener);
		} else if (mCategoryId != -1) {
			if (mPurpose == FollowerPurpose.GetFeaturedUsers) {
				CategoryService.getFeaturedUsers(mCategoryId, data, listener, errorListener);
			} else {
				CategoryService.getFollowers(mCategoryId, data, listener, errorListener);
			}
		} else if (mUser != null) {
			if (mShowFollowing) {
				UserService.getFollowing(mUser.userId, data, listener, errorListener);
			} else {
				UserService.getFollowers(mUser.userId, data, listener, errorListener);
			}
		}
	}
}
