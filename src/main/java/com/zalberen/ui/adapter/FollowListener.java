package com.zalberen.ui.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.io.EventBroadCastManager;
import com.zalberen.io.model.Brand;
import com.zalberen.io.model.Category;
import com.zalberen.io.model.CommonPostFeedItem;
import com.zalberen.io.model.CommunityLeader;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.Post;
import com.zalberen.io.model.StorySliverData;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.BaseErrorHandler;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.BrandService;
import com.zalberen.io.ws.services.CategoryService;
import com.zalberen.io.ws.services.UserService;

/**
 * Click listener of the follow buttons. The tapped view's tag is the item to follow: a user, a
 * community leader, a brand, a category, or a post or story whose author is followed. A tap
 * follows it, or unfollows it when it is followed already, through its service; on success the
 * item takes the new state and follower count, the button shows the state, and a user's new state
 * is broadcast as a Follow event so lists and profiles showing the same user follow suit.
 */
public class FollowListener implements View.OnClickListener {

	/**
	 * False where the button only follows (the card header hides it for followed authors).
	 */
	private final boolean mCanUnfollow;

	public FollowListener() {
		this(true);
	}

	public FollowListener(boolean canUnfollow) {
		mCanUnfollow = canUnfollow;
	}

	@Override
	public void onClick(final View v) {
		// Read at tap time, so the button acts on whatever item was bound to it last.
		final FeedItem item = (FeedItem) v.getTag();
		// Worked out before the null check; a null item counts as not followed and then returns.
		final boolean follow = !isFollowing(item);
		// With mCanUnfollow false, a tap on an item already followed does nothing.
		if (item == null || (!follow && !mCanUnfollow)) {
			return;
		}
		// Disables the button, so a second tap cannot send another request while this one is under
		// way.
		showBusy(true, v);
		Response.Listener<ZalberenResponse<String>> listener = new Response.Listener<ZalberenResponse<String>>() {
			@Override
			public void onResponse(ZalberenResponse<String> response) {
				// The item changes only on success. On an error it keeps its state, and showBusy
				// redraws that state.
				setFollowing(item, follow);
				// The count changes here by one, not by a new read: 10 followers become 11 on a
				// follow and 9 on an unfollow.
				countFollower(item, follow ? 1 : -1);
				// Runs after setFollowing, so the button shows the new state.
				showBusy(false, v);
				// Brands and categories give -1 and send no Follow event.
				if (getUserId(item) != -1) {
					EventBroadCastManager.getInstance().dispatch(EventBroadCastManager.EventType.Follow, item);
				}
			}
		};
		BaseErrorHandler errorListener = new BaseErrorHandler(v.getContext()) {
			@Override
			public void onErrorResponse(VolleyError error) {
				showBusy(false, v);
				// The button is enabled again before the base handler deals with the error.
				super.onErrorResponse(error);
			}
		};
		if (item instanceof Brand) {
			if (follow) BrandService.followBrand(((Brand) item).id, listener, errorListener);
			else BrandService.unFollowBrand(((Brand) item).id, listener, errorListener);
		} else if (item instanceof Category) {
			if (follow) CategoryService.follow(((Category) item).id, listener, errorListener);
			else CategoryService.unFollow(((Category) item).id, listener, errorListener);
		} else if (follow) {
			UserService.follow(getUserId(item), listener, errorListener);
		} else {
			UserService.unFollow(getUserId(item), listener, errorListener);
		}
	}

	private static void showBusy(boolean busy, View v) {
		if (v instanceof Button) {
			setFollowState(busy, (Button) v);
		} else if (v instanceof ImageView) {
			setFollowState(busy, (ImageView) v);
		}
	}

	private static void countFollower(FeedItem item, int change) {
		// A community leader, post or story has no count changed here.
		if (item instanceof User) {
			((User) item).followersCount += change;
		} else if (item instanceof Brand) {
			((Brand) item).followerCount += change;
		} else if (item instanceof Category) {
			((Category) item).followerCount += change;
		}
	}

	/**
	 * The id of the user an item stands for (a post's or story's author), or -1 for a brand or a
	 * category.
	 */
	public static long getUserId(FeedItem item) {
		if (item instanceof User) {
			return ((User) item).userId;
		} else if (item instanceof CommunityLeader) {
			return ((CommunityLeader) item).userId;
		} else if (item instanceof CommonPostFeedItem) {
			return ((CommonPostFeedItem) item).getUserId();
		}
		return -1;
	}

	public static boolean isFollowing(FeedItem item) {
		if (item instanceof User) {
			return ((User) item).following;
		} else if (item instanceof CommunityLeader) {
			return ((CommunityLeader) item).following;
		} else if (item instanceof Brand) {
			return ((Brand) item).following;
		} else if (item instanceof Category) {
			return ((Category) item).following;
		} else if (item instanceof CommonPostFeedItem) {
			return ((CommonPostFeedItem) item).isFollowingUser();
		}
		return false;
	}

	public static void setFollowing(FeedItem item, boolean following) {
		// Posts and stories are set on their own classes; isFollowing reads both through
		// CommonPostFeedItem.
		if (item instanceof User) {
			((User) item).following = following;
		} else if (item instanceof CommunityLeader) {
			((CommunityLeader) item).following = following;
		} else if (item instanceof Brand) {
			((Brand) item).following = following;
		} else if (item instanceof Category) {
			((Category) item).following = following;
		} else if (item instanceof Post) {
			((Post) item).followingUser = following;
		} else if (item instanceof StorySliverData) {
			((StorySliverData) item).followingUser = following;
		}
	}

	/**
	 * Shows the follow state of the item in the button's tag; a busy button (its request under
	 * way) takes no taps.
	 */
	public static void setFollowState(boolean busy, Button button) {
		button.setEnabled(!busy);
		// The text names the action a tap takes: unfollow while followed.
		button.setText(isFollowing((FeedItem) button.getTag()) ? R.string.unfollow : R.string.follow);
	}

	public static void setFollowState(boolean busy, ImageView button) {
		button.setEnabled(!busy);
		updateFollowButton(button, isFollowing((FeedItem) button.getTag()));
	}

	public static void updateFollowButton(ImageView button, boolean following) {
		// The checked icon means the item is followed.
		button.setImageResource(following ? R.drawable.icon_checked_circle : R.drawable.icon_follow_notext);
	}
}
