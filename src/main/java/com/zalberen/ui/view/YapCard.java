/*
 * Shows one Post in the feed as a card: a user header, a post text that may carry tags, image
 * content, a bottom bar and, in detail mode, comments. bind takes the Post, removes this view from
 * the recycle bin's scrap for the Post type, and calls populateFields, which sets up the mission
 * and re-yap header rows and sends the post to each sub-view. Clicks on the card, the mission name
 * and the re-yap line are handed to the hosting context, which must be an Activity implementing
 * FeedItemDisplayer and NavigationCallback. release clears the sub-views and returns the card to
 * list mode before reuse.
 */
package com.zalberen.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.FeedType;
import com.zalberen.io.model.Post;
import com.zalberen.io.ws.ZalberenError;
import com.zalberen.ui.MainNavigationHandler;
import com.zalberen.ui.NavigationCallback;
import com.zalberen.ui.adapter.FeedViewBuilder;
import com.zalberen.ui.adapter.StickyHeaderScrollListener;
import com.zalberen.ui.adapter.StickyViewHelper;
import com.zalberen.ui.fragments.FollowerFragment;
import com.zalberen.ui.view.external.HeaderLinearLayout;
import com.zalberen.util.ViewUtils;
import com.zalberen.util.parser.TagParser;
import com.zalberen.util.parser.ui.MoreClickableSpan;

