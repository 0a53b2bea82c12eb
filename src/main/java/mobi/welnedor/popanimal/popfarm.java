/*
 * Hosts the Cocos2d-x Lua game as an Android activity and links game calls to Android services and
 * the payment SDK. onCreate sets things up in order: it stores the context and initialises
 * PSAppUtils, plugins, payment and the message handler. It then saves an operator string and a
 * carrier code where the game can read them. Static handleMessage lets other threads post a
 * MsgType and a payload, which the handler dispatches to a toast, the dialer, more-games or SMS
 * payment.
 */
package mobi.welnedor.popanimal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.soulsdk.pay.SoulPay;
import com.soulsdk.util.Control;
import com.soulsdk.util.PayCallBack;
import com.umeng.analytics.MobclickAgent;

import org.cocos2dx.exten.PSAppUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.plugin.PluginWrapper;

/*
 * Lua Game Entrance
 * */

public class popfarm extends Cocos2dxActivity {

	static {
		// The native library must be loaded before any native method, such as
		// PSAppUtils.nativePayForProductResult, is called.
		System.loadLibrary("popfarm");
	}
	
	private static PSAppUtils psAppUtils;
	private static Context sContext = null;
	private static Handler handler;

	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		MobclickAgent.setDebugMode(false);
		
		
		sContext = this;
		// PSAppUtils.init must come before getCarrier below, which reads the TelephonyManager that
		// init stores.
		psAppUtils = new PSAppUtils();
		psAppUtils.init(this);

		PluginWrapper.init(this);

		initPay();

		// handleMessage fails on a null handler until this runs, so callers must wait for onCreate
		// to finish.
		initHandler();

		// init carrier and operator
		String operator = getOperator();
		Cocos2dxHelper.setStringForKey("operator", operator);
		int carrier = PSAppUtils.getCarrier();
		Cocos2dxHelper.setIntegerForKey("carrier", carrier);
	}
	
	private void initPay() {
		if (!PSAppUtils.getTest()) {
			SoulPay.initPay(this, new PayCallBack() {
				@Override
				public void PayOk(String iapId, String money) {
					// Code 0 reports success and 1 reports failure to the native side; the failure
					// path also shows the SDK's message in a toast.
					PSAppUtils.payForProductResult(0, iapId);
				}

				@Override
				public void PayFailed(String iapId, String errMsg) {
					Toast.makeText(popfarm.this, errMsg, Toast.LENGTH_SHORT).show();
					PSAppUtils.payForProductResult(1,iapId);
				}
				
				@Override
				public void initOnResponse(String response) {
					// Copies the SDK's control strings into Cocos2dx key-value storage, where the
					// game can read them by these keys.
					String btn_txt_ctrl = Control.getBtnTxtCtl();
					Cocos2dxHelper.setStringForKey("btnCtrl", btn_txt_ctrl);
					
					String buy_tips_ctrl = Control.getBuyTips();
					Cocos2dxHelper.setStringForKey("buyTipsCtrl", buy_tips_ctrl);
					
					String popCtl = Control.getGiftPopCtl();
					Cocos2dxHelper.setStringForKey("popCtl", popCtl);
				}
			});
		}
	}

	public static void handleMessage(MsgType msgType, Object obj) {
		Message msg = new Message();
		// The handler turns the ordinal back into a MsgType, so sender and receiver stay in step
		// only because they share this enum.
		msg.what = msgType.ordinal();
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	private void initHandler() {
		// A Handler built without a Looper argument binds to the current thread's looper, which
		// here is the UI thread running onCreate, so posted work runs there.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				MsgType type = MsgType.values()[msg.what];
				switch (type) {
				case showText:
					show((String) msg.obj);
					break;
				case dialNumber:
					dialNumber((String) msg.obj);
					break;
				case share:
					if(PSAppUtils.getChannel().equals("qihu360")){
						Log.e("dev", "----share---");
					}
					break;
				case moreGame:
					SoulPay.moreGame(popfarm.this);
					break;
				case payForProduct:
					SoulPay.smsPay(popfarm.this, null, (String) msg.obj, null);
					break;
				default:
					break;
				}
			}
		};
	}

	public void show(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void dialNumber(String number) { 
		Log.e("popfarm", "number " + number);
		// ACTION_DIAL only opens the dialer with the number filled in, and the user still places
		// the call.
		Intent phoneIntent = new Intent(Intent.ACTION_DIAL,
				Uri.parse("tel:" + number));
		phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(phoneIntent);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateGLSurfaceView() {
		return new LuaGLSurfaceView(this);
	}

	private String buildTransaction(final String type) {
		// With type "pay" this returns "pay" followed by the current milliseconds, and with null
		// it returns the milliseconds alone.
		return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true and handed to the payment SDK's exit flow, while
		// other keys get the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			SoulPay.exitGame(this);
		}else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	public String getOperator(){
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null){
			String imsi = tm.getSubscriberId();
			// A missing subscriber ID, or a prefix outside the listed ones, yields "Unknow".
			if(imsi == null){
				return "Unknow";
			}
			if(imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")){
				return "yd";
			}else if(imsi.startsWith("46001")){
				return "lt";
			}else if(imsi.startsWith("46003")){
				return "dx";
			}
		}
		return "Unknow";
	}
	
	public enum MsgType{
		showText,
		dialNumber,
		share,
		moreGame,
		payForProduct
	}


	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		SoulPay.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		SoulPay.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		SoulPay.onDestroy();
		Log.e("dev", "onDestroy");
	}

}
