/*
 * Checks the game activity's Java side under Robolectric. It covers what the activity stores at
 * launch, how pay results reach native code, the helper actions, key handling, operator queries
 * and lifecycle forwarding. Each test builds a fresh activity with a chosen IMSI and SIM operator.
 * Calls that post to the main looper only take effect after idle(). SoulPay and ShadowPSAppUtils
 * keep static state, so reset puts both back after every test.
 */
package mobi.welnedor.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.soulsdk.pay.SoulPay;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mobi.welnedor.popanimal.popfarm;

import org.cocos2dx.exten.PSAppUtils;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The shadow catches nativePayForProductResult, so each pay result is recorded as "err:productId"
 * instead of entering native code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPSAppUtils.class)
public class PopfarmTest {
	/**
	 * Kept so that the lifecycle test can drive pause, stop and destroy on the same activity.
	 */
	private ActivityController<popfarm> controller;

	private popfarm launch(String imsi, String simOperator) {
		controller = Robolectric.buildActivity(popfarm.class);
		TelephonyManager tm = controller.get().getSystemService(TelephonyManager.class);
		// Set before setup(), because the launch reads these values while the activity is being
		// created and stores what it finds.
		shadowOf(tm).setSubscriberId(imsi);
		shadowOf(tm).setSimOperator(simOperator);
		shadowOf(tm).setDeviceId("860000000000001");
		return controller.setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void reset() {
		ShadowPSAppUtils.nativeCalls.clear();
		SoulPay.answerPaid(false);
	}

	@Test
	public void launchStoresOperatorCarrierAndBillingControls() {
		// The billing controls all come out "0" because Control answers "0" for each of them.
		SharedPreferences defaults = launch("460011234567890", "")
				.getSharedPreferences(Cocos2dxHelper.PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals("lt", defaults.getString("operator", null));
		assertEquals(2, defaults.getInt("carrier", -1));
		assertEquals("0", defaults.getString("btnCtrl", null));
		assertEquals("0", defaults.getString("buyTipsCtrl", null));
		assertEquals("0", defaults.getString("popCtl", null));

		// No IMSI: the operator is unknown, the carrier comes from the SIM operator code.
		defaults = launch(null, "46003").getSharedPreferences(Cocos2dxHelper.PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals("Unknow", defaults.getString("operator", null));
		assertEquals(3, defaults.getInt("carrier", -1));
	}

	@Test
	public void payReachesNativeWithTheBillingAnswer() {
		launch("460001234567890", "");
		// While SoulPay answers unpaid, PayFailed's message shows as a toast and native code gets
		// error 1.
		PSAppUtils.payForProduct("gift1");
		idle();
		assertEquals("Not paid: billing is a stand-in here", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonList("1:gift1"), ShadowPSAppUtils.nativeCalls);

		SoulPay.answerPaid(true);
		PSAppUtils.payForProduct("gift2");
		// A null product id adds no native call: the list holds only gift1 and gift2.
		PSAppUtils.payForProduct(null);
		idle();
		assertEquals(Arrays.asList("1:gift1", "0:gift2"), ShadowPSAppUtils.nativeCalls);
	}

	@Test
	public void showDialShareAndMoreGame() {
		popfarm activity = launch("460001234567890", "");
		PSAppUtils.show("hello");
		PSAppUtils.dialNumber("10086");
		PSAppUtils.share("title", "msg");
		PSAppUtils.moreGame();
		idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
		// Only FLAG_ACTIVITY_NEW_TASK is set on the dial intent.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, dial.getFlags());
		// With the launch's channel, share does nothing, so nothing has been logged under "dev"
		// yet.
		assertTrue(ShadowLog.getLogsForTag("dev").isEmpty());
		List<ShadowLog.LogItem> billingLogs = ShadowLog.getLogsForTag("SoulPay");
		assertEquals("moreGame", billingLogs.get(billingLogs.size() - 1).msg);

		// Sharing acts only on the channel qihu360.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData.putString("UMENG_CHANNEL", "qihu360");
		// The metadata was changed after launch and share now acts, so the channel is read on each
		// call.
		PSAppUtils.share("title", "msg");
		idle();
		assertEquals("----share---", ShadowLog.getLogsForTag("dev").get(0).msg);
	}

	@Test
	public void backKeyExitsOtherKeysKeepDefault() {
		popfarm activity = launch("460001234567890", "");
		// A key other than back returns false, leaving default handling, and the activity stays
		// open.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(activity.isFinishing());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void queries() {
		popfarm activity = launch("460021234567890", "");
		assertEquals("1.0.10", PSAppUtils.getVersion());
		assertEquals(10, PSAppUtils.getVersionCode());
		assertEquals("egame", PSAppUtils.getSP());
		assertEquals("egame", PSAppUtils.getChannel());
		assertEquals("860000000000001", PSAppUtils.getDeviceImei());
		assertFalse(PSAppUtils.getTest());
		assertEquals(1, PSAppUtils.getCarrier());

		TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSubscriberId("460071234567890");
		// Changing the IMSI after launch changes both answers, so getOperator and getCarrier read
		// telephony on every call.
		assertEquals("yd", activity.getOperator());
		assertEquals(0, PSAppUtils.getCarrier());
		shadowOf(tm).setSubscriberId(null);
		shadowOf(tm).setSimOperator("46001");
		// With no IMSI, the carrier falls back to the SIM operator code.
		assertEquals(2, PSAppUtils.getCarrier());
	}

	@Test
	public void lifecycleReachesBillingAndAnalytics() {
		launch("460001234567890", "");
		controller.pause().resume().pause().stop().destroy();
		// SoulPay logs on onPause, onResume and onDestroy and has no stop call. The five lines are
		// setup's resume, two pauses, one resume and the destroy.
		assertEquals(5, ShadowLog.getLogsForTag("SoulPay").size());
	}
}
