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
	private TextView bageView;
	
	public BadgedIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(getContext()).inflate(R.layout.badged_icon, this, true);
		bageView = (TextView) findViewById(R.id.badgeTextView);
		
	}
	
	/**
	 * Zero or negative counts hide the badge entirely instead of showing "0".
	 */
	public void setBadgeCount(int count) {
		if(count <= 0) {
			bageView.setVisibility(View.GONE);
		}
		else {
			bageView.setVisibility(View.VISIBLE);
			bageView.setText(TextFormatUtils.prettyInt(count));
		}
		
	}
	
	public void setBadgeBackGroundRes(int badgBackground) {
		bageView.setBackgroundResource(badgBackground);
		
	}
	public void setBageTextColor(int color) {
		bageView.setTextColor(color);		
	}
}
