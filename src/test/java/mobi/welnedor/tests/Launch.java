/*
 * Launches the game activity once under Robolectric with an IMSI taken from the command line, then
 * prints the engine user defaults that the launch wrote. The IMSI has to reach the telephony
 * shadow before setup(), because setup runs the activity's creation, which stores these values.
 */
package mobi.welnedor.tests;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Map;

import mobi.welnedor.popanimal.popfarm;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game: Robolectric launches popfarm with the IMSI given by -Dimsi= (none when empty)
 * and this prints what the launch stored in the engine's user defaults.
 * mvn -q test -Dtest=Launch -Dimsi=460001234567890
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		ActivityController<popfarm> controller = Robolectric.buildActivity(popfarm.class);
		String imsi = System.getProperty("imsi", "");
		TelephonyManager tm = controller.get().getSystemService(TelephonyManager.class);
		// An empty -Dimsi leaves the subscriber id null, so the activity sees no IMSI at all
		// rather than an empty one.
		shadowOf(tm).setSubscriberId(imsi.isEmpty() ? null : imsi);
		controller.setup();
		Map<String, ?> stored = controller.get().getSharedPreferences(Cocos2dxHelper.PREFS_NAME, Context.MODE_PRIVATE).getAll();
		// A key that the launch did not write prints as null.
		for (String key : new String[] {"operator", "carrier", "btnCtrl", "buyTipsCtrl", "popCtl"}) {
			System.out.println(key + "=" + stored.get(key));
		}
	}
}
