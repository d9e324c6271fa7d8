/*
 * Static helpers that store and load four string values in the application's default
 * SharedPreferences: user key, username, full name and avatar. Each public read or save method
 * passes its private key constant to readStringPrefs or savePrefs. The avatar is kept as a string,
 * like the other values.
 */
package com.belroza.android.lib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {
	
	private static final String PREFS_USERKEY = "userKey";
	
	private static final String PREFS_AVATAR = "avatar";
	private static final String PREFS_FULLNAME = "fullName";
	private static final String PREFS_USERNAME = "username";
	
	public static String readUserKey(Context context) {
		return readStringPrefs(context, PREFS_USERKEY);
	}

	public static void saveUserKey(Context context, String userKey) {
		savePrefs(context, PREFS_USERKEY, userKey);
	}
	
	public static String readUsername(Context context) {
		return readStringPrefs(context, PREFS_USERNAME);		
	}

	public static void saveUsername(Context context, String username) {
		savePrefs(context, PREFS_USERNAME, username);
	}
	
	public static String readFullName(Context context) {
		return readStringPrefs(context, PREFS_FULLNAME);
	}

	public static void saveFullName(Context context, String fullName) {
		savePrefs(context, PREFS_FULLNAME, fullName);
	}
	
	public static String readAvatar(Context context) {
		return readStringPrefs(context, PREFS_AVATAR);
	}

	public static void saveAvatar(Context context, String avatar) {
		savePrefs(context, PREFS_AVATAR, avatar);
	}
	
	private static String readStringPrefs(Context context, String prefsKey) {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context); 
		// Returns null when the key has never been saved or has been removed.
		return myPrefs.getString(prefsKey, null);
	}
	
	private static void savePrefs(Context context, String prefsKey, String prefsValue) {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context); 
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		// Saving a null value removes the key, so the next read returns null.
		prefsEditor.putString(prefsKey, prefsValue);
		// commit writes to storage synchronously before returning, so it blocks the calling thread
		// until the write finishes.
		prefsEditor.commit();
	}
}
