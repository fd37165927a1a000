package com.zalberen.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.util.ViewUtils;

/**
 * A tappable row of the profile and invite screens: its text with an indicator at the right end,
 * an arrow unless another one is set (a check once a network is linked).
 */
public class ProfileClickableItemView extends TextView {

    public ProfileClickableItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = ViewUtils.toPixels(12f, context);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER_VERTICAL);
        // Clickable so the row takes presses and shows its pressed state even before a listener is
        // set.
        setClickable(true);
        // This is the default indicator. setIndicatorImage replaces it.
        setIndicatorImage(R.drawable.button_right_arrow_green);
    }

    public void setIndicatorImage(int resId) {
        // Only the right-end drawable is set, so other compound drawables are cleared. Passing 0
        // removes the indicator.
        setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
    }

    public void setTextStyle(Typeface typeface) {
        setTypeface(typeface);
    }
}
