/*
 * Lets the user look for friends by the email addresses in the device's contacts and lists the
 * matches through a UserAdapter in a pull-to-refresh list. setAdapter must run before the button
 * is tapped, because onClick works on the stored adapter. If that adapter already holds an email
 * list, setAdapter hides the button and background and attaches the list at once, skipping the
 * contact read. Otherwise a tap hides them, shows a progress dialog and runs ReadContactAsyncTask,
 * whose callback closes the dialog and attaches the list.
 */
package com.zalberen.ui.view;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalberen.R;
import com.zalberen.io.model.UserType;
import com.zalberen.ui.adapter.UserAdapter;
import com.zalberen.util.FontManager;
import com.zalberen.util.ReadContactAsyncTask;

import java.util.ArrayList;

public class FindFromAddressBookView extends FrameLayout implements View.OnClickListener {

	private Button searchButton;
	private ProgressDialog mDialog;
	private PullToRefreshListView mSearchUserListView;
	private UserAdapter addressbookUserAdapter;

	public FindFromAddressBookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public FindFromAddressBookView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * Inflates find_friend_addressbook into this frame and applies the app font to the search
	 * button through FontManager with the application context.
	 */
	private void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.find_friend_addressbook, this, true);

		searchButton = (Button) findViewById(R.id.findFromAbBtn);
		FontManager.getInstance((Application) context.getApplicationContext()).setFont(searchButton);

		searchButton.setOnClickListener(this);

		mSearchUserListView = (PullToRefreshListView) findViewById(R.id.searchResultListView);
	}

	public PullToRefreshListView getListView() {
		return mSearchUserListView;
	}

	public void setAdapter(UserAdapter addressbookAdapter) {
		this.addressbookUserAdapter = addressbookAdapter;

		if (addressbookUserAdapter.getEmailList() != null) {
			// hide the search button if already have the list
			searchButton.setVisibility(View.GONE);
			findViewById(R.id.backgroundImageView).setVisibility(View.GONE);
			addressbookAdapter.initPullToRefreshListView(mSearchUserListView);
			mSearchUserListView.setAdapter(addressbookAdapter);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == searchButton) {
			// The button and background are hidden before the read starts, and the dialog blocks
			// input until onRead or onError dismisses it.
			searchButton.setVisibility(View.GONE);
			findViewById(R.id.backgroundImageView).setVisibility(View.GONE);
			mDialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.please_wait));
			ReadContactAsyncTask readContactTask = new ReadContactAsyncTask(getContext(),
					new ReadContactAsyncTask.ReadEmailListener() {

						@Override
						public void onRead(ArrayList<String> result) {
							mDialog.dismiss();
							addressbookUserAdapter.setRequestUserType(UserType.Regular);
							addressbookUserAdapter.setEmailList(result);
							addressbookUserAdapter.initPullToRefreshListView(mSearchUserListView);
							mSearchUserListView.setAdapter(addressbookUserAdapter);
						}

						@Override
						public void onError(Exception e) {
							e.printStackTrace();
							mDialog.dismiss();
						}
					});
			readContactTask.execute();
		}
	}
}
