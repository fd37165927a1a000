/*
 * Runs a token-style Foursquare OAuth login inside a dialog: onCreate builds a WebView sized from
 * dimension resources and loads the authorize URL, and a WebViewClient checks each page start for
 * an access token in the URL fragment. The first token found goes to the listener and the dialog
 * is dismissed. Every dismissal, including that one, also reports onCancel to the same listener. A
 * separate ProgressDialog is shown while ordinary pages load and hidden when each finishes.
 */
package com.ixtaren.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalberen.R;

public class FoursquareOAuthDialog extends Dialog {
    
    public final static String CALLBACK_URL = "yappemfs://foursquare";
    public final static String CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
    
    private WebView oauthWebView;
    private FoursquareOAuthListener listener;
    private ProgressDialog progressDialog;
    
    /**
     * Set once the token has been delivered, so a later page start carrying the same fragment does
     * not notify the listener a second time.
     */
    private boolean hasNotifiedListener;
    
    public FoursquareOAuthDialog(Context context,
            FoursquareOAuthListener listener) {
        super(context);
        
        this.listener = listener;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        
        progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage("Loading...");
        
        oauthWebView = new WebView(getContext());
        final Resources res = getContext().getResources();
        
        final int height = res.getDimensionPixelSize(R.dimen.story_dimension_heigth);
        final int width = res.getDimensionPixelSize(R.dimen.story_dimension_width);
        
        setContentView(oauthWebView, new ViewGroup.LayoutParams(width, height));
        
        // response_type=token asks for the implicit grant, so the token comes back appended as a
        // fragment to CALLBACK_URL rather than as a code to exchange.
        String url = res.getString(R.string.url_foursquare_authenticate) + "?client_id="
                + CLIENT_ID + "&response_type=token&redirect_uri="
                + CALLBACK_URL;

        oauthWebView.getSettings().setJavaScriptEnabled(true);
        oauthWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                String tokenMarker = "#access_token=";    
                
                int charPos = url.indexOf(tokenMarker);
                if(charPos > -1) {
                    // Takes everything after the marker to the end of the URL. For a start URL of
                    // CALLBACK_URL + "#access_token=abc", charPos is the index of '#' and the
                    // substring begins 14 characters later, giving "abc".
                    String accessToken = url.substring((tokenMarker.length() + charPos), url.length());
                    
                    if (!hasNotifiedListener) {
                        listener.onFoursquareLogin(accessToken);
                        // dismiss() also triggers onCancel through the override below, so a
                        // listener sees onFoursquareLogin followed by onCancel.
                        FoursquareOAuthDialog.this.dismiss();
                        oauthWebView.stopLoading();
                        hasNotifiedListener = true;
                    }
                } else {
                    // Shown for every page start that carries no token; onPageFinished hides it
                    // again.
                    progressDialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressDialog.dismiss();
            }      
        });
        
        oauthWebView.loadUrl(url);
    }
    
    @Override
    public void dismiss() {
        super.dismiss();
        listener.onCancel();
    }
}
