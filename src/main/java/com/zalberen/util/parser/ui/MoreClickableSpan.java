package com.zalberen.util.parser.ui;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * The "more" link that stands for the hidden rest of a shortened text; a click tells the
 * listener, which shows the whole text.
 */
public class MoreClickableSpan extends ClickableSpan {

    /**
     * One listener at a time; setting another replaces it. TagParser creates the span without one.
     */
    private MoreClickListener mListener;

    public void setOnMoreClickListener(MoreClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View widget) {
        // Without a listener, a click does nothing.
        if (mListener != null) {
            mListener.onMoreClick();
        }
    }

    public interface MoreClickListener {
        void onMoreClick();
    }
}
