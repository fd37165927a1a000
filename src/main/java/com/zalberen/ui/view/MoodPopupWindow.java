package com.zalberen.ui.view;

import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.widget.PopupWindow;

import com.zalberen.io.model.Emoji;
import com.zalberen.util.PopupBuilder;
import com.zalberen.util.parser.TagParser;
import com.zalberen.util.parser.ui.YappURLSpan;

/**
 * Row of mood emojis shown while writing a yap, for a brand mention or for the whole yap; the
 * pick goes to the OnMoodSelectListener with the mention's span (null when shown without one).
 * It does not take the focus from the text box unless setDismissOnTouchOutside(true).
 */
public class MoodPopupWindow implements View.OnClickListener {

    public interface OnMoodSelectListener {
        void onMoodSelected(YappURLSpan span, int emojiId);
    }

    private final PopupBuilder mBuilder;
    private final PopupWindow mPopup;
    private OnMoodSelectListener mListener;
    private YappURLSpan mSpan;

    public MoodPopupWindow(Context context) {
        mBuilder = new PopupBuilder(context);
        // The emoji's ordinal is its action id, so the clicked view's id is the mood id.
        for (Emoji emoji : Emoji.values()) {
            if (emoji != Emoji.None) {
                // Emoji.None gets no action, so it can never be picked.
                mBuilder.addAction(emoji.ordinal(), null, TagParser.getDrawableId(emoji.ordinal()));
            }
        }
        mBuilder.setItemClickListener(this);
        mPopup = mBuilder.build();
        // Not focusable by default, so the text box keeps the keyboard and the input while the row
        // is shown.
        setDismissOnTouchOutside(false);
    }

    public void setOnMoodSelectListener(OnMoodSelectListener listener) {
        mListener = listener;
    }

    public void setDismissOnTouchOutside(boolean dismiss) {
        // A focusable popup takes input from the text box. Outside-touchable lets a touch outside
        // close it. The two are switched together.
        mPopup.setFocusable(dismiss);
        mPopup.setOutsideTouchable(dismiss);
    }

    /**
     * Shows the moods for the first span of text, with text as the title, above or below anchor.
     */
    public void show(View anchor, Spanned text, boolean isAbove) {
        YappURLSpan[] spans = text.getSpans(0, text.length(), YappURLSpan.class);
        // Only the first span counts. Text with no span gives a null span, the same as a mood for
        // the whole yap.
        mSpan = spans.length > 0 ? spans[0] : null;
        mBuilder.setTitle(text.toString());
        if (isAbove) {
            View content = mPopup.getContentView();
            // The content has not been laid out before showing, so it is measured here. The offset
            // lifts the popup from below the anchor to above it: an anchor 40 high with content
            // 120 high gives -160.
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            mPopup.showAsDropDown(anchor, 0, -anchor.getHeight() - content.getMeasuredHeight());
        } else {
            mPopup.showAsDropDown(anchor);
        }
    }

    public void showAsDropDown(View anchor) {
        // No span: the mood is for the whole yap.
        mSpan = null;
        mPopup.showAsDropDown(anchor);
    }

    /**
     * Closes the popup when the mention it was shown for is deleted.
     */
    public void onSpanRemoved(YappURLSpan span) {
        // Identity compare. Only the very span object this popup was shown for closes it.
        if (span == mSpan) {
            dismiss();
        }
    }

    public boolean isShowing() {
        return mPopup.isShowing();
    }

    public void dismiss() {
        mPopup.dismiss();
        mSpan = null;
    }

    @Override
    public void onClick(View emojiView) {
        if (mListener != null) {
            mListener.onMoodSelected(mSpan, emojiView.getId());
        }
        // Cleared after each pick, so a later pick made without a new show() does not reuse the
        // old mention.
        mSpan = null;
    }
}
