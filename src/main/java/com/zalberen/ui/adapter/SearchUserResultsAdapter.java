/*
 * Shows user search results as rows with a name, a profile picture and a follow button, and
 * fetches each page through the search service. Setting a search token empties the current list,
 * so the next page request sends the new token together with the paging state held in mPagingData.
 * Each call to getView rebinds the name, image and follow button, so a recycled row's earlier
 * content is replaced.
 */
package com.zalberen.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.User;
import com.zalberen.io.model.UserType;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.SearchService;

public class SearchUserResultsAdapter extends PagingDataRefreshAdapter<User>
{
	private UserType mRequestUserType = UserType.None;
	private String mRequestToken;
	private String mSearchToken;
	/**
	 * One listener instance is shared by every row's follow button; getView also stores the row's
	 * user in each button's tag.
	 */
	private FollowListener mListener = new FollowListener();
	private Resources mRes;

	public SearchUserResultsAdapter(Context context)
	{
		super(context);
		mRes = context.getResources();
	}

	/**
	 * Clearing here drops results for the previous query, so they are not mixed with pages fetched
	 * for the new token.
	 */
	public void setSearchToken(String searchToken)
	{
		mSearchToken = searchToken;
		clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		if (rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.follower_item, parent, false);
		}

		TextView userNameView = (TextView) rowView.findViewById(R.id.userNameTextView);
		ImageView userImageView = (ImageView) rowView.findViewById(R.id.userImageView);
		ImageView followButton = (ImageView) rowView.findViewById(R.id.follow_image);

		// Listener, tag and follow state are set on every bind because a recycled row still
		// carries the values of the user it showed before.
		followButton.setOnClickListener(mListener);
		User user = getItem(position);
		followButton.setTag(user);
		// Every row starts in the not-followed state; no follow flag is read from the user here.
		FollowListener.setFollowState(false, followButton);

		// A null or empty user name falls back to the first and last name joined by one space.
		if (user.userName == null || user.userName.length() == 0)
			userNameView.setText(user.firstName + " " + user.lastName);
		else userNameView.setText(user.userName);
		if (URLUtil.isValidUrl(user.image))
		{
			YappImageLoader.getInstance().loadProfileImage(user.image, userImageView);
		}
		else
		{
			// The pending load is cancelled before the placeholder is set, or a load started
			// earlier for this recycled view could finish later and replace the placeholder.
			YappImageLoader.getInstance().cancelRequest(userImageView);
			userImageView.setImageResource(R.drawable.button_profile_green);
		}
		return rowView;
	}

	public void setRequestUserType(UserType type)
	{
		mRequestUserType = type;
	}

	public void setRequestToken(String token)
	{
		mRequestToken = token;
	}

	@Override
	public void onWebServiceCall(JsonObject data,
								 Response.Listener<ZalberenResponse<PagingDataResponse<User>>> listener, Response.ErrorListener errorListener)
	{
		// Only the paging state and the search token go into the request; the data argument is not
		// passed on.
		SearchService.getUsers(mPagingData, mSearchToken, listener, errorListener);
	}

}
