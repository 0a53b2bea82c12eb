/*
 * Null-safe emptiness tests: null counts as empty for a string and for a collection alike.
 */
package com.ixderia.analytics.b;

import java.util.Collection;

public final class EmptyChecks
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(Collection<?> c)
	{
		return c == null || c.isEmpty();
	}
}
