/*
 * getExtraParams returns the one static map itself, not a copy, so callers add fields by putting
 * into it and they stay for the life of the process; the HashMap is not synchronized.
 */
package com.ixderia.analytics.b;

import java.util.HashMap;

/** Extra fields that a caller adds to every upload; empty by default. */
public final class ExtraParams
{
	private static final HashMap<String, String> PARAMS = new HashMap<String, String>();

	public static HashMap<String, String> getExtraParams()
	{
		return PARAMS;
	}
}
