/*
 * Fetches notifications from NotificationService with a paging token that each reply replaces,
 * turns each reply into the plain list RefreshAdapter expects, and binds rows through a ViewHolder
 * that also carries the row's notification for one shared click listener. The token lives in
 * mPagingData between calls, so pages are asked for in order, and a refresh with lastId -1 drops
 * it. A tap sends the seen mark, then asks the hosting context to show a user.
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
import com.zalberen.io.model.FeedType;
import com.zalberen.io.model.Notification;
import com.zalberen.io.ws.NotificationResponse;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.NotificationService;
import com.zalberen.ui.MainNavigationHandler;

import java.util.List;

/**
 * The logged user's notifications, newest first, a page at a time. Tapping one marks it seen and
 * opens the profile of the user it is about.
 */
public class NotificationAdapter extends RefreshAdapter<Notification> {

	/** The next page as the service last named it; null asks for the first page. */
	private JsonObject mPagingData;

	/**
	 * One listener serves every row; it reads the notification from the holder in the row's tag,
	 * which getView rewrites on each bind, so a recycled row reports the item it now shows.
	 */
	private View.OnClickListener mRowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Notification notification = ((ViewHolder) v.getTag()).mNotification;
			// The seen mark is sent with null listeners, so its result is not looked at here;
			// navigation happens only when the notification names a user and the context can
			// display feed items.
			NotificationService.markSeen(notification.notificationId, null, null);
			if (notification.userId != null && mContext instanceof MainNavigationHandler.FeedItemDisplayer) {
				((MainNavigationHandler.FeedItemDisplayer) mContext).onDisplayFeedItem(notification.userId, FeedType.User);
			}
		}
	};

	public NotificationAdapter(Context context) {
		super(context);
	}

	@Override
	public void onWebServiceCall(int count, Number lastId,
			final Response.Listener<ZalberenResponse<List<Notification>>> listener, Response.ErrorListener errorListener) {
		// A refresh from the top (-1) starts again from the first page.
		if (lastId != null && lastId.equals(-1)) {
			mPagingData = null;
		}
		// The next token is stored before the converted list is passed on, so a load started from
		// that list already asks for the following page.
		NotificationService.get(mPagingData, new Response.Listener<ZalberenResponse<NotificationResponse<Notification>>>() {
			@Override
			public void onResponse(ZalberenResponse<NotificationResponse<Notification>> resp) {
				// A reply without paging data leaves the previous token in place.
				if (resp.response.data != null && resp.response.data.pagingData != null) {
					mPagingData = resp.response.data.pagingData.getAsJsonObject();
				}
				listener.onResponse(NotificationResponse.toListResponse(resp));
			}
		}, errorListener);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the notifications' own ids.
		return getItem(position).notificationId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.notification_item, parent, false);
			holder = new ViewHolder();
			holder.mThumbnail = (ImageView) convertView.findViewById(R.id.notification_thumbnail);
			holder.mText = (TextView) convertView.findViewById(R.id.notification_text);
			holder.mSubTitle = (TextView) convertView.findViewById(R.id.notification_subtitle);
			holder.mAge = (TextView) convertView.findViewById(R.id.notification_age);
			convertView.setTag(holder);
			// The click listener is set only when a row is inflated; a reused row keeps it.
			convertView.setOnClickListener(mRowClickListener);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Notification notification = getItem(position);
		// Kept on the holder so the shared click listener knows which notification this row shows
		// now.
		holder.mNotification = notification;
		holder.mText.setText(notification.text);
		holder.mSubTitle.setText(notification.subTitle);
		holder.mAge.setText(notification.notificationAge);
		YappImageLoader.getInstance().loadProfileImage(notification.thumbnail, holder.mThumbnail, R.drawable.photo_user_placeholder);
		return convertView;
	}

	/**
	 * Holds a row's views, found once at inflation, and the notification bound last.
	 */
	static class ViewHolder {
		ImageView mThumbnail;
		TextView mText;
		TextView mSubTitle;
		TextView mAge;
		Notification mNotification;
	}
}
