/*
 * Overlays a count badge on an icon. It can only be built from XML, through the AttributeSet
 * constructor, and callers can restyle the badge's background and text colour.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.util.TextFormatUtils;

public class BadgedIconView extends FrameLayout {
	private TextView badgeView;
	
	public BadgedIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(getContext()).inflate(R.layout.badged_icon, this, true);
		badgeView = (TextView) findViewById(R.id.badgeTextView);
		
	}
	
	public void setBadgeCount(int count) {
		// Zero or negative counts hide the badge. Positive counts show it, formatted by
		// TextFormatUtils.prettyInt.
		if(count <= 0) {
			badgeView.setVisibility(View.GONE);
		}
		else {
			badgeView.setVisibility(View.VISIBLE);
			badgeView.setText(TextFormatUtils.prettyInt(count));
		}
		
	}
	
	public void setBadgeBackgroundRes(int backgroundRes) {
		badgeView.setBackgroundResource(backgroundRes);
		
	}
	public void setBadgeTextColor(int color) {
		badgeView.setTextColor(color);		
	}
}
