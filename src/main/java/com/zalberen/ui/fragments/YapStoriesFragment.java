/*
 * Lists the stories a feed post belongs to and lets the user add the post to another story. The
 * post arrives as a serialized argument through newInstance, and onCreate fills the adapter from
 * its storyList. Tapping a row asks the host HomeActivity to display that item, while tapping the
 * add row opens the story picker with the post. An updated post returned by the picker is
 * broadcast, replaces the held post and refills the list.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.io.EventBroadCastManager;
import com.zalberen.io.model.Post;
import com.zalberen.ui.activities.HomeActivity;
import com.zalberen.ui.activities.StoryPickActivity;
import com.zalberen.ui.adapter.YapStoryAdapter;

public class YapStoriesFragment extends Fragment 
								implements AdapterView.OnItemClickListener, View.OnClickListener {

	private HomeActivity mParentActivity;
	private YapStoryAdapter mAdapter;
	/**
	 * One key serves as the fragment argument key and as the intent extra key in both directions
	 * with the picker.
	 */
	public static final String POST = "feed_post";
	private Post mPost;
	
	public static YapStoriesFragment newInstance(final Post post) {
		YapStoriesFragment fragment = new YapStoriesFragment();
		Bundle args = new Bundle();
		args.putSerializable(POST, post);
		fragment.setArguments(args);
		return fragment;
	}
 
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPost = (Post)getArguments().getSerializable(POST);
		mAdapter = new YapStoryAdapter(getActivity());
		mAdapter.addAll(mPost.storyList);
		// Every story comes from the post itself, so the adapter does no paging.
		mAdapter.setNeedsToLoadPages(false);
		mAdapter.setShowUserImage(true);
	}
	
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The cast means this fragment can only be hosted by HomeActivity.
		this.mParentActivity = (HomeActivity)activity;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mParentActivity = null; 
		mAdapter = null;
		mPost = null;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_yap_stories, container, false);
		View addContainer = mView.findViewById(R.id.story_container);
		((TextView)addContainer.findViewById(R.id.story_title)).setText(R.string.story_dialog_title);
		addContainer.setOnClickListener(this);
		ListView storiesListView = (ListView)mView.findViewById(R.id.story_listview);
		storiesListView.setOnItemClickListener(this);
		storiesListView.setAdapter(this.mAdapter);
		return mView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Undoes onResume: the custom title is cleared and the tab bar shown again when the
		// fragment leaves the foreground.
		mParentActivity.setCustomTitle("");
		mParentActivity.showTabBar();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mParentActivity.setCustomTitle(R.string.stories);
		mParentActivity.hideTabBar();
	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, final View v, final int pos, final long id) {
		mParentActivity.onDisplayFeedItem(this.mAdapter.getItem(pos));
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result is accepted whatever the request code; the data must carry the updated
        // post under POST.
        if (resultCode == Activity.RESULT_OK) {
        	Post newPost = (Post)data.getSerializableExtra(POST);
			if (newPost != null) {
				EventBroadCastManager.getInstance().dispatchUpdate(newPost);
				mPost = newPost;
				// The items are cleared before addAll, so the list is replaced, not appended to.
				this.mAdapter.getItems().clear();
				this.mAdapter.addAll(newPost.storyList);
			}
        }
	}

	@Override
	public void onClick(final View v) {
		Intent storyIntent = new Intent(getActivity(), StoryPickActivity.class);
		storyIntent.putExtra(POST, mPost);
		// 551: story picker request code
		startActivityForResult(storyIntent, 551);
	}
}
