/*
 * Row with a network icon and an edit field for one social-media link, kept in step with a
 * SocialMediaNetworks model. Each text change marks the icon selected when there is text, copies
 * the text into the current model if one exists, and notifies the handler. On focus an empty field
 * is prefilled with the network's main URL, and on blur an untouched prefill is cleared, so the
 * network type should be set before the field gets focus.
 */
package com.zalberen.ui.view;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalberen.R;
import com.zalberen.io.model.SocialMediaNetworks;
import com.zalberen.util.FontManager;
import com.zalberen.util.ViewUtils;

public class SocialMediaLinkEditView extends LinearLayout {

	private ImageView mIconView;
	private EditText mEditText;
	private SocialMediaNetworks mSocialMediaNetwork;
	private int mNetworkType;
	private String hint;
	private ViewsEventHandler handler;

	public SocialMediaLinkEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.social_media_link_edit, this, true);
		mIconView = (ImageView) findViewById(R.id.socialMediaIconView);
		mEditText = (EditText) findViewById(R.id.socialMediaEditText);

		FontManager.getInstance((Application) context.getApplicationContext()).setFont(mEditText);

		mEditText.addTextChangedListener(textWatcher);
		mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && mEditText.getText().length() == 0) {
					// This setText runs the text watcher, so the icon turns selected and any model
					// url takes the prefix.
					mEditText.setText(SocialMediaNetworks.getMainUrl(mNetworkType));
					// The move of the cursor to the end is posted with a 500 ms delay on the main
					// looper.
					new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							mEditText.setSelection(mEditText.length());
						}
					}, 500);
				} else if (!hasFocus) {
					// Clearing here also runs the watcher, which deselects the icon.
					if (mEditText.getText().toString().equals(SocialMediaNetworks.getMainUrl(mNetworkType)))
						mEditText.setText("");
				}
			}
		});
	}

	private void init() {
		setOrientation(HORIZONTAL);
		// Padding of 20 and 6 is converted by ViewUtils.toPixels before use.
		int leftright = ViewUtils.toPixels(20, getContext());
		int topbottom = ViewUtils.toPixels(6, getContext());
		setPadding(leftright, topbottom, leftright, topbottom);
	}

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			mIconView.setSelected(s.length() > 0);
			if (mSocialMediaNetwork != null && s != null) {
				mSocialMediaNetwork.url = s.toString();
			}
			if (handler != null) {
				handler.onSelectedEvent();
			}
		}
	};

	public void setUrl(String url) {
		mEditText.setText(url);
		if (url != null && url.length() > 0)
			mIconView.setSelected(true);
	}

	public void setIcon(int resId) {
		mIconView.setImageResource(resId);
	}

	public SocialMediaNetworks getData() {
		// Builds a model from the text only when none exists and the text is not blank; otherwise
		// returns the existing one, kept current by the watcher, or null.
		if (mSocialMediaNetwork == null && mEditText.getText() != null && mEditText.getText().toString().trim().length() > 0) {
			mSocialMediaNetwork = new SocialMediaNetworks();
			mSocialMediaNetwork.url = mEditText.getText().toString();
			mSocialMediaNetwork.networkType = mNetworkType;
		}
		return mSocialMediaNetwork;
	}

	public void setData(SocialMediaNetworks network) {
		// Assigning the model before setText lets the watcher write the text back into this same
		// object.
		mSocialMediaNetwork = network;
		mEditText.setText(mSocialMediaNetwork.url);
	}

	public void setSocialNetworkType(int networkType) {
		mNetworkType = networkType;
	}

	public void setHint(String hint) {
		this.hint = hint;
		mEditText.setHint(hint);
	}
	
	public void setHandler(ViewsEventHandler handler) {
		this.handler = handler;
	}
}
