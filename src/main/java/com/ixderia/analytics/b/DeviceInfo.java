/*
 * Reads telephony, package and Wi-Fi values for the device through one static Context. init must
 * run before any getter; until then context is null and each getter throws NullPointerException.
 * The package lookups turn a missing package into "" or false instead of an exception.
 */
package com.ixderia.analytics.b;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/** The device values sent with each upload. EventUploader's constructor hands in the Context. */
public final class DeviceInfo
{
	private static Context context;

	public static void init(Context appContext)
	{
		// getApplicationContext keeps the application-wide context even when an Activity is passed
		// in, so the static field does not hold on to that Activity.
		context = appContext.getApplicationContext();
	}

	private static TelephonyManager telephony()
	{
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static String getImei()
	{
		return telephony().getDeviceId();
	}

	public static String getSimSerialNumber()
	{
		return telephony().getSimSerialNumber();
	}

	private static PackageInfo packageInfo() throws PackageManager.NameNotFoundException
	{
		// Looks up the app's own package with no flags, which still fills base fields such as
		// versionName, firstInstallTime and lastUpdateTime.
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	public static String getAppVersion()
	{
		try
		{
			return packageInfo().versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}

	/** True when the installed package has never been updated. */
	public static boolean isPackageOne()
	{
		try
		{
			PackageInfo pi = packageInfo();
			return pi.firstInstallTime == pi.lastUpdateTime;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	public static String getMac()
	{
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}
}
