/*
 * Takes a province code from a SIM card's ICCID by character position alone.
 */
package com.ixderia.analytics.b;

public final class ProvinceResolver
{
	/**
	 * @return the two-digit province code that China Mobile ICCIDs (898600, 898602) carry in
	 *         digits 9 and 10, or "" for any other ICCID
	 */
	public static String resolve(String iccid)
	{
		if (iccid != null && iccid.length() >= 10 && (iccid.startsWith("898600") || iccid.startsWith("898602")))
		{
			// The length check keeps this in range. For example, 89860201234567890123 gives the
			// characters at indices 8 and 9, which are "23".
			return iccid.substring(8, 10);
		}
		return "";
	}
}
