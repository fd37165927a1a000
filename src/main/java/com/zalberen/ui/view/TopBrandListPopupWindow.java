/*
 * Dialog for picking a brand by name search. Each edit of the search box, the keyboard search
 * action and the search button all run doSearch. doSearch sends the term and a paging object to
 * SearchService.getBrands, with this fragment as the response listener. Each response replaces the
 * displayed list. Tapping a row passes its Brand to the listener given to newInstance, hides the
 * keyboard and dismisses the dialog.
 */
package com.zalberen.ui.view;

import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.zalberen.R;
import com.zalberen.io.model.Brand;
import com.zalberen.io.ws.BaseErrorHandler;
import com.zalberen.io.ws.FeedResponse;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.SearchService;
import com.zalberen.util.FontManager;
import com.zalberen.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class TopBrandListPopupWindow extends DialogFragment implements
		View.OnClickListener, Response.Listener<ZalberenResponse<PagingDataResponse<Brand>>> {

	private View searchButton;
	private ListView brandListView;
	private TopBrandListAdapter adapter;
	private JsonObject mPagingData;
	private BaseErrorHandler mHandler;
	private String searchToken;
	private BrandSelectedListener brandSelectedListener;
	private EditText searchBox;
	private int colorGray;
	
	private List<Brand> mBrandList = new ArrayList<Brand>();

	/**
	 * The listener is stored in a field only, not in the fragment arguments.
	 */
	public static TopBrandListPopupWindow newInstance(BrandSelectedListener brandSelectedListener) {
		TopBrandListPopupWindow fragment = new TopBrandListPopupWindow();
		fragment.brandSelectedListener = brandSelectedListener;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new BaseErrorHandler(getActivity());
		initPagingData();
		// Read once and reused for every row the adapter creates.
		colorGray = getResources().getColor(R.color.zalberen_gray);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// No title bar, and the soft keyboard is asked to show when the dialog opens, matching the
		// focus requested on the search box.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View contentView = inflater.inflate(R.layout.popup_top_brand_list,
				container, false);

		searchButton = contentView.findViewById(R.id.searchButton);
		searchButton.setOnClickListener(this);

		brandListView = (ListView) contentView.findViewById(R.id.topBrandListView);
		brandListView.setOnItemClickListener(itemClickedListener);
			
		searchBox = (EditText) contentView.findViewById(R.id.searchBox);
		FontManager.getInstance((Application) getActivity().getApplicationContext())
				.setFont(searchBox);

		searchBox.addTextChangedListener(textWatcher);
		searchBox.setTextColor(getResources().getColor(R.color.zalberen_green));
		searchBox.setOnEditorActionListener(searchEditActionListener);

		searchBox.requestFocus();

		// The adapter reads mBrandList directly, so responses only need to refill that list and
		// notify.
		adapter = new TopBrandListAdapter();
		brandListView.setAdapter(adapter);

		return contentView;
	}

	/**
	 * Requests page 1 of 20 results in the Next direction, sent as the enum's ordinal.
	 */
	private void initPagingData() {
		mPagingData = new JsonObject();
		mPagingData.addProperty("Count", 20);
		mPagingData.addProperty("Direction",
				FeedResponse.PagingDirection.Next.ordinal());
		mPagingData.addProperty("Page", 1);
	}

	private void doSearch() {

		String searchText = searchBox.getText().toString();

		// A leading @ is dropped, so "@shoes" searches for "shoes".
		if (searchText.length() > 0 && searchText.startsWith("@"))
			searchText = searchText.substring(1);

		// Reset paging when the search term changes
		if (searchToken == null || !searchToken.equalsIgnoreCase(searchText))
			initPagingData();

		// The comparison above ignores case, so changing "Shoes" to "shoes" keeps the current
		// paging while the stored token takes the new spelling.
		searchToken = searchText;

		SearchService
				.getBrands(mPagingData, searchToken, this, mHandler);

	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			// Runs a search on every edit, including deletions that empty the box, which sends an
			// empty term.
			doSearch();

		}
	};
	
	private TextView.OnEditorActionListener searchEditActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Consumes only the IME search action; returning false leaves other actions to their
			// default handling.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {

				doSearch();
				return true;
			}

			return false;
		}

	};

	@Override
	public void onClick(View v) {
		if (v == searchButton) {
			doSearch();
		}
	}

	@Override
	public void onResponse(
			ZalberenResponse<PagingDataResponse<Brand>> resp) {

		// Each response replaces the list instead of appending, so only the latest page received
		// is shown.
		mBrandList.clear();
		mBrandList.addAll(resp.response.data.list);
		adapter.notifyDataSetChanged();
	}

	class TopBrandListAdapter extends BaseAdapter {
		/**
		 * Row padding of 10 converted by ViewUtils.toPixels, computed once when the adapter is
		 * created.
		 */
		int padding = ViewUtils.toPixels(10, getActivity());

		@Override
		public int getCount() {
			return mBrandList == null ? 0 : mBrandList.size();
		}

		@Override
		public Object getItem(int position) {
			return mBrandList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only new rows get color, padding and 18sp size; recycled rows keep them and just
			// receive new text.
			if (convertView == null) {
				ZalberenTextView textView = new ZalberenTextView(getActivity());
				convertView = textView;
				textView.setTextColor(colorGray);
				textView.setPadding(padding, padding, padding, padding);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			}

			((TextView) convertView).setText(mBrandList.get(position).brandName);
			// The Brand is stored as the row tag so the item click listener can read it from the
			// tapped view.
			convertView.setTag(mBrandList.get(position));
			
			return convertView;
		}

	}
	
	private AdapterView.OnItemClickListener itemClickedListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Without a listener a tap does nothing and the dialog stays open.
			if (brandSelectedListener != null) {
				brandSelectedListener.brandSelected((Brand) view.getTag());
				ViewUtils.hideKeyboard(searchBox);
				dismiss();
			}
		}
	};
	
	public interface BrandSelectedListener {
		void brandSelected(Brand brand);
	}

}
