/*
 * A dialog without a window title that shows an optional title, subtitle, description and up to
 * two action buttons. Builder writes straight into the fields of one new fragment, and
 * onCreateView then hides each text whose resource id is not positive and each button that has no
 * listener. Any button click runs that button's listener, if set, and then dismisses the dialog;
 * the close view only dismisses.
 */
package com.zalberen.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalberen.R;

public class ModalDialogFragment extends DialogFragment implements View.OnClickListener {

	private TextView mModalTitle;

	private TextView mSubTitle;

	private TextView mDescription;

	private Button mMainButton;

	private Button mSecondButton;

	private View.OnClickListener mMainListener;

	private View.OnClickListener mSecondListener;

	/**
	 * -1 means unset; onCreateView shows a text only when its id is above 0.
	 */
	private int mTitleRes = -1;

	private int mSubTitleRes = -1;

	private int mDescRes = -1;

	/**
	 * Default labels; they are applied even to buttons hidden for lack of a listener.
	 */
	private int mMainRes = android.R.string.ok;

	private int mSecondRes = android.R.string.no;

	private View mView;

	private View mCloseView;

	/**
	 * Each Builder holds a single fragment, so build() and show() return and show that same
	 * instance.
	 */
	public static class Builder {

		private ModalDialogFragment mDialogFragment = new ModalDialogFragment();

		public Builder withTitle(int stringRes) {
			mDialogFragment.mTitleRes = stringRes;
			return this;
		}

		public Builder withDesc(int stringRes) {
			mDialogFragment.mDescRes = stringRes;
			return this;
		}

		public Builder withSubTitle(int stringRes) {
			mDialogFragment.mSubTitleRes = stringRes;
			return this;
		}

		/**
		 * The listener also decides visibility: a null listener hides the button even if a label
		 * is given.
		 */
		public Builder withMainAction(int res, View.OnClickListener listener) {
			mDialogFragment.mMainListener = listener;
			mDialogFragment.mMainRes = res;
			return this;
		}

		public Builder withSecondAction(int res, View.OnClickListener listener) {
			mDialogFragment.mSecondListener = listener;
			mDialogFragment.mSecondRes = res;
			return this;
		}

		public ModalDialogFragment build() {
			return mDialogFragment;
		}

		public void show(FragmentManager manager) {
			// The class's simple name is used as the fragment tag.
			mDialogFragment.show(manager, mDialogFragment.getClass().getSimpleName());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog mDialog = super.onCreateDialog(savedInstanceState);
		// The title feature is requested on the dialog before any content is set.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return mDialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_modal_dialog, null);

		mCloseView = mView.findViewById(R.id.modal_close);
		mCloseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mModalTitle = (TextView) mView.findViewById(R.id.modal_title);
		if (mTitleRes > 0) {
			mModalTitle.setText(mTitleRes);
		} else {
			View parent = (View) mModalTitle.getParent();
			// Hides the title's parent container, not only the text view.
			parent.setVisibility(View.GONE);
		}

		mSubTitle = (TextView) mView.findViewById(R.id.modal_subtitle);
		if (mSubTitleRes > 0) {
			mSubTitle.setText(mSubTitleRes);
		} else {
			mSubTitle.setVisibility(View.GONE);
		}

		mDescription = (TextView) mView.findViewById(R.id.modal_description);
		if (mDescRes > 0) {
			mDescription.setText(mDescRes);
		} else {
			mDescription.setVisibility(View.GONE);
		}

		mMainButton = (Button) mView.findViewById(R.id.modal_action1);
		// This fragment dispatches both buttons by view id in onClick.
		mMainButton.setOnClickListener(this);
		mMainButton.setText(mMainRes);
		if (mMainListener == null) {
			mMainButton.setVisibility(View.GONE);
		}

		mSecondButton = (Button) mView.findViewById(R.id.modal_action2);
		mSecondButton.setOnClickListener(this);
		mSecondButton.setText(mSecondRes);
		if (mSecondListener == null) {
			mSecondButton.setVisibility(View.GONE);
		}

		return mView;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.modal_action1: {
			if (mMainListener != null) {
				mMainListener.onClick(v);
			}
			break;
		}
		case R.id.modal_action2: {
			if (mSecondListener != null) {
				mSecondListener.onClick(v);
			}
			break;
		}
		default:
			break;
		}
		// Dismisses after every click, with or without a listener.
		dismiss();
	}
}
