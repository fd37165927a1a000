/*
 * Shows an automatically scrolling carousel of three overlay images with radio-button page
 * indicators, plus either the login, sign-up and explore actions or, when a session already
 * exists, a progress bar while the logged-in user is fetched. The fragment itself receives the
 * Volley success and error callbacks and the dialog clicks. Success opens HomeActivity with any
 * launch values given through setLaunchValues and finishes the host activity. A service error logs
 * out and reveals the actions. scrollRunnable on mHandler advances the pager, while
 * CircularPagerAdapter pads the real pages with a copy at each end and jumps off a copy once
 * scrolling stops.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.ZalberenError;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.io.ws.services.UserService;
import com.zalberen.ui.MainNavigationHandler;
import com.zalberen.ui.activities.HomeActivity;
import com.zalberen.util.ViewUtils;

public class GetStartedFragment extends Fragment implements Response.Listener<ZalberenResponse<User>>, Response.ErrorListener, DialogInterface.OnClickListener {
	
	private ProgressBar mProgressBar;
	private TextView exploreLink;
	/**
	 * Set in onAttach by casting the host activity; if the cast fails the exception is only
	 * printed and this stays null.
	 */
	private GetStartedActionsListener listener;
	/**
	 * Forwarded as HomeActivity extras only when non-null, so they must be set before the user
	 * request returns.
	 */
	private String mEntityKey;
	private String mEntityValue;
	private View layoutGetStarted;
	private Button btnLogin,btnSignUp;
	
	private ViewPager mViewPager;
	
	/**
	 * A no-argument Handler is bound to the looper of the thread that constructs the fragment, so
	 * the carousel runnable runs there.
	 */
	private Handler mHandler=new Handler();
	
	public static GetStartedFragment newInstance(){
		return new GetStartedFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (GetStartedActionsListener) activity;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancels the pending carousel step so no page change is posted while the fragment is
		// stopped.
		mHandler.removeCallbacks(scrollRunnable);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutGetStarted = inflater.inflate(R.layout.fragment_getstarted, container,false);
		mProgressBar = (ProgressBar) layoutGetStarted.findViewById(R.id.progress);
		exploreLink = (TextView) layoutGetStarted.findViewById(R.id.fragment_getstarted_explore);
		btnLogin = (Button) layoutGetStarted.findViewById(R.id.fragment_getstarted_login_button);
		btnSignUp = (Button) layoutGetStarted.findViewById(R.id.fragment_getstarted_register_email_button);
		radioBtnContainer=(RadioGroup)layoutGetStarted.findViewById(R.id.radioBtnContainer);
		mViewPager=(ViewPager) layoutGetStarted.findViewById(R.id.viewpager);
		mViewPager.setAdapter(new CircularPagerAdapter(mViewPager));
		// Item 1 is the first real page; item 0 is the copy of the last one.
		mViewPager.setCurrentItem(1);
		
		// In the logged-in branch initViews is not called, so the buttons get no click listeners
		// unless the request fails with a service error.
		if(ZalberenWebService.getInstance(getActivity()).isUserLoggedIn()){
			UserService.getLoggedUser(this, this);
			mProgressBar.setVisibility(View.VISIBLE);
			exploreLink.setVisibility(View.GONE);
			layoutGetStarted.findViewById(R.id.buttonContainer).setVisibility(View.GONE);
		} else {
			initViews();
		}
		return layoutGetStarted;
	}

	/**
	 * Switches to the idle state: progress hidden, actions shown and wired to the listener;
	 * isInProgress turns false.
	 */
	private void initViews() {
		mProgressBar.setVisibility(View.GONE);
		layoutGetStarted.findViewById(R.id.buttonContainer).setVisibility(View.VISIBLE);
		exploreLink.setVisibility(View.VISIBLE);
		
		
		exploreLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				exploreClick();
			}
		});
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onGetStartedLoginClick();
			}
		});
		btnSignUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onGetStartedSignUpClick();
			}
		});
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// First automatic advance comes 2 s after the view exists; scrollRunnable then reschedules
		// itself.
		mHandler.postDelayed(scrollRunnable, 2000);
	}
	
	private void exploreClick() {
		Intent homeIntent = new Intent(getActivity(), HomeActivity.class);
		homeIntent.putExtra("selected_tab",MainNavigationHandler.EXPLORE_TAB);
		startActivity(homeIntent);
		// Finishing the host keeps Back from returning to this screen.
		getActivity().finish();
	}

	@Override
	public void onErrorResponse(VolleyError error) {	
		error.printStackTrace();
		// Dropped as in onResponse when the fragment was detached meanwhile.
		if (getActivity() == null) {
			return;
		}
		// A service error clears the login and shows the buttons; other errors keep the user
		// logged in, and their dialog's click handler closes the activity.
		if (error instanceof ZalberenError) {
			// Shows the message carried by the service error before the session is cleared.
			ViewUtils.showDialog(getActivity(), error.getMessage());
			ZalberenApplication.logout();
			initViews();
		} else {
			// Passing this as the click listener routes the dismissal to onClick, which finishes
			// the activity.
			ViewUtils.showDialog(getActivity(), R.string.internet_connection_error,this);
		}
	}
	
	public boolean isInProgress() {
		// The progress bar is visible only while the logged-in user request is pending.
		return mProgressBar.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onResponse(ZalberenResponse<User> response) {
		Activity activity = getActivity();
		// A reply reaching a fragment detached meanwhile (e.g. recreated on rotation) is dropped;
		// the new fragment asks again.
		if (activity == null) {
			return;
		}
		Intent intent = new Intent(activity, HomeActivity.class);
		if (mEntityKey != null) {
			intent.putExtra("launch_LAUNCH_ENTITY_KEY", mEntityKey);
		}
		if (mEntityValue != null) {
			intent.putExtra("launch_LAUNCH_ENTITY_VALUE", mEntityValue);
		}
		activity.startActivity(intent);
		activity.finish();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Closing the connection-error dialog ends the host activity.
		getActivity().finish();
	}

	public void setLaunchValues(String entityKey, String entityValue) {
		mEntityKey = entityKey;
		mEntityValue = entityValue;
	}

	public interface GetStartedActionsListener {
		public void onGetStartedLoginClick();
		public void onGetStartedSignUpClick();
	}
	
	protected int index;
	protected RadioGroup radioBtnContainer;
	private Runnable scrollRunnable=new Runnable() {
		
		@Override
		public void run() {
			// With 5 pages, current 3 gives 4; current 4 gives 5 % 5 = 0. Either way the idle
			// handler then jumps from the copy to the matching real page.
			index=mViewPager.getCurrentItem()+1;
			index=index % mViewPager.getAdapter().getCount();
			mViewPager.setCurrentItem(index,true);
			// Repeats every 3 s until removeCallbacks in onStop or onUserInteraction.
			mHandler.postDelayed(scrollRunnable,3000);
		}
	};
	
	public void onUserInteraction(){
		// Removing first keeps a single pending step, so interaction postpones the next advance to
		// 2 s from now.
		mHandler.removeCallbacks(scrollRunnable);
		mHandler.postDelayed(scrollRunnable,2000);
	}
	
	public class CircularPagerAdapter extends PagerAdapter {
		private final int actualNoOfIDs = 3;
		// one extra page at each end for the wrap-around
		private int count = actualNoOfIDs + 2;

		public CircularPagerAdapter(final ViewPager pager) {
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
					// Jumps only when idle, without animation: position 0 goes to pageCount - 2 =
					// 3 and position 4 goes to 1, so the swap is not visible.
					if (state == ViewPager.SCROLL_STATE_IDLE) {
						int position = pager.getCurrentItem();
						int pageCount = getCount();
						if (position == 0) {
							pager.setCurrentItem(pageCount - 2, false);
						} else if (position == pageCount - 1) {
							pager.setCurrentItem(1, false);
						}
					}
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageSelected(int position) {
					RadioButton radioBtn;
					// Position p checks indicator p - 1; with three indicators, positions 1..3
					// check 0..2, position 0 checks the last and position 4 the first.
					if(position<1){
						radioBtn=((RadioButton)radioBtnContainer.getChildAt(radioBtnContainer.getChildCount()-1));
					} else if(position>radioBtnContainer.getChildCount()){
						radioBtn=((RadioButton)radioBtnContainer.getChildAt(0));
					} else
						radioBtn=((RadioButton)radioBtnContainer.getChildAt(position-1));
					if(radioBtn!=null)
						radioBtn.setChecked(true);
				}
			});
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			Context ctx=getActivity();
			ImageView view = new ImageView(ctx);
			// Positions 0 and 3 show overlay 3 and positions 1 and 4 show overlay 1, so each end
			// copy matches the real page it jumps to.
			int resId = R.drawable.signup_overlay_1;
			switch (position) {
			case 0:
				resId = R.drawable.signup_overlay_3;
				break;
			case 1:
				resId = R.drawable.signup_overlay_1;
				break;
			case 2:
				resId = R.drawable.signup_overlay_2;
				break;
			case 3:
				resId = R.drawable.signup_overlay_3;
				break;
			case 4:
				resId = R.drawable.signup_overlay_1;
				break;
			}
			ViewPager.LayoutParams params=new ViewPager.LayoutParams();
			params.width=ViewGroup.LayoutParams.MATCH_PARENT;
			params.height=ViewGroup.LayoutParams.MATCH_PARENT;
			view.setScaleType(ImageView.ScaleType.FIT_END);
			view.setImageResource(resId);
			// The ImageView itself is the page key, which isViewFromObject compares by identity.
			collection.addView(view,params);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}
	}
	
}
