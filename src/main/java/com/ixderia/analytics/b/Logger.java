/*
 * Forwards messages to android.util.Log at info, warn or error level. ENABLED is checked on every
 * call, so clearing it at run time silences all later messages at once.
 */
package com.ixderia.analytics.b;

import android.util.Log;

/** The uploader's log, on android.util.Log while ENABLED. */
public final class Logger
{
	public static boolean ENABLED = true;

	public static void info(String tag, String msg)
	{
		if (ENABLED)
		{
			Log.i(tag, msg);
		}
	}

	public static void warn(String tag, String msg)
	{
		if (ENABLED)
		{
			Log.w(tag, msg);
		}
	}

	public static void error(String tag, String msg)
	{
		if (ENABLED)
		{
			Log.e(tag, msg);
		}
	}
}
