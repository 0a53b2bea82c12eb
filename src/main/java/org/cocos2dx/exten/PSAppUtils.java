/*
 * Static bridge between the game and the popfarm activity. Calls that need the UI thread are
 * forwarded as MsgType messages through popfarm.handleMessage, and payment results go back through
 * nativePayForProductResult. It also reads the app version, manifest meta-data, carrier and device
 * identifiers. init stores the context and TelephonyManager in static fields, so it must run
 * before any static getter that uses them.
 */
package org.cocos2dx.exten;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import mobi.welnedor.popanimal.popfarm;

public class PSAppUtils {
    private static Context sContext = null;
    private static final String TAG = PSAppUtils.class.getSimpleName();
	private static TelephonyManager tm = null;
    /**
     * Although this is an instance method, it sets the static state that every static method below
     * relies on.
     */
    public void init(Context aContext) {
    	sContext = aContext;
    	tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
    }
    
    public static void payForProduct(String pid){
    	Log.e(TAG, "pid " + pid);
    	popfarm.handleMessage(popfarm.MsgType.payForProduct, pid);
    }
    
    public static void payForProductResult(int err,String pid){
    	// A null product id is dropped, and the native side is not notified.
    	if(pid != null){
    		nativePayForProductResult(err,pid);
    	}
    }
    
    public static boolean getTest(){
    	return false;
    }
    
    private static String buildTransaction(final String type) {
		return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
    
    public static native void nativePayForProductResult(int err,String aPid);
    public static void show(String str){
    	popfarm.handleMessage(popfarm.MsgType.showText, str);
    }
    public static void dialNumber(String number){
    	popfarm.handleMessage(popfarm.MsgType.dialNumber, number);
    }
    
    public static void share(String pTitle,String pMessage){
    	// Only the message is forwarded, and pTitle is not used.
    	popfarm.handleMessage(popfarm.MsgType.share,pMessage);
    }
    
    public static void moreGame(){
    	popfarm.handleMessage(popfarm.MsgType.moreGame,null);
    }
    
    public static String getVersion(){
    	String ret = "0";
    	try {
	         PackageInfo pi = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
	         // For versionName "1.2" and versionCode 5 this gives "1.2.5"; if the package lookup
	         // fails, the result stays "0".
	         ret = pi.versionName + "." + pi.versionCode;
	         Log.e(TAG, ret);
	     } catch (PackageManager.NameNotFoundException e) {
	         e.printStackTrace();
	     }
    	 return ret;
    }
    
    public static int getVersionCode(){
    	// Returns -1 when the package lookup fails.
    	int ret = -1;
    	try {
	         PackageInfo pi = sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
	         ret = pi.versionCode;
	     } catch (PackageManager.NameNotFoundException e) {
	         e.printStackTrace();
	     }
    	 return ret;
    }
    
    public static int getCarrier(){
    	int carrier = 0;
    	// Without a subscriber ID the SIM operator code is tried instead; if both are null, or no
    	// prefix below matches, the result is 0.
    	String imsi = tm.getSubscriberId();
    	if(imsi == null){
    		imsi = tm.getSimOperator();
    	}
    	if(imsi != null){
			if(imsi.startsWith("46000") || imsi.startsWith("46002")){
				carrier = 1;
			}else if(imsi.startsWith("46001")){
				carrier = 2;
			}else if(imsi.startsWith("46003")){
				carrier = 3;
			}
		}
    	return carrier;
    }
    public static String getSP(){
    	String ret = "unknow";
    	try {
    		ApplicationInfo appInfo = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(),PackageManager.GET_META_DATA);
	        // The "unknow" default remains only when the package lookup throws
	        // NameNotFoundException.
	        ret = appInfo.metaData.getString("PS_SP");
	     } catch (PackageManager.NameNotFoundException e) {
	         e.printStackTrace();
	     }
    	return ret;
    }
    
    public static String getChannel(){
    	String ret = "unknow";
    	try {
    		ApplicationInfo appInfo = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(),PackageManager.GET_META_DATA);
	        // Reads the UMENG_CHANNEL meta-data entry, which popfarm compares with a channel name
	        // when handling share.
	        ret = appInfo.metaData.getString("UMENG_CHANNEL");
	     } catch (PackageManager.NameNotFoundException e) {
	         e.printStackTrace();
	     }
    	return ret;
    }

	/**
	 * 获取手机的imei唯一标识
	 */
	public static String getDeviceImei(){
		// Depends on the TelephonyManager stored by init.
		return tm.getDeviceId();
	}
}
