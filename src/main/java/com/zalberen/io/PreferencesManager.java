/*
 * Wraps one private SharedPreferences file behind a lazily created singleton that holds the
 * application context. Server settings arrive as numbered key-value pairs and are stored under
 * SettingKey names. User ids, social tokens and per-network default flags live in the same file
 * under the string constants. Every getter and setter opens the file afresh, and each write
 * commits at once, so the next read sees it. ShareStringPreference carries share and invite texts
 * and fills their placeholders with a link and the logged-in user's profile URL.
 */
package com.zalberen.io;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.model.AccountType;
import com.zalberen.io.model.KVP;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.ZalberenWebService;

import java.util.List;

public class PreferencesManager {

	/**
	 * Declaration order matters: storeSettings maps server key n to the constant at position n-1,
	 * so MD5Key is key 1 and SaveOnSearch is key 18. Inserting or reordering constants moves every
	 * stored setting to a different name.
	 */
	public enum SettingKey {
		MD5Key,
		UTime,
		TwKey,
		TwSecret,
		FbKey,
		FbSecret,
		AWSAccessKey,
		AWSSecretKey,
		ScandItKey,
		GoogleShopKey,
		BestBuyKey,
		ShopSavvyKey,
		ScannerKey_1,
		ScannerKey_2,
		ScannerKey_3,
		ScannerKey_4,
		AvailableScanners,
		SaveOnSearch
	}
	
	/**
	 * The single preferences file every method here reads and writes; the string constants below
	 * are keys inside it, next to the SettingKey names.
	 */
	public static final String ZALBEREN_SETTINGS_SHARED_PREFRENCES = "com.zalberen.keys";
	public static final String USER_ID = "userId";
	public static final String LAST_USER_ID = "lastUserId";
    public static final String FACEBOOK_TOKEN = "facebook_token_preferences";
    public static final String FACEBOOK_EXPIRE_TOKEN = "facebook_expires_preferences";
    public static final String TWITTER_TOKEN_PREFERENCES = "twitter_token_preferences";
    public static final String TWITTER_TOKEN_SECRET_PREFERENCES = "twitter_token_secret_preferences";
    public static final String TWITTER_USER_ID_PREFERENCES = "twitter_user_id_preferences";
    public static final String FOURSQUARE_TOKEN = "foursquare_token";
    public static final String FOURSQUARE_USER_ID = "foursquare_userid";
    public static final String FACEBOOK_USER_ID = "facebook_userid";
    public static final String TWITTER_DEFAULT = "twitter_social_default";
    public static final String FACEBOOK_DEFAULT = "facebook_social_default";
    public static final String FOURSQUARE_DEFAULT = "foursquare_social_default";

    /**
     * Created on the first getInstance call and reused after that.
     */
    public static PreferencesManager sInstance;
    
    private Context mContext;
    
    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold on to
     * an Activity.
     */
    private PreferencesManager(Context context) {
    	mContext = context.getApplicationContext();
    }
    
    /**
     * Only the first caller's context is used; the contexts passed on later calls are ignored.
     */
    public static PreferencesManager getInstance(Context context) {
    	if(sInstance == null) {
    		sInstance = new PreferencesManager(context);
    	}
    	return sInstance;
    }
    
    /**
     * Settings count as loaded once MD5Key has been stored, which happens when a server list given
     * to storeSettings includes key 1.
     */
    public boolean hasSettings() {
    	final SharedPreferences settings = mContext.getSharedPreferences(ZALBEREN_SETTINGS_SHARED_PREFRENCES, Activity.MODE_PRIVATE);
    	return settings.contains(SettingKey.MD5Key.name());
    }
    
    /**
     * Same check for the extended set, keyed on AWSAccessKey, which is server key 7.
     */
    public boolean hasExtendedSettings() {
    	final SharedPreferences settings = mContext.getSharedPreferences(ZALBEREN_SETTINGS_SHARED_PREFRENCES, Activity.MODE_PRIVATE);
    	return settings.contains(SettingKey.AWSAccessKey.name());
    }
    
    // store settings in the shared preference
    public void storeSettings(List<KVP> settings) {
    	final SharedPreferences settingsPrefs = mContext.getSharedPreferences(ZALBEREN_SETTINGS_SHARED_PREFRENCES, Activity.MODE_PRIVATE);
    	final SharedPreferences.Editor editor = settingsPrefs.edit();
    	for(KVP setting : settings) {
    		// Keys outside 1..18 are skipped without error, for example key 0 or key 19, while key
    		// 3 lands under TwKey.
    		if(setting.key > 0 && setting.key <= SettingKey.values().length) {
    			SettingKey key = SettingKey.values()[setting.key - 1];
    			editor.putString(key.name(), setting.value);
    		}
    	}
    	// A single commit after the loop writes all accepted pairs together, synchronously on the
    	// calling thread.
    	editor.commit();
    }
    
    public String getValue(SettingKey key) {
    	return getValue(key.name());
    }
    
    /**
     * Returns null when the key was never stored.
     */
    public String getValue(String key) {
    	final SharedPreferences settingsPrefs = mContext.getSharedPreferences(ZALBEREN_SETTINGS_SHARED_PREFRENCES, Activity.MODE_PRIVATE);
    	return settingsPrefs.getString(key, null);
    }
    
    /**
     * An absent key yields -1, unlike getUserId and getLastUserId, which fall back to 0.
     */
    public long getLong(String key) {
    	final SharedPreferences settingsPrefs = mContext.getSharedPreferences(ZALBEREN_SETTINGS_SHARED_PREFRENCES, Activity.MODE_PRIVATE);
    	return settingsPrefs.getLong(key, -1);
    }
    
