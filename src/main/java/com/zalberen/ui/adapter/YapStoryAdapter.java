/*
 * Lists stories as rows holding a title and an image, either the stories tied to one post or a
 * paged list of all stories. With a post id set, the post's stories arrive in one response that is
 * appended straight to the items, and paging is then switched off. Without a post id, the paged
 * story request reports to the listener passed in. setShowUserImage switches every row between the
 * story's cover image and its user image.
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
import com.zalberen.io.model.StorySliverData;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.PostService;

import java.util.Collections;
import java.util.List;

public class YapStoryAdapter extends PagingDataRefreshAdapter<StorySliverData>
{
	/**
	 * Only values above 0 select the per-post request; -1 and 0 load all stories instead.
	 */
	private long mPostId = -1;
	private boolean mShowUserImage = false;

	public YapStoryAdapter(Context context)
	{
		super(context);
	}

	public void setPostId(long postId)
	{
		mPostId = postId;
	}

	public void setShowUserImage(boolean showUserImage)
	{
		mShowUserImage = showUserImage;
		// Redraws the visible rows at once so they pick up the new image source.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = convertView;
		ViewHolder holder;

		if (rowView == null)
		{
			rowView = mInflater.inflate(R.layout.story_list_item, parent, false);
			holder = new ViewHolder();
			holder.mStoryImage = (ImageView) rowView.findViewById(R.id.story_image);
			holder.mStoryTextView = (TextView) rowView.findViewById(R.id.story_title);

			rowView.setTag(holder);
		}
		else holder = (ViewHolder) rowView.getTag();

		StorySliverData story = getItem(position);

		holder.mStoryTextView.setText(story.title);

		String image = story.coverImage;
		if (mShowUserImage) image = story.userImage;

		YappImageLoader.getInstance().loadImage(image, holder.mStoryImage);

		return rowView;
	}

	public class ViewHolder
	{
		public TextView mStoryTextView;
		public ImageView mStoryImage;
	}

	@Override
	public void onWebServiceCall(JsonObject data,
			Response.Listener<ZalberenResponse<PagingDataResponse<StorySliverData>>> listener,
			Response.ErrorListener errorListener)
	{
		if (mPostId > 0)
		{
			// This call returns a plain list rather than a paging response, so it is handled here;
			// the listener passed in is not called on success.
			PostService.getStoriesByPost(mPostId, new Response.Listener<ZalberenResponse<List<StorySliverData>>>()
			{
				@Override
				public void onResponse(ZalberenResponse<List<StorySliverData>> result)
				{
					// A null data list leaves both the items and the paging state as they were.
					if (result.response.data != null)
					{
						mItems.addAll(result.response.data);
						// Removes every null from the items after appending; for example, a, null,
						// b leaves a, b.
						mItems.removeAll(Collections.singleton(null));
						// Paging is switched off because this request returns the whole list at
						// once.
						setNeedsToLoadPages(false);
						notifyDataSetChanged();
					}
				}
			}, errorListener);
		}
		else PostService.getStories(data, listener, errorListener);
	}
}
