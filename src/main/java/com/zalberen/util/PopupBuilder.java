/*
 * Assembles a PopupWindow holding an optional title and a row of icon actions, with each setter
 * returning the builder for chaining. The window is created and configured in the constructor, and
 * build hands back that same instance. Every action view shares one click handler that dismisses
 * the popup and then forwards the clicked view, whose id is the action id, to the listener set by
 * setItemClickListener.
 */
package com.zalberen.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.ui.view.ZalberenTextView;

public class PopupBuilder {

    private TextView mTitle;
    private PopupWindow mPopupWindow;
    private LinearLayout mImageContainer;
    private Context mContext;
    private View.OnClickListener clickListener;

    /**
     * The listener field is read at click time, so setItemClickListener may be called before or
     * after actions are added.
     */
    private View.OnClickListener mParentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mPopupWindow.dismiss();
            if (clickListener != null) clickListener.onClick(view);
        }
    };

    public PopupBuilder(Context context) {
        mContext = context;

        mPopupWindow = new PopupWindow(context);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_mood_popup));
        View popupView = LayoutInflater.from(mContext).inflate(R.layout.yap_popup, null);
        mTitle = (TextView) popupView.findViewById(R.id.title);
        mImageContainer = (LinearLayout) popupView.findViewById(R.id.images_container);
        mPopupWindow.setContentView(popupView);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        // A touch outside the window dismisses it and is consumed; all other touches go on to the
        // popup's views.
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mPopupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    public PopupBuilder setTitle(int resId) {
        this.setTitle(mContext.getResources().getString(resId));
        return this;
    }

    public PopupBuilder setTitle(CharSequence title) {
        mTitle.setText(title);
        mTitle.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Resolves the string and drawable resources and delegates to the Drawable overload.
     */
    public PopupBuilder addAction(int id, int actionTitle, int drawableId) {
        Resources res = mContext.getResources();
        this.addAction(id, res.getString(actionTitle), res.getDrawable(drawableId));
        return this;
    }

    public PopupBuilder addAction(int id, String title, int drawableId) {
        this.addAction(id, title, mContext.getResources().getDrawable(drawableId));
        return this;
    }

    public PopupBuilder setItemClickListener(View.OnClickListener listener) {
        clickListener = listener;
        return this;
    }

    public PopupBuilder addAction(int id, String title, Drawable drawable) {
        TextView actionText = new ZalberenTextView(mContext);

        // 10 is passed through ViewUtils.toPixels; the vertical padding is half of the result, the
        // horizontal padding the full value.
        int padding = ViewUtils.toPixels(10.0F, mContext);

        actionText.setId(id);
        actionText.setText(title);
        actionText.setTextColor(Color.WHITE);
        // A null title sets text size 0 so the item shows its icon alone.
        if (title == null) actionText.setTextSize(0);

        // The icon sits above the text, and bottom gravity pushes both toward the bottom of the
        // row's full height.
        actionText.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        actionText.setBackgroundResource(R.drawable.item_selector);
        actionText.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        actionText.setOnClickListener(mParentClickListener);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mImageContainer.addView(actionText, param);
        actionText.setPadding(padding,padding/2, padding, padding/2);

        return this;
    }

    public void setImageVisibility(int id, int visibility) {
        // The id must be one passed to addAction; otherwise findViewById returns null and this
        // throws NullPointerException.
        mImageContainer.findViewById(id).setVisibility(visibility);
    }

    public PopupWindow build() {
        return mPopupWindow;
    }
}
