/*
 * Shows search results as section header rows and result rows in one list. search(String) clears
 * the list and sends one combined request; its onResponse adds a header and that group's items for
 * each non-empty group, then ends paging. search(int, String) picks a single content type instead,
 * and page loads go through onWebServiceCall, which chooses the SearchService call from
 * mSearchType. Both paths share mSearchToken and mSearchType.
 */
package com.zalberen.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Mission;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.SearchContentResponse;
import com.zalberen.io.ws.SearchContentResponse.SearchHeader;
import com.zalberen.io.ws.SearchContentResponse.SearchItem;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.SearchService;

public class SearchAdapter extends PagingDataRefreshAdapter<SearchItem> implements
		Response.Listener<ZalberenResponse<SearchContentResponse>> {

    public static final int SEARCH_TYPE_NONE = -1;

    /**
     * These values are stored in each SearchHeader as its section type and are switched on in
     * onWebServiceCall.
     */
    public static final int SEARCH_CONTENT  = 0;
	public static final int SEARCH_USERS    = 1;
	public static final int SEARCH_YAPS     = 2;
	public static final int SEARCH_MISSION  = 3;
	public static final int SEARCH_BRANDS   = 4;

	/**
	 * Android view type ids must lie in 0 to getViewTypeCount() - 1, which is why these are 0 and
	 * 1.
	 */
	public static final int SEARCH_HEADER_TYPE = 0;
	public static final int SEARCH_ITEM_TYPE   = 1;

	private String mSearchToken;
	private int    mSearchType    = SEARCH_CONTENT;

	static class ViewHolder {
		public TextView itemTextView;
		public ImageView itemImageView;
		public TextView itemMoreTextView;
	}

	public SearchAdapter(Context context) {
		super(context);

		// No paging or spinner until one of the search methods is called.
		mHasMorePages = false;
		hideBottomLoading();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		ViewHolder holder = null;

		if (convertView == null) {
			// The type is checked only when inflating; recycled views already match because the
			// list reuses them by getItemViewType.
			int viewType = this.getItemViewType(position);

			holder = new ViewHolder();

			switch (viewType) {
			case SEARCH_HEADER_TYPE:
				itemView = mInflater.inflate(R.layout.search_item_header, parent, false);
				holder.itemTextView  = (TextView)  itemView.findViewById(R.id.header_title);
				holder.itemMoreTextView = (TextView)  itemView.findViewById(R.id.view_all);
				itemView.setTag(holder);
				break;

			case SEARCH_ITEM_TYPE:
				itemView = mInflater.inflate(R.layout.search_item, parent, false);
				holder.itemTextView  = (TextView)  itemView.findViewById(R.id.item_textview);
				holder.itemImageView = (ImageView) itemView.findViewById(R.id.item_imageview);
				itemView.setTag(holder);
				break;

			}
		} else
			holder = (ViewHolder) convertView.getTag();

		SearchItem searchItem = getItem(position);

		if (searchItem instanceof SearchHeader) {
			SearchHeader header = (SearchHeader) searchItem;
            
            // Puts the section icon to the left of the title text.
            holder.itemTextView.setCompoundDrawablesWithIntrinsicBounds(header.headerIconId, 0, 0, 0);
            holder.itemTextView.setText(header.headerTitle);
		} else {
			YappImageLoader.getInstance().loadProfileImage(searchItem.getImage(), holder.itemImageView);
			
            SpannableStringBuilder sb = new SpannableStringBuilder();
            
            if (searchItem.getTitle() != null)
                sb.append(searchItem.getTitle());
            
            // The spans are set before the subtitle is appended and are exclusive at both ends, so
            // for a 5-character title only those 5 characters are bold and 1.1 times larger.
            sb.setSpan(new RelativeSizeSpan(1.1f),0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            if (searchItem.getSubTitle() != null)
            {
                sb.append("\n");
                sb.append(searchItem.getSubTitle());
            }
			holder.itemTextView.setText(sb);
		}
		return itemView;
	}

	/**
	 * Searches all content types at once (users, yaps and stories, missions,
	 * brands and categories)
	 */
	public void search(String searchToken) {
		mSearchToken = searchToken;
		mSearchType = SEARCH_CONTENT;
		mHasMorePages = true;
		showBottomLoading();
		// clear() empties the list before the request, so onResponse builds the groups on an empty
		// list.
		clear();

		// Failures go to the inherited bottom listener, which stops paging and shows the error
		// footer.
		SearchService.searchZalberen(searchToken, this, mBottomRequestListener);
	}

	public String getSearchToken() {
		return mSearchToken;
	}

	/**
	 * Sets the content type and token used when pages are loaded
	 */
	public void search(int searchType, String searchToken) {
		mHasMorePages = true;
		this.mSearchType   = searchType;
		this.mSearchToken  = searchToken;
		showBottomLoading();
		// No request is sent here; the list is filled by the paging path, which calls
		// onWebServiceCall with the type and token set above.
		clear();
	}
	
	@Override
	public int getItemViewType(int position) {
		if (getItem(position) instanceof SearchHeader)
			return SEARCH_HEADER_TYPE;
		else
			return SEARCH_ITEM_TYPE;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public void onResponse(ZalberenResponse<SearchContentResponse> response) {
		SearchContentResponse content = response.response.data;
		// Example: a header reads "Users ( 12 )" from the server total, even when fewer user rows
		// are added below it.
		if (content.userList.size() > 0) {
			SearchHeader usersHeader = new SearchHeader(R.drawable.icon_invite_green, "Users ( "
					+ response.response.data.totalUsers + " )", SEARCH_USERS);
			mItems.add(usersHeader);
			mItems.addAll(content.userList);
		}

		if (content.postList.size() > 0) {
			SearchHeader postsHeader = new SearchHeader(R.drawable.icon_story, "Yaps & Stories ("
					+ response.response.data.totalPosts + " )", SEARCH_YAPS);
			mItems.add(postsHeader);
			mItems.addAll(content.postList);
		}

		if (content.missionList.size() > 0) {
			SearchHeader missionsHeader = new SearchHeader(R.drawable.icon_missions_green, "Missions ( "
					+ response.response.data.totalMissions + " )", SEARCH_MISSION);
			mItems.add(missionsHeader);
			mItems.addAll(content.missionList);
		}

		if (content.brandList.size() > 0) {
			SearchHeader brandsHeader = new SearchHeader(R.drawable.icon_explore_green,
					"Brands & Categories ( " + response.response.data.totalBrandsCategories + " )",
					SEARCH_BRANDS);
			mItems.add(brandsHeader);
			mItems.addAll(content.brandList);
		}
		
		// One combined response is the whole result, so paging stops and reaching the bottom loads
		// nothing more.
		mHasMorePages = false;
		hideBottomLoading();
		notifyDataSetChanged();
	}

	@Override
	public void onWebServiceCall(JsonObject data,
			Response.Listener<ZalberenResponse<PagingDataResponse<SearchItem>>> listener,
			Response.ErrorListener errorListener) {
		// Uses the type and token stored by search(int, String); SEARCH_CONTENT sends nothing,
		// because search(String) makes its own request.
		switch (mSearchType) {
		case SEARCH_CONTENT:
			// not using
			break;

		case SEARCH_USERS:
			SearchService.SearchUsers(data, mSearchToken, listener, errorListener);
			break;

		case SEARCH_YAPS:
			SearchService.searchPostsAndStories(data, mSearchToken, listener, errorListener);
			break;

		case SEARCH_MISSION:
			SearchService.searchMissions(data, mSearchToken, Mission.MissionType.All, listener, errorListener);
			break;

		case SEARCH_BRANDS:
			SearchService.searchBrandsAndCategories(data, mSearchToken, listener, errorListener);
			break;
		}
	}
}
