/*
 * Shows a web page in an in-app WebView with back, forward, refresh and share buttons. The URL
 * comes from the arguments and is loaded in onViewCreated with a Referer header and the app
 * version appended to the user agent. The WebViewClient drives the progress spinner, the enabled
 * state of back and forward, the page-title fallback and a jump to the URL's anchor after each
 * load. While started it hides the HomeActivity tab bar, showing it again on stop, and
 * onDestroyView stops and destroys the WebView.
 */
package com.zalberen.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalberen.R;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.ui.activities.HomeActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BrowserFragment extends Fragment {

    public static final String KEY_BROWSER_TITLE = "browser_title";
	public static final String KEY_URL = "browser_url";
    /**
     * Passed as the Referer header with the initial loadUrl in onViewCreated.
     */
    private static final String REFERAL_URL = "http://www.app-site.example";


	private String urlStr;
    private String titleText;
	private ActionBarActivity mActivity;
	private View mView;
	private WebView mWebView;
	private View mBackButton;
	private View mForwardButton;
	private View mRefreshButton;
	private View mShareBtn;


    /**
     * The share dialog's open-in-browser button hands the current page URL to whichever app
     * handles ACTION_VIEW.
     */
    private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView
                    .getUrl()));
            startActivity(i);
        }
    };
	
	

	private static String toJavaScriptString(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 2);
		sb.append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		sb.append('"');
		return sb.toString();
	}

	/**
	 * Only the URL is put in the arguments.
	 */
	public static BrowserFragment newInstance(Context ctx, String url) {
		BrowserFragment frag = new BrowserFragment();
		Bundle args = new Bundle();
		args.putString(KEY_URL, url);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
        // The title is optional; when it is null or empty, onPageFinished shows the loaded page's
        // own title instead.
        titleText = args.getString(KEY_BROWSER_TITLE);
		urlStr= args.getString(KEY_URL);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = (ActionBarActivity) getActivity();
		mView = inflater.inflate(R.layout.fragment_browser, container, false);
		mBackButton = mView.findViewById(R.id.backBtn);
		mForwardButton = mView.findViewById(R.id.forwardBtn);
		mRefreshButton = mView.findViewById(R.id.refreshBtn);
		mShareBtn = mView.findViewById(R.id.shareBtn);
		mBackButton.setOnClickListener(mOnClickListener);
		mForwardButton.setOnClickListener(mOnClickListener);
		mRefreshButton.setOnClickListener(mOnClickListener);
        mShareBtn.setOnClickListener(mOnClickListener);
		mWebView = (WebView) mView.findViewById(R.id.webView);
        // A fresh WebView has no history, so both buttons start disabled and are refreshed each
        // time a page finishes.
        mBackButton.setEnabled(mWebView.canGoBack());
    	mForwardButton.setEnabled(mWebView.canGoForward());
    	mWebView.setWebViewClient(new WebViewClient() {
    		@Override
    		public void onPageStarted(WebView view, String url, Bitmap favicon) {
    			super.onPageStarted(view, url, favicon);
    			if(mActivity != null){
    				mActivity.setSupportProgressBarIndeterminateVisibility(true);
    			}
    		}
    		
    		@Override
    		public void onPageFinished(WebView view, String url) {
    			
    			// A page can finish loading after the fragment is detached, so nothing is touched
    			// without an activity.
    			if (getActivity() != null) {
    				if(mActivity != null){
    					mActivity.setSupportProgressBarIndeterminateVisibility(false);
    				}
        			mBackButton.setEnabled(mWebView.canGoBack());
        			mForwardButton.setEnabled(mWebView.canGoForward());

        			String title = view.getTitle();
                    if (titleText == null || titleText.length() == 0){
                        ((CustomTitleActionBarListener)getActivity()).setCustomTitle(title);
                    }
        			
        			// Scroll to the anchor of the loaded URL once the page has loaded
        			int index = url.indexOf('#');
        			// For page#faq the anchor is faq, and the page runs
        			// javascript:window.location.hash="faq"; a trailing '#' with nothing after it
        			// is ignored.
        			if (index != -1) {
        				String anchor = url.substring(index + 1, url.length());
        				if (!TextUtils.isEmpty(anchor)) {
        					mWebView.loadUrl("javascript:window.location.hash=" + toJavaScriptString(anchor) + ";");
        				}
        			}
        			
        		}
        	}
    		
    	});
		// JavaScript has to stay on for the page and for the anchor jump, which is done through a
		// javascript: URL.
		mWebView.getSettings().setJavaScriptEnabled(true);
		return mView;
	}
	
	@Override
	public void onResume() {
		super.onResume();

        Context ctx = getActivity();
        // Pushes the optional title on every resume, before any page title that onPageFinished may
        // set.
        if(ctx instanceof  CustomTitleActionBarListener){
            ((CustomTitleActionBarListener)ctx).setCustomTitle(titleText);
        }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// mActivity is set in onCreateView, which runs before onStart, so this check sees the
		// host.
		if (mActivity instanceof HomeActivity) {
            ((HomeActivity)mActivity).hideTabBar();
        }
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (mActivity instanceof HomeActivity) {
            ((HomeActivity)mActivity).showTabBar();
        }
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Loading is stopped and the WebView is taken out of the root layout before destroy(), and
		// the references are dropped afterwards.
		mWebView.stopLoading();
		((ViewGroup) mView).removeAllViews();
		mWebView.destroy();
		mView = null;
		mWebView = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	
		Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Referer",REFERAL_URL);
        // The app version name is appended to the default user agent after " SocialApp ADD_"; if
        // the package lookup fails, the default agent is kept and the page still loads.
        String userAgent = mWebView.getSettings().getUserAgentString();
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            userAgent += " SocialApp ADD_" + pInfo.versionName;
            mWebView.getSettings().setUserAgentString(userAgent);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
		mWebView.loadUrl(urlStr, extraHeaders);
	}

	/**
	 * One listener serves all four toolbar buttons and dispatches on view id; back and forward
	 * check the history first, so a tap at either end does nothing.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.backBtn:
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
				break;
			case R.id.forwardBtn:
				if (mWebView.canGoForward()) {
					mWebView.goForward();
				}
				break;
			case R.id.shareBtn:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(mWebView.getUrl());
                // With cancelable off, the dialog closes only through its two buttons.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.open_in_browser,
                        dialogListener);
                builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();
                break;
                
			case R.id.refreshBtn:
				mWebView.reload();
				break;
			default:
				break;
			}
		}
	};

}
