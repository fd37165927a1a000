package com.zalberen.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

import com.zalberen.R;
import com.zalberen.io.model.StorySliverData;
import com.zalberen.ui.fragments.YapStoryDialogFragment;

import java.util.List;

/**
 * Makes a new, empty story from the title the user types, or renames the story handed in under
 * "story_dto"; ends with RESULT_OK once the story is saved, or without a result when the user
 * closes it.
 */
public class StoryNewActivity extends ActionBarActivity implements YapStoryDialogFragment.OnStoriesPickedListener {

	private YapStoryDialogFragment mStoryFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story);
		// UserProfileFragment's Edit hands on the story to rename.
		StorySliverData story = (StorySliverData) getIntent().getSerializableExtra("story_dto");
		// Without "story_dto" the fragment starts a new story; with it, the fragment renames that
		// story.
		mStoryFragment = story == null ? YapStoryDialogFragment.newInstance(true)
				: YapStoryDialogFragment.newInstance(story.storyId, story.title);
		mStoryFragment.setOnStoryPickedListener(this);
		// Whether the story is saved or the dialog is closed, the fragment detaches and the
		// activity ends. The false means fragments nested inside it are not watched.
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentDetached(FragmentManager fm, Fragment f) {
				if (f == mStoryFragment) {
					finish();
				}
			}
		}, false);
		getSupportFragmentManager().beginTransaction().add(R.id.story_fragment_container, mStoryFragment).commit();
	}

	@Override
	public void onStoriesPicked(List<StorySliverData> stories) {
		// The result must be set before the fragment detaches, since that detach finishes the
		// activity without one.
		setResult(RESULT_OK);
		finish();
	}
}
