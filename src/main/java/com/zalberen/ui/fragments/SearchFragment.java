/*
 * Runs a search screen with a text field, a clear button, a search icon and one list that shows
 * either the main results or a "view all" list for one section. When created as embedded, a
 * submitted query is not searched here; a new SearchFragment carrying the query is pushed, and it
 * searches as soon as its view is built. Otherwise doSearch queries mSearchAdapter, optionally by
 * type. Tapping a section header switches to mViewAllAdapter using the main results' search token,
 * and a new search or back returns to the main results.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.io.ws.SearchContentResponse;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.ui.MainNavigationHandler;
import com.zalberen.ui.NavigationCallback;
import com.zalberen.ui.adapter.SearchAdapter;
import com.zalberen.util.ViewUtils;

public class SearchFragment extends Fragment implements TextView.OnEditorActionListener, AdapterView.OnItemClickListener, BackFragmentHandler {

	public static final String ARGUMENT_EMBEDDED = "ARGUMENT_EMBEDDED";
	public static final String ARGUMENT_QUERY = "ARGUMENT_QUERY";

	/**
	 * Set while the list shows mViewAllAdapter. The field outlives view recreation, so
	 * onCreateView reattaches the matching adapter.
	 */
	private boolean mIsInViewAll = false;

	private View mView;
	private EditText mEditText;
	private ImageButton mClearText;
	private ListView mListView;
	private SearchAdapter mSearchAdapter;
	private SearchAdapter mViewAllAdapter;
	private ActionBarActivity mActivity;
	/**
	 * Controls whether the keyboard is raised when the view is created; it stays true only until
	 * the first local search.
	 */
	private boolean mFirstSearch = true;
	private boolean mIsEmbedded = false;
	private MainNavigationHandler.FeedItemDisplayer mDisplayer;
	/**
	 * A value of -1 means an untyped search. setSearchType must run before onViewCreated to change
	 * the title, and before a search to filter it.
	 */
	private int mSearchType = -1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (ActionBarActivity) activity;
		// The host must be both an ActionBarActivity and a FeedItemDisplayer, or attaching fails
		// with a ClassCastException.
		mDisplayer = (MainNavigationHandler.FeedItemDisplayer) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both adapters are created here, not in onCreateView, so their results survive view
		// recreation.
		mSearchAdapter = new SearchAdapter(getActivity());
		mViewAllAdapter = new SearchAdapter(getActivity());		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_search, container, false);
		mListView = (ListView) mView.findViewById(R.id.search_listview);
		mEditText = (EditText) mView.findViewById(R.id.search_edittext);
		mClearText = (ImageButton) mView.findViewById(R.id.search_cleartext);

		// register listeners
		mEditText.setOnEditorActionListener(this);
		
		mView.findViewById(R.id.searchImageView).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSearch();				
			}
		});

		if (mIsInViewAll) {
			mViewAllAdapter.initListView(mListView);
			mListView.setAdapter(mViewAllAdapter);			
		} else {
			mSearchAdapter.initListView(mListView);		
			mListView.setAdapter(mSearchAdapter);			
		}

		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mClearText.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
			}
		});

		mClearText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditText.setText("");
			}
		});

		// mIsEmbedded is set here, before onViewCreated reads it. A fragment pushed by doSearch
		// carries only a query, so it is not embedded and searches in its own list.
		Bundle arguments = getArguments();
		if (arguments != null) {
			mIsEmbedded = arguments.getBoolean(ARGUMENT_EMBEDDED);
			if (arguments.getString(ARGUMENT_QUERY) != null) {
				String query = arguments.getString(ARGUMENT_QUERY);
				if (query != null) {
					mEditText.setText(query);
					doSearch();
				}
			}
		}

		return mView;
	}
	
	public void setSearchType(final int searchType) {
		mSearchType = searchType;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView.setOnItemClickListener(this);

		if (!mIsEmbedded) {
			int titleId = R.string.search_zalberen;
			// Mission search
			if (mSearchType == SearchAdapter.SEARCH_MISSION) {
				titleId = R.string.search_mission;
			}
			if (mActivity instanceof CustomTitleActionBarListener) {
				((CustomTitleActionBarListener)mActivity).setCustomTitle(titleId);
			}
			
			if (mFirstSearch) {
				ViewUtils.showKeyboard(mEditText);
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the action bar title and hides the keyboard when the fragment leaves its host.
		mActivity.getSupportActionBar().setTitle("");
		ViewUtils.hideKeyboard(mEditText);
	}

	protected void doSearch() {
		ViewUtils.hideKeyboard(mEditText);
		String query = mEditText.getText().toString();
		// An embedded search with a navigating host hands the query to a new fragment and empties
		// this field; otherwise the search runs in place.
		if (mIsEmbedded && getActivity() instanceof NavigationCallback) {
			Fragment searchFragment = new SearchFragment();
			Bundle args = new Bundle();
			args.putString(SearchFragment.ARGUMENT_QUERY, query);
			searchFragment.setArguments(args);
			mEditText.setText("");
			((NavigationCallback) getActivity()).navigateTo(searchFragment);
		} else {
			mFirstSearch = false;
			// Switches back from a view-all list before a new query, so results land in the main
			// list.
			setupSearchAdapterIfNeeded();			
			if (mSearchType != -1) {
				mSearchAdapter.search(mSearchType, query);
			} else {
				mSearchAdapter.search(query);
			}
		}
		
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH && v == mEditText) {
			doSearch();
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The guard checks the main adapter's count, even while the view-all list is showing.
		if (mSearchAdapter.getCount() > 0) {
			SearchContentResponse.SearchItem item = null;
			if (mIsInViewAll) {
				item = mViewAllAdapter.getItem(position);				
			} else {
				item = mSearchAdapter.getItem(position);
			}

			// Ordinary rows open the feed item through the host. A header in the main results
			// opens view-all, using the header's feed id cast to int as the section type and the
			// last search token. A header inside view-all does nothing.
			if (!(item instanceof SearchContentResponse.SearchHeader)) {
				mDisplayer.onDisplayFeedItem(item.getFeedId(), item.getFeedType());
			} else if(!mIsInViewAll){
				SearchContentResponse.SearchHeader header = (SearchContentResponse.SearchHeader) item;
				mListView.removeFooterView(mSearchAdapter.getBottomView());				
				mViewAllAdapter.initListView(mListView);
				mListView.setAdapter(mViewAllAdapter);
				
				mViewAllAdapter.search((int)header.getFeedId(), mSearchAdapter.getSearchToken());
				mIsInViewAll = true;				
			}
		}
	}
	
	private void setupSearchAdapterIfNeeded() {
		if (mIsInViewAll) {
			mListView.removeFooterView(mViewAllAdapter.getBottomView());			
			mSearchAdapter.initListView(mListView);		
			mListView.setAdapter(mSearchAdapter);
			mIsInViewAll = false;
		}
	}

	/**
	 * Back is consumed only in view-all, returning to the main results; otherwise false lets the
	 * host handle it.
	 */
	@Override
	public boolean onBackPressed() {
		if (mIsInViewAll) {
			setupSearchAdapterIfNeeded();
			return true;
		}
		return false;
	}
}
