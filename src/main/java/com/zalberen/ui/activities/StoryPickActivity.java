package com.zalberen.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.android.volley.Response;
import com.zalberen.R;
import com.zalberen.io.model.Post;
import com.zalberen.io.model.StorySliverData;
import com.zalberen.io.ws.BaseErrorHandler;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.PostService;
import com.zalberen.ui.fragments.YapStoriesFragment;
import com.zalberen.ui.fragments.YapStoryDialogFragment;

import java.util.Collections;
import java.util.List;

/**
 * Picks one of the user's stories, or makes a new one, for the post handed in as
 * {@link YapStoriesFragment#POST} (which is added to it) or, without a post, for the yap being
 * written. The story comes back as {@link #STORY_PICKED}, and the post, with the story in its
 * list, as {@link YapStoriesFragment#POST}.
 */
public class StoryPickActivity extends ActionBarActivity implements YapStoryDialogFragment.OnStoriesPickedListener,
		View.OnClickListener {

	public static final String STORY_PICKED = "story_picked";

	private Post mPost;
	private YapStoryDialogFragment mListFragment;
	private boolean mIsAdding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story);
		mPost = (Post) getIntent().getSerializableExtra(YapStoriesFragment.POST);
		View newStoryView = findViewById(R.id.story_new);
		// The layout is shared with StoryNewActivity, and only this screen turns the new-story
		// button on.
		newStoryView.setVisibility(View.VISIBLE);
		newStoryView.setOnClickListener(this);
		mListFragment = YapStoryDialogFragment.newInstance(false);
		mListFragment.setOnStoryPickedListener(this);
		// Closing the list closes the screen, unless the post is still being added to the pick.
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentDetached(FragmentManager fm, Fragment f) {
				// mIsAdding keeps the screen open while addToStory runs, so finishWith() can still
				// return the pick.
				if (f == mListFragment && !mIsAdding) {
					finish();
				}
			}
		}, false);
		getSupportFragmentManager().beginTransaction().add(R.id.story_fragment_container, mListFragment).commit();
	}

	@Override
	public void onStoriesPicked(final List<StorySliverData> stories) {
		// Only the first picked story is used. The list must not be empty.
		final StorySliverData story = stories.get(0);
		if (mPost == null) {
			finishWith(story);
			return;
		}
		// This is set before the request so the list fragment's detach after the pick does not
		// finish the screen. If the request fails, the screen stays open.
		mIsAdding = true;
		PostService.addToStory(mPost.postId, Collections.singletonList(story.storyId), new Response.Listener<ZalberenResponse<String>>() {
			@Override
			public void onResponse(ZalberenResponse<String> response) {
				finishWith(story);
			}
		}, new BaseErrorHandler(this));
	}

	/**
	 * A new story; with a post it is made with the post in it.
	 */
	@Override
	public void onClick(View v) {
		YapStoryDialogFragment newStory = YapStoryDialogFragment.newInstance(true);
		// A post id of 0 makes the new story without a post.
		newStory.setPostId(mPost == null ? 0 : mPost.postId);
		newStory.setOnStoryPickedListener(new YapStoryDialogFragment.OnStoriesPickedListener() {
			@Override
			public void onStoriesPicked(List<StorySliverData> stories) {
				// The newly made story is the last one in the list handed back.
				finishWith(stories.get(stories.size() - 1));
			}
		});
		newStory.show(getSupportFragmentManager(), YapStoryDialogFragment.class.getSimpleName());
	}

	private void finishWith(StorySliverData story) {
		Intent data = new Intent();
		data.putExtra(STORY_PICKED, story);
		if (mPost != null) {
			// The post passed in is updated here as well, so the caller gets the story count and
			// list without reloading the post.
			mPost.storyList.add(story);
			mPost.storyCount++;
			data.putExtra(YapStoriesFragment.POST, mPost);
		}
		setResult(RESULT_OK, data);
		finish();
	}
}
