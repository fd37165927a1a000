package com.zalberen.ui.view.external;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws the child holding its header view last, so a header moved down by
 * setTranslationY (a sticky card header) stays on top of the card's other children.
 */
public class HeaderLinearLayout extends LinearLayout {

    private View mHeaderView;

    public HeaderLinearLayout(Context context) {
        super(context);
    }

    public HeaderLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        // A custom drawing order is enabled once a header is set, and it stays on.
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        int header = headerChildIndex();
        // With no header, or a header not under this layout, children draw in normal order.
        if (header < 0) {
            return i;
        }
        // The header's child moves to the end; the children after it move one place forward.
        if (i == childCount - 1) {
            return header;
        }
        return i >= header ? i + 1 : i;
    }

    /**
     * Index of the direct child that is, or holds, the header view; -1 if none.
     */
    private int headerChildIndex() {
        View view = mHeaderView;
        // The walk goes up the parents until it reaches this layout's direct child. It yields null
        // if the chain ends elsewhere.
        while (view != null && view.getParent() != this) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view == null ? -1 : indexOfChild(view);
    }
}
