/*
 * Stand-in for cocos2d-x plugin-x's PluginWrapper (not rebuilt here): it keeps the context that
 * plugins would be loaded with; this project loads none.
 */
package org.cocos2dx.plugin;

import android.content.Context;

public class PluginWrapper {
	private static Context sContext;

	public static void init(Context context) {
		sContext = context;
	}
}