    /**
     * 0 means no user id is stored.
     */
    public long getUserId() {
    	final SharedPreferences settingsPrefs = mContext.getSharedPreferences(ZALBEREN_SETTINGS_SHARED_PREFRENCES, Activity.MODE_PRIVATE);
    	return settingsPrefs.getLong(USER_ID, 0);
    }
    
    public long getLastUserId() {
    	final SharedPreferences settingsPrefs = mContext.getSharedPreferences(ZALBEREN_SETTINGS_SHARED_PREFRENCES, Activity.MODE_PRIVATE);
    	return settingsPrefs.getLong(LAST_USER_ID, 0);
    }
    
    /**
     * Commits synchronously, so a following getUserId sees the new value.
     */
    public void setUserId(long userId) {
    	mContext.getSharedPreferences(ZALBEREN_SETTINGS_SHARED_PREFRENCES, Activity.MODE_PRIVATE).edit().putLong(USER_ID, userId).commit();
    }
    
    public void setLastUserId(long userId) {
    	mContext.getSharedPreferences(ZALBEREN_SETTINGS_SHARED_PREFRENCES, Activity.MODE_PRIVATE).edit().putLong(LAST_USER_ID, userId).commit();
    }
    
    public boolean containsValue(String key) {
    	final SharedPreferences settingsPrefs = mContext.getSharedPreferences(ZALBEREN_SETTINGS_SHARED_PREFRENCES, Activity.MODE_PRIVATE);
    	return settingsPrefs.contains(key);
    }
    
    public void storeStringValue(String key, String value) {
    	mContext.getSharedPreferences(ZALBEREN_SETTINGS_SHARED_PREFRENCES, Activity.MODE_PRIVATE).edit().putString(key, value).commit();
    }
    
    /**
     * Each network has its own boolean flag, false until set; an AccountType with no case here
     * reports false.
     */
    public boolean isSocialDefaultEnabled(AccountType type) {
    	SharedPreferences prefs = mContext.getSharedPreferences(ZALBEREN_SETTINGS_SHARED_PREFRENCES, Activity.MODE_PRIVATE);
    	boolean defaultEnabled = false;
    	
    	switch(type) {
	    	case Facebook:
	    		defaultEnabled = prefs.getBoolean(FACEBOOK_DEFAULT, false);
	    		break;
	    	case Twitter:
	    		defaultEnabled = prefs.getBoolean(TWITTER_DEFAULT, false);
	    		break;
	    	case Foursquare:
	    		defaultEnabled = prefs.getBoolean(FOURSQUARE_DEFAULT, false);
	    		break;
    	}
    	
    	return defaultEnabled;
    }
    
    /**
     * An account type with no case here writes nothing.
     */
    public void setSocialDefaultEnabled(AccountType type, boolean socialDefault) {
    	SharedPreferences prefs = mContext.getSharedPreferences(ZALBEREN_SETTINGS_SHARED_PREFRENCES, Activity.MODE_PRIVATE);
    	
    	switch(type) {
	    	case Facebook:
	    		prefs.edit().putBoolean(FACEBOOK_DEFAULT, socialDefault).commit();
	    		break;
	    	case Twitter:
	    		prefs.edit().putBoolean(TWITTER_DEFAULT, socialDefault).commit();
	    		break;
	    	case Foursquare:
	    		prefs.edit().putBoolean(FOURSQUARE_DEFAULT, socialDefault).commit();
	    		break;
    	}
    }
    
    /**
     * Gives callers the raw file, for keys or operations these methods do not cover.
     */
    public SharedPreferences getAppSharedPreferences() {
    	return mContext.getSharedPreferences(ZALBEREN_SETTINGS_SHARED_PREFRENCES, Activity.MODE_PRIVATE);
    }
    
    /**
     * Gson fills each field from the JSON name given in its SerializedName annotation.
     */
    public static class ShareStringPreference {
    	@SerializedName("EmailSharingMessage")
    	public String emailShareMessage; 
    	
    	@SerializedName("FacebookSharingMessage")
    	public String facebookShareMessage;
    	
    	@SerializedName("TwitterSharingMessage")
    	public String twitterShareMessage;
    	
    	@SerializedName("EmailSharingSubject")
    	public String emailShareSubject;
    	
    	@SerializedName("FacebookInviteMessage")
    	public String facebookInviteMessage;
    	
    	@SerializedName("TwitterInviteMessage")
    	public String twitterInviteMessage;
    	
    	@SerializedName("EmailInviteSubject")
    	public String emailInviteSubject;
    	
    	@SerializedName("EmailInviteMessage")
    	public String emailInviteMessage;
    	
    	@SerializedName("TextInviteMessage")
    	public String textInviteMessage;
    	
    	/**
    	 * Null or empty input gives an empty string. %link% becomes the given link. %profilelink%
    	 * becomes WEB_BASE_URL/profiles/<userId>/<userName> when a user is logged in and present,
    	 * and an empty string otherwise. For example, with userId 42 and userName u1, "See
    	 * %profilelink%" becomes "See <base>/profiles/42/u1".
    	 */
    	public static String shareStringReplace(String string, String link) {
    		if(TextUtils.isEmpty(string)) {
    			return "";
    		}
    		String profileLink = "";
    		if(ZalberenWebService.getInstance(ZalberenApplication.getInstance()).isUserLoggedIn()) {
    			User user = ZalberenApplication.getInstance().getLoggedUser();
    			if(user != null) {
    				profileLink = ZalberenWebService.WEB_BASE_URL + "/profiles/" + user.userId + "/" + user.userName; 
    			} 
    		}
    		return string.replace("%link%", link).replace("%profilelink%", profileLink);
    	}
    }
}
