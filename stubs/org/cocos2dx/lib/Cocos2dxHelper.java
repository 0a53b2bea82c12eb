/*
 * Stand-in for the cocos2d-x engine's helper (the engine is not rebuilt here): the engine's user
 * defaults, kept in the SharedPreferences file PREFS_NAME, where the script side reads them by key.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper {
	public static final String PREFS_NAME = "Cocos2dxPrefsFile";

	private static SharedPreferences prefs;

	public static void init(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void setStringForKey(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public static void setIntegerForKey(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}
}
