/*
 * A static Handler slot, null until a caller assigns one; EventUploaderTest sets it and clears it
 * again in tearDown.
 */
package com.ixderia.analytics.b;

import android.os.Handler;

/** In debug mode each upload's payload is sent here as a message (what 1, obj the JSON text). */
public final class MessageBridge
{
	public static Handler mHandler;
}