public class YapCard extends HeaderLinearLayout implements FeedItemView, MoreClickableSpan.MoreClickListener,
        StickyHeaderScrollListener.StickyHeaderView {

    private CardHeaderUser      headerView;
    private CardImageContent    imageContentView;
    private CommentContainer    mCommentContainer;
    private YapCardBottoBarView bottomBarView;

    protected FeedItem                 mDataModel;
    protected MainNavigationHandler.FeedItemDisplayer mDisplayer;

    private TextView            postExpandTextView;
    private boolean             mIsInDetail = false;
    private String              postText;

    /**
     * A ZalberenError shows its own message; any other Volley failure shows the generic connection
     * error string.
     */
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            String message = null;
            if (error instanceof ZalberenError) {
                message = error.getMessage();
            } else {
                message = getResources().getString(R.string.internet_connection_error);
            }
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    };

    protected Activity mActivity;

    @SuppressWarnings("deprecation")
	public YapCard(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.card_yap, this, true);

        // Initialize Logic
        mDisplayer = (MainNavigationHandler.FeedItemDisplayer) getContext();
        // Together with the cast just above, this requires the context to be an Activity that
        // implements FeedItemDisplayer, or construction throws ClassCastException.
        mActivity = (Activity) getContext();
        // mClickListener is a field initializer, which runs before this constructor body, so it is
        // already set here.
        setOnClickListener(mClickListener);

        // Load Content View
        headerView = (CardHeaderUser) findViewById(R.id.cardHeaderUser);
        imageContentView = (CardImageContent) findViewById(R.id.cardImageContent);

        postExpandTextView = (TextView) findViewById(R.id.postExpandTextView);
        postExpandTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mCommentContainer = (CommentContainer) findViewById(R.id.comment_container);
        mCommentContainer.setVisibility(View.GONE);

        bottomBarView = (YapCardBottoBarView) findViewById(R.id.yapCardBottoBarView);
        bottomBarView.setActivity(mActivity);

        // 16 is in dp; the padding is used only for posts without a mood emoji.
        mTextTopPadding = ViewUtils.toPixels(16, getContext());

        mYapHeader = findViewById(R.id.yapcard_header);
        dotView = findViewById(R.id.dotView2);
        mMissionHeaderContainer = findViewById(R.id.missionHeaderContainer);
        mReYapHeaderContainer = findViewById(R.id.reyapHeaderContainer);
        mMissionHeader = (TextView) findViewById(R.id.missionNameTextView);
        mMissionHeader.setOnClickListener(missionClickedListener);
        mReYapHeader = (TextView) findViewById(R.id.reyap_header_textview);
        mReYapHeader.setOnClickListener(reyapClickListener);

        setHeaderView(headerView);
    }

    @Override
    public void bind(FeedItem feedItem) {
        // Only a Post is accepted; any other item, or null, leaves the previous binding in place.
        if (feedItem != null && feedItem instanceof Post) {
            this.mDataModel = feedItem;
            FeedViewBuilder.sRecycleBin.removeFromScrap(FeedViewBuilder.getItemViewType(getType()), this);
            populateFields();
        }
    }

    // Binding Section
    private void populateFields() {
        Post post = (Post) mDataModel;
        setupHats();
        // Setup Post Text
        postText = post.postText;
        // A mood from 1 to 5 becomes an emoji tag before the text: mood 3 gives "<emoji id=\"3\"/>
        // " plus the text, with no top padding. Mood 0 or 6 keeps the plain text and the 16dp top
        // padding.
        if (post.mood < 1 || post.mood > 5) {
            postExpandTextView.setPadding(0, mTextTopPadding, 0, 0);
        } else {
        	postText = "<emoji id=\"" + post.mood + "\"/> " + postText;
            postExpandTextView.setPadding(0, 0, 0, 0);
        }
        SpannableStringBuilder postSpan = TagParser.toSpan(this.getResources(), postText);
        // Set more Click;
        MoreClickableSpan[] moreImageSpans = postSpan.getSpans(0, postSpan.length(),
                MoreClickableSpan.class);
        // Only the first more span gets the listener; onMoreClick then removes every "<more/>"
        // tag.
        if (moreImageSpans != null && moreImageSpans.length > 0) {
            moreImageSpans[0].setOnMoreClickListener(this);
        }
        postExpandTextView.setText(postSpan);

        if ((headerView != null) && headerView.getVisibility() == View.VISIBLE) {
            headerView.populateFields(post);
        }

        imageContentView.populateFields(post);
        bottomBarView.bind(post);

        // Comments are bound here only in detail mode; setInDetailMode binds them when the mode is
        // switched on later.
        if (mIsInDetail) {
            mCommentContainer.bind(post.getFeedId(), post.postCommments);
        }

        headerView.populateFields(post);
    }

    // Interaction Section
    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            mDisplayer.onDisplayFeedItem(mDataModel);
        }
    };

    /**
     * Opens the mission by id, not by a bound feed item.
     */
    private OnClickListener missionClickedListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            MainNavigationHandler.FeedItemDisplayer displayer = (MainNavigationHandler.FeedItemDisplayer) getContext();
            displayer.onDisplayFeedItem(((Post) mDataModel).missionId, FeedType.Mission);
        }
    };
    
    private OnClickListener reyapClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
        	((NavigationCallback)getContext()).navigateTo(FollowerFragment.newInstance((Post)mDataModel));

        }
    };

    /**
     * Switching on needs a bound Post, since it casts mDataModel and reads its comments; detail
     * mode also removes the card click so taps don't reopen the same post.
     */
    public void setInDetailMode(boolean isInDetail) {
        mIsInDetail = isInDetail;
        if (mIsInDetail) {
            mCommentContainer.setVisibility(View.VISIBLE);
            Post post = (Post) mDataModel;
            mCommentContainer.bind(post.getFeedId(), post.postCommments);
            setOnClickListener(null);
        } else {
            mCommentContainer.setVisibility(View.GONE);
            setOnClickListener(mClickListener);
        }
    }

    @Override
    public void onMoreClick() {
        Post post = (Post) mDataModel;
        // Removing the tag from the model as well keeps the text expanded when the card is bound
        // again later.
        post.postText = post.postText.replace("<more/>", "");
        // The shown text keeps the mood emoji that populateFields put before it.
        postText = postText.replace("<more/>", "");
        postExpandTextView.setText(TagParser.toSpan(this.getResources(), postText));
    }

    private int mTextTopPadding;
    private View mYapHeader;
    private View dotView;
    private View mMissionHeaderContainer;
    private View mReYapHeaderContainer;
    private TextView mMissionHeader;
    private TextView mReYapHeader;

    private void setupHats() {
        if (mDataModel instanceof Post) {
            Post post = (Post) mDataModel;
            // Counts visible header rows; the whole header shows if any row is visible, and the
            // dot separator only when both rows are.
            int headers = 0;
            if (post.missionId > 0) {
            	mMissionHeaderContainer.setVisibility(View.VISIBLE);
                headers++;
                // When the post also has a re-yap, the mission name is blanked, and
                // setupReyappHeader shows only the re-yap count.
                if (post.reYapCount > 0) {
                	mMissionHeader.setText("");
                } else {
                	mMissionHeader.setText(post.missionName);
                }
            } else {
            	mMissionHeaderContainer.setVisibility(View.GONE);
            }

            setupReyappHeader(post);
            if(mReYapHeaderContainer.getVisibility() == View.VISIBLE){
            	headers++;
            }
            if (headers > 0) {
            	mYapHeader.setVisibility(View.VISIBLE);
            } else {
            	mYapHeader.setVisibility(View.GONE);
            }

            if (mReYapHeaderContainer.getVisibility() == View.VISIBLE && mMissionHeaderContainer.getVisibility() == View.VISIBLE) {
            	dotView.setVisibility(View.VISIBLE);
            } else {
            	dotView.setVisibility(View.GONE);
            }
        }
    }

    private void setupReyappHeader(Post post) {
        // The format gets the user name and the number of other re-yappers: a count of 1 uses the
        // singular string with 0, and 3 uses the plural string with 2.
        if (post.reYapCount > 0) {
            int idResource = R.string.reyap_text_multiple;
            if (post.reYapCount == 1) {
                idResource = R.string.reyap_text_one;
            }
            String reYapText = String.format(getResources().getString(idResource),
                    post.reYapUserName, post.reYapCount - 1);
            mYapHeader.setVisibility(View.VISIBLE);
            mReYapHeaderContainer.setVisibility(View.VISIBLE);
            // WHEN MISSION IS AVAILABLE, DISPLAY ONLY NUMBER REYAPS
            if (post.missionId > 0) {
            	mReYapHeader.setText(String.valueOf(post.reYapCount));
            } else {
            	mReYapHeader.setText(reYapText);
            }
        } else {
        	mReYapHeaderContainer.setVisibility(View.GONE);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void release() {
        imageContentView.release();
        mCommentContainer.release();
        // setTranslationY exists only from Honeycomb on; resetting it undoes any offset the
        // sticky-header scrolling left on the header.
        if(!StickyViewHelper.PRE_HONEYCOMB){
            headerView.setTranslationY(0);
        }
        // Returns the card to list mode, hiding comments and restoring the card click, so a
        // recycled card never starts in detail mode.
        setInDetailMode(false);
    }

    @Override
    public FeedItem getBindedFeedItem() {
        return mDataModel;
    }

    @Override
    public FeedType getType() {
        return FeedType.Post;
    }
    
    @Override
    public View getStickyHeader() {
        return headerView;
    }
    
    public CharSequence getPostText(){
        return postExpandTextView.getText();
    }

    @Override
    public boolean isHeaderSticky() {
        // Always sticky, so the scroll listener may move headerView, which is why release resets
        // its translation.
        return true;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

}
