/*
 * Inflates the search layout and runs a search from the keyboard's search action or the search
 * icon: it hides the keyboard, puts the adapter given to setAdapter on the list the first time,
 * then hands the adapter the box's text. setAdapter must come before the first search or a restore
 * that holds list state. Saving keeps the query and, once results were shown, the list's own
 * state.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.ui.adapter.SearchUserResultsAdapter;
import com.zalberen.util.ViewUtils;

/**
 * The find-friends search page: a search box over the list of users whose names match it. The
 * results adapter is put on the list with the first search, and pages in the users of each new
 * search.
 */
public class SearchUserView extends FrameLayout implements TextView.OnEditorActionListener, View.OnClickListener {

    private static final String KEY_QUERY = "query";
    /**
     * Stored only when the list had an adapter, so its presence tells onRestore that results were
     * showing.
     */
    private static final String KEY_LIST = "list";

    private EditText mSearchText;
    private ListView mListView;
    private SearchUserResultsAdapter mAdapter;

    public SearchUserView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.fragment_search, this, true);
        mSearchText = (EditText) findViewById(R.id.search_edittext);
        mSearchText.setOnEditorActionListener(this);
        findViewById(R.id.searchImageView).setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.search_listview);
    }

    public ListView getListView() {
        return mListView;
    }

    public void setAdapter(SearchUserResultsAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other actions return false and are left to the text box.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            search();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        search();
    }

    private void search() {
        ViewUtils.hideKeyboard(mSearchText);
        showResults();
        // Runs after showResults, so the adapter is already on the list when its token changes.
        mAdapter.setSearchToken(mSearchText.getText().toString());
    }

    private void showResults() {
        // Whether the list has an adapter marks that results are shown; initListView and
        // setAdapter run once.
        if (mListView.getAdapter() == null) {
            mAdapter.initListView(mListView);
            mListView.setAdapter(mAdapter);
        }
    }

    public Bundle onSaveState() {
        Bundle state = new Bundle();
        state.putString(KEY_QUERY, mSearchText.getText().toString());
        if (mListView.getAdapter() != null) {
            state.putParcelable(KEY_LIST, mListView.onSaveInstanceState());
        }
        return state;
    }

    public void onRestore(Bundle state) {
        // Only the text comes back; no search is run here.
        mSearchText.setText(state.getString(KEY_QUERY));
        if (state.containsKey(KEY_LIST)) {
            // The list gets its adapter again before the saved list state is applied to it.
            showResults();
            mListView.onRestoreInstanceState(state.getParcelable(KEY_LIST));
        }
    }
}
