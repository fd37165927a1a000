/*
 * Builds one text choice per ExploreFilter value in a horizontally scrolling row, each tagged with
 * its filter, and keeps the activated one in mChosen. A click on another choice moves the
 * activation, scrolls that choice to the middle through HorizontalScroller and hands its filter to
 * the listener. A click on the current choice does nothing.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.io.model.ExploreFilter;
import com.zalberen.util.ViewUtils;

/**
 * Header row of the home feed: one choice per ExploreFilter, "All" chosen at first; choosing
 * another tells the OnFilterSelectedListener.
 */
public class HeaderFilterView extends HorizontalScrollView implements View.OnClickListener {

    public interface OnFilterSelectedListener {
        void onFilterSelected(ExploreFilter filter);
    }

    private final LinearLayout mRow;
    private final HorizontalScroller mScroller;
    private OnFilterSelectedListener mListener;
    private View mChosen;

    public HeaderFilterView(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        mRow = new LinearLayout(context);
        addView(mRow);
        // HorizontalScroller uses the choice's left edge within mRow, which is this view's only
        // child, so the row's positions match the scroll offset.
        mScroller = new HorizontalScroller(this);
        int padding = ViewUtils.toPixels(10, context);
        for (ExploreFilter filter : ExploreFilter.values()) {
            TextView choice = new ZalberenTextView(context);
            choice.setText(filter.name());
            // The tag is read back in onClick as the filter to report.
            choice.setTag(filter);
            choice.setGravity(Gravity.CENTER);
            choice.setPadding(padding, padding, padding, padding);
            choice.setTextColor(getResources().getColorStateList(R.color.feed_filter_text));
            choice.setBackgroundResource(R.drawable.feed_filter_background);
            choice.setOnClickListener(this);
            mRow.addView(choice);
        }
        // Activated, not selected: a list selects its header row, and with it every choice.
        mChosen = mRow.getChildAt(0);
        mChosen.setActivated(true);
    }

    public void setOnFilterSelectedListener(OnFilterSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View choice) {
        // Re-clicking the current choice sends nothing, so the listener is not told the same
        // filter twice.
        if (choice == mChosen) {
            return;
        }
        mChosen.setActivated(false);
        choice.setActivated(true);
        mChosen = choice;
        mScroller.focusOnView(choice);
        // Without a listener the choice still moves and scrolls; only the report is skipped.
        if (mListener != null) {
            mListener.onFilterSelected((ExploreFilter) choice.getTag());
        }
    }
}
