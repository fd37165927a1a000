/*
 * Lists users with a profile image, a name, an optional brand label and a follow button, and pages
 * results through the user service. Each row keeps a ViewHolder in its tag, so findViewById runs
 * only when the row is first inflated. The logged-in user's id is read once, when the adapter is
 * created, and hides the follow button on that user's own row. The user type picks the request:
 * Regular looks up the emails given to setEmailList, and any other type loads users of that type.
 */
package com.zalberen.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.User;
import com.zalberen.io.model.UserType;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.UserService;

import java.util.ArrayList;

public class UserAdapter extends PagingDataRefreshAdapter<User>
{
	private UserType mRequestUserType = UserType.None;
	private String mRequestToken;
	private FollowListener mListener = new FollowListener();
	private Resources mRes;
	/**
	 * Read as the adapter is constructed, so a logged user must exist by then; a later change of
	 * login does not update it.
	 */
	private long mUserId = ZalberenApplication.getInstance().getLoggedUser().userId;
	private ArrayList<String> mEmailList;

	public UserAdapter(Context context)
	{
		super(context);
		mRes = context.getResources();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		View rowView = convertView;
		ViewHolder holder = null;

		if (rowView == null)
		{
			rowView = mInflater.inflate(R.layout.follower_item, viewGroup, false);

			holder = new ViewHolder();
			holder.mBrandTextView = (TextView) rowView.findViewById(R.id.brand_textview);
			holder.mProfileImageView = (ImageView) rowView.findViewById(R.id.userImageView);
			holder.mUserTextView = (TextView) rowView.findViewById(R.id.userNameTextView);
			holder.mFollowImageView = (ImageView) rowView.findViewById(R.id.follow_image);
			rowView.setTag(holder);
		}
		else holder = (ViewHolder) rowView.getTag();

		User user = getItem(position);

		YappImageLoader.getInstance().loadProfileImage(user.image, holder.mProfileImageView);

		// The listener is cleared on the user's own row because a recycled view may still hold the
		// listener from another user's row.
		if (user.userId == mUserId)
		{
			holder.mFollowImageView.setVisibility(View.INVISIBLE);
			holder.mFollowImageView.setOnClickListener(null);
		}
		else
		{
			holder.mFollowImageView.setVisibility(View.VISIBLE);
			holder.mFollowImageView.setTag(user);
			// The tag and the not-followed state are reset on each bind so that a recycled button
			// never keeps the previous row's user.
			FollowListener.setFollowState(false, holder.mFollowImageView);
			holder.mFollowImageView.setOnClickListener(mListener);
		}
		// A null or empty user name falls back to the first and last name joined by one space.
		if (user.userName == null || user.userName.length() == 0)
			holder.mUserTextView.setText(user.firstName + " " + user.lastName);
		else holder.mUserTextView.setText(user.userName);

		// Only a positive brand id shows the label. GONE removes the label's space, so rows
		// without a brand lose that line.
		if (user.brandId > 0)
		{
			holder.mBrandTextView.setVisibility(View.VISIBLE);
			holder.mBrandTextView.setText(user.brandName);
		}
		else holder.mBrandTextView.setVisibility(View.GONE);

		return rowView;
	}

	class ViewHolder
	{
		TextView mUserTextView;
		TextView mBrandTextView;
		ImageView mProfileImageView;
		ImageView mFollowImageView;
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
		// The type's ordinal is sent as its number, so reordering the UserType constants changes
		// what is requested. The default None also takes this branch, with an empty string as the
		// first argument.
		if (mRequestUserType != UserType.Regular) UserService.getUsers("", data,
				mRequestUserType.ordinal(), listener, errorListener);
		else UserService.getUsersFromAddressBook(mEmailList, data, listener, errorListener);
	}

	/**
	 * The list is read only when the request type is Regular.
	 */
	public void setEmailList(ArrayList<String> emailList)
	{
		this.mEmailList = emailList;
	}

	public ArrayList<String> getEmailList()
	{
		return mEmailList;
	}

}
