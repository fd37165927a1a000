package com.zalberen.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.android.volley.Response;
import com.zalberen.io.model.Emoji;
import com.zalberen.io.ws.BaseErrorHandler;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.PostService;
import com.zalberen.util.PopupBuilder;
import com.zalberen.util.parser.TagParser;

/**
 * Mood picker of a yap card: a tap on the card's emoji (this is its click listener) opens a row
 * of moods, and the pick is sent as the user's mood on the post; once the server has it the
 * MoodChangeListener hears the post, the mood and the coins it earned.
 */
public class YapMoodPopup implements View.OnClickListener {

    public interface MoodChangeListener {
        void onMoodChanged(long postId, int newMood, int coinCount);
    }

    private final PopupWindow mPopup;
    private final BaseErrorHandler mErrorHandler;
    private MoodChangeListener mListener;
    /**
     * The post of the card this popup is set for. It is 0 until setPostId is called.
     */
    private long mPostId;

    private final View.OnClickListener mMoodClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View emojiView) {
            // The card may be bound to another post before the reply comes, so the id is kept here.
            final long postId = mPostId;
            // The view's id is the mood, as set up by the action ids in the constructor.
            final int mood = emojiView.getId();
            PostService.setPostMood(postId, mood, new Response.Listener<ZalberenResponse<String>>() {
                @Override
                public void onResponse(ZalberenResponse<String> response) {
                    // The listener is read when the reply arrives. The coins come from the
                    // response's count.
                    if (mListener != null) {
                        mListener.onMoodChanged(postId, mood, response.response.count);
                    }
                }
            }, mErrorHandler);
        }
    };

    public YapMoodPopup(Context context) {
        PopupBuilder builder = new PopupBuilder(context);
        // The emoji's ordinal is its action id, so the clicked view's id is the mood id.
        for (Emoji emoji : Emoji.values()) {
            // Emoji.None is never offered.
            if (emoji != Emoji.None) {
                builder.addAction(emoji.ordinal(), null, TagParser.getDrawableId(emoji.ordinal()));
            }
        }
        builder.setItemClickListener(mMoodClickListener);
        mPopup = builder.build();
        mErrorHandler = new BaseErrorHandler(context);
    }

    public void setPostId(long postId) {
        mPostId = postId;
    }

    public void setMoodChangeListener(MoodChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View emojiView) {
        // One popup serves every tap. It drops below the tapped emoji and sends the post id set at
        // the moment of the pick.
        mPopup.showAsDropDown(emojiView);
    }
}
