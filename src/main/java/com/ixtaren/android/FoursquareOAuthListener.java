package com.ixtaren.android;

/**
 * Callbacks for FoursquareOAuthDialog; onCancel also follows onFoursquareLogin because dismissal
 * always reports it.
 */
public interface FoursquareOAuthListener {
    
    /**
     * Notifies the listener that the user has logged in to Foursquare successfully.
     * 
     * @param accessToken
     *            The access token for the user who logged in.
     */
    void onFoursquareLogin(String accessToken);
    
    /**
     * Notifies the listener that the user cancelled the OAuth flow.
     */
    void onCancel();
}
