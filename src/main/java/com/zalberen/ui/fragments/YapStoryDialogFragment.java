/*
 * A dialog that works in one of three modes, chosen by its factory methods. It can pick a story
 * from a list the adapter loads, browse a given list and open a story in the host activity, or
 * take a typed title to create or rename a story. onCreate reads the mode, story id and title from
 * the arguments, and onCreateView shows either the list or the text field with its save button.
 * Create and rename requests go through PostService behind a progress dialog. On success the
 * dialog hands the story to the listener and closes; on failure it toasts the error and closes.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.io.model.StorySliverData;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.PostService;
import com.zalberen.ui.MainNavigationHandler;
import com.zalberen.ui.adapter.YapStoryAdapter;
import com.zalberen.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own editor, item-click, response and error listener, so the create request's
 * callbacks arrive in onResponse and onErrorResponse below.
 */
public class YapStoryDialogFragment extends DialogFragment implements TextView.OnEditorActionListener, AdapterView.OnItemClickListener,
                Response.Listener<ZalberenResponse<PostService.PostResponse>>, Response.ErrorListener {
    /**
     * Receives the stories that were picked, created or renamed; the list may hold more than one
     * entry after a create, because onResponse appends to mStories.
     */
    public interface OnStoriesPickedListener {
        void onStoriesPicked(List<StorySliverData> stories);
    }

    /**
     * Sets no arguments, so mIsNewStory stays false and mIsInViewStories stays false: the dialog
     * opens in picking mode with the adapter's own list.
     */
    public static YapStoryDialogFragment newInstance() {
        return new YapStoryDialogFragment();
    }

    public static final String NEW_STORY = "is_new_story";
    public static final String STORY_ID = "story_id";
    public static final String STORY_TITLE = "story_title";

    private View mView;
    private YapStoryAdapter mAdapter;
    private ProgressDialog mDialog;
    private EditText mStoryInput;
    private TextView mSaveView;
    private ListView mStoryListView;
    private View mDismissView;
    private boolean mIsInViewStories = false;
    private boolean mIsNewStory = false;
    private List<StorySliverData> mStories = new ArrayList<>();
    /**
     * -1 means no existing story; only together with a non-null storyTitle does saving call
     * updateStory instead of addNewStory.
     */
    private long storyId = -1;
    private String storyTitle = null;

    public static YapStoryDialogFragment newInstance(boolean isNewStory) {
        YapStoryDialogFragment dialog = new YapStoryDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(NEW_STORY, isNewStory);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Edit mode: NEW_STORY true shows the text field, and the id plus title make save rename. For
     * example newInstance(42, "Trip") prefills "Trip" and labels the button for update.
     */
    public static YapStoryDialogFragment newInstance(long storyId, String storyName) {
        YapStoryDialogFragment dialog = new YapStoryDialogFragment();
        Bundle args = new Bundle();
        args.putLong(STORY_ID, storyId);
        args.putBoolean(NEW_STORY, true);
        args.putString(STORY_TITLE, storyName);

        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Browse mode: the list reference is kept as is and mIsInViewStories is set only on this
     * instance, not in the arguments, so taps open the story in the host activity instead of
     * reporting to the listener.
     */
    public static YapStoryDialogFragment newInstance(List<StorySliverData> stories){
        YapStoryDialogFragment dialog = new YapStoryDialogFragment();
        dialog.mStories = stories;
        dialog.mIsInViewStories = true;
        Bundle args = new Bundle();
        args.putBoolean(NEW_STORY, false);
        dialog.setArguments(args);
        return dialog;
    }

    private OnStoriesPickedListener mListener;

    public void setOnStoryPickedListener(OnStoriesPickedListener listener) {
        mListener = listener;
    }

    /**
     * The same list object is later cleared and refilled by onItemClick and appended to by
     * onResponse, so the caller's list changes too.
     */
    public void setSelectedStoryList(List<StorySliverData> stories) {
        mStories = stories;
    }

    /**
     * Left at 0, addNewStory creates a standalone story; any other value creates the story
     * together with that post.
     */
    private long mPostId;

    public void setPostId(long postId) {
        mPostId = postId;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The adapter is built here so it exists before onCreateView configures it.
        mAdapter = new YapStoryAdapter(activity);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            // Missing keys fall back to false, -1 and null, which select picking mode with no
            // story to edit.
            mIsNewStory = getArguments().getBoolean(NEW_STORY, false);
            storyId = getArguments().getLong(STORY_ID, -1);
            storyTitle = getArguments().getString(STORY_TITLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_dialog_story, container, false);
        mStoryInput = (EditText) mView.findViewById(R.id.story_edittext);
        mSaveView = (TextView) mView.findViewById(R.id.story_save);
        mStoryListView = (ListView) mView.findViewById(R.id.story_listview);
        mDismissView = mView.findViewById(R.id.dismiss);

        mDismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        if(!mIsNewStory) {
            mStoryInput.setVisibility(View.GONE);
            mSaveView.setVisibility(View.GONE);
            mStoryListView.setVisibility(View.VISIBLE);
            if(!mIsInViewStories) {
                // Picking mode hands the list view to the adapter to initialise; browse mode below
                // turns off page loading and fills the adapter from mStories instead.
                mAdapter.initListView(mStoryListView);
            } else {
                mAdapter.setNeedsToLoadPages(false);
                mAdapter.addAll(mStories);
            }

            mStoryListView.setAdapter(mAdapter);
            mStoryListView.setOnItemClickListener(this);
        } else {
            ViewUtils.showKeyboard(mStoryInput);
            // The same two-part test picks update over create here, in the save click handler and
            // in onEditorAction, so the label always matches the action.
            if(storyId != -1 && storyTitle != null){
                mStoryInput.setText(storyTitle);
                mSaveView.setText(R.string.story_save_and_update);
                ((TextView) mView.findViewById(R.id.title)).setText(R.string.story_dialog_update);
            } else {
                mStoryInput.setText("");
                mSaveView.setText(R.string.story_save_and_add);
                ((TextView) mView.findViewById(R.id.title)).setText(R.string.story_dialog_title);
            }
            mStoryInput.setOnEditorActionListener(this);
            mSaveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(storyId != -1 && storyTitle != null)
                        updateStory();
                    else
                        addNewStory();
                }
            });
        }

        return mView;
    }

    private void addNewStory(){
        // The local storyTitle shadows the field; the title is sent as typed, with no check for an
        // empty value.
        String storyTitle = mStoryInput.getText().toString();
        mDialog = ProgressDialog.show(getActivity(), "", "Creating story...");
        // mPostId 0 is the unset default, so only a caller that used setPostId gets
        // createStoryWithPost.
        if(mPostId == 0) {
            PostService.createStory(storyTitle, this, this);
        } else {
            PostService.createStoryWithPost(mPostId, storyTitle, this, this);
        }

    }

    private void updateStory(){
        String storyTitle = mStoryInput.getText().toString();
        mDialog = ProgressDialog.show(getActivity(), "", "Updating story...");
        // Renaming has its own success listener because its response type differs from the create
        // response; errors still go to onErrorResponse.
        PostService.updateStory(storyId, storyTitle, new Response.Listener<ZalberenResponse<String>>() {
            @Override
            public void onResponse(ZalberenResponse<String> response) {
                // The response body is not read; the listener gets a one-item list built from the
                // typed title and the existing storyId.
                dismiss();
                mDialog.dismiss();
                if (mListener != null) {
                    StorySliverData story = new StorySliverData();
                    story.title = storyTitle;
                    story.storyId = storyId;
                    List<StorySliverData> data = new ArrayList<StorySliverData>();
                    data.add(story);
                    mListener.onStoriesPicked(data);
                }
            }
        }, this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the Done action saves; any other action returns false so the default editor
        // handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (storyId != -1 && storyTitle != null)
                updateStory();
            else
                addNewStory();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The toast needs an attached activity, and dismiss is called only while the dialog is
        // visible; the progress dialog is closed either way.
        if(getActivity() != null)
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
        if(isVisible()) {
            dismiss();
        }
        error.printStackTrace();
        mDialog.dismiss();
    }

    public boolean isNewStory() {
        return mIsNewStory;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StorySliverData story = mAdapter.getItem(position);
        if(mIsInViewStories) {
            // Browse mode needs the host activity to implement FeedItemDisplayer, otherwise this
            // cast throws.
            MainNavigationHandler.FeedItemDisplayer mDisplayer = (MainNavigationHandler.FeedItemDisplayer) getActivity();
            mDisplayer.onDisplayFeedItem(story);
            dismiss();
        } else {
            // Clearing first makes the listener receive only the tapped story, though this also
            // empties the list passed to setSelectedStoryList.
            mStories.clear();
            mStories.add(story);
            if (mListener != null) {
                mListener.onStoriesPicked(mStories);
            }
            dismiss();
        }

    }

    @Override
    public void onResponse(ZalberenResponse<PostService.PostResponse> response) {
        mDialog.dismiss();

        StorySliverData story = new StorySliverData();
        story.title = mStoryInput.getText().toString();
        // The new story's id comes from createdPostId in the create response, paired with the
        // title still in the input.
        story.storyId = response.response.data.createdPostId;

        // The new story is appended, so the listener gets any stories set earlier plus this one.
        mStories.add(story);
        mListener.onStoriesPicked(mStories);
        mStoryInput.setText("");
        dismiss();
    }
}
